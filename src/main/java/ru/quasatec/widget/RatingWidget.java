/*
 * Inflates its layout into itself, takes the label from the view's label attribute and shows
 * ratings set later as plain numbers.
 */
package ru.quasatec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.quasatec.R;

/**
 * A rating with its label, e.g. the film's rating on one site.
 */
public class RatingWidget extends LinearLayout {

    private TextView mRatingView;

    public RatingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.rating_widget, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingWidget);
        ((TextView) findViewById(R.id.rating_widget_label)).setText(a.getString(R.styleable.RatingWidget_label));
        // Recycled right after the label is read; the typed array must not be used after this.
        a.recycle();
        mRatingView = (TextView) findViewById(R.id.rating_widget_rating);
    }

    public void setRating(float rating) {
        // String.valueOf prints the float as it is, so 7.5f shows as 7.5 and 8f as 8.0.
        mRatingView.setText(String.valueOf(rating));
    }
}
