package ru.quasatec.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.quasatec.R;

/**
 * The tabs of the action bar. A tab may stand for a page of the view pager or for another screen:
 * a tap on a tab and a page change both reach the listener with the tab's index.
 */
public class ActionPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View tab) {
            int index = (Integer) tab.getTag();
            if (mViewPager != null && index < mViewPager.getAdapter().getCount()
                    && index != mViewPager.getCurrentItem()) {
                // The pager reports the change through onPageSelected.
                mViewPager.setCurrentItem(index);
            } else {
                // A tab without a page of the pager only reaches the listener.
                if (mViewPager == null || index < mViewPager.getAdapter().getCount()) {
                    setCurrentItem(index);
                }
                if (mListener != null) {
                    mListener.onPageSelected(index);
                }
            }
        }
    };

    public ActionPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTab(String title, int index) {
        TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.action__tab, this, false);
        tab.setText(title);
        tab.setTag(index);
        tab.setOnClickListener(mTabClickListener);
        addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        mViewPager.setOnPageChangeListener(this);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Marks the tab of that index as the current one; the pager is left as it is.
     */
    public void setCurrentItem(int item) {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected((Integer) tab.getTag() == item);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
