// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk;

import com.bralatix.sdk.http.TractionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

public class Context {
	private final TractionRequest request;
	private final TractionUrl originalUrl;
	private final Map<String, Object> session = new HashMap<>();
	private final List<Cookie> responseCookies = new ArrayList<>();

	public Context(final TractionRequest request, final TractionUrl originalUrl) {
		this.request = request;
		this.originalUrl = originalUrl;
	}

	public TractionRequest getRequest() {
		return request;
	}

	public TractionUrl getOriginalUrl() {
		return originalUrl;
	}

	public Map<String, Object> getSession() {
		return session;
	}

	public List<Cookie> getResponseCookies() {
		return responseCookies;
	}
}
