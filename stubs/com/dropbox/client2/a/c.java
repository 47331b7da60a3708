/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): an input/output failure, DropboxIOException.
 */
package com.dropbox.client2.a;

import java.io.IOException;

public class c extends a_2 {
    public c(IOException cause) {
        super(cause);
    }
}
