package net.dalrivik.snwbp;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's storage volumes, which Robolectric limits to the primary one: a test can put in a
 * second volume (an SD card), whose app files folder then follows the primary's.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStorageVolumes extends ShadowContextImpl {

    private static File secondVolume;

    /** Puts in an SD card mounted at root; null takes it out. */
    public static void insertCard(File root) {
        secondVolume = root;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File primary = getExternalFilesDir(type);
        if (secondVolume == null) return new File[] { primary };
        File files = new File(secondVolume, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        files.mkdirs();
        return new File[] { primary, files };
    }
}
