/*
 * Renders guardians as banner rows showing class, power level and race, with a background image
 * and an emblem, and sizes each row from the list's width. BANNER_ASPECT_RATIO and EMBLEM_RATIO
 * are public so FireteamGuardianActionDialog can size its header emblem the same way. Rows reuse
 * their views through ViewHolder.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GuardianListBannerAdapter extends ArrayAdapter<Guardian> {
    public static final String TAG = LogUtils.makeLogTag(GuardianListBannerAdapter.class);

    /**
     * Banner width divided by this ratio gives the banner height; the emblem is a square whose
     * side is EMBLEM_RATIO of that height.
     */
    public static final float BANNER_ASPECT_RATIO = 4.9375f;
    public static final double EMBLEM_RATIO = 0.80;

    protected List<Guardian> mGuardians;
    protected int mLayout;
    protected DisplayImageOptions mOptions;

    public static GuardianListBannerAdapter getInstance(Context context, List<Guardian> guardians) {
        return new GuardianListBannerAdapter(context, R.layout.item_guardian_banner, guardians);
    }

    public GuardianListBannerAdapter(Context context, int resource, List<Guardian> guardians) {
        super(context, resource, guardians);
        mGuardians = guardians;
        mLayout = resource;

        mOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        ViewHolder holder;

        if (v == null) {
            // The context must be an Activity, because its layout inflater is reached through a
            // cast.
            v = ((Activity) getContext()).getLayoutInflater().inflate(mLayout, parent, false);

            holder = new ViewHolder();
            holder.container = (RelativeLayout) v.findViewById(R.id.guardian_container);
            holder.background = (ImageView) v.findViewById(R.id.background);
            holder.emblem = (ImageView) v.findViewById(R.id.emblem);
            holder.klass = (TextView) v.findViewById(R.id.klass);
            holder.powerLevel = (TextView) v.findViewById(R.id.power_level);
            holder.race = (TextView) v.findViewById(R.id.race);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Recomputed on every bind from the parent's current width: a 395 px wide list gives 395 /
        // 4.9375 = 80 px rows and 64 px emblems. Before the parent is laid out its width is 0,
        // which gives zero heights.
        int height = (int)(parent.getWidth() / BANNER_ASPECT_RATIO);
        holder.container.getLayoutParams().height = height;

        int emblemWidthHeight = (int)(height * EMBLEM_RATIO);
        holder.emblem.getLayoutParams().height = emblemWidthHeight;
        holder.emblem.getLayoutParams().width = emblemWidthHeight;

        Guardian g = mGuardians.get(position);

        holder.klass.setText(g.getKlass());
        // The power_level string is a format pattern that receives the guardian's power level.
        holder.powerLevel.setText(String.format(getContext().getString(R.string.power_level), g.getPowerLevel()));
        holder.race.setText(g.getRace());

        // TODO: proper cache utilization

        ImageLoader.getInstance().displayImage(g.getBackgroundUrl(), holder.background);
        ImageLoader.getInstance().displayImage(g.getEmblemUrl(), holder.emblem);

        return v;
    }

    static class ViewHolder {
        RelativeLayout container;
        ImageView background;
        ImageView emblem;
        TextView klass;
        TextView powerLevel;
        TextView race;
    }
}
