package com.telmevan.raj;

public final class RajBuild {
	private RajBuild() {}

	/** Development builds lack the /raj-release marker resource. */
	public static boolean development() {
		// getResource returns null when the marker is absent, which marks a development build.
		return RajBuild.class.getResource("/raj-release") == null;
	}
}
