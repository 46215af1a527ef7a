// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.http;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

public class TractionRequest {
	private final Map<String, String> parameters;
	private final Map<String, Cookie> cookies = new HashMap<>();

	public TractionRequest(final Map<String, String> parameters, final Cookie... cookies) {
		this.parameters = new HashMap<>(parameters);
		for (final Cookie cookie : cookies) {
			this.cookies.put(cookie.getName(), cookie);
		}
	}

	public String getParameter(final String name) {
		return parameters.get(name);
	}

	public Cookie getCookie(final String name) {
		return cookies.get(name);
	}
}
