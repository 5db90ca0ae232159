package io.left.idatashare.util.passgen.impl;

import android.util.Base64;

import io.left.idatashare.util.passgen.PassGen;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SuperGenPass: "password:domain" is hashed with the algorithm and Base64-encoded (with '+', '/'
 * and '=' written as '9', '8' and 'A') at least ten times, and until the first ten characters
 * start with a lower-case letter and hold an upper-case letter and a digit; those ten are the
 * password.
 */
public final class HashPassGen implements PassGen {

    private static final int LENGTH = 10;

    private final String algorithm;

    /**
     * @param algorithm "MD5" or "SHA512" (any MessageDigest name also works)
     */
    public HashPassGen(String algorithm) {
        this.algorithm = "SHA512".equals(algorithm) ? "SHA-512" : algorithm;
    }

    @Override
    public String generate(String password, String domain) throws PassGenException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new PassGenException("Unsupported algorithm " + algorithm, e);
        }
        String result = password + ":" + domain;
        int round = 0;
        while (round < 10 || !isValid(result.substring(0, LENGTH))) {
            byte[] hash = digest.digest(result.getBytes(Charset.forName("UTF-8")));
            result = Base64.encodeToString(hash, Base64.NO_WRAP)
                    .replace('+', '9').replace('/', '8').replace('=', 'A');
            round++;
        }
        return result.substring(0, LENGTH);
    }

    private static boolean isValid(String candidate) {
        return candidate.matches("^[a-z].*") && candidate.matches(".*[A-Z].*")
                && candidate.matches(".*[0-9].*");
    }
}
