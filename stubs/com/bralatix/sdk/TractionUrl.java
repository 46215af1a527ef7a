// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk;

import java.net.URI;

public class TractionUrl {
	private final URI uri;
	private int fullyQualifyMode;

	public TractionUrl(final String url) {
		this.uri = URI.create(url);
	}

	public TractionUrl copy() {
		final TractionUrl copy = new TractionUrl(uri.toString());
		copy.fullyQualifyMode = fullyQualifyMode;
		return copy;
	}

	public void setFullyQualifyMode(final int mode) {
		this.fullyQualifyMode = mode;
	}

	public UrlGenerator getUrlGenerator() {
		return new UrlGenerator();
	}

	public final class UrlGenerator {
		public String fullyQualify(final String path) {
			if (1 != fullyQualifyMode) {
				return path;
			}
			return uri.getScheme() + "://" + uri.getHost() + (-1 == uri.getPort() ? "" : ":" + uri.getPort()) + path;
		}
	}
}
