/*
 * Hashes a byte array with a named MessageDigest algorithm and returns the digest as uppercase hex
 * or as one-line Base64; the public methods only choose the algorithm and output form, and an
 * unavailable algorithm is logged and yields an empty string.
 */
package crypto;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
    public static final String TAG = Digest.class.getName();
    private static String ToHashString(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // %02X pads each byte to two uppercase digits, so 10 becomes "0A" and -1 becomes "FF",
            // giving twice the digest length.
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    private static String GetDigest(String algorithm, byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(data);
            return ToHashString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }

    private static String GetBase64EncodedDigest(String algorithm, byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(data);
            // NO_WRAP omits line breaks; a 20-byte SHA-1 digest encodes to 28 characters.
            return Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }

    public static String MD5(byte [] data) {
        return GetDigest("MD5", data);
    }

    public static String SHA1(byte[] data) {
        return GetDigest("SHA-1", data);
    }

    public static String Base64EncodedSHA1(byte[] data) {
        return GetBase64EncodedDigest("SHA-1", data);
    }
}
