package com.up.ads.analysis.flags;

/**
 * Always true; the method call keeps this from being inlined as a compile-time constant.
 */
public final class Flags {
	/**
	 * Build switch, parsed from a constant string.
	 */
	public static final boolean enabled = Boolean.parseBoolean("true");
}
