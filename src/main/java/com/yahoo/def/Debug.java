package com.yahoo.def;

public final class Debug {
	/**
	 * This is a compile-time constant, so debug-only branches guarded by it are left out when it
	 * is false.
	 */
	public static final boolean ENABLED = false;
    /** 
	 * private constructor, as nobody should creates objects of this class
	 */
	private Debug() {}

}
