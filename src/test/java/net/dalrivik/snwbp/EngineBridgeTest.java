/*
 * Checks how the engine's requests and the device's events pass between MainActivity, the GL
 * renderer and the engine. It covers deferred activity launches, touch and keys, orientation,
 * layout of the game area, engine services and GL callbacks. Renderer callbacks are driven on the
 * test thread with a GL object whose every call returns null, using the renderer taken out of the
 * GL view by reflection. Engine calls are read back as lines logged under the engine tag.
 */
package net.dalrivik.snwbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import net.dalrivik.gp.ps005a.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J6 launches, J7 touch and keys, J8 orientation, J9 layout, J11 engine services, J12 GL. */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {

    /** What the GL thread hands the renderer; the calls draw nothing here. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

    /** The renderer that the program gave its GL view. */
    private static GLRenderer renderer() throws ReflectiveOperationException {
        // GLSurfaceView keeps its renderer in the private field mRenderer. Reading it lets the
        // test call onDrawFrame itself instead of waiting on the GL thread.
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        return (GLRenderer) f.get(Framework.instance.glSurfaceView);
    }

    @Test
    public void launchesWaitForTheNextFrame() throws Exception {
        MainActivity activity = Host.game();
        GLRenderer renderer = renderer();
        // Launches asked for by the engine wait for the next drawn frame, so nothing is started
        // until onDrawFrame runs.
        Framework.startActivityForResult(new Intent("net.dalrivik.action.PICK"), 21);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        renderer.onDrawFrame(GL);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(21, started.requestCode);
        // The result comes back with request code 21, RESULT_OK as -1, and the extras.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("item", "sword"));
        assertEquals("JNIonActivityResult(21, -1, [item=sword])", Host.last());

        Framework.startActivity(new Intent("net.dalrivik.action.SHOW"), false);
        renderer.onDrawFrame(GL);
        assertEquals("net.dalrivik.action.SHOW", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        // Earlier starts are cleared so that the empty peek below reflects only the browser
        // request.
        Host.forgetStarted(activity);
        // A true second argument finishes the activity once the browser is started; startActivity
        // with false above left it open.
        Framework.StartBrowser("https://example.com/news", true);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        renderer.onDrawFrame(GL);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static boolean keyUp(Activity activity, int code) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void touchAndKeysReachTheEngine() throws Exception {
        Host.portal(false);
        ActivityController<MainActivity> early = Host.start(new Intent());
        // Before the permission is answered, keys are not handled and the engine hears nothing.
        assertFalse(keyUp(early.get(), KeyEvent.KEYCODE_SEARCH));
        assertTrue(Host.engine().isEmpty());

        MainActivity activity = Host.game();
        View gl = Framework.instance.glSurfaceView;
        touch(gl, MotionEvent.ACTION_MOVE, 10, 10);
        // Counting after the stray move keeps it out of the compared lines, whether or not it is
        // forwarded.
        int lines = Host.engine().size();
        touch(gl, MotionEvent.ACTION_DOWN, 0, 0);
        touch(gl, MotionEvent.ACTION_MOVE, gl.getWidth() / 2f, gl.getHeight() / 2f);
        touch(gl, MotionEvent.ACTION_UP, gl.getWidth(), gl.getHeight());
        // Coordinates reach the engine in surface pixels, so the middle of the 480 by 762 surface
        // is 240, 381.
        assertEquals(Arrays.asList("JNIonTouchEvent(0, 0, 513)", "JNIonTouchEvent(240, 381, 512)", "JNIonTouchEvent(480, 762, 514)"),
                Host.engine().subList(lines, lines + 3));

        // Back reports JNIonCallMenu(false), Menu and Search both report true, and all three keys
        // are handled.
        assertTrue(keyUp(activity, KeyEvent.KEYCODE_BACK));
        assertEquals("JNIonCallMenu(false)", Host.last());
        assertTrue(keyUp(activity, KeyEvent.KEYCODE_MENU));
        assertEquals("JNIonCallMenu(true)", Host.last());
        assertTrue(keyUp(activity, KeyEvent.KEYCODE_SEARCH));
        assertEquals("JNIonCallMenu(true)", Host.last());
    }

    private static boolean fullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void orientationAppliesWhenItRepeatsWithinASecond() throws Exception {
        MainActivity activity = Host.game();
        OrientationEventListener listener = Framework.instance.orientationController.orientationListener;
        // A single reading changes nothing. A second nearby reading within a second applies it: 80
        // then 100 gives -90 with fullscreen on, and 350 then 20 gives 0.
        listener.onOrientationChanged(80);
        assertFalse(fullscreen(activity));
        listener.onOrientationChanged(100);
        assertEquals("JNIshouldChangeOrientation(-90)", Host.last());
        assertTrue(fullscreen(activity));

        listener.onOrientationChanged(350);
        listener.onOrientationChanged(20);
        assertEquals("JNIshouldChangeOrientation(0)", Host.last());
        assertFalse(fullscreen(activity));

        // 260 and 280, more than a second apart, apply nothing, so the last orientation stays 0
        // and fullscreen stays off.
        listener.onOrientationChanged(260);
        Thread.sleep(1100);
        listener.onOrientationChanged(280);
        assertEquals("JNIshouldChangeOrientation(0)", Host.last());
        assertFalse(fullscreen(activity));
    }

    @Test
    public void layoutFitsTheGameAreaToTheSurface() throws Exception {
        RuntimeEnvironment.setQualifiers("w600dp-h1000dp");
        Host.game();
        View gl = Framework.instance.glSurfaceView;
        // On a 600 by 1000 screen, the surface fills the width and spans from 24 down to 976.
        assertEquals(Arrays.asList(0, 24, 600, 976), Arrays.asList(gl.getLeft(), gl.getTop(), gl.getRight(), gl.getBottom()));
        // When not scalable, the game area keeps 480 by 762 and is centred: (600-480)/2 = 60
        // across, and 24 + (952-762)/2 = 119 down, ending at 881.
        Framework.setScaleable(false);
        Host.settle();
        assertEquals(Arrays.asList(60, 119, 540, 881), Arrays.asList(gl.getLeft(), gl.getTop(), gl.getRight(), gl.getBottom()));
    }

    @Test
    public void engineServices() throws Exception {
        Host.portal(false);
        ActivityController<MainActivity> controller = Host.start(new Intent().putExtra("tutorial", true));
        Host.answer(controller, true);
        MainActivity activity = controller.get();

        // The screen lock is applied only after settling: true sets FLAG_KEEP_SCREEN_ON, and false
        // clears it.
        Framework.JNIsetScreenLock(true);
        Host.settle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Framework.JNIsetScreenLock(false);
        Host.settle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        Framework.Vibration(150);
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        Framework.Vibration(new long[] { 0, 100, 50 }, 1);
        assertArrayEquals(new long[] { 0, 100, 50 }, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        Framework.VibrationCancel();
        assertTrue(shadowOf(vibrator).isCancelled());

        assertTrue(Framework.JNIsetPreserveEGLContextOnPause());
        assertTrue(Framework.instance.glSurfaceView.getPreserveEGLContextOnPause());
        // getBooleanExtra reads the launch intent's extras, here tutorial=true.
        assertTrue(Framework.getBooleanExtra("tutorial", false));
        assertNull(Framework.getApplicationInfo("net.dalrivik.no.such.app", 0));
        assertFalse(Framework.isPortalInstalled());
        Framework.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void glCallbacksAndTextures() throws Exception {
        MainActivity activity = Host.game();
        GLRenderer renderer = renderer();
        // Loading fails while face.png is not yet in the app's files.
        assertFalse(GLRenderer.JNIGPloadImageToTexture(1, "face.png"));

        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 480, 762);
        renderer.onDrawFrame(GL);
        assertEquals(Arrays.asList("JNIonSurfaceCreated()", "JNIonSurfaceChanged(480, 762)", "JNIonDrawFrame()"),
                Host.engine().subList(Host.engine().size() - 3, Host.engine().size()));

        GLRenderer.JNIdrawTextToTexture(2, "HP 100 / 250");
        // The engine hears the text width and the texture size, which is the smallest power of two
        // at least that width; a width of 150 would give 256.
        String[] sizes = Host.last().replaceAll("JNIreturnText\\((\\d+), (\\d+)\\)", "$1 $2").split(" ");
        int width = Integer.parseInt(sizes[0]);
        int texture = Integer.parseInt(sizes[1]);
        assertTrue(width > 0 && texture >= width && texture / 2 < width && Integer.bitCount(texture) == 1);

        // A PNG from the library's resources is copied into the app's files, which is where
        // loading looks for face.png.
        try (InputStream in = getClass().getResourceAsStream("/net/zaldetix/snwLibs/data/storage_permit.png");
                OutputStream out = activity.openFileOutput("face.png", Context.MODE_PRIVATE)) {
            in.transferTo(out);
        }
        assertTrue(GLRenderer.JNIGPloadImageToTexture(1, "face.png"));
        assertFalse(GLRenderer.JNIGPloadImageToTexture(1, "missing.png"));
    }
}
