/*
 * IOException subtype carrying only a message, for flush failures.
 */
package ch.dorlevan.nxdroid.core.export;

import java.io.IOException;

public final class FlushException extends IOException {
	
	public FlushException(String message) {
		super(message);
	}

}
