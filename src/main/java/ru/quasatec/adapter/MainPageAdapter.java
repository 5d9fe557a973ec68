/*
 * Pages a fixed list of views; each page's title is the tag set on its view.
 */
package ru.quasatec.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MainPageAdapter extends PagerAdapter {

    /**
     * The caller's list is held, not a copy, so its size is what getCount reports.
     */
    private List<View> mPages;

    public MainPageAdapter(List<View> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    public View getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same view instance is attached each time this page is built, so it must have no
        // other parent at that moment, or addView throws.
        View page = mPages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A tag that is not a CharSequence makes this cast throw; a null tag gives a null title.
        return (CharSequence) mPages.get(position).getTag();
    }
}
