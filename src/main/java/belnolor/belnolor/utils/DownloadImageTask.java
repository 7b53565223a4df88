package belnolor.belnolor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads the user's picture from its URL in the background and keeps it in the app's files
 * folder under the given name (the profile picture is "profileImage.jpg", the file
 * Utils.getProfileImageFile reads). When an image view is given, the picture is shown in it as
 * a circle. The listener is told whether the download worked.
 */
public class DownloadImageTask extends AsyncTask<URL, Void, Bitmap> {

    private static final String TAG = "DownloadImageTask";

    public interface DownloadPhotoListener {
        void downloadOk(boolean responseOk);
    }

    private final ImageView imageView;
    private final String fileName;
    private final DownloadPhotoListener listener;
    private final Context context;

    public DownloadImageTask(ImageView imageView, String fileName, DownloadPhotoListener listener, Context context) {
        this.imageView = imageView;
        this.fileName = fileName;
        this.listener = listener;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(URL... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) return null;
        ByteArrayOutputStream bytes = Utils.URLToByte(urls[0].toString());
        if (bytes == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        if (bitmap == null) return null;
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            bytes.writeTo(out);
        } catch (IOException e) {
            Log.w(TAG, "could not save " + file, e);
            return null;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && imageView != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
            drawable.setCircular(true);
            imageView.setImageDrawable(drawable);
        }
        if (listener != null) {
            listener.downloadOk(bitmap != null);
        }
    }
}
