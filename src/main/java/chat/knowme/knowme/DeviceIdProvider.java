/*
 * Supplies a device identifier: the cached value, otherwise the one stored in preferences,
 * otherwise the SHA-1 of ANDROID_ID, which is then saved. A null result is neither cached nor
 * stored, so each later call tries again.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdProvider
{
    private static byte[] deviceId = null;
    static Context context = null;

    public static byte[] getDeviceId(Context mycontext) {
        // The context is replaced on every call, and computeAndroidIdHash reads it.
        context = mycontext;

        // if no device ID in memory, retrieve device ID from preferences
        if (deviceId == null) {
            deviceId = KnowMePrefs.getBytes(context, "DeviceID");
        }

        // if no device ID in preferences, compute it
        if (deviceId == null) {
            deviceId = computeAndroidIdHash();

            // save device ID in preferences
            if (deviceId != null) {
                KnowMePrefs.putBytes(context, "DeviceID", deviceId);
            }
        }

        return deviceId;
    }

    private static byte[] computeAndroidIdHash() {
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A null ANDROID_ID, or one equal to the listed value, yields no identifier.
        if ("9774d56d682e549c".equals(androidID) || (androidID == null)) {
            return null;
        } else {
            return sha1(androidID);
        }
    }

    /**
     * Returns the 20-byte SHA-1 digest of the UTF-8 bytes, or null if the algorithm or encoding is
     * unavailable.
     */
    public static byte[] sha1(String input)
    {
        byte[] bytes = null;
        MessageDigest mesd = null;

        try {
            mesd = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            if (mesd != null) {
                bytes = mesd.digest(input.getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
