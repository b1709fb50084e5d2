package com.evrorio.android.base;

import android.view.View;

/**
 * Click on a view of a RecyclerView row, with the row's adapter position.
 */
public interface RecyclerViewOnClickListener {
    public void onClick(View v, int position);
}
