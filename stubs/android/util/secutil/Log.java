/*
 * Stand-in for the device's android.util.secutil.Log: hands each message on to android.util.Log.
 */
package android.util.secutil;

public final class Log {
	public static int secD(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int secI(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int secW(String tag, String msg) {
		return android.util.Log.w(tag, msg);
	}
}
