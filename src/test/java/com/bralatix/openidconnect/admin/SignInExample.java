/*
 * Runs one sign-in end to end in a single process. It prints every authorization parameter, has
 * the local provider sign a token carrying the printed nonce, and posts that token back with the
 * nonce cookie the parameters set. It then prints the validated subject. A second post without a
 * token shows the refusal message. The provider is stopped in finally, including when fewer than
 * two arguments make args[0] or args[1] throw.
 */
package com.bralatix.openidconnect.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;

import java.util.Map;

import javax.servlet.http.Cookie;

import openid.provider.OpenIDProvider;

/** Plays the host's part in one sign-in, with the stand-ins of stubs/. Arguments: client id, subject. */
public final class SignInExample {
	public static void main(final String[] args) throws Exception {
		final OpenIDProvider provider = new OpenIDProvider(null);
		try {
			final Context login = new Context(new TractionRequest(Map.of()), new TractionUrl("https://app.example.test/login"));
			final OpenIDConnectFormParameters params = new OpenIDConnectFormParameters(login,
					new LoginMethod("oidc_nonce", "/login/callback"), args[0]);
			// Names print in whatever order the returned set iterates.
			for (final String name : params.getPropertyNames()) {
				System.out.println(name + "=" + params.getProperty(name));
			}
			final String idToken = provider.signIdToken("RS256", args[1], args[0], params.getProperty("nonce"), 300);
			final OpenIDConnectUtil.Validator validator = OpenIDConnectUtil.createValidator(new Authenticator() {},
					"id_token", args[0], "oidc_nonce", provider.getMetadataUrl());
			// The nonce cookie set while building the parameters is expected to be the first
			// cookie on the response.
			final Cookie nonceCookie = login.getResponseCookies().get(0);
			final TractionRequest post = new TractionRequest(Map.of("id_token", idToken), nonceCookie);
			System.out.println("subject=" + validator.getValidatedJwt(post).getJwtClaims().getSubject());
			try {
				// Only UserDirectoryException is caught; any other failure propagates out of main
				// after the provider is stopped.
				validator.getValidatedJwt(new TractionRequest(Map.of(), nonceCookie));
			} catch (final UserDirectoryException e) {
				System.out.println("error=" + e.getMessage());
			}
		} finally {
			provider.stop();
		}
	}
}
