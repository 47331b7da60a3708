/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): the upload progress listener, ProgressListener.
 */
package com.dropbox.client2;

public abstract class g {
    /** Bytes transferred so far. */
    public abstract void a(long bytes);
}
