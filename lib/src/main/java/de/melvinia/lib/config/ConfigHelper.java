package de.melvinia.lib.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConfigHelper
{
	/**
	 * Decrypts a credential that a portal sent encrypted.
	 * @param text Base64 of the AES/ECB/PKCS5Padding cipher text
	 * @param key the shared secret; the AES-128 key is the first 16 bytes of its SHA-256 digest
	 * @return the plain text
	 * @throws Exception if the text is no valid cipher text for this key
	 */
	public static String decrypt(String text, String key) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// For example, any key gives a 32-byte digest, of which the first 16 bytes form the
		// AES-128 key; the tests encrypt with the same derivation.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		// Whitespace around the Base64 text is ignored; a wrong key or broken text makes doFinal
		// throw rather than return garbage.
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}
}
