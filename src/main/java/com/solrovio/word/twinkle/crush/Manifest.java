/*
 * Defines the app's cloud-to-device messaging permission name as a constant.
 */
package com.solrovio.word.twinkle.crush;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.solrovio.word.twinkle.crush.permission.C2D_MESSAGE";
	}
}
