/*
 * Hashes bytes or strings with a named MessageDigest algorithm and renders the digest as lowercase
 * hex; hashBytes chains computeDigest and toHex, and failures inside hashBytes end in a logged
 * null result.
 */
package app.util;

import com.pelsavio.android.base.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Hashes {
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    public static String hashBytes(byte[] bytes, String algorithm) {
        try {
            // When computeDigest returns null, toHex throws a NullPointerException, which the
            // catch below turns into a null return.
            String hex = toHex(computeDigest(bytes, algorithm));
            if (hex == null || hex.length() == 0) {
                Log.error("result is null");
            }
            return hex;
        } catch (Exception e) {
            Log.error("" + e);
            return null;
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 undoes sign extension, so byte -1 becomes 255 and prints as ff,
            // while byte 10 prints as a and is padded to 0a.
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() == 1) {
                sb.append("0");
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    public static byte[] computeDigest(byte[] bytes, String algorithm) {
        try {
            if (algorithm == null || algorithm.equals("")) {
                Log.error("encName is null");
                return null;
            }
            MessageDigest instance = MessageDigest.getInstance(algorithm);
            instance.update(bytes);
            return instance.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.error("" + e);
            return null;
        }
    }

    public static String hashString(String text, String algorithm) {
        // Encodes with the platform default charset; a null text throws here, outside hashBytes'
        // catch.
        return hashBytes(text.getBytes(), algorithm);
    }
}
