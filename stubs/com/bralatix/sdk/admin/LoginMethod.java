// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.http.TractionRequest;

public class LoginMethod {
	private final String nonceCookieName;
	private final String afterAuthenticationRedirectUrlPath;

	public LoginMethod(final String nonceCookieName, final String afterAuthenticationRedirectUrlPath) {
		this.nonceCookieName = nonceCookieName;
		this.afterAuthenticationRedirectUrlPath = afterAuthenticationRedirectUrlPath;
	}

	public String getNonceCookieName() {
		return nonceCookieName;
	}

	public String getAfterAuthenticationRedirectUrlPath(final TractionRequest request) {
		return afterAuthenticationRedirectUrlPath;
	}
}
