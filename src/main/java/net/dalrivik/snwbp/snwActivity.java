/*
 * Base activity that starts a native engine (Framework) once storage permission is settled,
 * forwards lifecycle, key and activity-result events to it, and shows numbered dialogs. launch
 * calls the base onCreate itself, checks the permission, and reaches startEngine either directly
 * or later through onRequestPermissionsResult. startEngine creates the engine; when the portal is
 * installed, it waits for the portal's ready callback before marking the engine ready and loading
 * the native library. The static dialogCode records which dialog is open, so the button callbacks
 * know how to act, and onDismissed clears it.
 */
package net.dalrivik.snwbp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.util.Locale;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.zaldetix.snwLibs.snwFile;
import net.dalrivik.gp.ps005a.R;

//-----------------------------------------------------------------------
//-----------------------------------------------------------------------
//	snwActivity
//
//-----------------------------------------------------------------------
//-----------------------------------------------------------------------
public abstract class snwActivity extends Activity
	implements	ConfirmDialogFragment.Listener
	{

	/**
	 * Codes 1 and 2 are dialogs whose content comes from the engine through prepareDialog and
	 * whose clicks go back to it; codes 3 to 8 are fixed messages built in showErrorDialog.
	 */
	protected final int ERROR_OK            = 1;
	protected final int ERROR_YESNO         = 2;

	/**
	 * Static, so every instance shares it; -1 means no dialog code is held, and onDismissed resets
	 * it to that value.
	 */
	public static int dialogCode = -1;			//	ダイアログクリックコード

	public static int lastResult = -1;

	/**
	 * Marks this class's storage permission request; results carrying any other code are only
	 * passed to the superclass.
	 */
	private final int requestCode = 0x1000;

	/**
	 * Null until startEngine runs and again after onDestroy, so most callbacks test it before use.
	 */
	private Framework engine = null;
	/**
	 * -1 means launch has not run yet, and startEngine returns early in that case.
	 */
	private int iconResId = -1;
	private String libraryName = "";
	private boolean nativeEnabled = false;

	private Dialog[] dialogs = null;


	//-----------------------------------------------------------------------
	//	ライフサイクル
	//

	@SuppressLint("InlinedApi")
	public final void launch( Bundle bundle, String libraryName ) {

		// Calls the base onCreate here, so launch takes the place of that call in a subclass.
		super.onCreate( bundle );

		// Android requires window features to be requested before any content view is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		this.iconResId = R.drawable.icon;
		this.libraryName = libraryName;

		nativeEnabled = true;
		dialogs = null;

		//	外部ストレージの使用許諾
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if( checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
    			if( shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ) {

					//	パーミッションが必要な理由をダイアログで説明する
    				showErrorDialog(7);

    			} else {

    				requestPermissions(
    						new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
    						requestCode );
    			}

    			// The engine is not started while permission is missing; startEngine is reached
    			// later from onRequestPermissionsResult once the user grants it.
    			return;
    		}
    	}

    	startEngine();
	}
	@Override
	public void onDestroy() {

		if( engine != null ) {

			engine.destroy();
			engine = null;
		}

		//	外部ストレージのマウント解除
		snwExternalStorageManager.Terminate();

		// After the base onDestroy the whole process is killed, so static state such as dialogCode
		// does not carry into a later start.
		super.onDestroy();

		//	プロセスを強制的に終わる。
        Process.killProcess(Process.myPid());
	}
	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {

		boolean result = false;

		// Back and Menu go to the engine only on key release and only once it is ready: Back sends
		// false and Menu sends true to JNIonCallMenu, and Search is consumed with no action.
		// Everything else, including key-down of these keys, falls through to the default
		// dispatch.
		if( engine != null && engine.engineReady ) {

			if( event.getAction() == KeyEvent.ACTION_UP ) {

				if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {

					Framework.JNIonCallMenu( false );
					result = true;
				}
				else if( event.getKeyCode() == KeyEvent.KEYCODE_MENU ) {

					Framework.JNIonCallMenu( true );
					result = true;
				}
				else if( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ) {

					result = true;
				}
			}
		}

		if( result == false ) {

			result = super.dispatchKeyEvent( event );
		}

		return( result );
	}
	@Override
	protected void onResume() {

		super.onResume();

		// Resumes even before the engine is ready; the portal path in startEngine calls onResume
		// again once the engine is ready.
		if( engine != null ) {

			engine.resume();
		}
	}
	@Override
	protected void onPause() {

		super.onPause();

		// Pausing the GL view queues surface cleanup on the render thread before the native side
		// is told to pause.
		if( engine != null && engine.engineReady ) {

			engine.glSurfaceView.onPause();

			Framework.JNIonPause();
		}
	}
	@Override
	protected void onNewIntent( Intent intent ) {

		super.onNewIntent( intent );

		if( engine != null ) {

			engine.handleNewIntent( intent );
		}
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {

		// The storage manager gets first claim on every result; results it does not consume reach
		// the native side only while the engine is ready.
		if( snwExternalStorageManager.onActivityResult( requestCode, resultCode, intent ) ) {

			//	拡張データ指定取得コールバック
			if( snwExternalStorageManager.getPermittedUri() != null ) {

				//	エンジン再起動
		        engine.engineReady = true;

		        // Continues startup once the storage manager reports a permitted URI; a null URI
		        // ends in the fatal dialog 8 instead.
		        loadNativeLibrary();
		        onResume();

			} else {
				showErrorDialog(8);
			}

		}
		else if( engine != null && engine.engineReady == true ) {

			if( intent != null ) {

				// Extras are flattened to strings by bundleToStrings; a result without an Intent
				// passes null.
				Framework.JNIonActivityResult( requestCode, resultCode, Framework.bundleToStrings( intent.getExtras() ) );
			}
			else {

				Framework.JNIonActivityResult( requestCode, resultCode, null );
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults ) {

		// Handles only this class's own request with at least one result, and checks only the
		// first permission and its result.
		if( requestCode == this.requestCode && grantResults.length > 0 ) {

			if( permissions[0].equals( Manifest.permission.READ_EXTERNAL_STORAGE ) ) {

				if( grantResults[0] == PackageManager.PERMISSION_GRANTED ){

					startEngine();

				} else {

					// A denial with no rationale to show means the system will not ask again, so
					// dialog 6 offers the app settings screen; otherwise dialog 5 simply ends the
					// app.
					if ( !shouldShowRequestPermissionRationale( Manifest.permission.READ_EXTERNAL_STORAGE ) ) {

						showErrorDialog( 6 );

					} else {

						showErrorDialog( 5 );
					}
				}
			} else {

				showErrorDialog(8);
			}
		}

		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}


	//-----------------------------------------------------------------------
	//	private functions
	//

	private void startEngine() {

		// Guards against running before launch has set the icon resource.
		if( this.iconResId == -1 ) return;

		//	外部ストレージ処理設定
        snwExternalStorageManager.Initialize(this);

        //	ファイル管理クラス
		snwFile.setContext(this);

		engine = new Framework( this, iconResId );

		// With the portal installed, the engine becomes ready only inside onPortalReady; without
		// it, the engine is ready at once, and onResume is not called again here.
		if( Framework.isPortalInstalled() ) {

			Framework.PortalListener startup = new Framework.PortalListener() {

				@Override
				public final void onPortalReady() {

					//拡張ストレージ対応
					String gameName = getPackageName().substring(getPackageName().lastIndexOf(".")+1);
					// The key uses the last dot-separated part of the package name, e.g. a package
					// a.b.game gives data_external_game.
					String externalDataKey = "data_external_" + gameName;
					// A value of 2 for that key, together with a non-null transaction id, requires
					// external storage; if it is not enabled, dialog 4 is shown and startup stops
					// here.
					if (snwPortalService.getGameTransactionId() != null && snwPortalService.getSharedInt(externalDataKey) == 2){
						if ( !snwExternalStorageManager.isExternalStorageEnabled() ) {
							showErrorDialog(4);
							return;
						}
					}

					String root = "";

					//	セカンダリ外部ストレージのルートパスを取得
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						File[] paths = getExternalFilesDirs(null);

						// The second entry of getExternalFilesDirs is secondary storage; its path
						// is cut before /android/data, matched case-insensitively, so
						// /storage/ABCD-1234/Android/data/pkg/files gives /storage/ABCD-1234. When
						// there is no such entry, the root stays empty.
						if (!(paths.length < 2) && paths[1] != null) {
							int index = paths[1].toString().toLowerCase(Locale.ENGLISH).indexOf("/android/data");
							root = paths[1].toString().substring(0, index);
						}
					}

					Framework.setExternalStoragePath(root);
					engine.engineReady = true;

		        	loadNativeLibrary();
					onResume();
				}
			};

			engine.startPortalService( startup );
		}
		else {

			engine.engineReady = true;

			loadNativeLibrary();
		}
	}

	private void loadNativeLibrary() {

		// The native library is loaded only when Framework reports the engine ready, but
		// engine.initialize runs either way.
		if( Framework.isEngineReady() ) {

			System.loadLibrary( libraryName );
		}

		engine.initialize( nativeEnabled );
	}


	//-----------------------------------------------------------------------
	//	public functions
	//

	//
	//	ダイアログ
	//

	public final void showErrorDialog( int code ) {

		// Only one APP_DIALOG exists at a time; a request made while one is showing is dropped,
		// and dialogCode is left unchanged.
		if( getFragmentManager().findFragmentByTag( "APP_DIALOG" ) != null ) return;

		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance();

		switch( code ) {

		case ERROR_OK:
		case ERROR_YESNO:

			// Without an engine, neither the content nor dialogCode is set.
			if( engine != null ) {

				dialogCode = code;

				engine.prepareDialog( code, dialog );
			}
			break;

		case 3:
			dialogCode = code;
			dialog.setMessage( "SDカードのアクセス許可がないためアプリを起動できません。アクセスを許可するかデータを本体にダウンロードしてください。" );
			dialog.setPositiveText( "OK" );
			// An empty negative text marks a single-button dialog; among codes 3 to 8, only dialog
			// 6 has both buttons.
			dialog.setNegativeText( "" );
			dialog.setCancelable( true );
			break;

		case 4:
			dialogCode = code;
			dialog.setMessage( "SDカードが見つかりません。端末にSDカードを挿入しアプリを再起動してください。" );
			dialog.setPositiveText( "OK" );
			dialog.setNegativeText( "" );
			dialog.setCancelable( true );
			break;

		case 5:
			dialogCode = code;
			dialog.setMessage( "ストレージへのアクセスが許可されていません。アプリを終了します。" );
			dialog.setPositiveText( "OK" );
			dialog.setNegativeText( "" );
			dialog.setCancelable( true );
			break;

		case 6:
			dialogCode = code;
			dialog.setMessage( "ストレージへのアクセスが許可されていません。アプリ情報の「許可」から「ストレージ」を有効にしてください。" );
			dialog.setPositiveText( "設定を開く" );
			dialog.setNegativeText( "キャンセル" );
			dialog.setCancelable( true );
			break;

		case 7:
			dialogCode = code;
			dialog.setMessage( "このアプリではデータを読み込むためにストレージへのアクセス許可が必要です。" );
			dialog.setPositiveText( "次へ" );
			dialog.setNegativeText( "" );
			dialog.setCancelable( true );
			break;

		case 8:
			dialogCode = code;
			dialog.setMessage( "予期せぬエラーが発生しました。アプリを終了します。" );
			dialog.setPositiveText( "OK" );
			dialog.setNegativeText( "" );
			dialog.setCancelable( true );
			break;

		// An unknown code leaves dialogCode as it was.
		default:
			break;
		}

        // Shows only when dialogCode is non-negative; since onDismissed resets it to -1, an
        // unknown code or an engine dialog requested without an engine normally shows nothing.
        if( dialogCode >= 0 ) {

        	dialog.setTitle( getTitle().toString() );

            dialog.show( getFragmentManager(), "APP_DIALOG" );
        }
	}


	public final void dismissDialog() {

		Fragment fr = getFragmentManager().findFragmentByTag( "APP_DIALOG" );

		if( fr != null ) {

			if( fr.isAdded() && fr instanceof ConfirmDialogFragment ) {

		    	((ConfirmDialogFragment)fr).dismiss();
			}
		}
	}

	@Override
	public final void onPositive( String tag ) {

		// Engine dialogs report true to the engine; codes 3, 4, 5 and 8 close the app; 6 opens
		// this app's system settings page and then finishes; and 7 repeats the permission request,
		// whose result arrives in onRequestPermissionsResult.
		if( tag.equals( "APP_DIALOG" ) ) {

			switch (dialogCode) {

			case ERROR_OK:
			case ERROR_YESNO:
				dismissDialog();
				engine.onDialogClick(dialogCode, true);
				break;

			case 3:
			case 4:
			case 5:
			case 8:
				dismissDialog();
				finish();
				break;

			case 6:
				dismissDialog();
				Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()) );
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity( intent );
				finish();
				break;

			case 7:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions( new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode  );
				}
				break;
			}
		}
	}

	@Override
	public final void onNegative( String tag ) {

		if( tag.equals("APP_DIALOG") ) {

			// Only engine dialogs and dialog 6 react to the negative button; other codes do
			// nothing here.
			switch( dialogCode ) {

			case ERROR_OK:
			case ERROR_YESNO:
				dismissDialog();
				engine.onDialogClick( dialogCode, false );
				break;

			case 6:
				dismissDialog();
				finish();
				break;
			}
		}
	}

	@Override
	public final void onCancelled( String tag ) {

		if( tag.equals("APP_DIALOG") ) {

			// Cancelling an engine dialog reports through Framework.onDialogResult rather than
			// onDialogClick, and cancelling any built-in dialog, 7 included, closes the app.
			switch( dialogCode ) {

			case ERROR_OK:
			case ERROR_YESNO:
				Framework.onDialogResult( dialogCode );
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				dismissDialog();
				finish();
				break;
			}
		}
	}

	@Override
	public final void onDismissed(String tag) {

		if( tag.equals("APP_DIALOG") ) {

			// Clearing the code here is what lets showErrorDialog tell whether a new dialog was
			// prepared.
			dialogCode = -1;
		}
	}
}
