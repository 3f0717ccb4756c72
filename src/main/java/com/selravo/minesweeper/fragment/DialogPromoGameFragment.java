/*
 * Shows a promotional dialog for one hard-coded game, with its texts and button link read from
 * Firebase Remote Config. onCreateDialog() fills a custom layout and stores the link in btnUrl.
 * onClick() uses that link. Unlike the memory-games dialog, the whole action branch, including the
 * delayed alarm from SnowAspenEventReceiver and the Answers event, runs only when btnUrl is
 * non-null.
 */
package com.selravo.minesweeper.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selravo.minesweeper.R;
import com.selravo.minesweeper.util.SnowAspenEventReceiver;
import com.selravo.minesweeper.util.Util;

public class DialogPromoGameFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "DialogPromoGameFragment";
    private String btnUrl;

    public static void show(Activity activity) {
        // The arguments bundle is empty; everything the dialog shows is read from Remote Config.
        DialogPromoGameFragment mDialog = new DialogPromoGameFragment();
        Bundle b = new Bundle();
        mDialog.setArguments(b);
        // DialogFragment.show commits normally, so calling this after the activity has saved its
        // state throws IllegalStateException. There is also no check here for a finishing
        // activity.
        mDialog.show(activity.getFragmentManager(), TAG);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Keys are inline literals; their values come from the last activated fetch, or from the
        // XML defaults.
        btnUrl = mFirebaseRemoteConfig.getString("snow_aspen_play_button_link");
        String titleText = mFirebaseRemoteConfig.getString("snow_aspen_title");
        String descriptionText = mFirebaseRemoteConfig.getString("snow_aspen_description");
        String buttonText = mFirebaseRemoteConfig.getString("snow_aspen_play_button_title");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.custom_promo_game_dialog, null, false);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(v);

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The same header-hiding call the memory dialog makes through DialogUtils, here made
        // through Util.
        Util.hideDialogHeaderOnApiLower21(dialog);

        TextView uiActionBtnTv = v.findViewById(R.id.tv_action);
        uiActionBtnTv.setOnClickListener(this);

        TextView uiCloseBtnTv = v.findViewById(R.id.tv_close);
        uiCloseBtnTv.setOnClickListener(this);

        uiActionBtnTv.setBackgroundDrawable(ContextCompat
                .getDrawable(getActivity(), R.drawable.onboarding_dialog_background_green));

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
        TextView uiTitleTv = v.findViewById(R.id.tv_title);
        TextView uiBodyTv = v.findViewById(R.id.tv_body);

        uiTitleTv.setTypeface(tf);
        uiBodyTv.setTypeface(tf);
        uiActionBtnTv.setTypeface(tf);
        uiCloseBtnTv.setTypeface(tf);

        uiTitleTv.setText(titleText);
        uiBodyTv.setText(descriptionText);
        uiActionBtnTv.setText(buttonText);

        return dialog;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_action:
                // Without a link, the action button skips the alarm and the logging as well, and
                // only dismisses.
                if (btnUrl != null) {
                    String appName = "Snowboard Party: Aspen";
                    String pName = "com.torverel.snowboardpartyaspen";
                    AlarmManager alarmMng = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    // 10 minutes after the click. RTC_WAKEUP fires even if the device is asleep.
                    alarmMng.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SnowAspenEventReceiver.VERIFY_INSTALL_APP_DELAY_IN_MILLIS,
                            SnowAspenEventReceiver.pendingIntent(getActivity()));
                    // Here the attribute name carries "app (package)" and the value is "click",
                    // the reverse of the memory dialog's layout.
                    Answers.getInstance()
                            .logCustom(new CustomEvent("snow_aspen").putCustomAttribute(appName + " (" + pName + ")", "click"));
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(btnUrl));
                    // Skips the launch when no installed app can handle the URI, which would
                    // otherwise throw ActivityNotFoundException.
                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(i);
                    }
                }
                break;

            default:
                break;
        }
        // Reached by both buttons, so any click closes the dialog.
        dismiss();
    }
}
