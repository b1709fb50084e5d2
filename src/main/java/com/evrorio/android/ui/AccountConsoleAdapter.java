/*
 * Backs a spinner of consoles: getInstance copies the console list, can append a hint string as
 * the last item, and the view methods draw each item as a text row. The hint is shown in hint
 * color, and each console is shown with its network icon and name. Items are kept as plain Objects
 * so strings and Console instances can share one list.
 */
package com.evrorio.android.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.HintAdapter;
import com.evrorio.android.model.Console;
import com.evrorio.android.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A {@link SpinnerAdapter} for {@link Console} options.
 * 
 */
public class AccountConsoleAdapter extends HintAdapter {
	public static final String TAG = LogUtils.makeLogTag(AccountConsoleAdapter.class);

	public static AccountConsoleAdapter getInstance(Context context) {
		return getInstance(context, null);
	}

	/**
	 * With a hint, the string comes after every console, so with three consoles the hint is at
	 * position 3. Copying into a new list keeps the appended hint out of the list that
	 * Console.getConsoles returns.
	 */
	public static AccountConsoleAdapter getInstance(Context context, String hintMessage) {
		Boolean useHint = false;

		List<Object> consoles = new ArrayList<Object>(Console.getConsoles());

		if (hintMessage != null) {
			consoles.add(hintMessage);
			useHint = true;
		}

		return new AccountConsoleAdapter(context, consoles, useHint);
	}

	public AccountConsoleAdapter(Context context, List<Object> objects, Boolean useHint) {
		super(context, R.layout.item_generic_left, objects, useHint);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		// getDimension already returns pixels, so the size is applied in pixel units to avoid
		// scaling it a second time.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.default_text));

		// Sets hint text
		if (mObjects.get(position) instanceof String) {
			v.setText((String) mObjects.get(position));
			v.setTextColor(getContext().getResources().getColor(R.color.theme_text_hint));

		} else {
			Console console = (Console) mObjects.get(position);
			v.setCompoundDrawablesWithIntrinsicBounds(console.getNetworkIconResId(getContext()), 0, 0, 0);
			v.setText(console.name);
		}

		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Console console = (Console) mObjects.get(position);

		TextView v = (TextView) super.getDropDownView(position, convertView, parent);

		v.setCompoundDrawablesWithIntrinsicBounds(console.getNetworkIconResId(getContext()), 0, 0, 0);
		v.setText(console.name);

		return v;
	}

	@Override
	public int getPosition(Object item) {
		// Matches by equals and returns -1 when the item is not in the list.
		return mObjects.indexOf(item);
	}
}
