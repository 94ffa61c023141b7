/*
 * Keeps one static Activity, set by Initialize and cleared by Terminate, which every other method
 * needs; without it they return null or false. On Lollipop and later, onActivityResult takes the
 * result of a document-tree picker started with accessRequestCode. If the picked tree passes the
 * root check, it takes persistable read/write permission for it and adds the URI to a
 * comma-separated list in SharedPreferences. getPermittedUri later reads that list and returns the
 * first URI whose children can still be queried. When the pick is rejected, a
 * PermissionDialogFragment offers to restart the picker or reports the cancel through
 * cancelCallback.
 */
package net.zaldetix.snwLibs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Android 4.4未満向けはDummyの実装。本メソッドを呼んでも意味はない。
 */
public class snwExternalStorageManager
{

	/**
	 * Activity
	 */
	static Activity activity;

	/**
	 * ユーザーがDialogでCancelを選択したことを通知するコールバック用インタ
	 * フェース。
	 */
	public interface ICancelCallback
	{
		/**
		 * Called when the picker returns anything other than RESULT_OK, or when the user presses
		 * Cancel in the retry dialog.
		 */
		public void onCancel();
	}

	/**
	 * AccessPermission要求ActivityのRequestCode
	 */
	static int accessRequestCode = 0x8000;

	/**
	 * AccessPermission要求Dialogのキャンセル通知用コールバック
	 */
	static ICancelCallback			cancelCallback = null;

	/**
	 * AccessPermission要求ActivityのRequestCodeを指定する。
	 * onActivityResult の requestCode がこの値と一致する場合のみ処理する。
     *
	 * @param code ActivityForResult発行時に指定するRequestCode
	 */
	public static void setAccessPermissionActivityRequestCode(int code)
	{
		// Initialize resets this to 0x8000, so a custom code must be set after Initialize. It must
		// also match the code used to start the picker.
		accessRequestCode = code;
	}

	/**
	 * Stores the Activity that all later calls use as their Context. It also resets the request
	 * code and the cancel callback, so values set before this call are lost.
	 */
	public static void Initialize(Activity in_activity)
	{
		activity = in_activity;
		accessRequestCode = 0x8000;
		cancelCallback = null;
	}

	/**
	 * Until Initialize runs again, getPermittedUri returns null and both isExternalStorageEnabled
	 * and onActivityResult return false.
	 */
	public static void Terminate()
	{
		activity = null;
	}

	/**
	 * Overwrites the whole stored list rather than appending to it, so callers pass the full
	 * merged list.
	 */
	private static void savePermittedUris(List<String> uriStrings)
	{
		// カンマ区切りで文字列([URI],[URI],[URI]...)として保存する。
		StringBuilder strb = new StringBuilder();
		for (String uriString: uriStrings) {
			strb.append(uriString).append(",");
		}
		// Each URI is appended with a trailing comma, and the last character is then cut off; for
		// example, ["a","b"] builds "a,b," and saves "a,b".
		String strings = strb.substring(0, strb.length() - 1);

		SharedPreferences prefs = activity.getSharedPreferences("ExternalStrageInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PermittedUriArray", strings);
		editor.commit();
	}

	/**
	 * Returns null rather than an empty list when nothing is stored. The result is wrapped in an
	 * ArrayList because the list from Arrays.asList is fixed-size and onActivityResult adds to it.
	 */
	private static List<String> loadPermittedUris()
	{
		// カンマ区切りで文字列([URI],[URI],[URI]...)として保存されている。
		SharedPreferences prefs = activity.getSharedPreferences("ExternalStrageInfo", Context.MODE_PRIVATE);
		String strings = prefs.getString("PermittedUriArray", "");
		if (strings != null && strings.length() != 0) {
			return new ArrayList<String>(Arrays.asList(strings.split(",")));
		}
		else {
			return null;
		}
	}
	
	/**
	 * 以前AccessPermisionを取得したUriを取得する。
	 * AccessPermisionを取得したUriを自身で保持し、Uri Parse 本メソッドで
	 * Documentとして処理可能かどうかチェックする。
	 * @return 利用可能なツリーUri、無ければnullを返す。
	 */
	public static Uri getPermittedUri()
	{
		// Below Lollipop this always returns null, whatever is stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (activity == null) {
				return null;
			}

