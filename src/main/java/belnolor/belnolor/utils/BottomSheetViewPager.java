package belnolor.belnolor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for bottom sheets: with a wrap_content height it is as tall as the page being shown,
 * so the sheet fits the current tab. Callers request a layout after switching tabs to resize it.
 */
public class BottomSheetViewPager extends ViewPager {

    public BottomSheetViewPager(@NonNull Context context) {
        super(context);
    }

    public BottomSheetViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            View page = currentPage();
            if (page != null) {
                page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int height = page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The view of the current page when the adapter pages fragments, else the first child.
     */
    private View currentPage() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof FragmentPagerAdapter && getCurrentItem() < adapter.getCount()) {
            adapter.startUpdate(this);
            Fragment fragment = (Fragment) adapter.instantiateItem(this, getCurrentItem());
            adapter.finishUpdate(this);
            View view = fragment.getView();
            if (view != null && view.getParent() == this) {
                return view;
            }
        }
        return getChildCount() > 0 ? getChildAt(0) : null;
    }
}
