/*
 * LinearLayout whose three constructors all replace its background with a white shadowed drawable
 * that ViewUtils.generateBackgroundWithShadow builds from the explore elevation, shadow color and
 * shadow radius resources.
 */
package belnolor.belnolor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import belnolor.belnolor.R;

public class RoundLinearLayoutNormal extends LinearLayout {

    public RoundLinearLayoutNormal(Context context) {
        super(context);
        initBackground();
    }

    public RoundLinearLayoutNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public RoundLinearLayoutNormal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackground();
    }

    /**
     * Runs after the superclass constructor has applied the XML attributes, so it overrides any
     * background set in the layout.
     */
    private void initBackground() {
        setBackground(
                ViewUtils.generateBackgroundWithShadow(
                        this,
                        R.color.whiteColor,
                        R.dimen.explore_elevation,
                        R.color.explore_shadow_color,
                        R.dimen.explore_shadow_radius,
                        80)
        );


    }
}
