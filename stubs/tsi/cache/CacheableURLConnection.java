// Stands in for the host platform's SDK, which can't be had here.
package tsi.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.function.Function;

public final class CacheableURLConnection<T> {
	private final URL url;
	private final boolean cache;
	private final Map<String, String> headers;
	private final Function<byte[], T> decoder;
	private T content;

	private CacheableURLConnection(final URL url, final boolean cache, final Map<String, String> headers,
			final Function<byte[], T> decoder) {
		this.url = url;
		this.cache = cache;
		this.headers = headers;
		this.decoder = decoder;
	}

	public static CacheableURLConnection<String> getStringInstance(final URL url, final boolean cache,
			final Map<String, String> headers, final Charset charset) {
		return new CacheableURLConnection<>(url, cache, headers, bytes -> new String(bytes, charset));
	}

	public synchronized T getContent() throws IOException {
		if (null != content) {
			return content;
		}
		final URLConnection connection = url.openConnection();
		headers.forEach(connection::setRequestProperty);
		try (InputStream in = connection.getInputStream()) {
			final T read = decoder.apply(in.readAllBytes());
			if (cache) {
				content = read;
			}
			return read;
		}
	}
}
