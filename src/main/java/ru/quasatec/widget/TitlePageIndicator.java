/*
 * Builds three single-line titles at construction and, once given a pager, becomes its page change
 * listener. It fills the titles from the adapter's page titles around the current page. Only a
 * page selection redraws them; scrolling leaves them as they are until the new page is selected.
 */
package ru.quasatec.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the title of the pager's current page in the middle, marked, with the titles of the pages
 * before and after it at the sides, and follows the paging.
 */
public class TitlePageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private TextView mPreviousTitle;
    private TextView mCurrentTitle;
    private TextView mNextTitle;

    // A tap on the title at a side turns the pager to that page.
    private OnClickListener mSideTitleClickListener = new OnClickListener() {
        @Override
        public void onClick(View title) {
            // An empty side title can still be tapped; on the first page this asks for page -1,
            // and ViewPager keeps the item within its adapter's range.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + (title == mPreviousTitle ? -1 : 1));
        }
    };

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mPreviousTitle = addTitle(Gravity.LEFT, Color.LTGRAY);
        mCurrentTitle = addTitle(Gravity.CENTER, Color.WHITE);
        mCurrentTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mNextTitle = addTitle(Gravity.RIGHT, Color.LTGRAY);
        mPreviousTitle.setOnClickListener(mSideTitleClickListener);
        mNextTitle.setOnClickListener(mSideTitleClickListener);
    }

    private TextView addTitle(int gravity, int color) {
        TextView title = new TextView(getContext());
        title.setGravity(gravity | Gravity.CENTER_VERTICAL);
        title.setTextColor(color);
        title.setSingleLine();
        // Width 0 with weight 1 makes the three titles share the width equally.
        addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return title;
    }

    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        // This replaces any listener set on the pager before, so only one such listener can follow
        // the pager this way.
        mViewPager.setOnPageChangeListener(this);
        // The pager must already have its adapter, since showTitles reads it straight away.
        showTitles(mViewPager.getCurrentItem());
    }

    private void showTitles(int position) {
        PagerAdapter adapter = mViewPager.getAdapter();
        // Example: with 3 pages, position 0 leaves the left title empty and shows pages 0 and 1;
        // position 2 leaves the right one empty.
        mPreviousTitle.setText(position > 0 ? adapter.getPageTitle(position - 1) : "");
        mCurrentTitle.setText(adapter.getPageTitle(position));
        mNextTitle.setText(position + 1 < adapter.getCount() ? adapter.getPageTitle(position + 1) : "");
    }

    @Override
    public void onPageSelected(int position) {
        showTitles(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
