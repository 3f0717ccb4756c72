/*
 * Shows a dialog with a slider for a SeekBarDialogPreference and writes the chosen value back when
 * the user confirms. The preference's min-to-max range is mapped onto a zero-based SeekBar.
 * onBindDialogView copies the bounds, value and suffix from the preference into fields.
 * onDialogClosed later reads the SeekBar and adds the stored minimum back to rebuild the real
 * value.
 */
package com.selravo.minesweeper.components;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.selravo.minesweeper.R;

public class SeekBarPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    private int mMinProgress;
    private int mMaxProgress;
    private int mProgress;
    private CharSequence mProgressTextSuffix;

    private TextView mProgressText;
    private SeekBar mSeekBar;

    /**
     * Only the preference key goes in the arguments; the base dialog class uses it to look up the
     * preference through its target fragment.
     */
    public static SeekBarPreferenceDialogFragment newInstance(String key) {
        SeekBarPreferenceDialogFragment fragment = new SeekBarPreferenceDialogFragment();

        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        SeekBarDialogPreference pref = getSeekBarPreference();
        mMinProgress = pref.getMinProgress();
        mMaxProgress = pref.getMaxProgress();
        mProgress = pref.getProgress();
        mProgressTextSuffix = pref.getProgressTextSuffix();

        TextView dialogMessageText = view.findViewById(R.id.text_dialog_message);
        dialogMessageText.setText(pref.getDialogMessage());

        mProgressText = view.findViewById(R.id.text_progress);

        mSeekBar = view.findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The SeekBar reports offsets from zero, so the minimum is added back: with min
                // 100 and the slider at 300, the label reads 400 plus the suffix, if any.
                String t = String.valueOf(progress + mMinProgress);
                mProgressText.setText(mProgressTextSuffix == null ? t : t.concat(mProgressTextSuffix.toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Max is set before progress because SeekBar clamps progress to its current max; e.g. min
        // 100, max 1000 and value 400 give max 900 and progress 300.
        mSeekBar.setMax(mMaxProgress - mMinProgress);
        mSeekBar.setProgress(mProgress - mMinProgress);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Converts the offset back to the preference's scale; the value is stored only if the
            // preference's change listener accepts it.
            int progress = mSeekBar.getProgress() + mMinProgress;

            SeekBarDialogPreference pref = getSeekBarPreference();
            if (pref.callChangeListener(progress)) {
                pref.setProgress(progress);
            }
        }
    }

    private SeekBarDialogPreference getSeekBarPreference() {
        return (SeekBarDialogPreference) getPreference();
    }

}
