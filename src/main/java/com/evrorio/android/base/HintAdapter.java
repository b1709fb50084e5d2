package com.evrorio.android.base;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evrorio.android.util.LogUtils;

import java.util.List;

/**
 * An adapter for a Spinner whose last entry, when useHint is set, is a hint. The hint is left out
 * of the count, so it never appears in the drop-down, but it can still be shown as the selection
 * with setSelection(getHintPosition()).
 */
public class HintAdapter extends ArrayAdapter<Object> {
    public static final String TAG = LogUtils.makeLogTag(HintAdapter.class);

    protected List<Object> mObjects;
    protected Boolean mUseHint;

    public HintAdapter(Context context, int layout, List<Object> objects, Boolean useHint) {
        super(context, layout, objects);
        mObjects = objects;
        mUseHint = useHint;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return mUseHint && count > 0 ? count - 1 : count;
    }

    /**
     * The position of the hint, the last entry of the list.
     */
    public int getHintPosition() {
        return mObjects.size() - 1;
    }
}
