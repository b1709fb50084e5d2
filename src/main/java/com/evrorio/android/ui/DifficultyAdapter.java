/*
 * Spinner adapter over difficulty maps, where each map holds a "level" string shown as the row
 * text and a "minLevel" integer returned by getMinLevel. The drop-down uses the same row view as
 * the closed spinner.
 */
package com.evrorio.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.util.LogUtils;

import java.util.HashMap;
import java.util.List;

public class DifficultyAdapter extends ArrayAdapter<HashMap<String, Object>> {

    public static final String TAG = LogUtils.makeLogTag(DifficultyAdapter.class);
    /**
     * The two-argument constructor never assigns this field, so it keeps this left-aligned
     * default.
     */
    private int mLayout = R.layout.item_generic_left;
    private LayoutInflater mInflater;
    private List<HashMap<String, Object>> mDifficulties;

    public DifficultyAdapter(Context context,
                             int layout,
                             List<HashMap<String, Object>> difficulties) {
        super(context, layout, difficulties);
        mLayout = layout;
        mDifficulties = difficulties;
        mInflater = LayoutInflater.from(context);
    }

    public DifficultyAdapter(Context context,
                             List<HashMap<String, Object>> difficulties) {
        super(context, R.layout.item_generic_left, difficulties);
        mDifficulties = difficulties;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        HashMap<String, Object> difficulty = mDifficulties.get(position);

        // A new row is inflated on every call; the recycled view passed in is not reused.
        View row = mInflater.inflate(mLayout, parent, false);
        TextView dif = (TextView)row.findViewById(R.id.text1);
        // The "level" value must be a String, or the cast throws.
        dif.setText((String)difficulty.get("level"));

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return mDifficulties.get(position);
    }

    /**
     * Returns null when the map has no "minLevel" key, and throws ClassCastException when the
     * value is not an Integer.
     */
    public Integer getMinLevel(int position) {
        HashMap<String, Object> difficulty = mDifficulties.get(position);
        return (Integer)difficulty.get("minLevel");
    }
}
