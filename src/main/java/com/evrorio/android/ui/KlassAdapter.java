/*
 * Fills a list or spinner with the class names from Klass.getKlasses, each row a TextView with
 * that class's icon on its left. The size given to getInstance sets both the icon size and the
 * text dimension, so icon and label scale together.
 */
package com.evrorio.android.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.model.Klass;
import com.evrorio.android.util.LogUtils;

import java.util.List;

public class KlassAdapter extends ArrayAdapter<String> {

    public static final String TAG = LogUtils.makeLogTag(KlassAdapter.class);

    private List<String>        mKlasses;
    private int                 mSize;

    public static KlassAdapter getInstance(Context context, int size) {
        return new KlassAdapter(context, Klass.getKlasses(), size);
    }

    private KlassAdapter(Context context, List<String> klasses, int size) {
        super(context, R.layout.item_guardian_klass, klasses);
        mKlasses    = klasses;
        mSize       = size;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A new TextView is inflated on each call with no parent, and getDropDownView returns the
        // same view, so the layout's root must be a TextView.
        TextView name = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_guardian_klass, null);
        name.setCompoundDrawablesWithIntrinsicBounds(Klass.getIcon(getContext(), mKlasses.get(position), mSize), 0, 0, 0);
        name.setText(mKlasses.get(position));

        int textSizeResId;
        switch (mSize) {
            case Klass.ICON_MEDIUM:
                textSizeResId = R.dimen.reserved_guardian_medium;
                break;
            case Klass.ICON_LARGE:
                textSizeResId = R.dimen.reserved_guardian_large;
                break;
            // Any size other than ICON_MEDIUM or ICON_LARGE uses the small text dimension.
            default:
                textSizeResId = R.dimen.reserved_guardian_small;
                break;
        }

        // getDimension returns pixels, so the size is applied in px units to avoid scaling it
        // twice.
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(textSizeResId));
        return name;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
