/*
 * Draws a column of blocks whose heights grow logarithmically with each film's occupied storage,
 * and lets the user tick films in a selection set. The constructor reads the height limits and
 * computes a stretch factor from the summed unscaled heights and the screen height. getView sizes,
 * colours and labels each row. Every check-box change, whether from the box itself or a row tap,
 * reaches onCheckedChanged, which updates the set that getSelected returns.
 */
package ru.quasatec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.quasatec.R;
import ru.quasatec.model.FilmSpaceInfo;

public class FilmSpaceListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    public static final double PACK_BASE = 1.1;
    public static final int PACK_SCALE = 10;
    public static final int PACK_MIN_VALUE = 5;
    /**
     * One gibibyte (2^30 bytes); the product of int literals still fits in an int, so nothing
     * overflows before it widens to long.
     */
    public static final long PACK_MEASURE_UNIT_SIZE = 1024 * 1024 * 1024;

    private List<FilmSpaceInfo> mItems;

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private int mMinHeight;
    private int mMaxHeight;

    private double mDynamicScaleFactor = 1;

    private boolean mDynamicScaleFactorCalculated = false;

    /**
     * Membership relies on FilmSpaceInfo's equals and hashCode, since getView and onCheckedChanged
     * look items up again.
     */
    private Set<FilmSpaceInfo> mSelected = new HashSet<FilmSpaceInfo>();

    public FilmSpaceListAdapter(Context context, List<FilmSpaceInfo> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
        mMinHeight = (int) context.getResources().getDimension(R.dimen.film_space_item_min_height);
        mMaxHeight = (int) context.getResources().getDimension(R.dimen.film_space_item_max_height);
        // This must run after mMinHeight and mItems are set, and while mDynamicScaleFactor still
        // holds its initial 1, because packValue reads all three and the sum must be unscaled.
        mDynamicScaleFactor = calculateDynamicScale(context);
        // Films that are not kept on the device come checked.
        for (FilmSpaceInfo item : items) {
            if (!item.isPersist() && item.getId() > 0) {
                mSelected.add(item);
            }
        }
        System.out.println("Caclulated scale factor: " + mDynamicScaleFactor);

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FilmSpaceInfo item = mItems.get(position);
        long size = item.getOccupied();
        long packed = packValue(size);
        System.out.println("Size: " + size + " Packed size: " + packed); 
        int h = (int) packed;
        if (h < mMinHeight) {
            h = mMinHeight;
        }
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.film_space_item, parent, false);
        }
        final ImageView block = (ImageView) convertView.findViewById(R.id.film_space_item_block);
        final TextView label = (TextView) convertView.findViewById(R.id.film_space_item_label);
        final TextView fileSize = (TextView) convertView.findViewById(R.id.film_space_item_size);
        final CheckBox check = (CheckBox) convertView.findViewById(R.id.film_space_item_check);
        final ImageView pin = (ImageView) convertView.findViewById(R.id.film_space_item_persist);
        // A reused row shows its new item's choice before the check box speaks for that item.
        check.setOnCheckedChangeListener(null);
        check.setChecked(mSelected.contains(item));
        check.setOnCheckedChangeListener(this);
        check.setTag(item);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                check.setChecked(!check.isChecked());
            }
        });
        // Colour is chosen by persistence first, then by id: persisted rows are white, unpersisted
        // positive ids orange, -1 grey and -2 green. Any other id, such as 0 or -3, keeps 0, which
        // is fully transparent.
        int color = 0;
        if (item.isPersist()) {
            color = Color.argb(192, 255, 255, 255);
        } else if (!item.isPersist() && item.getId() > 0) {
            color = Color.argb(192, 249, 134, 49);
        } else if (!item.isPersist() && item.getId() == -1) {
            color = Color.argb(192, 77, 77, 77);
        } else if (!item.isPersist() && item.getId() == -2) {
            color = Color.argb(192, 104, 151, 37);
        }
        block.setBackgroundColor(color);
        block.getLayoutParams().height = (int) packed;
        fileSize.setTextColor(color);
        label.setTextColor(color);
        label.setText(item.getLabel());
        fileSize.setText(Formatter.formatShortFileSize(mContext, size));
        // Negative ids get no check box, which matches the constructor pre-selecting only positive
        // ids; an id of 0 still shows one.
        if (item.getId() < 0) {
            check.setVisibility(View.INVISIBLE);
        } else {
            check.setVisibility(View.VISIBLE);
        }
        pin.setImageResource(item.isPersist() ? R.drawable.ic_av_make_available_offline : 0);
        convertView.getLayoutParams().height = h;
        convertView.requestLayout();
        return convertView;
    }

    /**
     * Returns the live set, so the caller sees later ticks, and any change it makes alters which
     * boxes getView shows checked.
     */
    public Set<FilmSpaceInfo> getSelected() {
        return mSelected;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FilmSpaceInfo item = (FilmSpaceInfo) buttonView.getTag();
        if (isChecked) {
            mSelected.add(item);
        } else {
            mSelected.remove(item);
        }
    }

    /**
     * Height in pixels is round(log(1 + bytes / 1 GiB) / log 1.1 × 10 × scale), floored at
     * mMinHeight. With scale 1, 1 GiB gives ≈7.27 × 10, so 73; 10 GiB gives ≈25.16 × 10, so 252.
     * Zero bytes gives 0, which falls to the minimum.
     */
    private long packValue(long value) {
        value =  Math.max(Math.round(Math.log((1d + ((double) value / (double) PACK_MEASURE_UNIT_SIZE))) / Math.log(PACK_BASE) * PACK_SCALE * mDynamicScaleFactor), mMinHeight);
        return value;
    }

    // Scale factor that stretches the blocks to the screen height; never shrinks them
    private double calculateDynamicScale(Context context) {
        double h = 0;
        int dispHeight = context.getResources().getDisplayMetrics().heightPixels;
        for (FilmSpaceInfo item : mItems) {
            h += packValue(item.getOccupied());
        }
        // For example, 1920 px of screen over 960 px of blocks gives 2. An empty list leaves h at
        // 0, and the double division gives positive infinity.
        double ksi = (dispHeight / h);
        return ksi < 1 ? 1 : ksi;
    }

}
