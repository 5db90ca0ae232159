package io.left.idatashare.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {
	
	/**
	 * Decrypts a hex encoded AES ciphertext with a key derived from the MD5 digest of the given key bytes
	 * @param message the hex encoded ciphertext
	 * @param encryptKey the key bytes
	 * @return the decrypted text
	 * @throws NoSuchPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	public static String decryptHex(String message, byte[] encryptKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] key = MessageDigest.getInstance("MD5").digest(encryptKey);
		SecretKeySpec skc = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skc);

		byte[] decrypted = cipher.doFinal(fromHex(message));
		return new String(decrypted);
	}

	/**
	 * Method to convert the Byte encoded Message into the Hexadecimal String 
	 * @param bytes the bytes to convert
	 * @return the lowercase hex string
	 */
	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		final byte[] d = new byte[hex.length() / 2];
		for (int i = 0; i < d.length; i++) {
			d[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16)
					.byteValue();
		}
		return d;
	}

	/**
	 * Encrypt the message into the hexadecimal string encoded using AES key
	 * @param message the text to encrypt
	 * @param encryptKey the key bytes
	 * 
	 * @return the hex encoded ciphertext
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws ShortBufferException 
	 */
	public static String encrypt(String message, byte[] encryptKey)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
		final byte[] b = message.getBytes("utf-8");
		final byte[] key = MessageDigest.getInstance("MD5").digest(encryptKey);
		final SecretKeySpec skc = new SecretKeySpec(key, "AES");
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skc);
		final byte[] cipherText = new byte[cipher.getOutputSize(b.length)];
		int ctLength = cipher.update(b, 0, b.length, cipherText, 0);
		ctLength += cipher.doFinal(cipherText, ctLength);
		return toHex(cipherText);
	}
}
