/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): the API object, DropboxAPI. It works on a local folder instead of the Dropbox
 * service: the system property "dropbox.standin.root" names it, default
 * ${java.io.tmpdir}/DropboxStandIn. Remote path "/x" is the file x in that folder.
 */
package com.dropbox.client2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {
    private final com.dropbox.client2.android.a_2 session;

    public a_2(com.dropbox.client2.android.a_2 session) {
        this.session = session;
    }

    /** The session. */
    public com.dropbox.client2.android.a_2 a() {
        return session;
    }

    /** The folder that stands in for the Dropbox account. */
    public static File root() {
        return new File(System.getProperty("dropbox.standin.root",
                new File(System.getProperty("java.io.tmpdir"), "DropboxStandIn").getPath()));
    }

    private File local(String path) throws com.dropbox.client2.a.a_2 {
        if (!session.g()) {
            throw new com.dropbox.client2.a.j();
        }
        return new File(root(), path);
    }

    /** Metadata of a path; a folder lists its contents. */
    public d a(String path) throws com.dropbox.client2.a.a_2 {
        File file = local(path);
        if (!file.exists()) {
            throw new com.dropbox.client2.a.h(404, "Path not found: " + path, null);
        }
        return d.of(file, path, true);
    }

    /** Downloads a file into os, which is left open. */
    public d a(String path, OutputStream os) throws com.dropbox.client2.a.a_2 {
        File file = local(path);
        if (!file.isFile()) {
            throw new com.dropbox.client2.a.h(404, "File not found: " + path, null);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new com.dropbox.client2.a.c(e);
        }
        return d.of(file, path, false);
    }

    /** An upload that overwrites path with length bytes of in once f.a() runs. */
    public f a(String path, InputStream in, long length, g listener) throws com.dropbox.client2.a.a_2 {
        return new f(local(path), path, in, length, listener);
    }
}
