package jp.valdefen.common;

/**
 * Base64 text of the standard alphabet, over android.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/** Throws IllegalArgumentException when the text is not Base64. */
	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
