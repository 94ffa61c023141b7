/*
 * Static entry point shared by the host activity and snwCommActivity. It holds the host, the
 * service wrapper, the app ID from native code and the error state of the last request. init must
 * run first. sendSync stores the request bytes and starts snwCommActivity for a result, while
 * sendASync passes bytes straight to the service. onActivityResult then reacts to any error left
 * behind.
 */
package net.dalrivik.snwComm;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import net.dalrivik.snwbp.snwPortalService;

public class snwComm {

    private static Activity hostActivity;

    private static snwPortalService portalService;

    private static int appId;

    public static int errorCode;

    public static String errorMessage;

    /**
     * When true, checkResponse returns 0 without calling native code, and snwCommActivity finishes
     * without sending. suspend() sets this flag and each send clears it.
     */
    public static boolean skipRequests;

    /**
     * Read by PortalTransport.send, so it must be set (by sendSync) before snwCommActivity starts.
     */
    public static byte[] requestData;

    public static String nextActivity;

    public static int checkResponse(int status, byte[] data, boolean async) throws RemoteException {
        return skipRequests ? 0 : snwCommCheckResponse(status, data, async);
    }

    public static void suspend() {
        skipRequests = true;
    }

    public static void init(Activity activity, snwPortalService portalservice) {
        hostActivity = activity;
        portalService = portalservice;
        appId = snwCommGetAppID();
    }

    public static void clearError() {
        errorCode = 0;
        errorMessage = null;
        nextActivity = null;
    }

    public static int getAppID() {
        return appId;
    }

    /**
     * If an error named a portal activity, starts that activity in a new task with this app's ID
     * and package name, then finishes the host. If an error message is still set, the host is
     * finished as well.
     */
    public static void onActivityResult() {
        if (!(nextActivity == null || nextActivity.equals(""))) {
            Intent intent = new Intent();
            intent.putExtra("app_id", appId);
            intent.putExtra("package_name", hostActivity.getPackageName());
            intent.setClassName("net.dalrivik.gp.portal", "net.dalrivik.gp.portal.activity." + nextActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            hostActivity.startActivity(intent);
            hostActivity.finish();
            nextActivity = null;
        }
        if (errorMessage != null) {
            hostActivity.finish();
        }
    }

    public static void sendASync(int requestCode, byte[] data) {
        skipRequests = false;
        portalService.sendBytes(data);
    }

    public static void sendSync(int requestCode, byte[] data) {
        requestData = data;
        skipRequests = false;
        hostActivity.startActivityForResult(new Intent(hostActivity.getApplicationContext(), snwCommActivity.class), requestCode);
    }

    public static void setErrorMessage(int code, String message, String activityName) {
        errorCode = code;
        errorMessage = message;
        nextActivity = activityName;
    }

    public static native int snwCommCheckResponse(int status, byte[] data, boolean async);

    public static native int snwCommGetAppID();

    public static native void snwCommSetToken(byte[] token);
}
