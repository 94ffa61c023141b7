package net.dalrivik.snwbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.dalrivik.gp.ps005a.MainActivity;
import net.dalrivik.gp.ps005a.R;
import net.dalrivik.snwComm.snwComm;
import net.dalrivik.snwComm.snwCommActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.PortalServiceStandIn;

/** J2 launch with the portal, J13 shared values, J14 async and J15 sync requests. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    @Test
    public void launchWithPortal() throws Exception {
        RuntimeEnvironment.setQualifiers("w600dp-h1000dp");
        PortalServiceStandIn portal = Host.portal(true);
        portal.setSharedBoolean("full_scale", true);
        MainActivity activity = Host.launch().get();

        List<String> lines = Host.engine();
        assertEquals("JNIonCreate(net.dalrivik.gp.ps005a, null)", lines.get(0));
        assertTrue(lines.contains("snwCommSetToken(" + Arrays.toString(portal.getToken()) + ")"));
        assertTrue(lines.contains("SetonServiceConnected()"));
        assertEquals("", Framework.getExternalStoragePath());
        View gl = Framework.instance.glSurfaceView;
        assertEquals(Arrays.asList(60, 119, 540, 881), Arrays.asList(gl.getLeft(), gl.getTop(), gl.getRight(), gl.getBottom()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void externalDataNeedsTheCard() throws Exception {
        PortalServiceStandIn portal = Host.portal(true);
        portal.setGameTransactionId("tx-1");
        portal.setSharedInt("data_external_ps005a", 2);
        MainActivity activity = Host.launch().get();
        assertEquals("SDカードが見つかりません。端末にSDカードを挿入しアプリを再起動してください。",
                shadowOf(Host.dialog(activity, "APP_DIALOG")).getMessage());
        assertFalse(Framework.isEngineReady());
        assertTrue(Host.engine().isEmpty());

        File card = Files.createTempDirectory("card").toFile();
        ShadowStorageVolumes.insertCard(card);
        try {
            Host.portal(true).setGameTransactionId("tx-1");
            Host.launch();
            assertTrue(Framework.isEngineReady());
            assertEquals(card.getPath(), Framework.getExternalStoragePath());
        } finally {
            ShadowStorageVolumes.insertCard(null);
        }
    }

    @Test
    public void differentlySignedPortalIsRefused() throws Exception {
        Host.portal(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(Host.PORTAL).signatures =
                new Signature[] { new Signature("0a0b") };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("net.dalrivik.gp.ps005a").signatures =
                new Signature[] { new Signature("0c0d") };
        assertThrows(SecurityException.class, Host::launch);
        assertFalse(Framework.isEngineReady());
    }

    @Test
    public void sharedValuesRoundTripUntilTheServiceIsGone() throws Exception {
        PortalServiceStandIn portal = Host.portal(true);
        MainActivity activity = Host.launch().get();
        snwPortalService.setSharedBoolean("tutorial_done", true);
        snwPortalService.setSharedInt("stage", 12);
        snwPortalService.setSharedLong("coins", 1L << 40);
        snwPortalService.setSharedString("name", "hero");
        snwPortalService.setGameTransactionId("tx-9");
        assertTrue(snwPortalService.getSharedBoolean("tutorial_done"));
        assertEquals(12, snwPortalService.getSharedInt("stage"));
        assertEquals(1L << 40, snwPortalService.getSharedLong("coins"));
        assertEquals("tx-9", snwPortalService.getGameTransactionId());
        assertEquals(12, portal.getSharedInt("stage", 0));
        assertTrue(snwPortalService.isConnected());

        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(Host.PORTAL, Host.PORTAL + ".service.PortalService"));
        }
        assertTrue(activity.isFinishing());
        assertFalse(snwPortalService.isConnected());
        assertFalse(snwPortalService.getSharedBoolean("tutorial_done"));
        assertEquals(0, snwPortalService.getSharedInt("stage"));
        assertEquals(0L, snwPortalService.getSharedLong("coins"));
        assertNull(snwPortalService.getGameTransactionId());
        snwComm.sendASync(4, new byte[] { 1 });
        Host.settle();
        assertEquals(2, snwActivity.dialogCode);
    }

    @Test
    public void asyncSend() throws Exception {
        PortalServiceStandIn portal = Host.portal(true);
        MainActivity activity = Host.launch().get();
        snwComm.sendASync(4, new byte[] { 1, 2, 3 });
        Host.settle();
        assertEquals("snwCommCheckResponse(0, [1, 2, 3], true)", Host.last());
        assertNull(Host.dialog(activity, "APP_DIALOG"));

        snwComm.sendASync(4, null);
        Host.settle();
        assertEquals(2, snwActivity.dialogCode);
        Host.dialog(activity, "APP_DIALOG").cancel();
        Host.settle();
        assertFalse(activity.isFinishing());

        portal.answerWith(3);
        snwComm.sendASync(4, new byte[] { 9 });
        Host.settle();
        AlertDialog dialog = Host.dialog(activity, "APP_DIALOG");
        assertEquals("request failed with status 3", shadowOf(dialog).getMessage());
        snwComm.nextActivity = "LoginActivity";
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(Host.PORTAL, "net.dalrivik.gp.portal.activity.LoginActivity"), next.getComponent());
        assertEquals(5005, next.getIntExtra("app_id", 0));
        assertEquals("net.dalrivik.gp.ps005a", next.getStringExtra("package_name"));
        assertTrue(activity.isFinishing());
    }

    /** Sends synchronously and runs snwCommActivity as the system would start it. */
    private static ActivityController<snwCommActivity> sendSync(MainActivity game, int code, byte[] data) {
        snwComm.sendSync(code, data);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        return Robolectric.buildActivity(snwCommActivity.class, started.intent).setup();
    }

    @Test
    public void syncSendReturnsToTheEngine() throws Exception {
        Host.portal(true);
        MainActivity game = Host.launch().get();
        ActivityController<snwCommActivity> comm = sendSync(game, 9, new byte[] { 5, 6 });
        TextView text = Host.dialog(comm.get(), "COMM_PROGRESS_DIALOG").findViewById(R.id.text_view_circle);
        assertEquals("通信中...", text.getText().toString());

        Host.settle();
        assertTrue(Host.engine().contains("snwCommCheckResponse(0, [5, 6], false)"));
        assertTrue(comm.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(comm.get()).getResultCode());
        shadowOf(game).receiveResult(new Intent(game, snwCommActivity.class), Activity.RESULT_OK, shadowOf(comm.get()).getResultIntent());
        assertEquals("JNIonActivityResult(9, -1, null)", Host.last());
    }

    @Test
    public void syncSendFailures() throws Exception {
        PortalServiceStandIn portal = Host.portal(true);
        MainActivity game = Host.launch().get();
        portal.answerWith(2);
        ActivityController<snwCommActivity> comm = sendSync(game, 9, new byte[] { 7 });
        Host.settle();
        AlertDialog dialog = Host.dialog(comm.get(), "COMM_ACTIVITY_DIALOG");
        assertEquals("request failed with status 2", shadowOf(dialog).getMessage());
        assertEquals("キャンセル", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.onBackPressed();
        Host.settle();
        assertTrue(dialog.isShowing());
        assertFalse(comm.get().isFinishing());
        portal.answerWith(0);
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("snwCommCheckResponse(0, [7], false)", Host.last());
        assertEquals(Activity.RESULT_OK, shadowOf(comm.get()).getResultCode());

        portal.answerWith(2);
        comm = sendSync(game, 9, new byte[] { 7 });
        Host.settle();
        Host.press(Host.dialog(comm.get(), "COMM_ACTIVITY_DIALOG"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(comm.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(comm.get()).getResultCode());

        portal.answerWith(1);
        comm = sendSync(game, 9, new byte[] { 7 });
        Host.settle();
        dialog = Host.dialog(comm.get(), "COMM_ACTIVITY_DIALOG");
        assertEquals("リトライ", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(comm.get().isFinishing());

        portal.answerWith(3);
        comm = sendSync(game, 9, new byte[] { 7 });
        Host.settle();
        Host.press(Host.dialog(comm.get(), "COMM_ACTIVITY_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(comm.get()).getResultCode());

        snwComm.sendSync(9, new byte[] { 7 });
        snwComm.suspend();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertTrue(Robolectric.buildActivity(snwCommActivity.class, started).create().get().isFinishing());
    }
}
