package ru.quasatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.quasatec.R;

/**
 * The application's own action bar: a search field with its button and the list button that opens
 * the sub menu. Views written inside it in a layout, such as the tabs, follow the bar's row.
 */
public class ZonaActionBar extends LinearLayout {

    public interface OnSearchListener {
        void onSearch(View v, String search);
    }

    private OnSearchListener mOnSearchListener;
    private EditText mSearchField;
    private SubMenuContainer mSubMenuContainer;

    public ZonaActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.zona_actionbar, this);
        mSubMenuContainer = (SubMenuContainer) inflater.inflate(R.layout.sub_menu_container, null);

        mSearchField = (EditText) findViewById(R.id.zona_actionbar_search_field);
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        findViewById(R.id.zona_actionbar_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.zona_actionbar_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSubMenu();
            }
        });
    }

    public void setOnSearchListener(OnSearchListener listener) {
        mOnSearchListener = listener;
    }

    public SubMenuContainer getSubMenuContainer() {
        return mSubMenuContainer;
    }

    public void invokeSearch(String search) {
        invokeSearch(search, false);
    }

    /**
     * Puts the text in the search field and searches it; clearFocus also takes the focus off the
     * field, as for a search that comes from another screen.
     */
    public void invokeSearch(String search, boolean clearFocus) {
        mSearchField.setText(search);
        if (clearFocus) {
            mSearchField.clearFocus();
        }
        search();
    }

    public String getSearchClause() {
        return mSearchField.getText().toString();
    }

    public void setSearchClause(String search) {
        mSearchField.setText(search);
    }

    private void search() {
        if (mOnSearchListener != null) {
            mOnSearchListener.onSearch(this, getSearchClause());
        }
    }

    /**
     * Shows the sub menu under the bar at the right edge of the screen, or takes it away again.
     */
    private void toggleSubMenu() {
        if (mSubMenuContainer.getParent() != null) {
            mSubMenuContainer.remove();
            return;
        }
        ViewGroup content = (ViewGroup) getRootView().findViewById(android.R.id.content);
        int[] barLocation = new int[2];
        int[] contentLocation = new int[2];
        getLocationInWindow(barLocation);
        content.getLocationInWindow(contentLocation);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.sub_menu_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        params.topMargin = barLocation[1] - contentLocation[1] + getHeight();
        // A list added again takes taps only once it has laid its rows out again.
        mSubMenuContainer.findViewById(R.id.sub_menu_list).requestLayout();
        content.addView(mSubMenuContainer, params);
    }
}
