/*
 * Collects six memory figures as strings in kB: total RAM, available memory, low-memory threshold,
 * and the Dalvik, native and other Pss of this process. It passes them to the native
 * SetMemoryInfo. SetContext must run first because it allocates the arrays that are reused on
 * every call. Without a context, GetMemoryInfo still calls SetMemoryInfo with the array as it
 * stands.
 */
package net.zaldetix.snwLibs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class snwSystem
{
	private static Context context;
	/**
	 * Indexes 0 to 5 hold total, available, threshold, Dalvik Pss, native Pss and other Pss, in
	 * that order.
	 */
	private static String[] memoryInfoValues;
	private static int[] pidArray;
	
	private snwSystem() {
		// インスタンス化禁止
	}

	/**
	 * メモリ情報を取得して結果をネイティブコードに渡すデリゲートメソッドを呼び出す。
	 * Androidの実メモリ容量は/proc/meminfoのMemTotalエントリから取得する。
	 */
	public static void GetMemoryInfo()
	{
		if (context != null) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// MemTotal is already in kB. availMem and threshold are bytes, so they are divided by
			// 1024; for example, 2147483648 bytes becomes 2097152 kB.
			memoryInfoValues[0] = String.valueOf(readTotalMemory());				// 本体のRAMサイズ(kB)
			memoryInfoValues[1] = String.valueOf(memoryInfo.availMem / 1024);		// 利用可能なメモリの総量(kB)
			memoryInfoValues[2] = String.valueOf(memoryInfo.threshold / 1024);		// ロウメモリと判断される閾値(kB)
			// The one-element array makes getProcessMemoryInfo return one entry, for this process.
			pidArray[0] = android.os.Process.myPid();
			Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pidArray);
			memoryInfoValues[3] = String.valueOf(memoryInfos[0].dalvikPss);			// Dalvik Heap Pss
			memoryInfoValues[4] = String.valueOf(memoryInfos[0].nativePss);			// Native Heap Pss
			memoryInfoValues[5] = String.valueOf(memoryInfos[0].otherPss);			// Dalvik、Native以外のその他Pss
		}
		SetMemoryInfo(memoryInfoValues);
	}
	
	/**
	 * 取得された各種メモリ情報をネイティブコードに渡すデリゲートメソッドリンク。
	 * 
	 * @param info
	 */
	public native static void SetMemoryInfo(String[] info);
	
	/**
	 * Contextを設定する。変更があった場合のみ更新する。
	 */
	public static void SetContext(Context context) {
		
		// 引数のContextインスタンスとフィールドのContextインスタンスが異なるなら
		// 作業用配列を作り直して更新。
		if(snwSystem.context != context){
			// The arrays are rebuilt only when the context changes. Passing the same context again
			// keeps the earlier values.
			pidArray = new int[1];
			pidArray[0] = -1;
			memoryInfoValues = new String[6];
			snwSystem.context = context;
		}
	}

	/**
	 * /proc/meminfo から本体の総メモリ容量を取得する。
	 *
	 * @return 本体の総メモリ容量(: MemTotal)、エントリが無い場合は「0」
	 */
	private static long readTotalMemory()
	{
		long result = 0;
		String line = null;

		// The pattern matches a word, a colon, optional spaces and digits. For example, "MemTotal:
		// 3882036 kB" gives "MemTotal" and "3882036".
		Pattern pattern     = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
		RandomAccessFile in = null;

		try
		{
			in = new RandomAccessFile("/proc/meminfo", "r");
			while ((line = in.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				if (!matcher.find()) {
					continue;
				}

				String tagName        = matcher.group(1);
				String value          = matcher.group(2);
				if (tagName.equalsIgnoreCase("MemTotal")) {
					// The first MemTotal line ends the scan.
					result = Long.parseLong(value);
					break;
				}
			}
			in.close();
		}
		catch (IOException e)
		{
			// After an IOException, the method returns 0, or the value if MemTotal was already
			// parsed.
			e.printStackTrace();
		}
		return result;
	}
}
