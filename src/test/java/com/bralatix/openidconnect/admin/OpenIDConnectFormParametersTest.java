/*
 * Checks that OpenIDConnectFormParameters, built from a Context, a LoginMethod and a client id,
 * answers the authorization request's parameters by name. The first test ties the returned state
 * to the one kept in the context's session and the returned nonce to the cookie placed on the
 * context's response. The second test shows the redirect URI is taken from the LoginMethod once
 * and then reused.
 */
package com.bralatix.openidconnect.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.AbstractExternalServiceAuthenticator;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.http.TractionRequest;

import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

class OpenIDConnectFormParametersTest {
	/**
	 * Only the scheme, host and port 8443 of this URL reach redirect_uri; the /login path and the
	 * x=1 query are not expected in it.
	 */
	private final Context context = new Context(new TractionRequest(Map.of()), new TractionUrl("https://app.example.test:8443/login?x=1"));

	@Test
	void givesTheAuthorizationRequestParametersByName() {
		final OpenIDConnectFormParameters params = new OpenIDConnectFormParameters(context,
				new LoginMethod("oidc_nonce", "/after"), "client-1");
		assertEquals("client-1", params.getProperty("client_id"));
		assertEquals("id_token", params.getProperty("response_type"));
		assertEquals("openid profile", params.getProperty("scope"));
		assertEquals("form_post", params.getProperty("response_mode"));
		assertEquals("https://app.example.test:8443/after", params.getProperty("redirect_uri"));
		final String state = params.getProperty("state");
		assertNotNull(state);
		// getState with create false only reads the session, so this holds only if building or
		// reading the parameters stored a state there.
		assertEquals(state, AbstractExternalServiceAuthenticator.getState(context, false));
		final String nonce = params.getProperty("nonce");
		// The nonce must already be on the response as a cookie named by the LoginMethod, and it
		// must be the first cookie there.
		final Cookie cookie = context.getResponseCookies().get(0);
		assertEquals("oidc_nonce", cookie.getName());
		assertEquals(nonce, cookie.getValue());
		// A name with no parameter behind it, and even a null name, gives null rather than
		// throwing.
		assertNull(params.getProperty("prompt"));
		assertNull(params.getProperty(null));
	}

	@Test
	void computesTheRedirectUriOnce() {
		// Each call to this override returns the next path in turn: /after0, then /after1, and so
		// on.
		final LoginMethod method = new LoginMethod("oidc_nonce", null) {
			private int calls;

			@Override
			public String getAfterAuthenticationRedirectUrlPath(final TractionRequest request) {
				return "/after" + calls++;
			}
		};
		final OpenIDConnectFormParameters params = new OpenIDConnectFormParameters(context, method, "client-1");
		assertEquals("https://app.example.test:8443/after0", params.getProperty("redirect_uri"));
		// The second read still gives after0, so the overridden method's result is not asked for
		// again between reads.
		assertEquals("https://app.example.test:8443/after0", params.getProperty("redirect_uri"));
	}
}
