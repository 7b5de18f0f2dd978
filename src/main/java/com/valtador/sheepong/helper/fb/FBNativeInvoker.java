/*
 * Wraps each native callback in a Runnable that stores its arguments when built and passes them to
 * a private static native method when run. This lets a result from a Facebook flow be queued and
 * handed to native code later, on whichever thread runs the task. The native methods are private,
 * so these nested Runnables are the only way to reach them from other classes.
 * OnRespondedInviteRequestInvoker and OnRespondedClosedDialogInvoker have no members and call
 * nothing.
 */
package com.valtador.sheepong.helper.fb;

public class FBNativeInvoker {

    private static native void OnRespondedLogin(int err, String msg, String userid, String token);

    public static class OnRespondedLoginInvoker implements Runnable
    {
        /**
         * Error code for the login result; FacebookHelper sends 0 for success, 1 for error and 2
         * for cancel.
         */
        int _errorcode = 0;
        String _msg = "";
        String _userid  = ""; //fb 계정 고유ID
        /**
         * Access token string; FacebookHelper sends an empty string when the login failed or was
         * cancelled.
         */
        String _token = "";
        public OnRespondedLoginInvoker(int err, String msg, String userid, String token)
        {
            _errorcode = err;
            _msg = msg;
            _userid = userid;
            _token = token;
        }
        public void run() {
            FBNativeInvoker.OnRespondedLogin(_errorcode,_msg,_userid,_token);
        }
    }
    private static native void OnRespondedLogout();
    public static class OnRespondedLogoutInvoker implements Runnable
    {
        public void run() {
            FBNativeInvoker.OnRespondedLogout();
        }
    }

    private static native void OnRespondedSendRequest(int status);
    public static class OnRespondedSendRequestInvoker implements Runnable
    {
        int _status = 0;
        public OnRespondedSendRequestInvoker(int status)
        {
            _status = status;
        }

        public void run() {
            FBNativeInvoker.OnRespondedSendRequest(_status);
        }
    }

    public static class OnRespondedInviteRequestInvoker
    {
    }

    public static class OnRespondedClosedDialogInvoker {

    }

    private static native void OnRespondedInvite(byte issuccess);

    public static class OnRespondedInviteInvoker implements Runnable
    {
        /**
         * FacebookHelper passes 1 when the invite dialog reports success and 0 on cancel, error or
         * an exception.
         */
        byte _is_success = 0;
        public OnRespondedInviteInvoker(byte is_success)
        {
            _is_success = is_success;
        }

        public void run() {
            FBNativeInvoker.OnRespondedInvite(_is_success);
        }
    }

    private static native void OnRespondedGetInvitableList(byte issuccess, String data);

    public static class OnRespondedGetInvitableListInvoker implements Runnable
    {
        byte _is_success = 0;
        /**
         * Stays null unless the caller passes data, and is handed to native code exactly as given.
         */
        String _data = null;
        public OnRespondedGetInvitableListInvoker(byte is_success, String data)
        {
            _is_success = is_success;
            _data = data;
        }

        public void run() {
            FBNativeInvoker.OnRespondedGetInvitableList(_is_success, _data);
        }
    }
}
