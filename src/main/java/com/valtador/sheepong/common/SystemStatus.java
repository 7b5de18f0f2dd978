/*
 * Static getters for device, app and identifier data, all read through Global's main activity, so
 * Sheepong must have registered it first. Most fall back to a fixed default when the lookup fails
 * instead of throwing. The FCM token field is filled by Sheepong's polling, the device ID is kept
 * in shared preferences, and the cutout check is computed once and cached.
 */
package com.valtador.sheepong.common;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowInsets;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import crypto.Digest;

import java.util.UUID;

public class SystemStatus {
    static String TAG = SystemStatus.class.getName();

    // FCM registration token, set once Firebase hands it out
    public static String m_PushRegId = "";

    /*
     * Format: "MODEL/CODENAME RELEASE(SDK)"
     */
    public static String getDeviceModel() {
        // For example MODEL "Pixel 3", CODENAME "REL", RELEASE "9" and SDK "28" give "Pixel 3/REL
        // 9(28)".
        String model = android.os.Build.MODEL
                + "/"
                + android.os.Build.VERSION.CODENAME
                + " "
                + android.os.Build.VERSION.RELEASE
                + "(" + android.os.Build.VERSION.SDK + ")";

        return model;
    }

    public static String getAppVersion() {
        // Returned as is if the package lookup throws NameNotFoundException.
        String version = "1.0.0";
        try {
            version = Global.GetMainActivity().getPackageManager().getPackageInfo(Global.GetMainActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetVersionName" + e.toString() );
        }

        return version;
    }

    public static String getAppVersionCode() {
        // versionCode is an int turned into text; this literal is returned if the lookup fails.
        String versionCode = "10";
        try {
            versionCode = String.valueOf( Global.GetMainActivity().getPackageManager().getPackageInfo(Global.GetMainActivity().getPackageName(), 0).versionCode );
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionCode" + e.toString() );
        }

        return versionCode;
    }

    public static String getPackageName() {
        String packageName = "com.valtador.sheepong";
        try {
            packageName = Global.GetMainActivity().getPackageManager().getPackageInfo(Global.GetMainActivity().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageName" + e.toString() );
        }

        return packageName;
    }

    // Android KeyHash for Facebook
    public static String getAndroidHashKey()
    {
        String hashKey = "";
        try
        {
            // Hashes the first signing certificate, strips carriage returns and line feeds from
            // the encoded text, and leaves "" on any exception.
            PackageInfo packageInfo = Global.GetMainActivity().getPackageManager().getPackageInfo( Global.GetMainActivity().getPackageName(), PackageManager.GET_SIGNATURES );
            byte[] signatureBytes = packageInfo.signatures[0].toByteArray();
            String SHA1_sign = Digest.Base64EncodedSHA1( signatureBytes );
            hashKey = SHA1_sign.replaceAll( "\r", "" ).replaceAll( "\n", "" );
        }
        catch(Exception e)
        {
            Log.e( TAG, "GetSignature" + e.toString() );
        }

        return hashKey;
    }

    // Advertise ID
    public static String getAdvertiseID() {
        // Returned when the client gives no info, when limit-ad-tracking is on, or when anything
        // thrown, even an Error, is caught.
        String advertiseID = "-";

        try {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Global.GetMainActivity());
                advertiseID = (adInfo == null) ? advertiseID : (adInfo.isLimitAdTrackingEnabled() == true) ? advertiseID : adInfo.getId();
            } catch (Exception e) {
                Log.d("AdvertisingIdClient", e.getMessage());
            } catch (Throwable throwable) {
            }
        } catch (Throwable throwable) {
        }

        return advertiseID;
    }

    // FCM Device Token
    public static String getPushDeviceToken() {
        return m_PushRegId;
    }

    // Device Identifier
    public static String getDeviceID() {
        // A stored value always wins; otherwise ANDROID_ID is used, and a null or empty result is
        // replaced by a random UUID plus "R". Any value not read from storage is written back with
        // a synchronous commit, so an install with no ANDROID_ID saves its UUID and gets the same
        // one next time. A stored empty string also falls through to a new UUID and is
        // overwritten.
        String deviceId = null;
        boolean savedDeviceId = false;
        SharedPreferences sp = Global.GetMainActivity().getSharedPreferences("com.valtador.deviceid", 0);
        if(sp.contains("deviceid")) {
            deviceId = sp.getString("deviceid", "");
            savedDeviceId = true;
        } else {
            deviceId = Settings.Secure.getString(Global.GetMainActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if(deviceId == null || deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString() + "R";
            savedDeviceId = false;
        }

        if(savedDeviceId == false) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("deviceid", deviceId);
            edit.commit();
        }

        return deviceId;
    }

    public static String GetDeviceLanguage() {
        // Language code of the configuration locale, or "en" if reading it throws.
        String lang = "en";
        try {
            lang= Global.GetMainActivity().getResources().getConfiguration().locale.getLanguage();

            Log.d(TAG, "Device lang: " + lang );
        } catch (Exception e) {

        }

        return lang;
    }

    /**
     * Cache values: -1 not yet checked, 0 no cutout, 1 cutout. The first call decides for good, so
     * null root insets at that moment, or an API level below 28, leave the answer false for the
     * rest of the process.
     */
    static int m_HasCutoutArea = -1;
    public static boolean hasCutoutArea() {
        if(m_HasCutoutArea == -1) {
            m_HasCutoutArea = 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets rootWindowInsets = Global.GetMainActivity().getWindow().getDecorView().getRootWindowInsets();
                if( rootWindowInsets != null && rootWindowInsets.getDisplayCutout() != null )
                {
                    m_HasCutoutArea = 1;
                }
            }
        }

        return m_HasCutoutArea == 1;
    }

    public static void QuitApp() {

    }
}
