/*
 * Checks the device-facing parts of the game: the screen shown when the portal app is absent, the
 * alarm that starts the downloader service, choosing an SD card folder through the documents
 * picker, native descriptors of card files, PCM output, and memory figures passed to the engine.
 * Card tests serve a temporary directory through a documents provider. They feed a picked tree URI
 * back to the activity as an activity result, and settle the looper after each step so the
 * activity's reaction has run.
 */
package net.dalrivik.snwbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.gp.ps005a.MainActivity;
import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.zaldetix.snwLibs.snwFile;
import net.zaldetix.snwLibs.snwSound;
import net.zaldetix.snwLibs.snwSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.SdCardDocumentsProvider;

/** J16 need-portal screen, J17 download alarm, J18 SD-card folder, J19 descriptors, J20 sound, J21 memory. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void needPortalScreenLeadsToTheStore() {
        NeedPortalActivity activity = Robolectric.buildActivity(NeedPortalActivity.class).setup().get();
        // The content holds one view, and the notice is a dialog fragment titled with the activity
        // title.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        AlertDialog dialog = Host.dialog(activity, "NEED_PORTAL_DIALOG");
        assertEquals(activity.getTitle(), shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("このアプリを遊ぶには"));
        assertEquals("GooglePlayストアへ", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The positive button opens the store page of the portal package as a new task, then
        // finishes the activity.
        Host.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=net.dalrivik.gp.portal", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmStartsTheDownloader() {
        // The receiver only needs a context: it starts snwDownloaderService, and that service
        // names this receiver as its alarm receiver.
        new snwAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertEquals(snwDownloaderService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(snwAlarmReceiver.class.getName(), Robolectric.buildService(snwDownloaderService.class).get().getAlarmReceiverClassName());
    }

    /**
     * Depth-first search for the first view of the given type, which must also have exactly the
     * given text when text is not null. The text check casts to TextView, so a non-null text only
     * works for TextView types such as Button.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog folderError(Activity activity) {
        // The folder error is a dialog fragment tagged with the storage manager's class name, and
        // this returns null once that dialog is dismissed.
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("snwExternalStorageManager");
        return f == null ? null : f.getDialog();
    }

    private static void pick(Activity activity, String documentId) {
        // Hands the activity the tree URI of documentId as a successful pick under request code
        // 0x8000. ROOT_ID followed by a bare colon names the card root, while anything after the
        // colon names a folder below it.
        Uri tree = DocumentsContract.buildTreeDocumentUri(SdCardDocumentsProvider.AUTHORITY, documentId);
        shadowOf(activity).callOnActivityResult(0x8000, Activity.RESULT_OK, new Intent().setData(tree));
        Host.settle();
    }

    /** A card with dir/file.bin, served by the documents provider and permitted to the game. */
    private static MainActivity gameWithPermittedCard() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        new File(card, "dir").mkdir();
        Files.write(new File(card, "dir/file.bin").toPath(), new byte[] { 4, 5, 6 });
        SdCardDocumentsProvider.serve(card);
        // The provider is registered under its authority, exported, granting URI permissions and
        // guarded by MANAGE_DOCUMENTS before the game starts.
        ProviderInfo info = new ProviderInfo();
        info.authority = SdCardDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SdCardDocumentsProvider.class).create(info);
        MainActivity activity = Host.game();
        pick(activity, SdCardDocumentsProvider.ROOT_ID + ":");
        return activity;
    }

    @Test
    public void cardRootIsPermittedAndRestartsTheEngine() throws Exception {
        MainActivity activity = gameWithPermittedCard();
        Uri root = DocumentsContract.buildTreeDocumentUri(SdCardDocumentsProvider.AUTHORITY, SdCardDocumentsProvider.ROOT_ID + ":");
        assertEquals(root, snwExternalStorageManager.getPermittedUri());
        assertEquals(root, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        List<String> lines = Host.engine();
        // Picking the root restarts the engine: JNIonCreate appears twice, and the last resume
        // comes after the second create.
        assertTrue(lines.lastIndexOf("JNIonResume()") > lines.lastIndexOf("JNIonCreate(net.dalrivik.gp.ps005a, null)"));
        assertNotEquals(lines.indexOf("JNIonCreate(net.dalrivik.gp.ps005a, null)"), lines.lastIndexOf("JNIonCreate(net.dalrivik.gp.ps005a, null)"));

        // Picking the same root again stores it only once, so the saved list is just the root's
        // string.
        pick(activity, SdCardDocumentsProvider.ROOT_ID + ":");
        assertEquals(root.toString(), activity.getSharedPreferences("ExternalStrageInfo", Context.MODE_PRIVATE).getString("PermittedUriArray", ""));

        // Once the provider stops serving the card, no permitted URI is reported.
        SdCardDocumentsProvider.serve(null);
        assertNull(snwExternalStorageManager.getPermittedUri());
    }

    @Test
    public void subFolderOrPrimaryIsRefused() throws Exception {
        Host.portal(false);
        ActivityController<MainActivity> game = Host.launch();
        MainActivity activity = game.get();
        // A folder below the root is refused with an error dialog that carries an image. Pressing
        // OK dismisses it and opens the tree picker again.
        pick(activity, SdCardDocumentsProvider.ROOT_ID + ":dir");
        Dialog dialog = folderError(activity);
        assertEquals("ディレクトリ選択エラー", shadowOf(dialog).getTitle());
        assertTrue(find(dialog.getWindow().getDecorView(), ImageView.class, null).getDrawable() != null);
        find(dialog.getWindow().getDecorView(), Button.class, "OK").performClick();
        Host.settle();
        assertNull(folderError(activity));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The primary volume is refused as well. Cancel dismisses the dialog without a new picker,
        // and nothing is persisted.
        pick(activity, "primary:");
        find(folderError(activity).getWindow().getDecorView(), Button.class, "Cancel").performClick();
        Host.settle();
        assertNull(folderError(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

        pick(activity, SdCardDocumentsProvider.ROOT_ID + ":dir");
        Bundle saved = new Bundle();
        // The refusal dialog survives recreation: the saved state rebuilds it, with its message,
        // in a new activity.
        game.pause().stop().saveInstanceState(saved).destroy();
        Dialog restored = folderError(Robolectric.buildActivity(MainActivity.class).setup(saved).get());
        assertEquals("ディレクトリ選択エラー", shadowOf(restored).getTitle());
        assertNotNull(find(restored.getWindow().getDecorView(), TextView.class, "選択されたディレクトリがSDカードのルートディレクトリではありません。再度選択しますか？"));
    }

    @Test
    public void cancelledPickerWithNoFolderShowsDialog8() throws Exception {
        MainActivity activity = Host.game();
        // A cancelled pick with no data, while no folder is permitted, ends in the app dialog with
        // an error message.
        shadowOf(activity).callOnActivityResult(0x8000, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertEquals("予期せぬエラーが発生しました。アプリを終了します。", shadowOf(Host.dialog(activity, "APP_DIALOG")).getMessage());
    }

    @Test
    public void secondVolumeEnablesExternalStorage() throws Exception {
        Host.game();
        assertFalse(snwExternalStorageManager.isExternalStorageEnabled());
        // A second storage volume is what enables external storage. The finally block removes the
        // card again even when the check fails.
        ShadowStorageVolumes.insertCard(Files.createTempDirectory("card").toFile());
        try {
            assertTrue(snwExternalStorageManager.isExternalStorageEnabled());
        } finally {
            ShadowStorageVolumes.insertCard(null);
        }
    }

    @Test
    public void nativeDescriptorsOfCardFiles() throws Exception {
        gameWithPermittedCard();
        // Only paths with the external: prefix are looked up on the card. The descriptor, read
        // through /proc/self/fd, yields the file's three bytes, while a bare path or a wrong name
        // gives -1.
        int fd = snwFile.getNativeFileDescriptor("external:dir/file.bin");
        assertTrue(fd >= 0);
        assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)));
        assertEquals(-1, snwFile.getNativeFileDescriptor("dir/file.bin"));
        assertEquals(-1, snwFile.getNativeFileDescriptor("external:dir/ile.bin"));
        // Closing releases the descriptor, and once the card is no longer served the same path
        // gives -1.
        snwFile.closeFileDescriptor(fd);
        assertFalse(Files.exists(Paths.get("/proc/self/fd/" + fd)));
        SdCardDocumentsProvider.serve(null);
        assertEquals(-1, snwFile.getNativeFileDescriptor("external:dir/file.bin"));
    }

    @Test
    public void soundStreamsPcm() {
        List<String> written = new ArrayList<>();
        // Records the sample rate, channel mask, encoding and written length of every write that
        // reaches an AudioTrack.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) ->
                written.add(format.getSampleRate() + " " + format.getChannelMask() + " " + format.getEncoding() + " " + data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        snwSound stereo = new snwSound(44100, 2, 16);
        assertTrue(stereo.getBufSize() > 0);
        // Only the given length is written, 4 of the 8 bytes, so the first record ends in 4.
        stereo.writeData(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 4);
        stereo.setVolume(0.5f, 0.5f);
        stereo.stop();
        new snwSound(22050, 1, 16).writeData(new byte[] { 1, 2 }, 2);
        // A sample rate of 0 yields a buffer size of 0, and its writes reach no track, so only the
        // stereo and mono writes are recorded.
        snwSound silent = new snwSound(0, 2, 16);
        assertEquals(0, silent.getBufSize());
        silent.writeData(new byte[] { 1, 2 }, 2);
        silent.setVolume(1f, 1f);
        silent.stop();
        assertEquals(List.of("44100 " + AudioFormat.CHANNEL_OUT_STEREO + " " + AudioFormat.ENCODING_PCM_16BIT + " 4",
                "22050 " + AudioFormat.CHANNEL_OUT_MONO + " " + AudioFormat.ENCODING_PCM_16BIT + " 2"), written);
    }

    @Test
    public void memoryInfoReachesTheEngine() throws Exception {
        MainActivity activity = Host.game();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 2048 * 1024;
        info.threshold = 512 * 1024;
        // availMem and threshold are set in bytes and reach the engine divided by 1024: 2048*1024
        // gives 2048, and 512*1024 gives 512.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // The first line of /proc/meminfo, stripped to its digits, is the total the engine should
        // receive first.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D+", "");

        snwSystem.GetMemoryInfo();
        // The engine line has the form SetMemoryInfo([...]). Its bracketed list splits into six
        // values, of which the fourth and fifth only need to be positive.
        String[] values = Host.last().replaceAll("SetMemoryInfo\\(\\[(.*)\\]\\)", "$1").split(", ");
        assertEquals(6, values.length);
        assertEquals(List.of(memTotal, "2048", "512"), List.of(values[0], values[1], values[2]));
        assertTrue(Long.parseLong(values[3]) > 0 && Long.parseLong(values[4]) > 0);
    }
}
