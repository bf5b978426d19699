/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ralvedor.fantasyvengeance2;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ralvedor.fantasyvengeance.permission.C2D_MESSAGE";
	}
}
