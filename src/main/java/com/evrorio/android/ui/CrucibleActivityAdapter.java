/*
 * List and spinner adapter that shows FireteamActivity names in either a left-aligned or a
 * right-aligned row layout, chosen by the getInstance factories. Rows are recycled through a
 * ViewHolder, and an activity named "crucible" in any letter case is shown with the generic
 * any-crucible label. The drop-down uses the same row view, and getItem reads from the same list
 * the adapter was built with.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.util.LogUtils;

import java.util.List;

public class CrucibleActivityAdapter extends ArrayAdapter<FireteamActivity> {

    public static final String TAG = LogUtils.makeLogTag(CrucibleActivityAdapter.class);
    private int mLayout;
    private List<FireteamActivity> mCrucibleActivities;

    static class ViewHolder {
        TextView text;
    }

    public static CrucibleActivityAdapter getInstance(Context context,
                                            List<FireteamActivity> crucibleActivities,
                                            boolean alignRight) {
        int layout;
        // alignRight picks the right-aligned row layout; the two-argument factory passes false,
        // which gives left alignment.
        if (alignRight) {
            layout = R.layout.item_generic_right;
        } else {
            layout = R.layout.item_generic_left;
        }
        return new CrucibleActivityAdapter(context,
                layout,
                crucibleActivities);
    }

    public static CrucibleActivityAdapter getInstance(Context context,
                                                      List<FireteamActivity> crucibleActivities) {
        return getInstance(context, crucibleActivities, false);
    }

    public CrucibleActivityAdapter(Context context,
                                   int layout,
                                   List<FireteamActivity> crucibleActivities) {
        super(context, layout, crucibleActivities);
        mLayout = layout;
        mCrucibleActivities = crucibleActivities;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Reads from the list passed to the constructor, which is the same list ArrayAdapter was
        // given.
        FireteamActivity activity = mCrucibleActivities.get(position);

        ViewHolder holder;

        if (v == null) {
            // Requires the adapter's context to be an Activity, because the inflater is taken from
            // it.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            v = inflater.inflate(mLayout, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView)v.findViewById(R.id.text1);
            v.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the text view is not looked up again.
            holder = (ViewHolder)v.getTag();
        }
        String text;
        // The comparison lowercases the name first, so "Crucible" and "CRUCIBLE" both get the
        // generic label.
        if (activity.getName().toLowerCase().equals("crucible")) {
            text = getContext().getResources().getString(R.string.label_any_crucible_activity);
        } else {
            text = activity.getName();
        }
        holder.text.setText(text);

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getView(position, convertView, parent);
    }

    @Override
    public FireteamActivity getItem(int position) {
        return mCrucibleActivities.get(position);
    }
}
