/*
 * Main Cocos2d-x activity that, when it is the root of its task, registers itself in Global, sets
 * up the window, starts crash reporting, Facebook, AppsFlyer and billing, and schedules Firebase
 * start-up and FCM token polling on the main-thread Handler. Deep link URIs can arrive through the
 * launch intent, onNewIntent or deferred app link data. Each one is pushed onto NativeApiUtil's
 * key list, followed by a SendDeepLinkEventInvoker posted to the GL thread through Queue. Its
 * IQueueableActivity side keeps a static task queue that a Handler drains on the main thread.
 */
package com.valtador.sheepong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.WindowManager;

import bolts.AppLinks;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valtador.sheepong.common.Global;
import com.valtador.sheepong.common.IQueueableActivity;
import com.valtador.sheepong.common.NativeApiUtil;
import com.valtador.sheepong.common.SystemStatus;
import com.valtador.sheepong.fcm.FCMService;
import com.valtador.sheepong.helper.billing.BillingHelper;
import com.valtador.sheepong.helper.fb.FacebookHelper;

import io.fabric.sdk.android.Fabric;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Sheepong extends Cocos2dxActivity implements IQueueableActivity {
    /**
     * Counts setFcmToken attempts; the post-increment check lets only the first three calls
     * schedule a fetch, so a fourth call does nothing.
     */
    private int fcmTokenTrialCount = 0;

    public static final String TAG = "Sheepong";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // Setup runs only for the task's root instance; a non-root instance skips SDK start-up and
        // the Global registration but still reaches the deep link check after this block.
        if(isTaskRoot()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Global.SetMainActivity(this);
            Global.SavedInstanceState = savedInstanceState;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk(), new Answers());

            //Facebook Setting App Id
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(this);
            }

            //Setting Facebook useEnabled, autoInitSdk, loggingEvent, advertisingId
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);

            AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");

            Log.d(TAG, " fb sdk version => " + FacebookSdk.getSdkVersion());
            Log.d(TAG, SystemStatus.m_PushRegId);

            BillingHelper.StartUp(this, "YOUR_BILLING_PUBLIC_KEY");


            // The callback arrives asynchronously; a null result means there is no deferred link,
            // so nothing is pushed or queued.
            AppLinkData.fetchDeferredAppLinkData(this,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData != null) {
                                NativeApiUtil.pushShareKey(appLinkData.getTargetUri().toString());
                                Queue(new NativeApiUtil.SendDeepLinkEventInvoker());
                            }
                        }
                    }
            );


            // The no-argument Handler binds to this thread's looper, so Firebase start-up runs on
            // the main thread about one second later; GetMainActivity is usable because the
            // activity was registered above. Failures are reported and logged, not rethrown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                            FirebaseApp.initializeApp(Global.GetMainActivity());
                            FCMService.createChannel(Global.GetMainActivity());
                    }catch (Exception e) {
                        SendEvent.SendCrashlyticsLog("firebase init failed : " + e.toString());
                        Log.i(TAG, "firebase init failed : " + e.toString());
                    }
                }
            }, 1000);

            setFcmToken();

            if(getGLSurfaceView() != null) {
                getGLSurfaceView().setMultipleTouchEnabled(false);
            }
        }

        AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        // Runs on every creation, root or not, but needs both an action and a data URI, while
        // onNewIntent checks only the URI.
        if(action != null && data != null) {
            NativeApiUtil.pushShareKey(data.toString());
            Queue(new NativeApiUtil.SendDeepLinkEventInvoker());
        }

    }

    /**
     * Each call uses one attempt and schedules a fetch 2 seconds later, so the first fetch lands
     * after the 1-second Firebase start-up. A null or empty token, or an exception, calls this
     * again, giving fetches about 2, 4 and 6 seconds after the first call. A good token goes to
     * SystemStatus.m_PushRegId, which getPushDeviceToken returns.
     */
    protected void setFcmToken() {
        if(fcmTokenTrialCount++ < 3) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String token = FirebaseInstanceId.getInstance().getToken();
                        Log.i(TAG, "fcm token : " + token);

                        if (token != null && !token.equals("")) {
                            SystemStatus.m_PushRegId = FirebaseInstanceId.getInstance().getToken();
                        } else {
                            setFcmToken();
                        }
                    } catch (Exception e) {
                        SendEvent.SendCrashlyticsLog("firebase create channel or getToken failed : " + e.toString());
                        Log.i(TAG, "firebase create channel or getToken failed : " + e.toString());
                        setFcmToken();
                    }
                }
            }, 2000);
        }
    }




    /**
     * Delivers deep links while the activity is already running; a null intent or one without a
     * data URI is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        Uri data = intent.getData();
        if(data != null) {
            String deepLinkedKey = data.toString();
            Log.i(TAG, "onNewIntent deeplink: " + action + " data: " + deepLinkedKey);
            NativeApiUtil.pushShareKey(deepLinkedKey);
            Queue(new NativeApiUtil.SendDeepLinkEventInvoker());
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // To Check Android HashKey for Facebook
        Log.d( TAG, "HashKey = " + SystemStatus.getAndroidHashKey() );
    }

    /**
     * When billing reports the result as handled, the method returns before super and the Facebook
     * callback run.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        // Google Billing
        if( BillingHelper.HandleActivityResult( requestCode, responseCode, data ) == true )
        {
            return;
        }

        super.onActivityResult(requestCode, responseCode, data);

        // Facebook Callback
        FacebookHelper.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex needs the base context attached first, so this follows super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        FacebookHelper.OnSaveInstanceState( outState );
        super.onSaveInstanceState( outState );
    }

    @Override
    public void QueueUITask(Runnable task) {
        QueueUITask(task, 0);
    }

    /**
     * Each call adds its task and posts its own empty message, but the first message to arrive
     * drains the whole queue, so delays are not kept per task. With A queued for 500 ms and then B
     * for 0 ms, B's message runs both A and B at once, and A's later message finds the queue
     * empty.
     */
    @Override
    public void QueueUITask( Runnable task, long timeMS ) {
        _queued_tasks.add(task);
        _queue_handler.sendEmptyMessageDelayed(0, timeMS);
    }

    @Override
    public void ExecuteUITasks() {
        Runnable queuedTask = null;
        while ( (queuedTask = _queued_tasks.poll()) != null ) {
            queuedTask.run();
        }
    }

    @Override
    public void Queue(Runnable task) {
        // With no GL surface view the task is dropped without running.
        if(Cocos2dxGLSurfaceView.getInstance() == null) {
            return;
        }
        Cocos2dxGLSurfaceView.getInstance().queueEvent(task);
    }

    /**
     * Static, so tasks are shared by every instance; the blocking queue lets other threads add
     * while the main thread drains.
     */
    private static Queue<Runnable> _queued_tasks = new LinkedBlockingQueue<Runnable>();

    /**
     * Built during construction on the main thread, so handleMessage and every drained task run
     * there; the message content is ignored.
     */
    Handler _queue_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ExecuteUITasks();
        }
    };
}
