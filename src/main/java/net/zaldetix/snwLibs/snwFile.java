/*
 * Opens files inside the permitted tree from snwExternalStorageManager by walking a path one
 * segment at a time through document queries. It returns the raw descriptor number for native
 * code. The ParcelFileDescriptor is kept in a SparseArray keyed by that number, so the file stays
 * open until closeFileDescriptor. setContext must be called first, and snwExternalStorageManager
 * must be initialized.
 */
package net.zaldetix.snwLibs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * 外部ストレージ上のファイルのファイルディスクリプタを取得し、
 * Nativeに渡すためのクラス
 */
public class snwFile
{
	private static Context context = null;
	/**
	 * Holds each opened descriptor object under its own fd number, so it stays referenced and open
	 * while native code uses the number.
	 */
	private static SparseArray<ParcelFileDescriptor>	descriptors;

	static
	{
		descriptors = new SparseArray<ParcelFileDescriptor>();
	}	

	public static void closeFileDescriptor(int fileDesc)
	{
		// A negative or unknown number is ignored. Errors on close are swallowed, and the entry is
		// removed either way.
		if(fileDesc>=0&&descriptors.get(fileDesc)!=null)
		{
			ParcelFileDescriptor pfd = descriptors.get(fileDesc);
			try{pfd.close();}catch(Throwable t){}				
			descriptors.remove(fileDesc);	
		}
	}

	private static int getExternalFileDescriptor(String path)
	{
		if(!path.toLowerCase(Locale.ENGLISH).startsWith("external:")) return -1;
		// The prefix check is case-insensitive, and 9 is the length of "external:". For example,
		// "external:dir/a.bin" becomes "dir/a.bin".
		path			= path.substring(9); // "external:" を除去
		Uri baseDir 	= snwExternalStorageManager.getPermittedUri();
		// getPermittedUri returns null, for example when no permission is stored; then no file opens.
		if(baseDir==null) return -1;
		String treeDocId= DocumentsContract.getTreeDocumentId(baseDir);
		// パスを1階層ずつ辿り、対応するドキュメントIDを探す
		while(true)
		{
			ContentResolver resolver = context.getContentResolver();
			Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(baseDir, treeDocId);
			// With limit 2, "dir/a.bin" splits into ["dir","a.bin"], while "a.bin" gives one
			// element, which marks the last segment.
			String[] tree = path.split("/", 2);
			Cursor c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
			treeDocId = null;
			while (c.moveToNext())
			{
					// The child is matched by its whole name; if none matches, treeDocId stays null.
					if(tree[0].equals(c.getString(1)))
					{
						treeDocId=c.getString(0);
						break;
					}		 
			}		
			c.close();		
			if(treeDocId==null) return -1;
			if(tree.length<2)
			{
				Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(baseDir, treeDocId);	
				ParcelFileDescriptor pfd = null;
				// The file is opened read-only. FileNotFoundException leaves pfd null, so the
				// method returns -1.
				try{ pfd  = context.getContentResolver().openFileDescriptor(fileUri, "r");}catch(FileNotFoundException e){}
				if(pfd==null) return -1;
				int fd = pfd.getFd();
				descriptors.put(fd, pfd);	
				return fd;				
			}
			else
				path = tree[1];
		}
	}

	public static int getNativeFileDescriptor(String path)
	{
		// Before Lollipop the tree APIs are not used and -1 is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return getExternalFileDescriptor(path);
		}
		return -1;
	}

	public static void setContext(Context cxt){snwFile.context = cxt;}
}
