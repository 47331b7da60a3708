/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): the base of its exceptions, DropboxException.
 */
package com.dropbox.client2.a;

public class a_2 extends Exception {
    public a_2() {
        super();
    }

    public a_2(String message) {
        super(message);
    }

    public a_2(Throwable cause) {
        super(cause);
    }
}
