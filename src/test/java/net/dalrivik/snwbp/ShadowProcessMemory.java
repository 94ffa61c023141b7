package net.dalrivik.snwbp;

import android.app.ActivityManager;
import android.os.Debug;

import java.lang.management.ManagementFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's per-process memory figures, which Robolectric leaves out (getProcessMemoryInfo gives
 * null): the JVM's heap stands for the dalvik heap, its non-heap memory for the native heap.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = (int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024);
            infos[i].nativePss = (int) (ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed() / 1024);
        }
        return infos;
    }
}
