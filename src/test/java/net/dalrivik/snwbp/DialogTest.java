/*
 * Checks the dialogs the engine asks for, the progress overlay that closes and later restores
 * them, and how new intents reach the engine. Each engine call such as Framework.appSetDialog is
 * followed by Host.settle, so posted work has run before the APP_DIALOG fragment is read. Answers
 * come back as engine log lines, read with Host.last.
 */
package net.dalrivik.snwbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import net.dalrivik.gp.ps005a.MainActivity;
import net.dalrivik.gp.ps005a.R;
import net.dalrivik.snwComm.snwComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J4 engine dialogs, J5 the progress overlay, J10 new intents and restart. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    @Test
    public void engineDialogAnswersReachTheEngine() throws Exception {
        MainActivity activity = Host.game();
        // The first argument is the code the answer is reported with: positive on code 7 logs
        // appSetDialogonClick(7, true), and negative on 9 logs (9, false).
        Framework.appSetDialog(7, "続けますか？", "はい", "いいえ", true);
        Host.settle();
        AlertDialog dialog = Host.dialog(activity, "APP_DIALOG");
        assertEquals(activity.getTitle(), shadowOf(dialog).getTitle());
        assertEquals("続けますか？", shadowOf(dialog).getMessage());
        assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("appSetDialogonClick(7, true)", Host.last());
        assertNull(Host.dialog(activity, "APP_DIALOG"));

        Framework.appSetDialog(9, "もう一度", "OK", "やめる", true);
        Host.settle();
        Host.press(Host.dialog(activity, "APP_DIALOG"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("appSetDialogonClick(9, false)", Host.last());

        Framework.appSetDialog(10, "一つ目", "OK", null, true);
        Host.settle();
        // While a dialog is showing, a second request leaves the first one on screen.
        Framework.appSetDialog(11, "二つ目", "OK", null, true);
        Host.settle();
        assertEquals("一つ目", shadowOf(Host.dialog(activity, "APP_DIALOG")).getMessage());
    }

    @Test
    public void engineDialogCancelAndErase() throws Exception {
        MainActivity activity = Host.game();
        Framework.appSetDialog(3, "閉じられます", "OK", null, true);
        Host.settle();
        AlertDialog dialog = Host.dialog(activity, "APP_DIALOG");
        // A null negative label hides that button, since 8 is View.GONE.
        assertEquals(8, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // With the last argument true, back closes the dialog and the engine hears EndDialog().
        // With false, back leaves it showing and adds no engine line.
        dialog.onBackPressed();
        Host.settle();
        assertEquals("EndDialog()", Host.last());

        Framework.appSetDialog(4, "消されます", "OK", null, false);
        Host.settle();
        int heard = Host.engine().size();
        AlertDialog kept = Host.dialog(activity, "APP_DIALOG");
        kept.onBackPressed();
        Host.settle();
        assertTrue(kept.isShowing());
        assertEquals(heard, Host.engine().size());
        // Erasing removes the dialog and resets snwActivity.dialogCode to -1.
        Framework.appEraseDialog();
        Host.settle();
        assertNull(Host.dialog(activity, "APP_DIALOG"));
        assertEquals(-1, snwActivity.dialogCode);
    }

    @Test
    public void progressClosesAndRestoresTheDialog() throws Exception {
        MainActivity activity = Host.game();
        Framework.appSetDialog(5, "保存しますか？", "はい", "いいえ", false);
        Host.settle();

        // Showing progress closes the app dialog. After progress is hidden, JNIrestoreDialog
        // brings back the same dialog with its message.
        Framework.JNIshowProgress("読み込み中");
        Host.settle();
        assertNull(Host.dialog(activity, "APP_DIALOG"));
        Dialog progress = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG")).getDialog();
        assertEquals("読み込み中", ((TextView) progress.findViewById(R.id.text_view_circle)).getText().toString());

        Framework.JNIhideProgress();
        Host.settle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG"));

        Framework.JNIrestoreDialog();
        Host.settle();
        assertEquals("保存しますか？", shadowOf(Host.dialog(activity, "APP_DIALOG")).getMessage());
    }

    @Test
    public void newIntentsReachTheEngine() throws Exception {
        Host.portal(false);
        ActivityController<MainActivity> controller = Host.launch();
        controller.newIntent(new Intent().putExtra("event", "gift"));
        assertEquals("JNIonNewIntent([event=gift])", Host.last());

        // Extras reach the engine unless the intent was launched from history, in which case null
        // is passed.
        controller.newIntent(new Intent().putExtra("event", "old").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("JNIonNewIntent(null)", Host.last());
    }

    @Test
    public void initFlagRestartsTheEngine() throws Exception {
        Host.portal(true);
        ActivityController<MainActivity> controller = Host.launch();
        Framework.appSetDialog(6, "消えます", "OK", null, true);
        Host.settle();

        // init_flag restarts the engine: requests are skipped, the open dialog is removed, and
        // JNIrequestRestart with the extras is followed by a new token and finally
        // SetonServiceConnected.
        controller.newIntent(new Intent().putExtra("init_flag", true));
        Host.settle();
        assertTrue(snwComm.skipRequests);
        assertNull(Host.dialog(controller.get(), "APP_DIALOG"));
        List<String> lines = Host.engine();
        int restart = lines.indexOf("JNIrequestRestart(net.dalrivik.gp.ps005a, [init_flag=true])");
        assertTrue(restart > 0);
        assertEquals("SetonServiceConnected()", Host.last());
        assertTrue(lines.subList(restart, lines.size()).stream().anyMatch(l -> l.startsWith("snwCommSetToken(")));
    }
}
