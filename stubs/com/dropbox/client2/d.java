/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): an entry's metadata, DropboxAPI.Entry.
 */
package com.dropbox.client2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class d {
    /** Size in bytes. */
    public long a;
    /** True for a folder. */
    public boolean d;
    /** Path in the account, starting with "/". */
    public String f;
    /** A folder's entries, when listed. */
    public List<d> m;

    static d of(File file, String path, boolean list) {
        d entry = new d();
        entry.a = file.length();
        entry.d = file.isDirectory();
        entry.f = path;
        if (entry.d && list) {
            entry.m = new ArrayList<d>();
            String prefix = path.endsWith("/") ? path : path + "/";
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    entry.m.add(of(child, prefix + child.getName(), false));
                }
            }
        }
        return entry;
    }
}
