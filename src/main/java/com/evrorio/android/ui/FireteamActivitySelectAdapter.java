/*
 * Binds a list of fireteam activities to RecyclerView rows and reports row taps through a
 * RecyclerViewOnClickListener. onBindViewHolder fills each row from its FireteamActivity. When a
 * stored waitlist entry carries a fireteam id, it then fetches that Fireteam in the background and
 * sets the waitlist badge from the fireteam's state. The entry is removed when the fireteam is
 * neither pending nor inactive, or when the fetch fails. A fireteam found pending also marks the
 * entry pending and sends an ordered ready-to-join broadcast, and the setters replace items and
 * notify the adapter so the affected rows rebind.
 */
package com.evrorio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.RecyclerViewOnClickListener;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class FireteamActivitySelectAdapter extends RecyclerView.Adapter<FireteamActivitySelectAdapter.ViewHolder> {
    public static final String TAG = LogUtils.makeLogTag(FireteamActivitySelectAdapter.class);

    private RecyclerViewOnClickListener mListener;
    /**
     * Held by reference, not copied, so setItem also changes the caller's list; setItems swaps in
     * another list.
     */
    private List<FireteamActivity> mActivities;
    private Context mContext;
    // Keep track of loaded images to avoid unnecessary loading on list change
    private List<Integer> mLoaded = new ArrayList<>();

    public FireteamActivitySelectAdapter(Context context, List<FireteamActivity> activities, RecyclerViewOnClickListener listener) {
        super();
        mContext = context;
        mListener = listener;
        mActivities = activities;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_fireteam_activity, viewGroup, false);

        final ViewHolder vh = new ViewHolder(v);

        // The listener is set once per holder and reads the holder's position at click time, so a
        // recycled holder reports the row it now shows rather than the one it was created for.
        vh.background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mListener.onClick(view, vh.getPosition());
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int i) {
        LogUtils.LOGD(TAG, "[onBindViewHolder] called for position: " + i);

        final FireteamActivity activity = mActivities.get(i);
        // Looked up from local storage through the context; null means the user is not waiting on
        // this activity, which hides the badge below.
        final FireteamActivityWaitlistEntry entry = FireteamActivityWaitlistEntry.get(mContext, activity);


        if (! mLoaded.contains(i)) {
            if (activity.getMetaImageUrl() != null) {
                ImageLoader.getInstance().displayImage(activity.getMetaImageUrl(), vh.background);
            }

            vh.name.setText(activity.getName());
            vh.icon.setImageResource(activity.getIconResId(mContext, FireteamActivity.ICON_LARGE));


        } else {
            mLoaded.add(i);
        }

        // Only these two activity types show a subtext, built from the meta name, so a meta name
        // of X shows as "// X"; every other type collapses the subtext with GONE so it takes no
        // space.
        if (activity.getType().equals("trials_of_osiris")
                || activity.getType().equals("nightfall_strike")) {

            vh.subtext.setText("// " + activity.getMetaName());
            vh.subtext.setVisibility(View.VISIBLE);

        } else {

            vh.subtext.setVisibility(View.GONE);

        }

        // The fireteam is fetched asynchronously, so the badge changes later in the callback; rows
        // without an entry or a fireteam id hide the badge at once.
        if (entry != null && entry.getFireteamId() != null) {
            LogUtils.LOGD(TAG, "[onBindViewHolder] Waitlist entry found with Fireteam Id: " + entry.getFireteamId());
            Fireteam.getInBackground(entry.getFireteamId(), new GetCallback<Fireteam>() {
                @Override
                public void done(Fireteam fireteam, ParseException e) {
                    // A holder rebound to another row meanwhile is left to that row's own lookup.
                    if (vh.getPosition() != i) {
                        return;
                    }
                    // With no error and a context, the fireteam's state decides the badge; with an
                    // error the entry is dropped; with no error but a null context nothing
                    // changes.
                    if (e == null && mContext != null) {

                        if (fireteam.isPending() || fireteam.isInactive()) {

                            int color;

                            // Inactive is checked first, so a fireteam reported both pending and
                            // inactive gets the accent color and sends no broadcast.
                            if (fireteam.isInactive()) {
                                color = R.color.theme_accent_1;

                            } else {
                                color = R.color.Gold;
                                entry.setPending(fireteam.isPending());

                                // Since this fireteam has just become pending and we have
                                // a waitlist entry, this means the user is now ready to join
                                Intent intent = new Intent("com.evrorio.android.intent.FIRETEAM_READY_TO_JOIN.RECEIVE");
                                intent.putExtra("fireteamId", fireteam.getId());
                                intent.putExtra("activityId", fireteam.getActivity().getId());

                                // Ordered delivery hands the intent to receivers one after another
                                // by priority; the null permission means receivers need no
                                // permission to get it.
                                mContext.sendOrderedBroadcast(intent, null);
                            }


                            Drawable drawable = vh.waitlistActive.getBackground();
                            // MULTIPLY tints the badge background with the chosen color, gold for
                            // pending and the accent color for inactive, and the fireteams-active
                            // frame is hidden while the badge shows.
                            drawable.setColorFilter(mContext.getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
                            vh.waitlistActive.setBackground(drawable);
                            vh.waitlistActive.setVisibility(View.VISIBLE);
                            vh.fireteamsActive.setVisibility(View.GONE);

                        } else {
                            // A fireteam that is neither pending nor inactive no longer needs a
                            // waitlist entry, so the entry is deleted and the badge hidden.
                            FireteamActivityWaitlistEntry.remove(mContext, activity);
                            vh.waitlistActive.setVisibility(View.GONE);
                        }
                    } else if (e != null) {
                        FireteamActivityWaitlistEntry.remove(mContext, activity);
                        vh.waitlistActive.setVisibility(View.GONE);
                    }

                }
            });

        } else {
            vh.waitlistActive.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mActivities.size();
    }

    public FireteamActivity getItem(int pos) {
        return mActivities.get(pos);
    }

    /**
     * Replaces one item and rebinds only that row.
     */
    public void setItem(int pos, FireteamActivity fa) {
        mActivities.set(pos, fa);
        notifyItemChanged(pos);
    }

    /**
     * indexOf matches by equals, so fa must equal an element already in the list; an absent item
     * gives -1, which is passed on to setItem as is.
     */
    public void setItem(FireteamActivity fa) {
        setItem(mActivities.indexOf(fa), fa);
    }

    /**
     * When notify is false the adapter is not told about the new list, so the caller must notify
     * before the RecyclerView next reads from the adapter.
     */
    public void setItems(List<FireteamActivity> activities, Boolean notify) {
        mActivities = activities;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds a row without changing its data, which reruns the waitlist lookup for that row.
     */
    public void refreshItem(int pos) {
        notifyItemChanged(pos);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView background;
        ImageView icon;
        TextView name;
        TextView subtext;
        TextView waitlistActive;
        FrameLayout fireteamsActive;


        public ViewHolder(View v) {
            super(v);
            rootView = v;
            background = (ImageView)v.findViewById(R.id.background);
            icon = (ImageView)v.findViewById(R.id.icon);
            name = (TextView)v.findViewById(R.id.name);
            subtext = (TextView)v.findViewById(R.id.subtext);
            waitlistActive = (TextView)v.findViewById(R.id.waitlist_active);
            fireteamsActive = (FrameLayout)v.findViewById(R.id.fireteams_active);

        }

    }

}
