/*
 * Robolectric tests that launch a fresh Sheepong for each test and call FacebookHelper's static
 * methods. An immediate answer is read from the newest runnable queued for the game, which is one
 * of the FBNativeInvoker types. A dialog is checked through the FacebookActivity launch it starts,
 * whose protocol extras carry the action and a params bundle. Its result is fed back through the
 * activity's onActivityResult. The app-request test reads the Graph request from the SDK's debug
 * log.
 */
package com.valtador.sheepong.helper.fb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.valtador.sheepong.Sheepong;
import com.valtador.sheepong.Start;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** Login, share, game requests, invites and app-request removal. */
@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    private Sheepong activity;

    @Before
    public void setUp() throws Exception {
        // each test starts a new Sheepong, so FacebookHelper sets itself up again for it
        Field inited = FacebookHelper.class.getDeclaredField("m_Inited");
        inited.setAccessible(true);
        inited.set(null, false);
        // The launch comes after the reset, so setup runs for this activity; the current token is
        // cleared afterwards, so each test starts logged out whatever start-up left behind.
        activity = Start.launch(Start.launcherIntent()).get();
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Throws if nothing has been queued yet.
     */
    private static Runnable lastQueued() {
        List<Runnable> queue = Start.glQueue();
        return queue.get(queue.size() - 1);
    }

    /**
     * Idles first, so a launch posted to the looper has happened. getNextStartedActivityForResult
     * consumes the entry, so the next call sees the next launch; if nothing was launched, the null
     * result throws.
     */
    private IntentForResult startedFacebookScreen() {
        shadowOf(getMainLooper()).idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static Bundle dialogParams(Intent dialog) {
        return dialog.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
    }

    /** Comes back as FacebookActivity answers a dialog the user closed. */
    private void cancel(IntentForResult dialog) {
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookOperationCanceledException()));
    }

    @Test
    public void loginLogoutAndSession() throws Exception {
        // A token with this SDK's app id and every other field left null; setting it as current
        // lets login answer at once, with no screen, as error 0 and "ok".
        AccessToken token = new AccessToken("token-1", FacebookSdk.getApplicationId(), "user-1",
                null, null, null, null, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        FacebookHelper.login();
        FBNativeInvoker.OnRespondedLoginInvoker answer = (FBNativeInvoker.OnRespondedLoginInvoker) lastQueued();
        assertEquals(0, answer._errorcode);
        assertEquals("ok", answer._msg);
        assertEquals("token-1", answer._token);
        assertEquals(FacebookHelper.kOpend, FacebookHelper.GetSessionState());
        assertSame(token, FacebookHelper.GetActiveSession(activity));
        // GetAccessToken gives the token's toString, not the bare token string.
        assertEquals(token.toString(), FacebookHelper.GetAccessToken());

        FacebookHelper.logout();
        assertEquals(FacebookHelper.kClosed, FacebookHelper.GetSessionState());
        assertEquals("", FacebookHelper.GetAccessToken());

        // With no token after logout, login opens the login screen; a cancel with no data is
        // reported as error 2, "cancel".
        FacebookHelper.login();
        IntentForResult loginScreen = startedFacebookScreen();
        activity.onActivityResult(loginScreen.requestCode, Activity.RESULT_CANCELED, null);
        answer = (FBNativeInvoker.OnRespondedLoginInvoker) lastQueued();
        assertEquals(2, answer._errorcode);
        assertEquals("cancel", answer._msg);
    }

    @Test
    public void sharepostOpensTheShareDialogForTheLink() throws Exception {
        FacebookHelper.sharepost("https://example.com/sheep");

        Intent dialog = startedFacebookScreen().intent;
        assertEquals("share", dialog.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
        assertEquals("https://example.com/sheep", dialogParams(dialog).getString("href"));
    }

    @Test
    public void sendRequestOpensTheRequestDialogForTheRecipients() throws Exception {
        // The recipients go through unchanged as one comma-joined "to" value.
        FacebookHelper.sendRequest("111,222", "Help", "Send hay", 7);

        IntentForResult dialog = startedFacebookScreen();
        assertEquals("apprequests", dialog.intent.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
        Bundle params = dialogParams(dialog.intent);
        assertEquals("111,222", params.getString("to"));
        assertEquals("Help", params.getString("title"));
        assertEquals("Send hay", params.getString("message"));
        cancel(dialog);
        // Closing the dialog reports status 0 to the game.
        assertEquals(0, ((FBNativeInvoker.OnRespondedSendRequestInvoker) lastQueued())._status);

        // with no recipients the dialog still opens, and the player picks them
        FacebookHelper.sendRequest("", "Help", "Send hay", 7);
        // An empty recipient string leaves "to" out of the params.
        assertFalse(dialogParams(startedFacebookScreen().intent).containsKey("to"));
    }

    @Test
    public void inviteAsksFriendsWhoDoNotPlay() throws Exception {
        FacebookHelper.invite();

        IntentForResult dialog = startedFacebookScreen();
        assertEquals("apprequests", dialog.intent.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
        // The filter limits the request to friends who do not use the app.
        assertEquals("app_non_users", dialogParams(dialog.intent).getString("filters"));
        cancel(dialog);
        assertEquals(0, ((FBNativeInvoker.OnRespondedInviteInvoker) lastQueued())._is_success);
    }

    @Test
    public void removeAppRequestsAsksForThemAndDeletesNothingOffline() {
        // Runs the SDK's executor inline, so the Graph request finishes on the test thread before
        // the asserts, and turns debug on so the SDK logs the request; the finally restores both,
        // so no later test inherits them.
        Executor background = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(new Executor() {
            public void execute(Runnable command) { command.run(); }
        });
        FacebookSdk.setIsDebugEnabled(true);
        try {
            FacebookHelper.removeAppRequests();
            shadowOf(getMainLooper()).idle();
        } finally {
            FacebookSdk.setExecutor(background);
            FacebookSdk.setIsDebugEnabled(false);
        }

        // Joins every message under the tag, so the asserts find the request whichever line it is
        // on.
        String sent = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.facebook.GraphRequestAsyncTask")) {
            sent += item.msg;
        }
        // The request is a GET of /me/apprequests, 50 at a time; no DELETE in the log shows that
        // nothing was removed.
        assertTrue(sent.contains("graphPath: /me/apprequests, graphObject: null, httpMethod: GET, parameters: Bundle[{limit=50}]"));
        assertFalse(sent.contains("DELETE"));
    }
}
