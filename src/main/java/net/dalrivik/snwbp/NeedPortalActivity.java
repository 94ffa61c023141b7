/*
 * Shows a non-cancelable confirmation saying a companion portal app is required. Its positive
 * button opens the app's Google Play store page and finishes the activity. The layout is looked up
 * by name at run time, and the other dialog callbacks do nothing. Activity results are passed
 * straight to the engine without extras.
 */
package net.dalrivik.snwbp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NeedPortalActivity extends Activity implements ConfirmDialogFragment.Listener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// params is always null here; nothing from the data intent is forwarded.
		JNIonActivityResult(requestCode, resultCode, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// getIdentifier returns 0 when no such layout exists, and setContentView then throws.
		int layout = getResources().getIdentifier("need_portal", "layout", getPackageName());
		setContentView(layout);
		FragmentManager fm = getFragmentManager();
		Fragment f = fm.findFragmentByTag("NEED_PORTAL_DIALOG");
		// The dialog is built only when no fragment with this tag exists yet; after a
		// configuration change the fragment manager restores the shown one by itself.
		if (f == null) {
			// ダイアログが表示されていなければ作る
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance();
			dialog.setTitle(this.getTitle().toString());
			dialog.setMessage("このアプリを遊ぶにはExamplePortalアプリが必要です。\n\nGoogle Playストアに移動します。");
			dialog.setCancelable(false);
			dialog.setPositiveText("GooglePlayストアへ");
			dialog.show(fm, "NEED_PORTAL_DIALOG");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public static native void JNIonActivityResult(int requestCode, int resultCode, String[] params);

	@Override
	public final void onPositive(String tag) {
		// Ignores callbacks from dialogs with other tags.
		if (tag.equals("NEED_PORTAL_DIALOG")) {
			// Google Play のアプリページに移動
			Uri uri = Uri.parse("market://details?id=net.dalrivik.gp.portal");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK starts the store in its own task. If no app handles the market URI,
			// startActivity throws before the dismiss and finish below.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			FragmentManager fm = getFragmentManager();
			Fragment f = fm.findFragmentByTag("NEED_PORTAL_DIALOG");
			// The dialog is dismissed before the activity finishes.
			if (f != null && f.isAdded() && f instanceof ConfirmDialogFragment) {
				((ConfirmDialogFragment)f).dismiss();
			}
			finish();
		}
	}
	@Override
	public final void onNegative(String tag) {
	}
	@Override
	public final void onCancelled(String tag) {
	}
	@Override
	public final void onDismissed(String tag) {
	}
}
