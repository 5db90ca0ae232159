package io.left.idatashare.encoding;

import java.io.UnsupportedEncodingException;

import org.spongycastle.util.encoders.d;

/**
 * The utility class to perform Base64 decoding
 *
 */
public class Base64Codec {
	/**
	 * The private static string of the classname
	 */
	private static final String TAG = Base64Codec.class.getSimpleName();

	/**
	 * This static method decodes the given message
	 * @param messageFromServer the encoded bytes
	 * @return The string decoded data in ASCII encoding scheme
	 */
	public static String decodeBase64(byte[] messageFromServer) {
		String decodedString = null;
		try {
			decodedString = new String(d.a(messageFromServer), "ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return decodedString;
	}

}
