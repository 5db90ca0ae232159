package io.left.idatashare.encoding;

import java.io.UnsupportedEncodingException;

import org.spongycastle.util.encoders.Base64;

/**
 * The utility class to perform Base64 encoding
 *
 */
public class Base64Codec {
	/**
	 * The private static string of the classname
	 */
	private static final String TAG = Base64Codec.class.getSimpleName();

	/**
	 * This static method encodes the given message
	 * @param bytes the bytes to encode
	 * @return The Base64 text in ASCII encoding scheme
	 */
	public static String encode(byte[] bytes) {
		String encodedString = null;
		try {
			encodedString = new String(Base64.encode(bytes), "ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return encodedString;
	}

}
