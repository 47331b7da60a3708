/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): the app's key pair, AppKeyPair.
 */
package com.dropbox.client2.b;

public class f extends j {
    public f(String key, String secret) {
        super(key, secret);
    }
}
