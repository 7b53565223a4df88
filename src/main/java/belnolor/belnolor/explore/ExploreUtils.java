/*
 * Manages an app-private Images/Sightseeing directory, creating it on demand, and looks up image
 * files in it by exact name.
 */
package belnolor.belnolor.explore;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class ExploreUtils {

    /**
     * Returns the directory after creating it and any missing parents; if an exception occurs, it
     * is printed and the result may be null.
     */
    public static File getSightseeingImagesDir(Context context) {
        File imagesDir = null;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("Images", Context.MODE_PRIVATE);
            imagesDir = new File(directory,"Sightseeing");
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagesDir;
    }

    public File[] getSightseeingFiles(Context context) {
        File imagesDir = getSightseeingImagesDir(context);
        return imagesDir.listFiles();
    }

    /**
     * Scans the directory listing for an exact, case-sensitive name match.
     */
    public boolean existsPicture(Context context, String fileName) {
        File[] files = getSightseeingFiles(context);

        for (File file : files) {
            if (file.getName().equals(fileName)) {
                return true;
            }
        }

        return false;
    }
}
