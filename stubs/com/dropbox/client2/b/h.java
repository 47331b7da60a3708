/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2, shipped obfuscated with the app; no registry
 * serves it): the access type, Session.AccessType.
 */
package com.dropbox.client2.b;

public enum h {
    APP_FOLDER
}
