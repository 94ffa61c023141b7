package net.dalrivik.gp.ps005a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;

import net.dalrivik.snwbp.Framework;
import net.dalrivik.snwbp.Host;
import net.dalrivik.snwbp.ViewControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals(0x1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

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
        Host.awaitEngine("JNIonSurfaceDestroyed()");
        controller.stop().destroy();
        assertEquals("JNIonDestroy()", Host.engine().get(Host.engine().size() - 1));
    }
}
