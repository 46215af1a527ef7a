/*
 * Validates OpenID Connect ID tokens posted back to the application. createValidator fetches the
 * provider's discovery metadata once, reads jwks_uri, issuer and the signing algorithm list, and
 * builds a Jose4JValidator that holds these settings. getValidatedJwt then reads the token from a
 * request parameter, parses and verifies it in two passes, and compares its nonce claim with a
 * cookie. Any failure on that path becomes a single UserDirectoryException carrying the
 * OIDCTokenMissingOrInvalid message. checkClaimX and checkNonceX are static helpers that throw
 * MessageException on a mismatch.
 */
package com.bralatix.openidconnect.admin;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.json.JsonUtil;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

import tsi.cache.CacheableURLConnection;

public final class OpenIDConnectUtil {
	public interface Validator {
		JwtContext getValidatedJwt(TractionRequest request) throws UserDirectoryException;
	}

	private static final class Jose4JValidator implements Validator {
		private final Authenticator authenticator;
		private final String jwtParameterName;
		private final String clientId;
		private final String nonceCookieName;
		private final String issuer;
		private final JwtConsumer firstPassJwtConsumer;
		private final HttpsJwksVerificationKeyResolver httpsJwksKeyResolver;
		private final AlgorithmConstraints algConstraints;

		private Jose4JValidator(final Authenticator authenticator, final String jwtParameterName,
				final String clientId, final String nonceCookieName, final String issuer,
				final JwtConsumer firstPassJwtConsumer, final HttpsJwksVerificationKeyResolver httpsJwksKeyResolver,
				final AlgorithmConstraints algConstraints) {
			this.authenticator = authenticator;
			this.jwtParameterName = jwtParameterName;
			this.clientId = clientId;
			this.nonceCookieName = nonceCookieName;
			this.issuer = issuer;
			this.firstPassJwtConsumer = firstPassJwtConsumer;
			this.httpsJwksKeyResolver = httpsJwksKeyResolver;
			this.algConstraints = algConstraints;
		}

		@Override
		public final JwtContext getValidatedJwt(final TractionRequest request) throws UserDirectoryException {
			final String jwt = request.getParameter(jwtParameterName);
			// An absent token gets the same exception and message as an invalid one, so callers
			// cannot tell the two apart.
			if (null == jwt) {
				throw new UserDirectoryException(null, authenticator,
						SecurityViolationType.OIDCTokenMissingOrInvalid.getMessage());
			}

			try {
				return validateImpl(request, jwt);
			} catch (final Exception e) {
				throw new UserDirectoryException(null, authenticator,
						SecurityViolationType.OIDCTokenMissingOrInvalid.getMessage());
			}
		}

		private final JwtContext validateImpl(final TractionRequest request, final String jwt)
				throws InvalidJwtException, MalformedClaimException, MessageException {
			final JwtContext jwtCtx = getJwtContext(jwt);
			final JwtClaims claims = jwtCtx.getJwtClaims();
			// The nonce is compared only after getJwtContext has verified the signature and
			// claims, so an unverified claim is never checked against the cookie.
			checkNonceX(request, nonceCookieName, claims.getClaimValueAsString("nonce"));
			return jwtCtx;
		}

		private final JwtContext getJwtContext(final String jwt) throws InvalidJwtException {
			// The first pass parses the token without any check. The second pass re-validates the
			// same context: it requires the metadata's issuer, verifies the signature with keys
			// resolved from jwks_uri and requires iat, exp, nbf and sub. It also requires the
			// audience to contain clientId and an algorithm allowed by algConstraints. The
			// 30-second skew means a token whose exp passed 20 seconds ago is still accepted.
			final JwtContext jwtContext = firstPassJwtConsumer.process(jwt);
			final JwtConsumer secondPassJwtConsumer = new JwtConsumerBuilder().setExpectedIssuer(issuer)
					.setVerificationKeyResolver(httpsJwksKeyResolver).setRequireIssuedAt().setRequireExpirationTime()
					.setRequireNotBefore().setAllowedClockSkewInSeconds(30).setRequireSubject()
					.setExpectedAudience(new String[]{clientId})
					.setJwsAlgorithmConstraints(algConstraints).build();
			secondPassJwtConsumer.processContext(jwtContext);
			return jwtContext;
		}
	}

