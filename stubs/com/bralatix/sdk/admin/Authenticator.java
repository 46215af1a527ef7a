// Stands in for the host platform's SDK, which can't be had here.
package com.bralatix.sdk.admin;

public interface Authenticator {
}
