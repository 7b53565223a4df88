/*
 * Inflates the bubble_popover layout into this LinearLayout and keeps its bubbleTV image view and
 * the context. Every constructor calls the same init, so the view is built the same way whether it
 * is created from code or from XML.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import belnolor.belnolor.R;

public class BubblePopover extends LinearLayout
{
    private ImageView bubbleTV;
    private Context context;

    public BubblePopover (Context context)
    {
        super(context);
        init(context);
    }

    public BubblePopover (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BubblePopover (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BubblePopover (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * inflate attaches the layout's views as children of this view, so the findViewById call below
     * can only succeed after it.
     */
    private void init (Context context)
    {
        inflate(context, R.layout.bubble_popover, this);

        this.bubbleTV = findViewById(R.id.bubbleTV);

        this.context = context;

    }
}
