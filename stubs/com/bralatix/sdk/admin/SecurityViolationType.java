// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.admin;

public enum SecurityViolationType {
	OIDCTokenMissingOrInvalid("The OpenID Connect ID token is missing or invalid.");

	private final String message;

	SecurityViolationType(final String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
