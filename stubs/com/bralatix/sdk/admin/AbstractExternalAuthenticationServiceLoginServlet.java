// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;

import javax.servlet.http.Cookie;

public abstract class AbstractExternalAuthenticationServiceLoginServlet {
	/** The request's nonce cookie value; else a new nonce, set as that cookie on the response once per context. */
	public static String getOrSetNonce(final Context context, final String cookieName) {
		final Cookie sent = context.getRequest().getCookie(cookieName);
		if (null != sent) {
			return sent.getValue();
		}
		for (final Cookie set : context.getResponseCookies()) {
			if (set.getName().equals(cookieName)) {
				return set.getValue();
			}
		}
		final String nonce = AbstractExternalServiceAuthenticator.newRandomValue();
		context.getResponseCookies().add(new Cookie(cookieName, nonce));
		return nonce;
	}
}
