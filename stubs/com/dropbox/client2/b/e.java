/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): an access token pair, AccessTokenPair.
 */
package com.dropbox.client2.b;

public class e extends j {
    public e(String key, String secret) {
        super(key, secret);
    }
}
