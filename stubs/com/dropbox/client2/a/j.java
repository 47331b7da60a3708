/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): a session not signed in, DropboxUnlinkedException.
 */
package com.dropbox.client2.a;

public class j extends a_2 {
}
