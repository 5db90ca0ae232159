/*
 * Emptiness checks that accept null for strings and collections, and a short hash of a string.
 */
package io.base.lib.core.util;

import android.text.TextUtils;

import com.google.common.hash.Hashing;

import java.util.Collection;
import java.util.Random;

public final class ValueUtils {

    private static Random random = new Random();

    public static boolean isEmpty(String string) {
        return TextUtils.isEmpty(string);
    }

    public static boolean isEmpty(Collection collection) {
        return (collection == null || collection.isEmpty());
    }

    public static String hashString(String string) {
        // The bytes come from the platform default charset, and murmur3_32 gives 32 bits, printed
        // as eight hex characters.
        byte[] data = string.getBytes();
        return Hashing.murmur3_32().newHasher().putBytes(data).hash().toString();
    }

}
