// Stands in for the OpenID provider, a sign-in service that can't be had here: on 127.0.0.1 it
// serves a metadata document and the JSON Web Key Set of its RSA key, and signs ID tokens with it.
package openid.provider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

public final class OpenIDProvider {
	private final RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
	private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
	private final String issuer = "http://127.0.0.1:" + server.getAddress().getPort();

	/** Starts it; the metadata lists the supported signing algorithms when they are given. */
	public OpenIDProvider(final List<String> signingAlgorithms) throws IOException, JoseException {
		final Map<String, Object> metadata = new HashMap<>(Map.of("issuer", issuer, "jwks_uri", issuer + "/jwks"));
		if (null != signingAlgorithms) {
			metadata.put("id_token_signing_alg_values_supported", signingAlgorithms);
		}
		serve("/.well-known/openid-configuration", JsonUtil.toJson(metadata));
		serve("/jwks", new JsonWebKeySet(key).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
		server.start();
	}

	private void serve(final String path, final String json) {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	public URL getMetadataUrl() throws IOException {
		return URI.create(issuer + "/.well-known/openid-configuration").toURL();
	}

	/** An ID token valid for five minutes (iat and nbf), whose exp is expiresInSeconds from now (negative: past). */
	public String signIdToken(final String algorithm, final String subject, final String audience, final String nonce,
			final long expiresInSeconds) throws JoseException {
		final JwtClaims claims = new JwtClaims();
		claims.setIssuer(issuer);
		claims.setSubject(subject);
		claims.setAudience(audience);
		claims.setClaim("nonce", nonce);
		final NumericDate issued = NumericDate.now();
		issued.addSeconds(expiresInSeconds - 300);
		claims.setIssuedAt(issued);
		claims.setNotBefore(issued);
		claims.setExpirationTime(NumericDate.fromSeconds(issued.getValue() + 300));
		final JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(key.getPrivateKey());
		jws.setAlgorithmHeaderValue(algorithm);
		return jws.getCompactSerialization();
	}

	public void stop() {
		server.stop(0);
	}
}
