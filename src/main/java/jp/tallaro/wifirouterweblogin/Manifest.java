/*
 * Holds the name of this package's custom C2D_MESSAGE permission as a constant.
 */
package jp.tallaro.wifirouterweblogin;

public final class Manifest
{
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.tallaro.wifirouterweblogin.permission.C2D_MESSAGE";
	}
}
