// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;

import java.security.SecureRandom;
import java.util.Base64;

public abstract class AbstractExternalServiceAuthenticator implements Authenticator {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The state value kept in the context's session; a new one is made and kept when none is and create is true. */
	public static String getState(final Context context, final boolean create) {
		if (create) {
			context.getSession().computeIfAbsent("state", key -> newRandomValue());
		}
		return (String) context.getSession().get("state");
	}

	static String newRandomValue() {
		final byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
