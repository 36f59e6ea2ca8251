package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that also reports a single tap on its current page. Swipes keep working as usual; a
 * tap is told apart from a swipe by a GestureDetector.
 */
public class ClickableViewPager extends ViewPager {

    private OnViewPagerClickListener clickListener;
    private GestureDetector tapDetector;

    public ClickableViewPager(Context context) {
        super(context);
        init();
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onViewPagerClick(ClickableViewPager.this);
                }
                return true;
            }
        });
    }

    /**
     * Every event is shown to the tap detector before the pager and its pages handle it, so taps
     * on page children are seen too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnViewPagerClickListener(OnViewPagerClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnViewPagerClickListener {
        void onViewPagerClick(ViewPager viewPager);
    }
}
