/*
 * Static view helpers: system bar sizes, a payment icon lookup and a shadowed rounded background.
 * Bar sizes come from platform resources looked up by name, or from the gap between the real and
 * usable display height. The payment icon is chosen from the payment type and then an issuer code.
 * The background is a ShapeDrawable with a shadow layer, wrapped in an inset LayerDrawable.
 */
package belnolor.belnolor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import androidx.core.content.ContextCompat;

import belnolor.belnolor.R;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;

public class ViewUtils {

    public static boolean showNavigationBar(Resources resources) {
        // getIdentifier returns 0 when the platform lacks the resource, so this yields false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    // Retrieve Status Bar Height Programmatically
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Falls back to 0 when the dimen is not defined.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Retrieve Navigation Bar Height Programmatically
    public static int getNavigationBarHeight(Activity activity) {
        // getMetrics excludes system decorations, while getRealMetrics covers the whole display;
        // the height gap is the bar, e.g. 2340 − 2208 = 132. A bar beside the content leaves the
        // heights equal and gives 0.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        // metrics is reused, so usableHeight must be read before it is overwritten.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }

    public static int getCreditCardResourceId(Payment_Method_Firebase payment) {
        // Map Credit Card
        if (payment.getType() == 0) {
            return R.mipmap.ic_mbway;
        } else {
            // The issuer code comes from acquirer "2"; codes 1 and 5 share the Mastercard icon. A
            // null issuer makes the string switch throw NullPointerException.
            if (payment.getAcquirers().containsKey("2")) {
                String issuer = payment.getAcquirers().get("2").get("issuer");
                switch (issuer) {
                    case "0":
                        return R.drawable.ic_visa;
                    case "1":
                    case "5":
                        return R.drawable.ic_mastercard;
                    case "2":
                        return R.drawable.ic_amex;
                    case "3":
                        return R.drawable.ic_discover;
                    case "4":
                        return R.drawable.ic_unionpay;
                }
            }
        }
        // -1 means no icon; callers must check it before using it as a resource id.
        return -1;
    }

    public static Drawable generateBackgroundWithShadow(final View view,
                                                        int backgroundResId,
                                                        int cornerRadiusResId,
                                                        int shadowColorResId,
                                                        int elevationResId,
                                                        int shadowGravity) {

        float cornerRadius = view.getContext().getResources().getDimension(cornerRadiusResId);
        // Truncated to whole pixels; used for padding, insets and the shadow offset.
        int elevation = (int) view.getContext().getResources().getDimension(elevationResId);


        int shadowColor = ContextCompat.getColor(view.getContext(), shadowColorResId);
        int backgroundColor = ContextCompat.getColor(view.getContext(), backgroundResId);

        float[] outerRadius = new float[]{cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        // Specify the shape of your drawable.
        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setShadowLayer(cornerRadius, 0, 0, 0);

        // *Optional* highly recommended to add a value here to be able to handle click events
        // in the padding here
        Rect padding = new Rect();
        padding.left = elevation;
        padding.right = elevation;

        int yShadowOffset;
        // 48 and 17 are Gravity.TOP and Gravity.CENTER; anything else gets a bottom shadow. With
        // elevation 12, top gives padding 24/12 and offset -4, and bottom gives 12/24 and offset
        // 4.
        switch (shadowGravity) {
            // top shadow
            case 48:
                padding.top = elevation * 2;
                padding.bottom = elevation;
                yShadowOffset = -1 * (elevation / 3);
                break;
            case 17:
                padding.top = elevation;
                padding.bottom = elevation;
                yShadowOffset = 0;
                break;
            // bottom shadow
            default:
                padding.top = elevation;
                padding.bottom = elevation * 2;
                yShadowOffset = elevation / 3;
        }

        // Specify the shape of your drawable
        ShapeDrawable drawableNormal = new ShapeDrawable();
        drawableNormal.setPadding(padding);
        drawableNormal.getPaint().setColor(backgroundColor);
        // Blur is a third of the corner radius, offset only vertically.
        drawableNormal.getPaint().setShadowLayer(cornerRadius / 3, 0, yShadowOffset, shadowColor);
        // A software layer makes the view render the paint's shadow layer on the shape.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, drawableNormal.getPaint());

        // Assign the shape to a ShapeDrawable
        drawableNormal.setShape(new RoundRectShape(outerRadius, null, null));
        // Insets are fixed at elevation on the sides and twice elevation on top and bottom
        // whatever the gravity, leaving room for the shadow.
        Drawable backgroundDrawable = new LayerDrawable(new Drawable[]{drawableNormal});

        ((LayerDrawable) backgroundDrawable).setLayerInset(0, elevation, 2 * elevation, elevation, 2 * elevation);

        return backgroundDrawable;
    }
}
