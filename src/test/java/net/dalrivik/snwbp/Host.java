package net.dalrivik.snwbp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.gp.ps005a.MainActivity;
import net.dalrivik.snwComm.snwComm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.PortalServiceStandIn;

/**
 * The device's part of a start: a fresh process, the portal app absent or present, the storage
 * permission answered as the user would; and reading what reached the engine stand-in.
 */
public final class Host {

    public static final String PORTAL = "net.dalrivik.gp.portal";

    private Host() {
    }

    /** What a new process starts from: the game kills its process on destroy. */
    private static void freshProcess() throws ReflectiveOperationException {
        // These statics outlive each test inside one JVM, and a field not reset here carries its
        // state into the next start.
        setStatic(PortalServiceClient.class, "service", null);
        setStatic(GLRenderer.class, "gl", null);
        ((List<?>) field(Framework.class, "progressMessages").get(null)).clear();
        Framework.instance = null;
        Framework.eglPreserved = false;
        // -1 means no engine dialog is open, the same value appEraseDialog leaves.
        snwActivity.dialogCode = -1;
        snwActivity.lastResult = -1;
        snwComm.skipRequests = false;
        snwComm.requestData = null;
        snwComm.clearError();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    /** Installs the portal app and binds its service to a new stand-in, or declares it absent. */
    public static PortalServiceStandIn portal(boolean installed) {
        if (!installed) {
            // An unbindable action makes binding to the portal service fail, as if the app were
            // absent.
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IPortalService.class.getName());
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = PORTAL;
        // Installing the package makes the portal appear present, and binding returns the new
        // object.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        PortalServiceStandIn standIn = new PortalServiceStandIn();
        Intent bind = new Intent(IPortalService.class.getName()).setPackage(PORTAL);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(PORTAL, PORTAL + ".service.PortalService"), standIn);
        return standIn;
    }

    /** Launches MainActivity with the intent; the storage permission is not answered yet. */
    public static ActivityController<MainActivity> start(Intent intent) throws ReflectiveOperationException {
        freshProcess();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Answers the storage request as the user would, then lets the engine start. */
    public static void answer(ActivityController<? extends Activity> controller, boolean grant) {
        Activity activity = controller.get();
        // The pause before the answer and the resume after it match the system permission dialog
        // covering the activity.
        controller.pause();
        if (grant) shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        else shadowOf(activity).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result is delivered by hand, with the request code the launch asked with.
        activity.onRequestPermissionsResult(0x1000, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        controller.resume();
        settle();
        // Clears what has started so far, so tests see only the activities they start themselves.
        forgetStarted(activity);
    }

    /** Forgets the activities started so far (the permission request among them). */
    public static void forgetStarted(Activity activity) {
        // Each get removes one entry, so these loops drain both queues.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    /** A launch with the permission granted, the engine started; call portal first. */
    public static ActivityController<MainActivity> launch() throws ReflectiveOperationException {
        ActivityController<MainActivity> controller = start(new Intent());
        answer(controller, true);
        return controller;
    }

    /** The game launched on a device without the portal app, the engine started. */
    public static MainActivity game() throws ReflectiveOperationException {
        portal(false);
        return launch().get();
    }

    /** Lets worker threads post and the main looper run what they posted, delays included. */
    public static void settle() {
        // Each of five rounds gives worker threads 30 ms to post, then runs up to 200 ms of the
        // main looper's delayed messages.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The lines the engine stand-in logged, oldest first. */
    public static List<String> engine() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) lines.add(item.msg);
        return lines;
    }

    /** The engine stand-in's latest line. */
    public static String last() {
        List<String> lines = engine();
        // Throws if nothing has been logged yet.
        return lines.get(lines.size() - 1);
    }

    /** Waits for a line that another thread (the GL thread) logs; fails after two seconds. */
    public static void awaitEngine(String line) throws InterruptedException {
        // 100 tries 20 ms apart come to about two seconds.
        for (int i = 0; i < 100 && !engine().contains(line); i++) Thread.sleep(20);
        org.junit.Assert.assertTrue(line, engine().contains(line));
    }

    /** The dialog that the fragment tagged tag shows, or null. */
    public static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The cast assumes the tagged fragment's dialog is an AlertDialog.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** Presses a dialog button as the user would. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Click handlers may post work, so the looper is run before returning.
        settle();
    }
}
