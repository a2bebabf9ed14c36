package com.lorredex.push;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pieces AdpPushClient.getManufacturerId builds the manufacturer id from: digit lists, the
 * separator its parts are joined with, and the hash of the result.
 */
final class IdUtils {

    /**
     * The digits as a list the caller may add to.
     */
    static List<Long> toDigitList(long[] digits) {
        // Sized to the input. An empty array gives an empty list that can still grow.
        List<Long> list = new ArrayList<Long>(digits.length);
        for (long d : digits) {
            list.add(d);
        }
        return list;
    }

    static String separator() {
        // Changing this changes every manufacturer id built with it.
        return ":";
    }

    /**
     * SHA-256 of the UTF-8 text, as lower-case hex.
     */
    static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff keeps negative bytes from widening to ffffffxx. For example,
                // byte -1 gives "ff", and the 32-byte digest gives 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
