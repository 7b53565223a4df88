/*
 * A LinearLayout that shows a text bubble with one of twelve arrow images, chosen by Position.
 * init inflates bubble_tooltip and caches the text view and all twelve arrow views. setBubble then
 * reads the text from a string resource and, through choosePosition, makes the matching arrow
 * visible. setClick is a separate helper: it wires a button's touches to show a bubble while the
 * button is pressed and hide it 1500 ms after release.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class BubbleTooltip extends LinearLayout {
    private TextView bubbleTV;
    private Context context;
    /**
     * These twelve arrow views are only ever switched to VISIBLE in this class; nothing here hides
     * them again.
     */
    private ImageView bottom_right;
    private ImageView bottom_left;
    private ImageView bottom_center;
    private ImageView top_center;
    private ImageView top_right;
    private ImageView top_left;
    private ImageView right_bottom;
    private ImageView right_center;
    private ImageView right_top;
    private ImageView left_top;
    private ImageView left_center;
    private ImageView left_bottom;

    public BubbleTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BubbleTooltip(Context context) {
        super(context);
        init(context);
    }

    public BubbleTooltip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BubbleTooltip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.bubble_tooltip, this);

        this.bubbleTV = findViewById(R.id.bubbleTV);
        this.bottom_right = findViewById(R.id.bottom_right);
        this.bottom_left = findViewById(R.id.bottom_left);
        this.bottom_center = findViewById(R.id.bottom_center);
        this.top_center = findViewById(R.id.top_center);
        this.top_right = findViewById(R.id.top_right);
        this.top_left = findViewById(R.id.top_left);
        this.right_center = findViewById(R.id.right_center);
        this.right_top = findViewById(R.id.right_top);
        this.right_bottom = findViewById(R.id.right_bottom);
        this.left_bottom = findViewById(R.id.left_bottom);
        this.left_center = findViewById(R.id.left_center);
        this.left_top = findViewById(R.id.left_top);

        this.context = context;
    }

    /**
     * id is a string resource read with context.getText, and position picks the arrow. A null
     * position throws NullPointerException in choosePosition's enum switch.
     */
    public void setBubble(int id, Position position) {
        this.bubbleTV.setText(context.getText(id));
        this.choosePosition(position);
    }

    /**
     * Same as the two-argument form, plus the image drawable resource placed at the left of the
     * text at its intrinsic size, with compound padding taken from Utils.convertPixelsToDp(8).
     */
    public void setBubble(int id, Position position, int image) {
        this.choosePosition(position);
        this.bubbleTV.setText(context.getText(id));
        this.bubbleTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, image), null, null, null);
        this.bubbleTV.setCompoundDrawablePadding(Utils.convertPixelsToDp(8));

    }

    /**
     * The listener acts on the bubble argument, not necessarily on this instance. Returning true
     * for down and up consumes the touch, so the button's own onTouchEvent does not run and a
     * click listener set on it does not fire.
     */
    public void setClick(ImageButton button, final BubbleTooltip bubble) {
        button.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    bubble.setVisibility(View.VISIBLE);
                    return true;
                }
                // Each release posts a new hide, and a later press does not cancel it. For
                // example, release at 0 ms and press again at 800 ms: the bubble still hides at
                // 1500 ms while the finger is down.
                case MotionEvent.ACTION_UP: {

                    // Keep the bubble visible briefly after the finger is lifted
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bubble.setVisibility(View.INVISIBLE);

                        }
                    }, 1500);



                    return true;
                }
            }

            // Any other action, including ACTION_CANCEL, leaves visibility as it is, so a
            // cancelled gesture leaves the bubble shown.
            return false;
        });
    }

    /**
     * Only switches the chosen arrow to VISIBLE. Calling it again with another position leaves the
     * earlier arrow showing as well.
     */
    private void choosePosition(Position position) {

        switch (position) {

            case BOTTOM_CENTER:
                this.bottom_center.setVisibility(View.VISIBLE);
                break;
            case BOTTOM_LEFT:
                this.bottom_left.setVisibility(View.VISIBLE);
                break;
            case BOTTOM_RIGHT:
                this.bottom_right.setVisibility(View.VISIBLE);
                break;
            case TOP_CENTER:
                this.top_center.setVisibility(View.VISIBLE);
                break;
            case TOP_RIGHT:
                this.top_right.setVisibility(View.VISIBLE);
                break;
            case TOP_LEFT:
                this.top_left.setVisibility(View.VISIBLE);
                break;
            case RIGHT_TOP:
                this.right_top.setVisibility(View.VISIBLE);
                break;
            case RIGHT_CENTER:
                this.right_center.setVisibility(View.VISIBLE);
                break;
            case RIGHT_BOTTOM:
                this.right_bottom.setVisibility(View.VISIBLE);
                break;
            case LEFT_TOP:
                this.left_top.setVisibility(View.VISIBLE);
                break;
            case LEFT_CENTER:
                this.left_center.setVisibility(View.VISIBLE);
                break;
            case LEFT_BOTTOM:
                this.left_bottom.setVisibility(View.VISIBLE);
                break;

            default:
                this.top_left.setVisibility(View.VISIBLE);
                break;

        }

    }

    /**
     * choosePosition maps each constant to the arrow view whose id is the same name in lower case,
     * for example RIGHT_TOP to right_top.
     */
    public enum Position {
        BOTTOM_CENTER,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP_CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        LEFT_TOP,
        LEFT_CENTER,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_CENTER,
        RIGHT_BOTTOM
    }
}
