package io.left.idatashare.util.totp;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238) over HOTP (RFC 4226) with HMAC-SHA1. The secret is the
 * application's package name, which every installation shares, so the codes need no exchange.
 */
public final class TotpGenerator {

    /**
     * Number of digits of a code; 8 also makes it a valid WPA passphrase.
     */
    private static final int DIGITS = 8;

    public String secret;
    public TotpTime totpTime;
    public TimeOffsetProvider timeOffsetProvider;

    public TotpGenerator(Context context) {
        secret = context.getPackageName();
        totpTime = new TotpTime();
        timeOffsetProvider = new TimeOffsetProvider(context);
    }

    /**
     * HOTP value of the counter: HMAC-SHA1 of the 8-byte big-endian counter keyed with the
     * secret's UTF-8 bytes, dynamically truncated to 31 bits and reduced to DIGITS decimal
     * digits, zero-padded.
     */
    public static String generateCode(String secret, long counter) {
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) (counter & 0xff);
            counter >>>= 8;
        }
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(Charset.forName("UTF-8")), "RAW"));
            hash = mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        return String.format(Locale.US, "%0" + DIGITS + "d", binary % (int) Math.pow(10, DIGITS));
    }
}
