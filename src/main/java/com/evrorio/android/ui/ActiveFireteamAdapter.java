/*
 * Recycler adapter that shows one item layout per fireteam, each with a join button whose clicks
 * go to the supplied listener along with the row's adapter position. It holds the caller's list
 * directly. The setItem, setItems and refreshItem methods replace or re-render rows and send the
 * matching change notifications.
 */
package com.evrorio.android.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.RecyclerViewOnClickListener;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.util.LogUtils;

import java.util.List;

public class ActiveFireteamAdapter extends RecyclerView.Adapter<ActiveFireteamAdapter.ViewHolder> {
    public static final String TAG = LogUtils.makeLogTag(ActiveFireteamAdapter.class);
    private List<Fireteam> mFireteams;
    private Context mContext;
    private RecyclerViewOnClickListener mListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;
        Button joinButton;


        public ViewHolder(View v) {
            super(v);
            rootView = v;
            icon = (ImageView) v.findViewById(R.id.icon);
            primaryText = (TextView) v.findViewById(R.id.primary_text);
            secondaryText = (TextView) v.findViewById(R.id.secondary_text);
            joinButton = (Button) v.findViewById(R.id.join_button);
        }
    }

    public ActiveFireteamAdapter(Context context, List<Fireteam> fireteams, RecyclerViewOnClickListener listener) {
        mContext = context;
        mListener = listener;
        mFireteams = fireteams;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fireteam, viewGroup, false);

        final ViewHolder vh = new ViewHolder(v);
        vh.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the button is clicked rather than captured at bind
                // time, so it follows rows that have moved since they were bound.
                mListener.onClick(view, vh.getPosition());
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        Fireteam fireteam = mFireteams.get(position);
        String joinText = mContext.getString(R.string.label_join);
        int seatsTaken = fireteam.getMaxSize() - fireteam.getSeatsAvailable();

        // Crucible activities show only the activity name, and all others show the checkpoint and
        // difficulty. Visibility is set in both branches because recycled holders keep whatever
        // state they had last.
        if (fireteam.getActivity().getType().equals("crucible")) {
            vh.primaryText.setText(fireteam.getActivity().getName());
            vh.secondaryText.setVisibility(View.GONE);
        } else {
            vh.primaryText.setText(fireteam.getCheckpoint());
            vh.secondaryText.setText(fireteam.getDifficulty());
            vh.secondaryText.setVisibility(View.VISIBLE);
        }
        vh.joinButton.setText(joinText);
    }

    @Override
    public int getItemCount() {
        return mFireteams.size();
    }

    public Fireteam getItem(int pos) {
        return mFireteams.get(pos);
    }

    /**
     * Replaces the entry at pos and redraws only that row.
     */
    public void setItem(int pos, Fireteam fireteam) {
        mFireteams.set(pos, fireteam);
        notifyItemChanged(pos);
    }

    /**
     * Finds the row with the list's equals-based indexOf and replaces the entry at that index.
     */
    public void setItem(Fireteam fireteam) {
        setItem(mFireteams.indexOf(fireteam), fireteam);
    }

    /**
     * Swaps in the new list; when notify is false, the caller must trigger a redraw itself.
     */
    public void setItems(List<Fireteam> fireteams, Boolean notify) {
        mFireteams = fireteams;

        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws one row from the current data without changing the list, for entries that were
     * changed in place.
     */
    public void refreshItem(int pos) {
        notifyItemChanged(pos);
    }
}
