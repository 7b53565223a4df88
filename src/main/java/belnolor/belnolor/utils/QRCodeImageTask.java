/*
 * Renders a string as a square barcode bitmap on a background thread and hands it, with the
 * caller's index, to a listener on the main thread. doInBackground picks Aztec or QR from its
 * second parameter and encodes with ZXing's MultiFormatWriter at the screen width minus 100 dp. It
 * then copies the bit matrix into an RGB_565 bitmap pixel by pixel. A null result means the
 * content was null or encoding threw WriterException.
 */
package belnolor.belnolor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class QRCodeImageTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Passed back in onComplete so a caller running several tasks can tell the results apart.
     */
    private int index;
    /**
     * Written straight into setPixel as the color of dark modules, so it must be a resolved color
     * int rather than a resource id.
     */
    private int colorRes;
    private float px;
    private QRCodeDecoderListener listener;

    private Context context;

    @Override
    protected Bitmap doInBackground(String... params) {
        String content = params[0];
        String typeFormat = params[1];

        // Example: if the screen is 1080 px wide and convertDpToPixel(100) returns 300, the bitmap
        // is 780 by 780 px.
        float defaultSize = context.getResources().getDisplayMetrics().widthPixels;

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

//Se sair alguma coisa mal e nao retornar a imagem, é aqui que falha
        try {

            BarcodeFormat format;

            if(typeFormat != null && typeFormat.equalsIgnoreCase("aztec")) {
                format = BarcodeFormat.AZTEC;
            } else {
                format = BarcodeFormat.QR_CODE;
            }

            if (content != null) {
                BitMatrix bitMatrix = multiFormatWriter.encode(content,
                        format,
                        (int) (defaultSize - Utils.convertDpToPixel(100)),
                        (int) (defaultSize - Utils.convertDpToPixel(100)));

                Bitmap imageBitmap = Bitmap.createBitmap((int) (defaultSize - Utils.convertDpToPixel(100)), (int) (defaultSize - Utils.convertDpToPixel(100)), Bitmap.Config.RGB_565);
                // The loop bound is the same size passed to encode, so every (i, j) lies inside
                // the bit matrix.
                for (int i = 0; i < (int) (defaultSize - Utils.convertDpToPixel(100)); i++) {
                    for (int j = 0; j < (int) (defaultSize - Utils.convertDpToPixel(100)); j++) {
                        imageBitmap.setPixel(i, j, bitMatrix.get(i, j) ? colorRes : Color.WHITE);
                    }
                }

                return imageBitmap;
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread, so a listener may update views with the bitmap directly.
        if (listener != null) {
            listener.onComplete(index, bitmap);
        }
    }

    public interface QRCodeDecoderListener {
        void onComplete(int index, Bitmap bitmap);
    }

    public QRCodeImageTask(int index, float px, int colorRes, Context context, QRCodeDecoderListener listener) {
        this.index = index;
        this.px = px;
        this.colorRes = colorRes;
        this.context = context;
        this.listener = listener;
    }

}
