/*
 * Supplies the values of an OpenID Connect authorization request's parameters through the
 * GetProperty interface. getPropertyNames lists the seven parameter names, and getProperty maps
 * each name to a fixed value or to one computed from the held request context and login method.
 * The redirect URI is built on first use and kept in the instance, while state and nonce are
 * fetched again from the SDK helpers on every lookup.
 */
package com.bralatix.openidconnect.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.AbstractExternalAuthenticationServiceLoginServlet;
import com.bralatix.sdk.admin.AbstractExternalServiceAuthenticator;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.props.GetProperty;

import java.util.Set;

public final class OpenIDConnectFormParameters implements GetProperty {
	public static final String PARAMETER_NAME_OPENIDCONNECT_CLIENT_ID = "client_id";
	public static final String PARAMETER_NAME_OPENIDCONNECT_RESPONSE_TYPE = "response_type";
	public static final String PARAMETER_NAME_OPENIDCONNECT_SCOPE = "scope";
	public static final String PARAMETER_NAME_OPENIDCONNECT_RESPONSE_MODE = "response_mode";
	public static final String PARAMETER_NAME_OPENIDCONNECT_REDIRECT_URI = "redirect_uri";
	public static final String PARAMETER_NAME_OPENIDCONNECT_STATE = "state";
	public static final String PARAMETER_NAME_OPENIDCONNECT_NONCE = "nonce";

	/**
	 * The set returned by getPropertyNames; each name here needs a matching case in getProperty,
	 * or looking it up yields null.
	 */
	private static final ImmutableSet<String> PARAMS = ImmutableSet.of(
			PARAMETER_NAME_OPENIDCONNECT_CLIENT_ID,
			PARAMETER_NAME_OPENIDCONNECT_RESPONSE_TYPE,
			PARAMETER_NAME_OPENIDCONNECT_SCOPE,
			PARAMETER_NAME_OPENIDCONNECT_RESPONSE_MODE,
			PARAMETER_NAME_OPENIDCONNECT_REDIRECT_URI,
			PARAMETER_NAME_OPENIDCONNECT_STATE,
			PARAMETER_NAME_OPENIDCONNECT_NONCE);

	private final Context context;
	private final LoginMethod method;
	private final String clientId;
	/**
	 * Filled lazily by getRedirectAfterAuthenticationUrl; null means it has not been computed yet.
	 */
	private String redirectAfterAuthenticationUrl;

	public OpenIDConnectFormParameters(final Context context, final LoginMethod method, final String clientId) {
		this.context = context;
		this.method = method;
		this.clientId = clientId;
		this.redirectAfterAuthenticationUrl = null;
	}

	@Override
	public final String getProperty(final String name) {
		// The case null arm makes a null name return null, where a switch on a String would
		// otherwise throw NullPointerException. The fixed values ask for only an ID token, posted
		// back as a form to redirect_uri.
		return switch (name) {
			case PARAMETER_NAME_OPENIDCONNECT_CLIENT_ID -> clientId;
			case PARAMETER_NAME_OPENIDCONNECT_RESPONSE_TYPE -> "id_token";
			case PARAMETER_NAME_OPENIDCONNECT_SCOPE -> "openid profile";
			case PARAMETER_NAME_OPENIDCONNECT_RESPONSE_MODE -> "form_post";
			case PARAMETER_NAME_OPENIDCONNECT_REDIRECT_URI -> getRedirectAfterAuthenticationUrl();
			case PARAMETER_NAME_OPENIDCONNECT_STATE -> getState();
			case PARAMETER_NAME_OPENIDCONNECT_NONCE -> getNonce();
			case null, default -> null;
		};
	}

	@Override
	public final Set<String> getPropertyNames() {
		return PARAMS;
	}

	private final String getState() {
		return AbstractExternalServiceAuthenticator.getState(context, true);
	}

	private final String getNonce() {
		// The nonce is tied to the login method's nonce cookie name.
		return AbstractExternalAuthenticationServiceLoginServlet.getOrSetNonce(context, method.getNonceCookieName());
	}

	private final String getRedirectAfterAuthenticationUrl() {
		// The URL is computed once, so later lookups return the same string even if the context
		// changes.
		if (null == redirectAfterAuthenticationUrl) {
			// The qualify mode is set on the result of copy() rather than on the context's own URL
			// object.
			final TractionUrl url = context.getOriginalUrl().copy();
			url.setFullyQualifyMode (1);
			redirectAfterAuthenticationUrl = url.getUrlGenerator().fullyQualify(method
					.getAfterAuthenticationRedirectUrlPath(context.getRequest()));
		}
		return redirectAfterAuthenticationUrl;
	}
}
