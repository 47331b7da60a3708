/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): the file is larger than the space left, DropboxFileSizeException.
 */
package com.dropbox.client2.a;

public class b extends a_2 {
}