	public static final Validator createValidator(final Authenticator authenticator, final String idTokenParameterName,
			final String clientId, final String nonceCookieName, final URL oidcMetadataUrl) throws IOException {
		// The metadata is read once, when the validator is created, so the issuer, key location
		// and algorithms stay fixed for the validator's lifetime.
		final CacheableURLConnection<String> conn = CacheableURLConnection.getStringInstance(oidcMetadataUrl, true, ImmutableMap.of(),
				StandardCharsets.UTF_8);
		
		final Map<String, Object> oidcMetadata;
		try {
			// A JSON parse failure is rethrown as IOException, so callers handle one exception
			// type for both fetch and parse problems.
			oidcMetadata = JsonUtil.parseJson(conn.getContent());
		} catch (final JoseException e) {
			throw new IOException(e);
		}
		
		// This consumer only parses the token; the real checks happen in the second pass in
		// getJwtContext.
		final JwtConsumer firstPassJwtConsumer = new JwtConsumerBuilder().setSkipAllValidators()
				.setDisableRequireSignature().setSkipSignatureVerification().build();
		// Objects.toString turns a missing jwks_uri into the string "null"; the issuer below is
		// converted the same way.
		final HttpsJwks httpsJwks = new HttpsJwks(Objects.toString(oidcMetadata.get("jwks_uri")));
		final HttpsJwksVerificationKeyResolver httpsJwksKeyResolver = new HttpsJwksVerificationKeyResolver(httpsJwks);
		final AlgorithmConstraints algConstraints = getAlgorithmConstraints(oidcMetadata);

		return new Jose4JValidator(authenticator, idTokenParameterName, clientId, nonceCookieName,
				Objects.toString(oidcMetadata.get("issuer")),
				firstPassJwtConsumer, httpsJwksKeyResolver, algConstraints);
	}

	/**
	 * For example, a list ["RS256", "ES256"] permits exactly those two algorithms. A missing
	 * entry, a non-list value or an empty list falls back to RS256 and RS384. Null list elements
	 * become empty strings.
	 */
	private static final AlgorithmConstraints getAlgorithmConstraints(final Map<String, Object> oidcMetadata) {
		final Object supportedAlgorithmsObj = oidcMetadata.get("id_token_signing_alg_values_supported");
		if (supportedAlgorithmsObj instanceof List<?> supportedAlgorithmsList) {
			if (!supportedAlgorithmsList.isEmpty()) {
				final String[] supportedAlgorithms = new String[supportedAlgorithmsList.size()];
				{
					int i = 0;
					for (final Object supported : supportedAlgorithmsList) {
						supportedAlgorithms[i] = Objects.toString(supported, "");
						++i;
					}
				}
				return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, supportedAlgorithms);
			}
		}
		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
				new String[]{AlgorithmIdentifiers.RSA_USING_SHA256, AlgorithmIdentifiers.RSA_USING_SHA384});
	}
	
	/**
	 * Compares the claim's string value with requiredValue using Objects.equals, so a null
	 * requiredValue passes only when the claim is absent.
	 */
	public static final void checkClaimX(final JwtContext jwtContext, final String claimName,
	final String requiredValue) throws MessageException {
	if (!Objects.equals(jwtContext.getJwtClaims().getClaimValueAsString(claimName), requiredValue)) {
		throw new MessageException("Failed to match expected value for " + claimName + ".");
	}
}
/**
 * The check is skipped only when both the cookie name and the claim value are null. If only one of
 * them is null, the method goes on to look up the cookie and compare. For example, cookie "abc"
 * with claim "abc" passes, while a set cookie with a null claim throws the mismatch exception.
 */
public static final void checkNonceX(final TractionRequest request, final String nonceCookieName, final String value) throws MessageException {
	if (null == nonceCookieName && null == value) {
		return; // Can't make this check
	}
	final Cookie cookie = request.getCookie(nonceCookieName);
	if (null == cookie) {
		throw new MessageException("No nonce cookie (" + nonceCookieName + "); possible replay attack.");
	}
	final String cookieValue = cookie.getValue();
	// A blank cookie value is rejected before the comparison, so an empty cookie can never match
	// an empty nonce claim.
	if (StringUtils.isBlank(cookieValue)) {
		throw new MessageException("Missing nonce cookie value.");
	}
	if (!Objects.equals(cookieValue, value)) {
		throw new MessageException("Mismatched nonce: possible replay attack.");
	}
}
}
