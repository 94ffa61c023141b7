/*
 * Bridges the Android activity and a native engine. The constructor publishes the object in the
 * static instance field, and the static methods the engine calls use it to reach the activity,
 * handler and views. initialize passes the launch extras to JNIonCreate, builds the GL surface,
 * renderer, orientation controller and view container in that order, then starts or restarts the
 * portal service. UI work requested by the engine is posted to the handler. Activity launches are
 * only recorded here; the renderer carries them out after a frame. Dialog text is stored by
 * appSetDialog and read back by prepareDialog for dialog 1.
 */
package net.dalrivik.snwbp;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zaldetix.snwLibs.snwSystem;
import net.dalrivik.gp.ps005a.R;
import net.dalrivik.snwComm.snwComm;

public class Framework {
	/**
	 * Set by the constructor and cleared by destroy; most static methods here dereference it
	 * without a null check.
	 */
	public static Framework instance;
	/**
	 * Once true, JNIsetPreserveEGLContextOnPause only returns true and does not call the surface
	 * view again, even one created later.
	 */
	static boolean eglPreserved;

	public snwActivity activity;
	public snwGLSurfaceView glSurfaceView;
	public ViewControl viewControl;
	public OrientationController orientationController;

	public int startFlags;

	// ポータルアプリ関係
	private snwPortalService portalService = null;
	/**
	 * Bound to the looper of the thread that runs the constructor; the engine-facing static
	 * methods post UI work through it.
	 */
	private Handler handler = new Handler();

	public interface PortalListener {
		void onPortalReady();
	}
	/**
	 * Called by notifyServiceConnected only while the engine is not ready; set only when
	 * startPortalService creates the client.
	 */
	private PortalListener portalListener = null;

	// ダイアログ関係
	private String dialogMessage;
	private String dialogPositiveText;
	private String dialogNegativeText;
	private boolean dialogCancelable;
	/**
	 * Identifier chosen by the engine in appSetDialog and handed back to it in
	 * appSetDialogonClick; it is separate from the activity-level dialog id 1 used to show it.
	 */
	private int dialogId = 0;

	// 通信関係
	public snwComm comm = new snwComm();

	private boolean portalRequested = false;
	public boolean engineReady = false;
	private boolean restartRequested = false;

	// ストレージ関係
	private String externalStoragePath = null;

	// インテント関係
	private Intent pendingIntent = null;
	/**
	 * Pending launch state: startActivity and startActivityForResult fill these, and
	 * launchPendingIntent consumes them on the render thread after a frame.
	 */
	private boolean finishAfterLaunch = false;
	private boolean launchForResult = false;
	private int requestCode = 0;

	public Framework(snwActivity activity, int startFlags) {
		instance = this;
		this.activity = activity;
		this.startFlags = startFlags;

		snwSystem.SetContext(activity.getApplicationContext());

		// 音量ボタンの動作を指定する。
		this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.activity.dismissDialog( );
		this.portalListener = null;
	}

