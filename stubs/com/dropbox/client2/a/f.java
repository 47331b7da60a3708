/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): a transfer that ended short, DropboxPartialFileException.
 */
package com.dropbox.client2.a;

public class f extends a_2 {
}
