/*
 * Checks the launch of MainActivity and how it reacts to each answer to the storage permission
 * request, by reading the lines logged under the engine tag and the dialogs it shows. Each test
 * starts through Host.start, which resets the static state a new process would have. It then
 * answers the request with Host.answer or presses buttons with Host.press. Both of these settle
 * the main looper, so work posted by the activity has run before anything is asserted.
 */
package net.dalrivik.gp.ps005a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import net.dalrivik.snwbp.Framework;
import net.dalrivik.snwbp.Host;
import net.dalrivik.snwbp.ViewControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J1 and J3: the launch, and the storage permission's answers. This is also the program's start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchWithoutPortal() throws Exception {
        Host.portal(false);
        ActivityController<MainActivity> controller = Host.start(new Intent().putExtra("stage", 3));
        MainActivity activity = controller.get();
        // Without the portal, the request is made during launch under the same code, 0x1000, that
        // Host.answer later replies with.
        assertEquals(0x1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The engine starts only after the grant. Its first line carries the package and the
        // launch extras, so the stage=3 extra reads as [stage=3].
        Host.answer(controller, true);

        assertSame(activity, Framework.instance.activity);
        assertTrue(Framework.isEngineReady());
        assertEquals("JNIonCreate(net.dalrivik.gp.ps005a, [stage=3])", Host.engine().get(0));
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewControl view = (ViewControl) content.getChildAt(0);
        assertSame(Framework.instance.glSurfaceView, view.getChildAt(0));
        assertEquals("session started for net.dalrivik.gp.ps005a", ShadowLog.getLogsForTag("SmartBeat").get(0).msg);
        assertTrue(Host.engine().contains("JNIonResume()"));

        controller.pause();
        assertTrue(Host.engine().contains("JNIonPause()"));
        // The surface teardown is logged on the GL thread, so it is awaited here; otherwise it
        // could land after JNIonDestroy and break the last check.
        Host.awaitEngine("JNIonSurfaceDestroyed()");
        controller.stop().destroy();
        assertEquals("JNIonDestroy()", Host.last());
    }

    private static ActivityController<MainActivity> startWithRationale(boolean rationale) throws Exception {
        Host.portal(false);
        // The rationale flag decides the path: true shows the app dialog before any request, and
        // false requests at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, rationale);
        return Host.start(new Intent());
    }

    @Test
    public void rationaleAsksAgain() throws Exception {
        MainActivity activity = startWithRationale(true).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = Host.dialog(activity, "APP_DIALOG");
        assertEquals("このアプリではデータを読み込むためにストレージへのアクセス許可が必要です。", shadowOf(dialog).getMessage());
        assertEquals(activity.getTitle(), shadowOf(dialog).getTitle());

        // Only the positive button issues the request, and the activity stays open for the answer.
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedWithRationaleFinishes() throws Exception {
        ActivityController<MainActivity> controller = startWithRationale(true);
        Host.press(Host.dialog(controller.get(), "APP_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        Host.answer(controller, false);
        AlertDialog dialog = Host.dialog(controller.get(), "APP_DIALOG");
        assertEquals("ストレージへのアクセスが許可されていません。アプリを終了します。", shadowOf(dialog).getMessage());
        // A denial after the rationale never starts the engine, so Framework.instance keeps the
        // null that Host.start gave it.
        assertNull(Framework.instance);

        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void deniedForGoodOpensSettings() throws Exception {
        ActivityController<MainActivity> controller = startWithRationale(false);
        // Without a rationale, a denial is final, so the dialog's positive button offers this
        // app's settings page rather than asking again.
        Host.answer(controller, false);
        MainActivity activity = controller.get();
        AlertDialog dialog = Host.dialog(activity, "APP_DIALOG");
        assertEquals("設定を開く", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.dalrivik.gp.ps005a", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOrNegativeOfPermissionDialogsFinishes() throws Exception {
        ActivityController<MainActivity> controller = startWithRationale(false);
        Host.answer(controller, false);
        Host.press(Host.dialog(controller.get(), "APP_DIALOG"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());

        controller = startWithRationale(true);
        // Cancelling is not a button press, so the looper is settled by hand before checking that
        // the activity finishes and the dialog fragment is gone.
        Host.dialog(controller.get(), "APP_DIALOG").cancel();
        Host.settle();
        assertTrue(controller.get().isFinishing());
        assertNull(Host.dialog(controller.get(), "APP_DIALOG"));
    }
}
