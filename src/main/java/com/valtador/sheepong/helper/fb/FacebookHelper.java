/*
 * Drives Facebook login, logout, link sharing, game request and invite dialogs, and deletion of
 * pending app requests for the main activity, reporting outcomes to native code through
 * FBNativeInvoker runnables. Login, logout, sharing, sending requests, inviting and two state
 * getters call lazyInit first, which fills the read permissions and builds the callback manager
 * and share dialog. Dialog work is posted to the UI thread through QueueUITask, and results are
 * posted through Queue, both on the activity cast to IQueueableActivity. The static
 * m_CallbackManager is replaced by each login and dialog flow, so onActivityResult delivers
 * results only to the most recently started flow.
 */
package com.valtador.sheepong.helper.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.valtador.sheepong.common.Global;
import com.valtador.sheepong.common.IQueueableActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
    private static String TAG = "FacebookHelper";

    /**
     * Codes returned by GetSessionState(AccessToken): kClosed when there is no token and kOpend
     * when there is one.
     */
    public final static byte kClosed        = 0;
    public final static byte kTokenLoaded   = 1;
    public final static byte kOpend         = 2;

    /**
     * Guards lazyInit so the permissions are added only once; it is set before the remaining setup
     * steps run.
     */
    private static boolean m_Inited = false;
    /**
     * Set to true by login and to false by logout.
     */
    private static boolean m_Request_login = false;
    /**
     * Filled once by lazyInit and passed to logInWithReadPermissions on every login that has no
     * current token.
     */
    private static List<String> m_Read_permissions = new ArrayList<>();
    private static List<String> m_Publish_permissions = new ArrayList<>();

    /**
     * Built in lazyInit and used by sharepostTask, so it stays null until lazyInit has succeeded.
     */
    private static ShareDialog m_ShareDialog = null;
    private static GameRequestDialog	  mRequestDialog = null;

    /**
     * Shared by login, inviteTask and sendRequestDialogTask; each replaces it, and
     * onActivityResult forwards to whichever instance is current.
     */
    private static CallbackManager m_CallbackManager;

    /**
     * Throws a plain Exception when there is no main activity; nothing is set in that case, so a
     * later call tries again.
     */
    public static void lazyInit() throws Exception
    {
        if(m_Inited) return;
        if(Global.GetMainActivity() == null) {
            Log.d(TAG, "Global.GetMainContext() is NULL");
            throw new Exception();
        }

        m_Inited = true;

        m_Read_permissions.add("public_profile");
        m_Read_permissions.add("user_friends");
        m_Read_permissions.add("user_birthday");
        m_Read_permissions.add("user_gender");
        m_Read_permissions.add("email");

        // Created here so that onActivityResult has a target even before any login or dialog has
        // replaced it.
        m_CallbackManager = CallbackManager.Factory.create();

        m_ShareDialog = new ShareDialog(Global.GetMainActivity());
        // The share callbacks are empty, so a share produces no result for native code.
        m_ShareDialog.registerCallback(m_CallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

        // Checks the activity's launching intent for a native linking token; both callbacks are
        // empty.
        AccessToken.createFromNativeLinkingIntent(Global.GetMainActivity().getIntent(), TAG,
                new AccessToken.AccessTokenCreationCallback() {
                    @Override
                    public void onSuccess(AccessToken token) {

                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });
    }

    /**
     * Reports the result through OnRespondedLoginInvoker: at once when a token already exists,
     * otherwise after the login flow and a follow-up profile request finish.
     */
    public static void login() throws Exception
    {
        lazyInit();
        m_Request_login = true;
        Activity activity = Global.GetMainActivity();

        // This shortcut reports success with an empty user id, because no profile request is made.
        if(AccessToken.getCurrentAccessToken() != null) {
            AddTask( new FBNativeInvoker.OnRespondedLoginInvoker(0, "ok", "", AccessToken.getCurrentAccessToken().getToken()));
            return;
        }

        // A fresh manager means results forwarded by onActivityResult reach this login's callback
        // and no earlier flow's.
        m_CallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(activity, m_Read_permissions);
        // Registered right after the login starts; the result reaches this callback only when
        // onActivityResult forwards it to m_CallbackManager.
        LoginManager.getInstance().registerCallback(m_CallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        // Fetches the user's own profile with the token just granted, to obtain
                        // the account id.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        try {
                                            // A missing profile or a profile without "id" is
                                            // reported as error code 1 with empty id and token.
                                            if (object == null || !object.has("id")) {
                                                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedLoginInvoker(1, "error", "", ""));
                                                return;
                                            }
                                            final String fb_id_number = object.getString("id");

                                            // The token sent is read from the current access
                                            // token, not from loginResult.
                                            FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedLoginInvoker(0, "ok", fb_id_number, AccessToken.getCurrentAccessToken().getToken()));
                                        } catch (JSONException e) {
                                            // In this case the exception is only printed and no
                                            // login result is queued for native code.
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Field names go to the Graph request as one comma-separated string.
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        // Runs asynchronously; onCompleted above fires when the response arrives.
                        request.executeAsync();
                    }
                    @Override
                    public void onCancel() {
                        FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedLoginInvoker(2, "cancel", "", ""));
                    }
                    @Override
                    public void onError(FacebookException error) {
                        FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedLoginInvoker(1, "error", "", ""));
                    }
                });

    }

    /**
     * Ends the SDK session; no result is queued for native code here.
     */
    public static void logout() throws Exception
    {
        lazyInit();
        m_Request_login = false;
        LoginManager.getInstance().logOut();
    }

    public static void getFriendList()
    {
    }

    /**
     * The link travels in a Bundle to sharepostTask, which shows the dialog on the UI thread.
     */
    public static void sharepost(String link) throws Exception
    {
        lazyInit();
        Bundle params = new Bundle();
        params.putString("link", link);

        AddUITask(new sharepostTask(params));
    }

    /**
     * to must not be null; an empty string leaves out the "to" key, so the dialog opens with no
     * preset recipients.
     */
    public static void sendRequest(String to, String title, String message, int userdata) throws Exception
    {
        lazyInit();
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("message", message);

        if(to.length() > 0)
            params.putString("to", to);

        AddUITask(new sendRequestDialogTask(params, userdata));
    }

    public static void inviteFriends(String to, String title, String message) throws Exception
    {
    }

    /**
     * Shows the invite dialog on the UI thread; the outcome comes back through
     * OnRespondedInviteInvoker.
     */
    public static void invite() throws Exception
    {
        lazyInit();
        AddUITask( new inviteTask());
    }

    /**
     * Does not call lazyInit; the task lists up to 50 requests and deletes each one, using the
     * current access token.
     */
    public static void removeAppRequests()
    {
        Bundle params = new Bundle();
        params.putString("limit", "50");
        AddUITask(new removeAppRequestsTask(params));
    }
    /**
     * Sends a DELETE for one request id with the current token; the response is ignored.
     */
    public static void removeAppRequestItem(String requestid) throws Exception
    {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/"+requestid,
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                    }
                });
        request.executeAsync();
    }

    /**
     * The main activity must implement IQueueableActivity, or the cast throws ClassCastException.
     */
    private static void AddTask(Runnable task)
    {
        ((IQueueableActivity)(Global.GetMainActivity())).Queue(task);
    }
    private static void AddUITask(Runnable task)
    {
        AddUITask(task, 0);
    }
    /**
     * delay_millisec is passed unchanged to QueueUITask; the one-argument overload uses 0.
     */
    private static void AddUITask(Runnable task, long delay_millisec)
    {
        ((IQueueableActivity)(Global.GetMainActivity())).QueueUITask(task, delay_millisec);
    }
    /**
     * The activity must forward its own activity results here for login and dialog callbacks to
     * fire; the result is dropped while m_CallbackManager is null.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(m_CallbackManager != null)
            m_CallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    public static void OnSaveInstanceState(Bundle outState)
    {
    }

    /**
     * Returns the current access token, or null when no one is logged in.
     */
    public static AccessToken GetActiveSession(Context ctx)
    {
        AccessToken	newSession = AccessToken.getCurrentAccessToken();
        if (null == newSession) {
            newSession = AccessToken.getCurrentAccessToken();
        }

        return newSession;
    }

    /**
     * Runs lazyInit first; the Context overload skips it and checks the token directly.
     */
    public static byte GetSessionState() throws Exception
    {
        lazyInit();
        return GetSessionState(AccessToken.getCurrentAccessToken());
    }
    public static byte GetSessionState(Context ctx) throws Exception {
        return GetSessionState(AccessToken.getCurrentAccessToken());
    }
    /**
     * Returns the text of AccessToken.toString(), not getToken(), or an empty string when there is
     * no current token.
     */
    public static String GetAccessToken() throws Exception
    {
        lazyInit();
        if (AccessToken.getCurrentAccessToken() != null)
            return AccessToken.getCurrentAccessToken().toString();
        return "";
    }
    /**
     * For example, null gives kClosed (0) and any token gives kOpend (2).
     */
    public static byte GetSessionState(AccessToken activeSession) throws Exception
    {
        if (null == activeSession) {
            return kClosed;
        }

        if (null != activeSession) {
            return kOpend;
        }
        return kClosed;
    }

    public static void RequestGetMyInfo() throws Exception
    {

    }

    /**
     * Shows a game request dialog limited to friends who do not use the app, then reports 1 on
     * success and 0 on cancel, error or exception.
     */
    public static class inviteTask implements Runnable
    {
        public inviteTask()
        {
        }
        public void run() {
            try {
                GameRequestDialog requestDialog = new GameRequestDialog(Global.GetMainActivity());

                GameRequestContent inviteContent = new GameRequestContent.Builder()
                        .setTitle("Play Sheepong")
                        .setMessage("Play Sheepong")
                        .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                        .build();

                requestDialog.show(inviteContent);

                // A new manager is created after the dialog is shown; the dialog's result reaches
                // the callback only through onActivityResult.
                m_CallbackManager = CallbackManager.Factory.create();
                requestDialog.registerCallback(m_CallbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            @Override
                            public void onSuccess(GameRequestDialog.Result result) {
                                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedInviteInvoker((byte)(1)));
                            }

                            @Override
                            public void onCancel() {
                                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedInviteInvoker((byte)(0)));
                            }

                            @Override
                            public void onError(FacebookException error) {
                                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedInviteInvoker((byte)(0)));
                            }
                        });
            } catch (Exception ex) {
                // Even when building or showing the dialog throws, native code still gets a
                // failure reply.
                Log.e(TAG, ex.toString(), ex);
                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedInviteInvoker((byte)(0)));
            }
        }
    }
    public static class inviteFriendTask
    {

    }
    /**
     * Lists the user's pending app requests with the given parameters and deletes each one by id
     * through removeAppRequestItem.
     */
    public static class removeAppRequestsTask implements Runnable
    {
        Bundle _params ;
        public removeAppRequestsTask(Bundle params)
        {
            _params = params;
        }
        public void run()
        {
            try
            {
                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/apprequests",
                        _params,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                                // A null response or JSON body ends the callback quietly, and
                                // nothing is deleted.
                                if(response == null)
                                    return;

                                try {
                                    JSONObject data = response.getJSONObject();
                                    if (data == null)
                                        return;

                                    // getJSONArray throws when "data" is missing; the outer catch
                                    // logs it.
                                    JSONArray arr = data.getJSONArray("data");
                                    for (int i = 0; i < arr.length(); ++i) {
                                        // Remove apprequests
                                        try {
                                            // Each deletion is tried on its own, so one failure is
                                            // logged and the loop moves on to the next id.
                                            removeAppRequestItem(arr.getJSONObject(i).getString("id"));
                                        } catch(Exception ex) {
                                            Log.e(TAG, "removeAppRequestItem", ex);
                                        }
                                    }
                                }catch (Exception ex) {
                                    Log.e(TAG, "unexpected exception", ex);
                                }
                            }
                        });
                request.executeAsync();
            }
            catch(Exception ex)
            {
                Log.e(TAG, ex.toString(), ex);
            }
        }
    }

    /**
     * Shows the share dialog in web mode for the stored link; when canShow is false nothing is
     * shown and nothing is reported.
     */
    public static class sharepostTask implements Runnable
    {
        Bundle _params ;
        public sharepostTask(Bundle params)
        {
            _params = params;
        }

        public void run()
        {
            try
            {
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(_params.getString("link")))
                            .build();
                    m_ShareDialog.show(linkContent, ShareDialog.Mode.WEB);
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG, ex.toString(), ex);
            }
        }
    }

    /**
     * Shows a game request dialog with the stored title, message and optional recipients, then
     * reports 1 on success and 0 on cancel, error or exception through
     * OnRespondedSendRequestInvoker.
     */
    public static class sendRequestDialogTask implements Runnable
    {
        int _userdata = 0;
        Bundle _params ;

        public sendRequestDialogTask(Bundle params, int userdata)
        {
            _params = params;
            _userdata = userdata;
        }
        public void run()
        {
            try
            {
                // For example, "111,222" gives the recipients ["111", "222"]; without "to" there are none.
                String to = _params.getString("to");
                // Splitting keeps empty parts between commas, so "111,,222" gives three entries,
                // one of them empty.
                List<String> recipients = to == null ? null : Arrays.asList(to.split(","));


                GameRequestDialog requestDialog = new GameRequestDialog(Global.GetMainActivity());
                requestDialog.show(new GameRequestContent.Builder()
                        .setMessage(_params.getString("message"))
                        .setTitle(_params.getString("title"))
                        .setRecipients(recipients)
                        .build());

                // As in inviteTask, the new manager receives the result only when onActivityResult
                // forwards it.
                m_CallbackManager = CallbackManager.Factory.create();
                requestDialog.registerCallback(m_CallbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            @Override
                            public void onSuccess(GameRequestDialog.Result result) {
                                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedSendRequestInvoker(1));
                            }

                            @Override
                            public void onCancel() {
                                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedSendRequestInvoker(0));
                            }

                            @Override
                            public void onError(FacebookException error) {
                                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedSendRequestInvoker(0));
                            }
                        });
            }
            catch(Exception ex)
            {
                Log.e(TAG, ex.toString(), ex);
                // A failure reply is still queued, so native code hears back even when the dialog
                // could not be shown.
                FacebookHelper.AddTask( new FBNativeInvoker.OnRespondedSendRequestInvoker(0));
            }
        }
    }

    /**
     * Runs a prepared Graph request with the current access token; if starting it throws, the
     * request's own callback is called with a null response.
     */
    public static class OpenGraphTask implements Runnable
    {
        public GraphRequest _req;
        public OpenGraphTask(GraphRequest req)
        {
            _req = req;
        }
        public void run()
        {
            try {
                _req.setAccessToken(AccessToken.getCurrentAccessToken());
                _req.executeAsync();
            }
            catch(Exception ex)
            {
                Log.e(TAG, ex.toString(), ex);
                try {
                    // The callback must accept a null response; an exception thrown here,
                    // including a missing callback, is caught and logged below.
                    _req.getCallback().onCompleted(null);
                }
                catch(Exception callbackEx)
                {
                    Log.e(TAG, callbackEx.toString(), callbackEx);
                }
            }
        }
    }
}
