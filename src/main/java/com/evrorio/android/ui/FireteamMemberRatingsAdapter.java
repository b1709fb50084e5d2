/*
 * Lists fireteam members, each with a positive and a negative rating button, and records one
 * rating per member id. The constructor starts every member as unrated. getView draws each row and
 * tints the button that matches the stored rating, and onClick stores the new rating and retints
 * the pair. getRatings returns the live map, so a caller reading it after taps sees every choice
 * made so far.
 */
package com.evrorio.android.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;

import java.util.HashMap;
import java.util.List;

public class FireteamMemberRatingsAdapter extends ArrayAdapter<User> implements View.OnClickListener {
	public static final String TAG = LogUtils.makeLogTag(FireteamMemberRatingsAdapter.class);

	/**
	 * Stored values are 1 for positive, -1 for negative and 0 for not yet rated.
	 */
	private static final int RATING_POSITIVE = 1;
	private static final int RATING_NEGATIVE = -1;
	private static final int RATING_UNRATED = 0;

	private static final String TAG_POSITIVE = "positive_";
	private static final String TAG_NEGATIVE = "negative_";

	/**
	 * Keyed by user id, so members sharing an id share one rating.
	 */
	private HashMap<String, Integer> mRatings;
	static class ViewHolder {
		TextView gamertag;
		ImageView positive;
		ImageView negative;
	}

	public FireteamMemberRatingsAdapter(Context context, List<User> members) {
		super(context, 0, members);
		mRatings = new HashMap<>();

		// Set all ratings to unrated to start with
		for (User u : members) {
			mRatings.put(u.getId(), RATING_UNRATED);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.form_member_rating, parent, false);

			holder = new ViewHolder();
			holder.gamertag = (TextView)convertView.findViewById(R.id.gamertag);
			holder.positive = (ImageView)convertView.findViewById(R.id.positive_rating);
			holder.negative = (ImageView)convertView.findViewById(R.id.negative_rating);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.gamertag.setText(getItem(position).getGamertag());

		// The row position is tagged on both buttons so the shared click handler can find the
		// member; the tags are rewritten on each bind because rows are recycled.
		holder.positive.setTag(position);
		holder.negative.setTag(position);

		holder.positive.setOnClickListener(this);
		holder.negative.setOnClickListener(this);

		// A recycled row shows the tint of the rating stored for its own member.
		int rating = mRatings.get(getItem(position).getId());
		holder.positive.setColorFilter(null);
		holder.negative.setColorFilter(null);
		if (rating == RATING_POSITIVE) {
			holder.positive.setColorFilter(getContext().getResources().getColor(R.color.theme_positive), PorterDuff.Mode.SRC_ATOP);
		} else if (rating == RATING_NEGATIVE) {
			holder.negative.setColorFilter(getContext().getResources().getColor(R.color.theme_negative), PorterDuff.Mode.SRC_ATOP);
		}

		return convertView;

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.positive_rating || id == R.id.negative_rating) {

			// The other button is found through the tapped button's parent, so both images must
			// sit in the same parent in form_member_rating.
			ViewGroup parent = (ViewGroup)v.getParent();
			int rating;
			int position = (Integer)v.getTag();
			User user = getItem(position);


			// Tapping the same button again keeps the same rating, and no button sets a member
			// back to unrated.
			if (id == R.id.positive_rating) {
				rating = RATING_POSITIVE;
				((ImageView)v).setColorFilter(getContext().getResources().getColor(R.color.theme_positive), PorterDuff.Mode.SRC_ATOP);
				((ImageView)parent.findViewById(R.id.negative_rating)).setColorFilter(null);

			} else {

				rating = RATING_NEGATIVE;
				((ImageView)v).setColorFilter(getContext().getResources().getColor(R.color.theme_negative), PorterDuff.Mode.SRC_ATOP);
				((ImageView)parent.findViewById(R.id.positive_rating)).setColorFilter(null);
			}

			mRatings.put(user.getId(), rating);
		}
	}

	/**
	 * Returns the adapter's own map, not a copy.
	 */
	public HashMap<String, Integer> getRatings() {
		return mRatings;
	}

}
