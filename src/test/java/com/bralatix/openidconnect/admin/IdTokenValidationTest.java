package com.bralatix.openidconnect.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

import org.jose4j.jws.AlgorithmIdentifiers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IdTokenValidationTest {
	private static final String RS256 = AlgorithmIdentifiers.RSA_USING_SHA256;
	private static final String PS256 = AlgorithmIdentifiers.RSA_PSS_USING_SHA256;
	private final Authenticator authenticator = new Authenticator() {};
	private OpenIDProvider provider;

	@AfterEach
	void stop() {
		if (null != provider) {
			provider.stop();
		}
	}

	private OpenIDConnectUtil.Validator validator(final List<String> algorithms) throws Exception {
		provider = new OpenIDProvider(algorithms);
		return OpenIDConnectUtil.createValidator(authenticator, "id_token", "client-1", "oidc_nonce", provider.getMetadataUrl());
	}

	private static TractionRequest post(final String idToken) {
		return new TractionRequest(null == idToken ? Map.of() : Map.of("id_token", idToken), new Cookie("oidc_nonce", "n1"));
	}

	private static void assertRefused(final OpenIDConnectUtil.Validator validator, final String idToken) {
		final UserDirectoryException e = assertThrows(UserDirectoryException.class, () -> validator.getValidatedJwt(post(idToken)));
		assertEquals(SecurityViolationType.OIDCTokenMissingOrInvalid.getMessage(), e.getMessage());
	}

	@Test
	void validatesAnIdTokenIssuedForTheClientWithTheCookiesNonce() throws Exception {
		final OpenIDConnectUtil.Validator validator = validator(null);
		final String idToken = provider.signIdToken(RS256, "alice", "client-1", "n1", 300);
		assertEquals("alice", validator.getValidatedJwt(post(idToken)).getJwtClaims().getSubject());
		assertRefused(validator, null);
	}

	@Test
	void refusesTheWrongAudienceKeyExpiryOrNonce() throws Exception {
		final OpenIDConnectUtil.Validator validator = validator(null);
		assertRefused(validator, provider.signIdToken(RS256, "alice", "client-2", "n1", 300));
		final OpenIDProvider other = new OpenIDProvider(null);
		other.stop();
		assertRefused(validator, other.signIdToken(RS256, "alice", "client-1", "n1", 300));
		assertRefused(validator, provider.signIdToken(RS256, "alice", "client-1", "n1", -40));
		validator.getValidatedJwt(post(provider.signIdToken(RS256, "alice", "client-1", "n1", -20)));
		assertRefused(validator, provider.signIdToken(RS256, "alice", "client-1", "n2", 300));
	}

	@Test
	void permitsTheAdvertisedAlgorithmsElseRs256AndRs384() throws Exception {
		final OpenIDConnectUtil.Validator listed = validator(List.of(PS256));
		listed.getValidatedJwt(post(provider.signIdToken(PS256, "alice", "client-1", "n1", 300)));
		assertRefused(listed, provider.signIdToken(RS256, "alice", "client-1", "n1", 300));
		provider.stop();
		final OpenIDConnectUtil.Validator unlisted = validator(null);
		unlisted.getValidatedJwt(post(provider.signIdToken(RS256, "alice", "client-1", "n1", 300)));
		assertRefused(unlisted, provider.signIdToken(PS256, "alice", "client-1", "n1", 300));
	}

	@Test
	void refusesMetadataThatIsNotJson() throws Exception {
		final URL url = Files.writeString(Files.createTempFile("metadata", ".json"), "not json").toUri().toURL();
		assertThrows(IOException.class, () -> OpenIDConnectUtil.createValidator(authenticator, "id_token", "client-1", "oidc_nonce", url));
	}
}
