// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk;

public class MessageException extends Exception {
	public MessageException(final String message) {
		super(message);
	}
}
