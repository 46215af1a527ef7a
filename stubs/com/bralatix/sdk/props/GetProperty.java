// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.props;

import java.util.Set;

public interface GetProperty {
	String getProperty(String name);

	Set<String> getPropertyNames();
}
