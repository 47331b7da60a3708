/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): a key and secret pair, TokenPair.
 */
package com.dropbox.client2.b;

public class j {
    public final String a;
    public final String b;

    public j(String key, String secret) {
        a = key;
        b = secret;
    }
}
