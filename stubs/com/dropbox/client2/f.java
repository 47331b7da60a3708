/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): an upload request, DropboxAPI.UploadRequest.
 */
package com.dropbox.client2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class f {
    private final File target;
    private final String path;
    private final InputStream in;
    private final long length;
    private final g listener;

    f(File target, String path, InputStream in, long length, g listener) {
        this.target = target;
        this.path = path;
        this.in = in;
        this.length = length;
        this.listener = listener;
    }

    /** Runs the upload, reporting the bytes sent so far after each chunk. */
    public d a() throws com.dropbox.client2.a.a_2 {
        File folder = target.getParentFile();
        folder.mkdirs();
        if (folder.getUsableSpace() < length) {
            throw new com.dropbox.client2.a.b();
        }
        long sent = 0;
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while (sent < length && (count = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent))) != -1) {
                out.write(buffer, 0, count);
                sent += count;
                if (listener != null) {
                    listener.a(sent);
                }
            }
        } catch (IOException e) {
            throw new com.dropbox.client2.a.c(e);
        }
        if (sent != length) {
            target.delete();
            throw new com.dropbox.client2.a.f();
        }
        return d.of(target, path, false);
    }
}
