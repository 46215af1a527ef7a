package com.bralatix.openidconnect.admin;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.http.TractionRequest;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;
import org.junit.jupiter.api.Test;

class OpenIDConnectUtilTest {
	private static TractionRequest withCookie(final String value) {
		return new TractionRequest(Map.of(), new Cookie("oidc_nonce", value));
	}

	@Test
	void checkNonceSkipsOnlyWithoutNameAndNonceAndNeedsAMatchingCookie() throws MessageException {
		OpenIDConnectUtil.checkNonceX(new TractionRequest(Map.of()), null, null);
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkNonceX(new TractionRequest(Map.of()), "oidc_nonce", "n1"));
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkNonceX(withCookie(" "), "oidc_nonce", "n1"));
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkNonceX(withCookie("n2"), "oidc_nonce", "n1"));
		OpenIDConnectUtil.checkNonceX(withCookie("n1"), "oidc_nonce", "n1");
	}

	@Test
	void checkClaimNeedsTheRequiredValue() throws MessageException {
		final JwtClaims claims = new JwtClaims();
		claims.setClaim("hd", "example.test");
		final JwtContext context = new JwtContext("", claims, List.of());
		OpenIDConnectUtil.checkClaimX(context, "hd", "example.test");
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkClaimX(context, "hd", "other.test"));
		assertThrows(MessageException.class, () -> OpenIDConnectUtil.checkClaimX(context, "hd", null));
		OpenIDConnectUtil.checkClaimX(context, "email", null);
	}
}
