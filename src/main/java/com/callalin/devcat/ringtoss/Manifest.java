/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package com.callalin.devcat.ringtoss;

public final class Manifest
{
	public static final class permission
	{
		public static final java.lang.String C2D_MESSAGE = "com.callalin.devcat.ringtoss.permission.C2D_MESSAGE";
	}
}
