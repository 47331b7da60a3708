/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): an answer it could not read, DropboxParseException.
 */
package com.dropbox.client2.a;

public class e extends a_2 {
}
