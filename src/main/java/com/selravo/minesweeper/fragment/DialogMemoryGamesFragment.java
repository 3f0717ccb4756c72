/*
 * Shows a promotional dialog whose title, body, button label and button link all come from
 * Firebase Remote Config. show() adds the fragment through a transaction. onCreateDialog() reads
 * the four values, builds and styles a custom layout, and keeps the link in btnUrl. onClick() then
 * uses that link: the action button schedules a delayed alarm carrying a pending intent from
 * InstalledEventReceiver, logs an Answers event, and opens the link when an app can handle it.
 * Either button dismisses the dialog, so onCreateDialog must have run before any click.
 */
package com.selravo.minesweeper.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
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
import com.selravo.minesweeper.util.DialogUtils;
import com.selravo.minesweeper.util.InstalledEventReceiver;
import com.selravo.minesweeper.util.SnowAspenEventReceiver;

public class DialogMemoryGamesFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Tag for the added fragment; it is the same string the other promo fragment uses.
     */
    private static final String TAG = "DialogPromoGameFragment";
    /**
     * Remote Config keys read in onCreateDialog; the values come from the last activated fetch, or
     * from the defaults set in CustomPromoDialogHelper.
     */
    private static final String TITLE_KEY = "memory_games_title";
    private static final String DESCRIPTION_KEY = "memory_games_description";
    private static final String PLAY_BUTTON_TITLE_KEY = "memory_games_play_button_title";
    private static final String PLAY_BUTTON_LINK_KEY = "memory_games_play_button_link";
    private static final String MEMORY_GAME_PACKAGE_NAME = "com.memory.brain.training.games";
    private static final String EVENT_MESSAGE_GAME_DIALOG_CLICK = "clicks_on_game_dialog";
    /**
     * Set in onCreateDialog and read in onClick, so it stays null until the dialog has been built.
     */
    private String btnUrl;

    public static void show(Activity activity) {
        // A transaction added to an activity that is closing or being recreated would be lost with
        // it, so nothing is shown then.
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            return;
        }

        DialogMemoryGamesFragment mDialog = new DialogMemoryGamesFragment();
        Bundle b = new Bundle();
        mDialog.setArguments(b);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // Being on the back stack lets a back press pop the dialog like any other transaction.
        ft
                .add(mDialog, TAG)
                .addToBackStack(null);
        // Allowing state loss avoids the IllegalStateException a normal commit throws after
        // onSaveInstanceState, for example when this runs from an asynchronous config callback.
        ft.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        btnUrl = mFirebaseRemoteConfig.getString(PLAY_BUTTON_LINK_KEY);
        String titleMessage = mFirebaseRemoteConfig.getString(TITLE_KEY);
        String bodyMessage = mFirebaseRemoteConfig.getString(DESCRIPTION_KEY);
        String playButtonMessage = mFirebaseRemoteConfig.getString(PLAY_BUTTON_TITLE_KEY);

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // The parent is null because the Dialog supplies the container through setContentView.
        View mCustomView = mInflater.inflate(R.layout.custom_memory_games_dialog, null, false);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(mCustomView);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own drawable show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DialogUtils.hideDialogHeaderOnApiLower21(dialog);

        TextView uiActionBtnTv = mCustomView.findViewById(R.id.tv_action);
        uiActionBtnTv.setOnClickListener(this);

        TextView uiCloseBtnTv = mCustomView.findViewById(R.id.tv_close);
        uiCloseBtnTv.setOnClickListener(this);

        uiActionBtnTv.setBackgroundDrawable(ContextCompat
                .getDrawable(getActivity(), R.drawable.onboarding_dialog_background_green));

        // One typeface is loaded from assets each time the dialog is built, then shared by all
        // four text views.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
        TextView uiTitleTv = mCustomView.findViewById(R.id.tv_title);
        TextView uiBodyTv = mCustomView.findViewById(R.id.tv_body);

        uiTitleTv.setTypeface(tf);
        uiBodyTv.setTypeface(tf);
        uiActionBtnTv.setTypeface(tf);
        uiCloseBtnTv.setTypeface(tf);

        uiTitleTv.setText(titleMessage);
        uiBodyTv.setText(bodyMessage);
        uiActionBtnTv.setText(playButtonMessage);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only the action button has work to do; the close button falls through to default and
        // reaches dismiss below.
        switch (v.getId()) {
            case R.id.tv_action:
                String appName = getString(R.string.memory_games_text);
                AlarmManager alarmMng = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP fires 10 minutes after the click and wakes the device if it is asleep.
                alarmMng.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SnowAspenEventReceiver.VERIFY_INSTALL_APP_DELAY_IN_MILLIS,
                        InstalledEventReceiver.pendingIntent(getActivity(), appName, MEMORY_GAME_PACKAGE_NAME));
                // The attribute value joins the display name and the package, e.g. "<name>
                // (com.memory.brain.training.games)".
                Answers.getInstance().logCustom(new CustomEvent(EVENT_MESSAGE_GAME_DIALOG_CLICK)
                        .putCustomAttribute("clicks", appName + " (" + MEMORY_GAME_PACKAGE_NAME + ")"));

                // The alarm and the event above are set even when no link is stored. The
                // resolveActivity check avoids the ActivityNotFoundException that startActivity
                // throws when no app can open the URI.
                if (btnUrl != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(btnUrl));
                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(i);
                    }
                }
                break;

            default:
                break;
        }
        // Runs after either button, so every click closes the dialog.
        dismiss();
    }
}
