/*
 * Holds one int preference bounded by the Util long-touch constants, with a text suffix; the
 * getters expose the bounds, the value and the suffix to a dialog. When the preference starts, a
 * persisted value takes precedence over the XML default. Every setProgress both persists the value
 * and calls notifyChanged so the shown state refreshes.
 */
package com.selravo.minesweeper.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.selravo.minesweeper.util.Util;

/**
 * An int preference chosen with a seek bar in SeekBarPreferenceDialogFragment.
 */
public class SeekBarDialogPreference extends DialogPreference {

    private int mMinProgress = Util.MIN_LONG_TOUCH;
    private int mMaxProgress = Util.MAX_LONG_TOUCH;
    private int mProgress = Util.DEFAULT_LONG_TOUCH;
    private CharSequence mProgressTextSuffix = " ms";

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default in XML falls back to Util.DEFAULT_LONG_TOUCH.
        return a.getInt(index, Util.DEFAULT_LONG_TOUCH);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A null or non-Integer default makes the current mProgress the fallback when nothing has
        // been persisted yet.
        setProgress(getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : mProgress));
    }

    public int getMinProgress() {
        return mMinProgress;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public int getProgress() {
        return mProgress;
    }

    public CharSequence getProgressTextSuffix() {
        return mProgressTextSuffix;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        persistInt(progress);
        notifyChanged();
    }
}
