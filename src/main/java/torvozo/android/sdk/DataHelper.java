/*
 * Encrypts strings with AES under a key derived from a passphrase and carries the result as
 * single-line Base64; decrypt undoes encrypt.
 */
package torvozo.android.sdk;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataHelper
{
	private final static String ALGORITHM = "AES";

	public static String encrypt(String text, String key) throws Exception
	{
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String decrypt(String text, String key) throws Exception
	{
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(decrypted, "UTF-8");
	}

	private static Cipher getCipher(int mode, String key) throws Exception
	{
		// The key is the first 16 bytes of the passphrase's SHA-256 digest, so any passphrase
		// gives a 128-bit key; mode and padding are the provider's defaults for plain AES.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, ALGORITHM));
		return cipher;
	}
}
