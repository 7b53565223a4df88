package belnolor.belnolor.utils;

import androidx.core.content.FileProvider;

/**
 * The app's own FileProvider (declared in the manifest with the paths of res/xml/file_paths), so
 * the camera app can write a photo into the app's files through a content:// address given by
 * the inherited getUriForFile. Its own class name keeps it apart from libraries' FileProviders.
 */
public class ContentUriProvider extends FileProvider {
}
