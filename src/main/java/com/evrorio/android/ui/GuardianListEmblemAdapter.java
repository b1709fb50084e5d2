/*
 * Binds guardians to list or spinner rows that show a class name, a power level and an emblem
 * image loaded through Universal Image Loader. getView reuses a recycled row through a ViewHolder
 * kept in the view's tag and fills it from the list given to the constructor. getDropDownView
 * returns the same row, so a spinner's open list matches its closed one.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.Klass;
import com.evrorio.android.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GuardianListEmblemAdapter extends ArrayAdapter<Guardian> {

    public static final String TAG = LogUtils.makeLogTag(GuardianListEmblemAdapter.class);

    private List<Guardian>      mGuardians;
    private int                 mLayout;

    static class ViewHolder {
        ImageView   emblem;
        TextView    klass;
        TextView    powerLevel;
    }

    /**
     * Uses the item_guardian_emblem layout, whose views must carry the emblem, klass and
     * power_level ids that getView looks up.
     */
    public static GuardianListEmblemAdapter getInstance(Context context, List<Guardian> guardians) {
        return new GuardianListEmblemAdapter(context, R.layout.item_guardian_emblem, guardians);
    }

    public GuardianListEmblemAdapter(Context context, int layout, List<Guardian> guardians) {
        super(context, layout, guardians);

        mLayout     = layout;
        mGuardians  = guardians;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;

        if (v == null) {
            // The context must be an Activity, because the cast is how the inflater is reached.
            // The holder is built once per inflated row, so later binds skip findViewById.
            v = ((Activity) getContext()).getLayoutInflater().inflate(mLayout, parent, false);
            holder = new ViewHolder();
            holder.emblem       = (ImageView) v.findViewById(R.id.emblem);
            holder.klass        = (TextView) v.findViewById(R.id.klass);
            holder.powerLevel   = (TextView) v.findViewById(R.id.power_level);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Guardian g = mGuardians.get(position);

        // When the entry is null the row is returned unchanged, so a recycled row keeps whatever
        // it showed last.
        if (g != null) {
            holder.klass.setText(g.getKlass());
            holder.powerLevel.setText(String.valueOf(g.getPowerLevel()));

            // Images are cached on disk, and a failed load shows the medium icon for the
            // guardian's class in place of the emblem.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .showImageOnFail(Klass.getIcon(getContext(), g.getKlass(), Klass.ICON_MEDIUM))
                    .build();

            ImageLoader.getInstance().displayImage(g.getEmblemUrl(), holder.emblem, options);
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
