/*
 * The same password and domain always give the same PIN, so nothing needs storing. Unlike
 * TotpGenerator, the HMAC message is the domain's bytes rather than a counter. A missing HmacSHA1
 * provider surfaces as PassGenException.
 */
package io.left.idatashare.util.passgen.impl;

import io.left.idatashare.util.passgen.PassGen;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An eight-digit PIN by HOTP's dynamic truncation (RFC 4226) of HMAC-SHA1 over the domain, keyed
 * with the password.
 */
public final class HotpPinPassGen implements PassGen {

    @Override
    public String generate(String password, String domain) throws PassGenException {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(password.getBytes(Charset.forName("UTF-8")), "RAW"));
            hash = mac.doFinal(domain.getBytes(Charset.forName("UTF-8")));
        } catch (GeneralSecurityException e) {
            throw new PassGenException("HmacSHA1 unavailable", e);
        }
        // HMAC-SHA1 gives 20 bytes, and the low four bits make the offset 0 to 15, so offset + 3
        // stays within the array.
        int offset = hash[hash.length - 1] & 0x0f;
        // The 0x7f mask clears the sign bit, so binary is never negative and neither is the
        // remainder.
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        // Keeps the low eight decimal digits, zero-padded: binary 12345 becomes 00012345.
        return String.format(Locale.US, "%08d", binary % 100000000);
    }
}
