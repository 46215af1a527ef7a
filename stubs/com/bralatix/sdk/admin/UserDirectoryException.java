// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.admin;

public class UserDirectoryException extends Exception {
	public UserDirectoryException(final String userName, final Authenticator authenticator, final String message) {
		super(message);
	}
}
