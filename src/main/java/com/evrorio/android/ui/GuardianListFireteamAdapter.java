/*
 * Builds and draws the slot list for a fireteam screen, one row per slot numbered from 1: a
 * member, a reserved place, an incoming waitlisted guardian or an open slot. The static createList
 * picks one of two builders. The active list is padded to the fireteam's maximum size. The pending
 * list adds waitlist entries and their reserved places before padding. getView inflates a fresh
 * row for each position and sizes it from the parent's width. It picks the row's look from the
 * entry's id, its reserved flag and the join-confirmed flag that the list builders set.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamMemberEntry;
import com.evrorio.android.model.FireteamWaitlist;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.Klass;
import com.evrorio.android.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GuardianListFireteamAdapter extends ArrayAdapter<Guardian> {

    public static final String TAG = LogUtils.makeLogTag(GuardianListFireteamAdapter.class);

    protected List<Guardian>                    mGuardians;
    protected DisplayImageOptions               mOptions;
    private Fireteam                            mFireteam;

    /**
     * Banner width divided by height: a 1080 px wide parent gives rows 1080 / 4.9375 = 218 px tall
     * after truncation.
     */
    public static final float   BANNER_ASPECT_RATIO = 4.9375f;
    /**
     * Share of the row height used for the square emblem, so a 218 px row gets a 174 px emblem.
     */
    public static final double  EMBLEM_RATIO        = 0.8;

    public static GuardianListFireteamAdapter getInstance(Context context, Fireteam fireteam) {
        return new GuardianListFireteamAdapter(context, R.layout.item_guardian_fireteam, createList(fireteam), fireteam);
    }

    /**
     * Pending fireteams show waitlisted guardians as well as members; active ones show members
     * padded with open slots.
     */
    public static List<Guardian> createList(Fireteam fireteam) {
        return fireteam.isPending() ? createPendingList(fireteam) : createActiveList(fireteam, true);
    }

    private static List<Guardian> createPendingList(Fireteam fireteam) {
        LogUtils.LOGD(TAG, "Creating Pending List");

        FireteamWaitlist waitlist                       = fireteam.getWaitlist();
        List<FireteamMemberEntry> waitlistEntries       = waitlist.getEntries();
        // fill is false here, so open slots are added only after the waitlist and stay at the end.
        // Example: max size 6, 2 members and one waitlist entry reserving 1 place give 2 + 1 + 1 =
        // 4 entries, then 2 open slots.
        List<Guardian> guardians                        = createActiveList(fireteam, false);

        for (FireteamMemberEntry entry : waitlistEntries) {
            Guardian incoming = entry.getGuardian();

            // A waitlisted guardian already in the list, as judged by contains, is skipped along
            // with its reserved places. New arrivals are marked unconfirmed so getView draws them
            // as incoming.
            if (!guardians.contains(incoming)) {
                incoming.setFireteamJoinConfirmed(false);
                guardians.add(incoming);

                int reserved = entry.getReserved();
                // Each reserved place becomes its own placeholder guardian, placed right after the
                // guardian who reserved it.
                for (int i = 0; i < reserved; i++) {
                    guardians.add(Guardian.getReservedGuardian(incoming, false));
                }
            }
        }

        if (guardians.size() < fireteam.getMaxSize()) {
            int open = fireteam.getMaxSize() - guardians.size();
            for (int i = 0; i < open; i++) {
                guardians.add(new Guardian());
            }
        }

        return guardians;
    }

    /**
     * Works in place on the list getGuardians returns and marks every guardian confirmed. It then
     * orders the list as leader first, other members next and reserved placeholders last.
     */
    private static List<Guardian> createActiveList(Fireteam fireteam, Boolean fill) {
        LogUtils.LOGD(TAG, "Creating Active List");

        List<Guardian> guardians    = fireteam.getGuardians();
        List<Guardian> reserved     = new ArrayList<>();
        Guardian leader             = null;
        int size                    = fireteam.getMaxSize();

        Iterator<Guardian> it       = guardians.iterator();

        while(it.hasNext()) {
            Guardian g = it.next();

            g.setFireteamJoinConfirmed(true);

            if (g.isReservedGuardian()) {
                reserved.add(g);
                // Reserved placeholders are taken out during iteration and added back after the
                // loop, so they follow all regular members.
                it.remove();
            }

            // Leaders are moved to the top of the list
            if (fireteam.getMemberLevel(g.getParentId()) == Fireteam.UserLevel.LEADER ||
                    fireteam.getMemberLevel(g.getParentId()) == Fireteam.UserLevel.MATCHMADE_LEADER) {
                leader = g;
                it.remove();
            }
        }

        if (leader != null) {
            guardians.add(0, leader);
        }

        guardians.addAll(reserved);

        // With fill true, e.g. size 6 and 4 entries, 6 - 4 = 2 empty guardians are added as open
        // slots.
        if (guardians.size() < size && fill) {
            int open = size - guardians.size();
            for (int i = 0; i < open; i++) {
                guardians.add(new Guardian());
            }
        }

        return guardians;
    }

    protected GuardianListFireteamAdapter(Context context, int layout, List<Guardian> guardians, Fireteam fireteam) {
        super(context, layout, guardians);

        mGuardians  = guardians;
        mFireteam   = fireteam;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Guardian g = mGuardians.get(position);
        String subtext = null;
        // A new row is inflated on each call instead of reusing convertView, so no state from an
        // earlier position carries over, such as an open slot's reduced alpha.
        View v = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_guardian_fireteam, parent, false);

        RelativeLayout container    = (RelativeLayout) v.findViewById(R.id.guardian_container);
        // The row height follows the parent's current width at bind time, so rows scale with the
        // screen width.
        int height                  = (int) (parent.getWidth() / BANNER_ASPECT_RATIO);

        container.getLayoutParams().height = height;

        TextView  slot              = (TextView) v.findViewById(R.id.slot);
        slot.setText(String.valueOf(position + 1));

        ImageView background        = (ImageView) v.findViewById(R.id.background);
        ImageView overlay           = (ImageView) v.findViewById(R.id.overlay);

        int emblemWidthHeight = (int) (height * EMBLEM_RATIO);

        ImageView emblem = (ImageView) v.findViewById(R.id.emblem);
        emblem.getLayoutParams().height = emblemWidthHeight;
        emblem.getLayoutParams().width  = emblemWidthHeight;

        TextView primary            = (TextView) v.findViewById(R.id.primary_text);
        TextView sub               = (TextView) v.findViewById(R.id.sub_text);
        TextView powerLevel         = (TextView) v.findViewById(R.id.power_level);

        // An entry with an id, or a reserved one, fills its slot; any other entry is an open slot
        if (g.getId() != null || g.isReservedGuardian()) {
            if (g.isReservedGuardian()) {
                // Reserved places have no emblem. The subtext prefers the gamertag of the guardian
                // who reserved the place, then any class name other than Reserved. Otherwise it
                // stays null, which hides the sub line.
                emblem.setVisibility(View.GONE);

                if (g.getFriendOf() != null) {
                    subtext = g.getFriendOf().getGamertag();
                } else if (g.getKlass() != null && !g.getKlass().equals("Reserved")) {
                    subtext = g.getKlass();
                }

                // A power level of 0 leaves the power text unset.
                if (g.getPowerLevel() != 0) {
                    powerLevel.setText(String.format(getContext().getString(R.string.power_level), g.getPowerLevel()));
                }

                primary.setText(R.string.label_reserved);
                background.setImageDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.theme_background_overlay_dark)));
                slot.setBackgroundColor(getContext().getResources().getColor(R.color.theme_background_overlay_dark));

            } else {
                // getParentId is compared with the fireteam's leader id, and the leader's slot
                // number is drawn in gold.
                if (g.getParentId().equals(mFireteam.getLeaderId())) {
                    slot.setBackgroundColor(getContext().getResources().getColor(R.color.Gold));
                    slot.setTextColor(getContext().getResources().getColor(R.color.theme_text_dark));
                } else {
                    slot.setBackgroundColor(getContext().getResources().getColor(R.color.theme_component_subheading_background));
                }

                primary.setText(g.getGamertag());
                subtext = g.getKlass() + " // " + g.getRace();
                powerLevel.setText(String.format(getContext().getString(R.string.power_level), g.getPowerLevel()));

                ImageLoader.getInstance().displayImage(g.getBackgroundUrl(), background, mOptions);
                ImageLoader.getInstance().displayImage(g.getEmblemUrl(), emblem, mOptions);
            }

            // An unconfirmed guardian on a pending fireteam gets the overlay and the incoming
            // label, which replaces any subtext chosen above.
            if (mFireteam.isPending() && !g.getFireteamJoinConfirmed()) {
                overlay.setVisibility(View.VISIBLE);
                subtext = getContext().getString(R.string.label_incoming);
                sub.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.GONE);
            }

            if (subtext != null) {
                sub.setText(subtext);
                sub.setVisibility(View.VISIBLE);
            } else {
                sub.setVisibility(View.GONE);
            }
        } else {
            // Open slots show a faded reserved-class icon and no subtext.
            primary.setText(getContext().getString(R.string.label_open_slot));
            sub.setVisibility(View.GONE);
            background.setImageDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.theme_background_overlay_dark)));
            emblem.setImageResource(Klass.getIcon(getContext(), Klass.RESERVED, Klass.ICON_LARGE));

            primary.setAlpha(0.2f);
            emblem.setAlpha(0.2f);
        }

        return v;
    }
}
