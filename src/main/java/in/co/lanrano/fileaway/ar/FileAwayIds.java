/*
 * Holds the app's fixed UUID as a private constant.
 */
package in.co.lanrano.fileaway.ar;

import java.util.UUID;

public final  class FileAwayIds {
	
	private static final UUID appUuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	
}