			// SharePreferenceに保存されたUriリストから利用可能なUri(DocumentUri)
			// が無いかチェックし、あった場合その先頭のUriを返す。
			// Documentとして処理できないUri(古い形式のUri)等もあるので注意。
			// TODO: 良くわからないUriが保存されていた場合を想定してSAFの形式に則っているかどうかも判定したい。
			List<String> uriStrings = loadPermittedUris();
			if (uriStrings != null) {
				Uri uri;
				for (String uriString: uriStrings) {
					uri = Uri.parse(uriString);
					// The query on the children of the tree's root document works as a probe: a
					// non-null cursor means the provider still serves that tree. Only the ID
					// column is requested because the rows are never read. The stored order comes
					// from a HashSet, so "first" is not the most recently added tree.
					final Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
					Cursor cursor = activity.getContentResolver().query(docUri, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
					if (cursor != null) {
						cursor.close();
						return uri;		// Documentリストへのアクセスが可能ならそのUriを返す ＆処理終了
					}
				}
			}
		}
		return null;
	}

	/**
	 * 外部ストレージが使用可能かどうかチェックする。
	 * @return SDCard使用可否
	 */
	public static boolean isExternalStorageEnabled()
	{
		// getExternalFilesDirs puts primary storage at index 0. A usable second entry means a
		// secondary volume is mounted; with one volume the length is 1 and the result is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (activity == null) {
				return false;
			}
			File[] filenames = activity.getExternalFilesDirs(null);
			if (filenames.length < 2 || filenames[1] == null || filenames[1].getAbsolutePath().length() <= 0) {
				// 外部ストレージが使用できない環境(getExternalFilesDirsが複数個のファイルパスを返さない)
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * アクセス権取得Activityの完了通知を受け、結果を処理する。
	 *
	 * @return 本クラスが要求したActivityの結果を処理した場合true
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (activity == null) {
				return false;
			}
			// Any result carrying this request code is treated as handled and returns true, even
			// when the pick is rejected. Other codes return false so the caller can handle them.
			if (requestCode == accessRequestCode) {
				if (resultCode == Activity.RESULT_OK) {
					Uri uri;
					boolean isRootTreeUri;

					// 選択されたUriが外部ストレージのRootTreeUriかどうかチェックして適切でない
					// 場合、選択のやり直しを促すコンファームメッセージボックスを表示。
					isRootTreeUri = false;
					uri = data.getData();
					// The URI is decoded so that an encoded colon (%3A) still matches "primary:".
					String decodedUri = Uri.decode(uri.toString());
					// primary: を含むUri(内部ストレージ)は対象外
					if (!decodedUri.contains("primary:")) {
						// The last path segment is the tree's document ID. The substring below
						// keeps it up to and including the first colon.
						String segment = uri.getLastPathSegment();
						if (segment == segment.substring(0, segment.indexOf(":") + 1)) {
							// RootTreeUriの場合はsegment(説明文字列入り)とsubstring(指定した長さだけ取得)の結果が一致する。
							isRootTreeUri = true;
						}
					}
					if (isRootTreeUri) {
						// ストレージアクセス権OKの場合、SharePreferenceに追加したUriリストを保存する。
						Uri docUri = data.getData();
						// A persistable grant keeps access across restarts, and getPermittedUri
						// depends on that. Both read and write are requested.
						activity.getContentResolver().takePersistableUriPermission(docUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Permission対象Uriリストの更新
						List<String> uriStrings = loadPermittedUris();
						if (uriStrings == null) {
							uriStrings = new ArrayList<String>();
						}
						// A tree picked again is stored only once after passing through the
						// HashSet, but the list order is not kept.
						uriStrings.add(data.getData().toString());
						Set<String> set = new HashSet<String>(uriStrings);	// 重複データを除去。
						uriStrings = new ArrayList<>(set);
						savePermittedUris(uriStrings);
					}
					else {
						final PermissionDialogFragment dialogFragment = new PermissionDialogFragment("ディレクトリ選択エラー", "選択されたディレクトリがSDカードのルートディレクトリではありません。再度選択しますか？");
						// OK restarts the picker with the same accessRequestCode, so the new
						// result comes back here. This repeats until the user picks an accepted
						// tree or cancels.
						dialogFragment.setPositiveListener(new View.OnClickListener() {
							public void onClick(View view) {
								Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
								activity.startActivityForResult(intent, accessRequestCode);
								dialogFragment.dismiss();
							}
						});
						dialogFragment.setNegativeListener(new View.OnClickListener() {
							public void onClick(View view) {
								if (cancelCallback != null) {
									cancelCallback.onCancel();
								}
								dialogFragment.dismiss();
							}
						});
						dialogFragment.show(activity.getFragmentManager(), "snwExternalStorageManager");
					}
				}
				else {
					// 外部ストレージ選択Activityで選択が完了しなかった場合、キャンセルを通知する。
					if (cancelCallback != null) {
						cancelCallback.onCancel();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * ユーザー選択エラー扱いエラー通知用のダイアログ
	 */
	public final static class PermissionDialogFragment extends DialogFragment
	{
		/**
		 * These must be set before show. onCreateDialog attaches them to the buttons, and a null
		 * listener leaves that button with no action.
		 */
		private View.OnClickListener positiveListener;
		private View.OnClickListener negativeListener;
		private String title;
		private String message;

		/**
		 * The framework re-creates a shown fragment through this constructor when the activity is
		 * recreated; title and message come back from the arguments, the listeners do not.
		 */
		public PermissionDialogFragment()
		{
			super();
		}

		/**
		 * Arguments must be set before the fragment is attached, so they are set here instead of
		 * in onCreateDialog.
		 */
		PermissionDialogFragment(String dialog_title, String dialog_message)
		{
			super();
			setArguments(new Bundle());
			getArguments().putString("title", dialog_title);
			getArguments().putString("message", dialog_message);
		}

		public final void setPositiveListener(View.OnClickListener listener)
		{
			positiveListener = listener;
		}

		public final void setNegativeListener(View.OnClickListener listener)
		{
			negativeListener = listener;
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			// Read from the arguments rather than the fields, so the text is still there when the
			// fragment is re-created.
			title = getArguments().getString("title");
			message = getArguments().getString("message");

			// Every view uses the static activity as its Context, so Initialize must have run
			// before the dialog is shown.
			LinearLayout content = new LinearLayout(activity);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			content.setWeightSum(1.0f);

			TextView textview = new TextView(activity);
			textview.setText(message);
			textview.setTextAppearance(activity, android.R.style.TextAppearance_Holo_Medium);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			// The weights 0.2, 0.68 and 0.12 add up to the sum of 1.0. With a 1458-pixel height,
			// that gives about 292 pixels for text, 991 for the image and 175 for the buttons.
			textParams.weight = 0.2f;
			textview.setLayoutParams(textParams);
			content.addView(textview);

			ImageView imageview = new ImageView(activity);
			imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			imageParams.weight = 0.68f;
			imageview.setLayoutParams(imageParams);

			try {
				// A relative resource name resolves against this class's package, so the lookup is
				// net/zaldetix/snwLibs/data/storage_permit.png. On IOException only a trace is
				// printed and the image stays empty.
				InputStream guide_bg = getClass().getResource("data/storage_permit.png").openStream();
				Bitmap guide_image = BitmapFactory.decodeStream(guide_bg);
				imageview.setImageBitmap(guide_image);
				guide_bg.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			content.addView(imageview);

			LinearLayout buttonBar = new LinearLayout(activity);
			buttonBar.setOrientation(LinearLayout.HORIZONTAL);
			buttonBar.setBackgroundColor(Color.parseColor("#a9a9a9"));
			LinearLayout.LayoutParams buttonBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			buttonBarParams.weight = 0.12f;
			buttonBar.setLayoutParams(buttonBarParams);
			buttonBar.setWeightSum(1.0f);
			content.addView(buttonBar);

			final Button okButton = new Button(activity);
			okButton.setText("OK");
			// A zero width with weight 0.5 on each button splits the bar into equal halves.
			LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			okParams.weight = 0.5f;
			okButton.setLayoutParams(okParams);
			okButton.setOnClickListener(positiveListener);
			buttonBar.addView(okButton);

			final Button cancelButton = new Button(activity);
			cancelButton.setText("Cancel");
			LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			cancelParams.weight = 0.5f;
			cancelButton.setLayoutParams(cancelParams);
			cancelButton.setOnClickListener(negativeListener);
			buttonBar.addView(cancelButton);

			final Dialog dialog = new Dialog(activity);
			dialog.setTitle(title);
			dialog.setContentView(content);

			WindowManager windowManager = activity.getWindowManager();
			Display disp 		= windowManager.getDefaultDisplay();
			Point widthHeight 	= new Point();
			disp.getSize(widthHeight);
			// 画面幅の9割を幅、その1.5倍を高さとする
			// Example: a 1080-pixel-wide screen gives a width of 972 and a height of 1458, which
			// can be taller than the screen in landscape.
			int width = (int)(widthHeight.x * 0.9f);
			int height = (int)(width * 1.50f);
			// Set after setContentView so that this size applies to the built window.
			dialog.getWindow().setLayout(width, height);

			return dialog;
		}
	}

}
