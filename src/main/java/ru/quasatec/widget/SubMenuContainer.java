/*
 * Fills the list of its layout with three fixed items once inflation is done, and passes each tap
 * to the listener. remove takes the container out of its parent.
 */
package ru.quasatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.quasatec.R;

/**
 * The action bar's sub menu: item 0 stops the downloads, item 1 frees space, item 2 opens the
 * settings; a tap on an item is handed to the listener with the item's position.
 */
public class SubMenuContainer extends FrameLayout {

    public interface OnMenuActionListener {
        void onAction(View view, int position);
    }

    /**
     * Parallel arrays: index i gives the text and the icon of item i. Their order fixes the
     * positions the listener gets, so both must keep the same length and order.
     */
    private static final int[] ITEM_TEXTS = { R.string.action_stop, R.string.action_clear, R.string.action_settings };
    private static final int[] ITEM_IMAGES = { R.drawable.ic_action_stop, R.drawable.ic_action_clear,
            R.drawable.ic_action_settings };

    private OnMenuActionListener mOnMenuActionListener;

    public SubMenuContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list exists only once the children are inflated, so it is looked up here; the layout
        // must contain sub_menu_list.
        ListView list = (ListView) findViewById(R.id.sub_menu_list);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ITEM_TEXTS.length;
            }

            @Override
            public Object getItem(int position) {
                // Returns the resolved string, while getView sets the text by its resource id.
                return getContext().getString(ITEM_TEXTS[position]);
            }

            @Override
            public long getItemId(int position) {
                // The id equals the position, so it also matches the item's index in the arrays.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and both its icon and text are set again, so nothing
                // of the old item stays.
                View v = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.sub_menu_item, parent, false);
                ((ImageView) v.findViewById(R.id.sub_menu_image)).setImageResource(ITEM_IMAGES[position]);
                ((TextView) v.findViewById(R.id.sub_menu_text)).setText(ITEM_TEXTS[position]);
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps made before a listener is set are dropped.
                if (mOnMenuActionListener != null) {
                    mOnMenuActionListener.onAction(view, position);
                }
            }
        });
    }

    public void setOnMenuActionListener(OnMenuActionListener listener) {
        mOnMenuActionListener = listener;
    }

    public void remove() {
        ViewGroup parent = (ViewGroup) getParent();
        // With no parent nothing happens, so a second call does nothing.
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
