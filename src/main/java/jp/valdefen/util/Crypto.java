package jp.valdefen.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.valdefen.common.Base64;

/**
 * Encrypts short texts for the game's server with AES. The result is Base64 text.
 */
public final class Crypto {

	// The key shared with the game's server; a placeholder, as the server's key is not part of
	// this project.
	private static final byte[] KEY = "valdefen-sukimax".getBytes(Charset.forName("UTF-8"));

	private Crypto() {
	}

	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.encode(cipher.doFinal(text.getBytes(Charset.forName("UTF-8"))));
	}
}
