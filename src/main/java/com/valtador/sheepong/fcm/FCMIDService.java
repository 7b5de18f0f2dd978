/*
 * Receives Firebase token refreshes from the SDK, logs the new token and stores it in the shared
 * SystemStatus.m_PushRegId field, replacing any earlier value.
 */
package com.valtador.sheepong.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valtador.sheepong.common.SystemStatus;

public class FCMIDService extends FirebaseInstanceIdService {
    // Called by SDK
    @Override
    public void onTokenRefresh() {
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCMIDService", "Refreshed token: " + refreshedToken);
        SystemStatus.m_PushRegId = refreshedToken;
    }
}
