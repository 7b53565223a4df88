package belnolor.belnolor.compoundViews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.palette.graphics.Palette
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import kotlin.jvm.JvmStatic

class PinLocation {
    companion object {

        /**
         * Builds a map marker from the base drawable, tinted half-transparent with the overlay's
         * dominant color, with the overlay centred on top. Returns null if either resource cannot
         * be loaded.
         */
        @JvmStatic
        fun createPinLocation(
            context: Context,
            baseDrawableId: Int,
            overlayDrawableId: Int
        ): BitmapDescriptor? {


            val baseDrawable: Drawable? =
                AppCompatResources.getDrawable(context, baseDrawableId)
            val overlayDrawable: Drawable? =
                AppCompatResources.getDrawable(context, overlayDrawableId)


            if (baseDrawable == null || overlayDrawable == null) {
                return null
            }

            // Both bitmaps take the base's intrinsic size. The overlay is stretched to that size
            // only to sample its color.
            val baseWidth = baseDrawable.intrinsicWidth
            val baseHeight = baseDrawable.intrinsicHeight

            // Create a bitmap of the overlay drawable
            val overlayBitmap =
                Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888)
            val overlayCanvas = Canvas(overlayBitmap)
            overlayDrawable.setBounds(0, 0, baseWidth, baseHeight)
            overlayDrawable.draw(overlayCanvas)

            // Extract the dominant color from the overlay drawable's bitmap
            val dominantColor = getDominantColor(overlayBitmap)

            // Tint the base drawable with the dominant color
            val tintedBaseDrawable = tintDrawable(baseDrawable, dominantColor)
            // 127 of 255 draws the tinted base at roughly half opacity.
            tintedBaseDrawable.alpha = 127

            // Create a bitmap of the combined drawable
            val combinedBitmap =
                Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888)
            val combinedCanvas = Canvas(combinedBitmap)
            tintedBaseDrawable.setBounds(0, 0, baseWidth, baseHeight)
            tintedBaseDrawable.draw(combinedCanvas)

            // Calculate the size and position of the overlay drawable
            val overlayWidth = (baseWidth * 0.53).toInt()
            val overlayHeight = (baseHeight * 0.5).toInt()
            val left = (baseWidth - overlayWidth) / 2
            val top = (baseHeight - overlayHeight) / 2

            // Draw the overlay drawable on top of the combined bitmap
            overlayDrawable.setBounds(left, top, left + overlayWidth, top + overlayHeight)
            overlayDrawable.draw(combinedCanvas)

            // Convert the combined bitmap to a BitmapDescriptor
            val bitmapDescriptor: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                combinedBitmap
            )

            return bitmapDescriptor
        }

        // Helper function to get the dominant color from a Bitmap using Palette
        private fun getDominantColor(bitmap: Bitmap): Int {
            val palette = Palette.from(bitmap).generate()
            // Black is used when Palette finds no dominant swatch.
            return palette.getDominantColor(Color.BLACK)
        }

        // Helper function to tint a Drawable with a Color
        private fun tintDrawable(drawable: Drawable, color: Int): Drawable {
            // mutate keeps the tint from reaching other drawables loaded from the same resource.
            val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
            DrawableCompat.setTint(wrappedDrawable, color)
            return wrappedDrawable
        }
    }
}
