/*
 * Maps the same password and domain to the same eight lowercase hex characters. A missing MD5
 * provider is reported as PassGenException.
 */
package io.left.idatashare.util.passgen.impl;

import io.left.idatashare.util.passgen.PassGen;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password Composer: the first eight hex digits of MD5("password:domain").
 */
public final class PwComposerPassGen implements PassGen {

    private static final int LENGTH = 8;

    @Override
    public String generate(String password, String domain) throws PassGenException {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5")
                    .digest((password + ":" + domain).getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new PassGenException("MD5 unavailable", e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // The & 0xff mask turns the signed byte into 0 to 255, so byte -1 prints ff and 10
            // prints 0a.
            hex.append(String.format("%02x", b & 0xff));
        }
        // MD5's 16 bytes give 32 hex digits; only those of the first four bytes are kept.
        return hex.substring(0, LENGTH);
    }
}
