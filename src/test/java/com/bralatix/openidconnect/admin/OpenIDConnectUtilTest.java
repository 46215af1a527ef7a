/*
 * Tests OpenIDConnectUtil's ID-token validator against a local OpenIDProvider started per test.
 * The validator is built from an Authenticator, the parameter name id_token, the client id, the
 * nonce cookie name and the provider's metadata URL. It is then fed requests made by post. Every
 * refusal is expected as a UserDirectoryException carrying the OIDCTokenMissingOrInvalid message.
 * The checkNonceX and checkClaimX helpers are also driven directly, and they throw
 * MessageException instead.
 */
package com.bralatix.openidconnect.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import openid.provider.OpenIDProvider;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OpenIDConnectUtilTest {
	/**
	 * Stays null in tests that never start a provider, which is why stop checks it.
	 */
	private OpenIDProvider provider;
	private OpenIDConnectUtil.Validator validator;

	@AfterEach
	void stop() {
		if (null != provider) {
			provider.stop();
		}
	}

	/**
	 * A null list starts a provider whose metadata advertises no signing algorithms. Each call
	 * replaces both fields.
	 */
	private void startProvider(final List<String> algorithms) throws Exception {
		provider = new OpenIDProvider(algorithms);
		validator = OpenIDConnectUtil.createValidator(new Authenticator() {}, "id_token", "client-1", "oidc_nonce",
				provider.getMetadataUrl());
	}

	/**
	 * A null token gives a request with no id_token parameter at all. The nonce cookie is always
	 * sent under oidc_nonce, the name the validator is built with.
	 */
	private static TractionRequest post(final String idToken, final String nonceCookie) {
		return new TractionRequest(null == idToken ? Map.of() : Map.of("id_token", idToken), new Cookie("oidc_nonce", nonceCookie));
	}

	/**
	 * The cookie is always n1, so a token carrying nonce n1 can only fail here for some other
	 * reason. Every cause yields the same message, so this cannot tell which check refused.
	 */
	private void assertRefused(final String idToken) {
		final UserDirectoryException e = assertThrows(UserDirectoryException.class, () -> validator.getValidatedJwt(post(idToken, "n1")));
		assertEquals(SecurityViolationType.OIDCTokenMissingOrInvalid.getMessage(), e.getMessage());
	}

	@Test
	void validatesAnIdTokenIssuedForTheClientWithTheCookiesNonce() throws Exception {
		startProvider(null);
		// With 300, exp is five minutes ahead and iat and nbf are now.
		final String idToken = provider.signIdToken("RS256", "alice", "client-1", "n1", 300);
		assertEquals("alice", validator.getValidatedJwt(post(idToken, "n1")).getJwtClaims().getSubject());
		// A missing token is refused in the same way as an invalid one.
		assertRefused(null);
	}

	@Test
	void refusesTheWrongAudienceKeyExpiryNonceOrIssuer() throws Exception {
		startProvider(null);
		assertRefused(provider.signIdToken("RS256", "alice", "client-2", "n1", 300));
		// This provider has its own RSA key, so its token's signature does not match the first
		// provider's key set. Stopping it first does no harm because signing needs no server.
		final OpenIDProvider other = new OpenIDProvider(null);
		other.stop();
		assertRefused(other.signIdToken("RS256", "alice", "client-1", "n1", 300));
		assertRefused(provider.signIdToken("RS256", "alice", "client-1", "n1", -40));
		validator.getValidatedJwt(post(provider.signIdToken("RS256", "alice", "client-1", "n1", -20), "n1"));
		// A correctly signed token whose nonce n2 differs from the cookie's n1 is refused.
		assertRefused(provider.signIdToken("RS256", "alice", "client-1", "n2", 300));
		final String jwks = provider.getMetadataUrl().toString().replace(".well-known/openid-configuration", "jwks");
		validator = OpenIDConnectUtil.createValidator(null, "id_token", "client-1", "oidc_nonce", Files.writeString(
				Files.createTempFile("metadata", ".json"), "{\"issuer\":\"tenant-2\",\"jwks_uri\":\"" + jwks + "\"}").toUri().toURL());
		assertRefused(provider.signIdToken("RS256", "alice", "client-1", "n1", 300));
	}

	@Test
	void permitsTheAdvertisedAlgorithmsElseRs256AndRs384() throws Exception {
		// Both tokens below are signed with the same key. PS256 passes and RS256 fails, so the
		// advertised list decides which algorithms are allowed.
		startProvider(List.of("PS256"));
		validator.getValidatedJwt(post(provider.signIdToken("PS256", "alice", "client-1", "n1", 300), "n1"));
		assertRefused(provider.signIdToken("RS256", "alice", "client-1", "n1", 300));
		// startProvider overwrites the field, and the AfterEach stops only the last provider, so
		// this one is stopped here.
		provider.stop();
		// With no list advertised, RS256 is accepted and PS256 refused.
		startProvider(null);
		validator.getValidatedJwt(post(provider.signIdToken("RS256", "alice", "client-1", "n1", 300), "n1"));
		assertRefused(provider.signIdToken("PS256", "alice", "client-1", "n1", 300));
	}

	@Test
	void refusesMetadataThatIsNotJson() throws Exception {
		// createValidator reads the metadata when it is built, so non-JSON content fails there
		// with IOException and not later at validation.
		final URL url = Files.writeString(Files.createTempFile("metadata", ".json"), "not json").toUri().toURL();
		assertThrows(IOException.class, () -> OpenIDConnectUtil.createValidator(null, "id_token", "client-1", "oidc_nonce", url));
	}

	@Test
	void checkNonceSkipsOnlyWithoutNameAndNonceAndNeedsAMatchingCookie() throws MessageException {
		// A null cookie name together with a null nonce skips the check, even with no cookies
		// present.
		OpenIDConnectUtil.checkNonceX(new TractionRequest(Map.of()), null, null);
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkNonceX(new TractionRequest(Map.of()), "oidc_nonce", "n1"));
		// A cookie holding only a blank is refused like a missing one (155) or a different one
		// (157).
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkNonceX(post(null, " "), "oidc_nonce", "n1"));
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkNonceX(post(null, "n2"), "oidc_nonce", "n1"));
		OpenIDConnectUtil.checkNonceX(post(null, "n1"), "oidc_nonce", "n1");
	}

	@Test
	void checkClaimNeedsTheRequiredValue() throws MessageException {
		final JwtClaims claims = new JwtClaims();
		claims.setClaim("hd", "example.test");
		final JwtContext context = new JwtContext("", claims, List.of());
		// A matching value passes and a different value throws. A null requirement throws while
		// the claim is present (168) but passes when it is absent (169).
		OpenIDConnectUtil.checkClaimX(context, "hd", "example.test");
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkClaimX(context, "hd", "other.test"));
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkClaimX(context, "hd", null));
		OpenIDConnectUtil.checkClaimX(context, "email", null);
	}
}
