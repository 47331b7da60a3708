/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): an error answer from the server, DropboxServerException: b is the
 * HTTP status, a the error body.
 */
package com.dropbox.client2.a;

public class h extends a_2 {
    /** The error body: a is the error, b the text meant for the user (may be null). */
    public static class i {
        public String a;
        public String b;
    }

    public final i a;
    public final int b;

    public h(int status, String error, String userError) {
        super(error);
        b = status;
        a = new i();
        a.a = error;
        a.b = userError;
    }
}