	/**
	 * The surface view must exist before OrientationController, which attaches its touch listener
	 * to it. The controller must exist before ViewControl, which reads it in its constructor.
	 */
	public final void initialize(boolean needsStencil) {
		// 引数を構築
		String[] params = null;
		// Extras are forwarded only when the activity was not relaunched from the recents list;
		// otherwise params stays null.
		if(0 == (this.activity.getIntent( ).getFlags( ) & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
			Bundle b = this.activity.getIntent( ).getExtras( );
			params = bundleToStrings(b);
		}

		// エンジン側の初期化を呼び出す
		boolean hasRequiredLibrary = this.JNIonCreate(this.activity.getPackageName( ), params);

		// GLViewを作成
		this.glSurfaceView = new snwGLSurfaceView(this.activity);

		// OpenGL ES 2.0 コンテキストを要求する
		if(hasRequiredLibrary)  {
			this.glSurfaceView.setEGLContextClientVersion(2);
		}

		// set stencil
		if(needsStencil) {
			// Like the client version above, the config chooser has to be set before setRenderer,
			// which GLSurfaceView enforces by throwing IllegalStateException. The six values ask
			// for RGB565 with 16-bit depth and 8-bit stencil.
			this.glSurfaceView.setEGLConfigChooser(
					5, 6, 5, 0, 16, 8	// RGB565 + depth 16 bit + stencil 8 bit
			);
		}

		// レンダラーを設定
		this.glSurfaceView.setRenderer(new GLRenderer(this));

		// コントローラをセットアップ
		this.orientationController = new OrientationController(this);

		// ビューコントロール

		this.viewControl = new ViewControl(this);
		// The activity shows the container, not the GL view; ViewControl positions the GL view
		// inside it.
		this.activity.setContentView(this.viewControl);

		// ポータルアプリを起動
		if(portalService == null) {
			// portalService starts as null on a new object, so the restart branch is taken only
			// when initialize runs again on the same instance.
			startPortalService(null);
		} else {
			portalService.restart( );
		}
	}

	/**
	 * The portal token is handed to the engine before the GL view and the engine are resumed.
	 */
	public final void resume() {
		if(this.engineReady == false) {
			return;
		}
		if(this.portalService != null) {
			portalService.passTokenToEngine( );
		}

		this.glSurfaceView.onResume( );
		// エンジンを再開
		this.JNIonResume();
	}

	/**
	 * When the engine never became ready this returns early and leaves instance set. Otherwise the
	 * engine is torn down before the portal service is unbound and instance cleared.
	 */
	public final void destroy() {
		if(this.engineReady == false) {
			return;
		}

		// エンジン側の破棄処理
		this.JNIonDestroy();

		if(this.portalService != null) {
			portalService.unbind( );
		}

		instance = null;
	}

	public static native void JNIonActivityResult(int requestCode, int resultCode, String[] params);
	public static native boolean JNIonCreate(String packageName, String[] params);
	public static native void JNIonDestroy();
	public static native void JNIonPause();
	public static native void JNIonResume();
	public static native void JNIonTouchEvent(int x, int y, int state);
	public static native void JNIonCallMenu(boolean canCancel);
	public static native boolean JNIshouldChangeOrientation(int degree);
	public static native void SetonServiceConnected();

	/**
	 * Preserving the EGL context on pause needs API 11, so older devices get false and the engine
	 * must expect the context to be lost.
	 */
	public static boolean JNIsetPreserveEGLContextOnPause() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(Framework.eglPreserved == false) {
				Framework.instance.glSurfaceView.setPreserveEGLContextOnPause(true);
				Framework.eglPreserved = true;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called from the engine; the window flag change is posted to the handler so it runs on the
	 * handler's thread, with lock captured by the anonymous class.
	 */
	public static void JNIsetScreenLock(boolean lock) {
		Framework.instance.handler.post(new Runnable( ) {
			public void run( ) {
				Window window = Framework.instance.activity.getWindow( );
				if(lock) {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					return;
				}
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	// ポータルアプリを起動する
	public final void startPortalService(PortalListener listener) {
		// Only the first call creates the client and records the listener; later calls ignore the
		// listener argument.
		if(portalService == null) {
			this.portalListener = listener;
			portalService = new PortalServiceClient(this, this.activity);
		}
	}

	/**
	 * Called by GLRenderer after a frame, so the launch runs on the render thread. launchForResult
	 * is reset before launching so the next intent defaults to a plain start, and the intent is
	 * cleared before the optional finish.
	 */
	public static void launchPendingIntent() {
		if(Framework.instance.launchForResult) {
			Framework.instance.launchForResult = false;
			Framework.instance.activity.startActivityForResult(Framework.instance.pendingIntent, Framework.instance.requestCode);
		} else {
			Framework.instance.activity.startActivity(Framework.instance.pendingIntent);
		}
		Framework.instance.pendingIntent = null;
		if(Framework.instance.finishAfterLaunch) {
			Framework.finish( );
		}
	}

	public static boolean hasPendingIntent() {
		return (Framework.instance.pendingIntent != null);
	}

	/**
	 * Returns null instead of throwing when the package is not installed; isPortalInstalled relies
	 * on this.
	 */
	public static ApplicationInfo getApplicationInfo(String packageName, int flags) {
		try {
			return Framework.instance.activity.getPackageManager( ).getApplicationInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Only queues the browser intent; it opens after the next rendered frame, and
	 * finishAfterLaunch then finishes the activity.
	 */
	public static void StartBrowser(String url, boolean finishAfterLaunch) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Framework.startActivity(i, finishAfterLaunch);
	}

	public static boolean getBooleanExtra(String name, boolean def) {
		return Framework.instance.activity.getIntent( ).getBooleanExtra(name, def);
	}

	/**
	 * An intent carrying the boolean extra init_flag restarts the engine instead of being
	 * forwarded: communication is suspended, the dialog is removed, and the portal service is
	 * started or restarted before returning.
	 */
	public final void handleNewIntent(Intent intent) {
		// エンジンが稼動していない場合は何もしない
		if(this.engineReady == false) return;

		// 履歴から起動されていない場合のみ引数を渡す
		String[] params = null;
		if(0 == (intent.getFlags( ) & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
			Bundle b = intent.getExtras( );
			if(b != null) {
				params = bundleToStrings(b);
				// A missing init_flag reads as false, so only an explicit true takes the restart
				// path.
				if(b.getBoolean("init_flag")) {
					snwComm.suspend( );

					// ダイアログをキャンセル
					appEraseDialog( );

					// 各位アブザーバーに再起動要求を送る
					Framework.JNIrequestRestart(this.activity.getPackageName( ), params);

					// ポータルサービスを起動する
					this.restartRequested = true;
					if(this.portalService == null) {
						startPortalService(null);
					} else {
						this.portalService.restart( );
					}
					return;
				}
			}
		}
		// Ordinary new intents reach the engine with their extras flattened, or with null when
		// launched from history or carrying no extras.
		Framework.JNIonNewIntent(params);
	}

	public static void finish( ) {
		Framework.instance.activity.finish( );
	}

	public static void sendTouchEvent(int x, int y, int state) {
		Framework.JNIonTouchEvent(x, y, state);
	}

	public static native void JNIrequestRestart(String packageName, String[] params);

	public static void Vibration(long ms) {
		if(Framework.instance.activity != null) {
			Vibrator vib = (Vibrator)Framework.instance.activity.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(ms);
		}
	}

	/**
	 * pattern and repeat follow Vibrator.vibrate: repeat -1 plays the pattern once, otherwise it
	 * is the index to loop from until VibrationCancel.
	 */
	public static void Vibration(long[] pattern, int repeat) {
		if(Framework.instance.activity != null) {
			Vibrator vib = (Vibrator)Framework.instance.activity.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(pattern, repeat);
		}
	}

	public static void VibrationCancel() {
		if(Framework.instance.activity != null) {
			Vibrator vib = (Vibrator)Framework.instance.activity.getSystemService(Context.VIBRATOR_SERVICE);
			vib.cancel();
		}
	}
	public static native void JNIonNewIntent(String[] arg);

	public static native void appSetDialogonClick(int id, boolean yesno);

	/**
	 * Only records the intent; finish true makes launchPendingIntent finish the activity after
	 * launching. A second call before the next frame replaces the first intent.
	 */
	public static void startActivity(Intent i, boolean finish) {
		Framework.instance.launchForResult = false;
		Framework.instance.pendingIntent = i;
		Framework.instance.finishAfterLaunch = finish;
	}

	/**
	 * finishAfterLaunch is forced false so the activity stays alive to receive the result.
	 */
	public static void startActivityForResult(Intent i, int requestCode) {
		Framework.instance.launchForResult = true;
		Framework.instance.finishAfterLaunch = false;
		Framework.instance.pendingIntent = i;
		Framework.instance.requestCode = requestCode;
	}

	/**
	 * Only which == 1 reaches the engine's EndDialog; other values are ignored.
	 */
	public static void onDialogResult(int which) {
		switch(which) {
		case 1:
			EndDialog();
			break;
		}
	}

	public static native void EndDialog();

	public static void setExternalStoragePath(String path) {
		Framework.instance.externalStoragePath = path;
	}

	public static String getExternalStoragePath( ) {
		return Framework.instance.externalStoragePath;
	}

	public static void setScaleable(boolean flag) {
		Framework.instance.viewControl.setScalable(flag);
	}

	public static void appEraseDialog() {
		Framework.instance.activity.dismissDialog( );
	}

	/**
	 * Null labels become "", which leaves that button out of the dialog.
	 */
	public static void appSetDialog(int id, String message, String yes, String no, boolean cancelable) {
		Framework.instance.dialogId = id;
		Framework.instance.dialogMessage = message;
		Framework.instance.dialogPositiveText = ((yes == null) ? "" : yes);
		Framework.instance.dialogNegativeText = ((no == null) ? "" : no);
		Framework.instance.dialogCancelable = cancelable;
		// UIスレッドでダイアログを表示
		Framework.instance.handler.post(new Runnable( ) {
			public void run( ) {
				Framework.instance.activity.showErrorDialog(1);
			}
		});
	}

	// ダイアログの内容を設定する
	public final void prepareDialog(int id, ConfirmDialogFragment dialog) {
		// Id 1 is the engine dialog stored by appSetDialog. Id 2 takes the communication error
		// text only when snwComm.errorCode is 3, and otherwise leaves the dialog as given.
		switch(id) {
		case 1:
			dialog.setMessage(this.dialogMessage);
			dialog.setPositiveText(this.dialogPositiveText);
			dialog.setNegativeText(this.dialogNegativeText);
			dialog.setCancelable(this.dialogCancelable);
			return;
		case 2:
			if(snwComm.errorCode == 3) {
				dialog.setMessage(snwComm.errorMessage);
				dialog.setCancelable(false);
				dialog.setPositiveText("OK");
				dialog.setNegativeText("");
			}
			return;
		default:
			return;
		}
	}

	// ダイアログのボタン押下を処理する
	public final void onDialogClick(int id, boolean yes) {
		// Button results for dialog 1 go back to the engine with the engine's own dialogId; dialog
		// 2 hands control back to the communication layer.
		switch(id) {
		case 1:
			appSetDialogonClick(this.dialogId, yes);
			return;
		case 2:
			snwComm.onActivityResult();
			return;
		default:
			return;
		}
	}

	public static void JNIshowProgress(String msg) {
		Log.d("Framework", "JNIshowProgress: msg = " + msg);
		// Added on the calling thread before posting, so JNIhideProgress, which removes the oldest
		// entry, can drop it before the runnable runs; the runnable then shows nothing.
		progressMessages.add(msg);
		// UIスレッドで処理
		Framework.instance.handler.post(new Runnable( ) {

			public void run( ) {
				snwActivity activity = Framework.instance.activity;
				// A non-negative dialogCode means a dialog is open; its code is kept in lastResult
				// so JNIrestoreDialog can reopen it.
				if(snwActivity.dialogCode >= 0) {
					// ダイアログ表示中はダイアログを終了
					snwActivity.lastResult = snwActivity.dialogCode;
					activity.dismissDialog( );
				}
				// すでにダイアログが表示されていたら削除
				Fragment f = Framework.instance.activity.getFragmentManager( ).findFragmentByTag("PROGRESS_DIALOG");
				if (f != null && f.isAdded() && f instanceof ProgressDialogFragment) {
					((ProgressDialogFragment)f).dismiss();
					Framework.instance.activity.getFragmentManager().beginTransaction().remove(f).commit();
				}

				// size is taken before the scan so the check at the end can tell whether the list
				// changed while this runnable ran.
				int size = progressMessages.size();
				boolean queued = false;
				// Held while walking the list, which the engine thread changes.
				synchronized (progressMessages) {
					// queued is true only if this exact String object is still in the list,
					// compared by reference, so a message already removed by JNIhideProgress is
					// not shown.
					for (int i = 0; i < progressMessages.size(); i++) {
						if(msg == progressMessages.get(i)){
							queued = true;
						}
					}
				}

				if(queued){
					ProgressDialogFragment progress = ProgressDialogFragment.newInstance(ProgressDialogFragment.Style.CIRCLE);
					progress.getArguments().putString("SNW_PROGRESS_DIALOG_MESSAGE", msg);
					// For a fragment that has not been shown yet, getDialog returns null and this
					// block is skipped.
					Dialog d = progress.getDialog();
					if (d != null) {
						// TextViewのIDはスタイルで異なる
						int style = progress.getArguments().getInt("SNW_PROGRESS_DIALOG_STYLE");
						// Bar and circle layouts use different text view ids; the stored style
						// ordinal picks which one.
						int id = R.id.text_view_bar;
						if (ProgressDialogFragment.Style.values()[style] == ProgressDialogFragment.Style.CIRCLE) {
							id = R.id.text_view_circle;
						} // Style.BAR
						View view = d.findViewById(id);
						if (view != null && view instanceof TextView) ((TextView)view).setText(msg);
					}
					progress.show(Framework.instance.activity.getFragmentManager(), "PROGRESS_DIALOG");
				}
				// If messages were added or removed meanwhile and some remain, the fragment just
				// shown is dismissed again.
				if (progressMessages.size() > 0 && size != progressMessages.size() ) {
					Fragment f2 = Framework.instance.activity.getFragmentManager( ).findFragmentByTag("PROGRESS_DIALOG");
					if (f2 != null && f2.isAdded() && f2 instanceof ProgressDialogFragment) {
						((ProgressDialogFragment)f2).dismiss();
					}
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread, unlike JNIshowProgress. It removes the oldest queued message,
	 * matching the first-in order of JNIshowProgress, then dismisses whatever progress fragment is
	 * currently added.
	 */
	public static void JNIhideProgress() {
		if (progressMessages.size() > 0) progressMessages.remove(0);
		Fragment f = Framework.instance.activity.getFragmentManager( ).findFragmentByTag("PROGRESS_DIALOG");
		if (f != null && f.isAdded() && f instanceof ProgressDialogFragment) {
			((ProgressDialogFragment)f).dismiss();

		}
	}

	/**
	 * Reopens the dialog that JNIshowProgress closed, then sets lastResult to -1 so it is restored
	 * only once.
	 */
	public static void JNIrestoreDialog() {
		Framework.instance.handler.post(new Runnable() {
			public void run() {
				snwActivity activity = Framework.instance.activity;
				if(snwActivity.lastResult >= 0) {
					// ダイアログを表示
					activity.showErrorDialog(snwActivity.lastResult);
					snwActivity.lastResult = -1;
				}
			}
		});
	}

	public static boolean shouldChangeOrientation(int degree) {
		return JNIshouldChangeOrientation(degree);
	}

	public static boolean isPortalInstalled() {
		if(getApplicationInfo("net.dalrivik.gp.portal", 0) == null) return false;
		return true;
	}

	public static boolean isEngineReady() {
		return Framework.instance.engineReady;
	}

	/**
	 * Before the engine is ready the connection is reported to the Java listener, if any;
	 * afterwards it goes only to the engine.
	 */
	public static void notifyServiceConnected() {
		if (!Framework.instance.engineReady)
		{
			if(Framework.instance.portalListener != null) {
				Framework.instance.portalListener.onPortalReady();
			}
			return;
		}
		else {
			Framework.SetonServiceConnected();
			return;
		}
	}

	/**
	 * Flattens extras to key=value strings in the bundle's key-set order; a null value becomes
	 * "null" through string concatenation. Example: extras a=1 and b=true give "a=1" and "b=true".
	 */
	public static String[] bundleToStrings(Bundle b) {
		String[] params;

		if (b == null) return null;

		params = new String[b.size( )];
		int i = 0;
		for (String k : b.keySet( )) {
			params[i] = k + "=" + b.get(k);
			i++;
		}
		return params;
	}

	/**
	 * Shared between the engine thread, which adds and removes messages, and the UI runnables. The
	 * synchronized wrapper guards single calls; iteration needs the explicit lock taken in
	 * JNIshowProgress.
	 */
	private static List<String> progressMessages = Collections.synchronizedList(new ArrayList<String>());
}
