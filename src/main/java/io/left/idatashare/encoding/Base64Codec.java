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
	 * @param messageFromServer the bytes to encode
	 * @return The Base64 text in ASCII encoding scheme
	 */
	public static String encode(byte[] messageFromServer) {
		String decodedString = null;
		try {
			decodedString = new String(Base64.encode(messageFromServer), "ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return decodedString;
	}

}
