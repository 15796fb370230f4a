/*
 * Lets the user enter an unlock code, lists optional ways to get one, and reports the outcome of
 * activating a code. setupUI wires the toolbar action button and then fills in the hint, the icon
 * and the list. When no code is active, the button calls checkUnlockCode. That method checks the
 * text locally and passes it, together with a main-looper Handler, to the app's upgrades object.
 * That object answers with a message holding an int result, and the result selects an error or
 * success dialog. onResume asks for the phone-state permission whenever it is not yet granted.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.helper.UpgradeHelper;
import com.selsator.remotecontrolcollection.remote.FragmentRemotes;
import com.selsator.remotecontrolcollection.remote.Remote;

public class FragmentUpgradeCode extends Fragment {

    MobileApp app;

    View upgradeFragment;
    LinearLayout containerUpgrades;

    RelativeLayout mainToolbarActionButton;
    ImageView mainToolbarActionButtonIcon;

    EditText upgradeCode;

    public FragmentUpgradeCode() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();

        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade_code, container, false);
        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());

        return upgradeFragment;
    }

    /**
     * The permission is only requested when the check fails. The request code 0 goes to the
     * hosting activity, which receives the result callback.
     */
    private void checkPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.w(getClass().getSimpleName(), "READ_PHONE_STATE permission not granted");

            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{"android.permission.READ_PHONE_STATE"},
                    0);
        }
    }

    /**
     * Setup all elements of the UI
     */
    private void setupUI() {
        containerUpgrades = (LinearLayout) upgradeFragment.findViewById(R.id.upgradesContainer);

        mainToolbarActionButton = (RelativeLayout) upgradeFragment.findViewById(R.id.mainToolbarActionButton);
        mainToolbarActionButtonIcon = (ImageView) upgradeFragment.findViewById(R.id.mainToolbarActionButtonIcon);
        // One button does two jobs. With an active code it deletes the code and refreshes at once.
        // Otherwise it submits the typed text, and the refresh then happens inside the result
        // handler once the answer arrives.
        mainToolbarActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getUpgrades().getHasActiveUnlockCode()) {
                    app.getUpgrades().removeCurrentUnlockCode();
                    refreshUnlockCode();
                } else {
                    checkUnlockCode();
                }
            }
        });

        upgradeCode = (EditText) upgradeFragment.findViewById(R.id.upgrade_code);

        refreshUnlockCode();
        refreshUpgradesList();
    }

    /**
     * The hint and the icon follow the active-code state. The delete icon matches the button's
     * remove action, and the done icon matches submitting.
     */
    private void refreshUnlockCode() {
        if (app.getUpgrades().getHasActiveUnlockCode()) {
            upgradeCode.setHint(R.string.upgrade_code_hint_active);
            mainToolbarActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_black_48dp));
        } else {
            upgradeCode.setHint(R.string.upgrade_code_hint_inactive);
            mainToolbarActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_black_48dp));
        }
    }

    /**
     * Refresh the items listed on the UI
     */
    private void refreshUpgradesList() {
        // The container is cleared first, so calling this again does not duplicate items.
        containerUpgrades.removeAllViews();

        // facebook
        if (FirebaseRemoteConfig.getInstance().getBoolean("GET_CODE_FACEBOOK_ENABLED")) {
            UpgradeCodeItem upgradeCodeItem = new UpgradeCodeItem(getActivity());
            upgradeCodeItem.setTitle(getString(R.string.upgrade_code_facebook_title));
            upgradeCodeItem.setDescription(getString(R.string.upgrade_code_facebook_description));
            // This item gets no intent; only the following two items are given one.
            upgradeCodeItem.setDays(7);
            upgradeCodeItem.initializeView();

            containerUpgrades.addView(upgradeCodeItem);
        }

        // google plus
        if (FirebaseRemoteConfig.getInstance().getBoolean("GET_CODE_GOOGLE_PLUS_ENABLED")) {
            UpgradeCodeItem upgradeCodeItem = new UpgradeCodeItem(getActivity());
            upgradeCodeItem.setTitle(getString(R.string.upgrade_code_google_title));
            upgradeCodeItem.setDescription(getString(R.string.upgrade_code_google_description));
            upgradeCodeItem.setDays(7);

            // intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://beta.controller-app.example"));
            upgradeCodeItem.setIntent(intent);

            upgradeCodeItem.initializeView();
            containerUpgrades.addView(upgradeCodeItem);
        }

        // translate
        if (FirebaseRemoteConfig.getInstance().getBoolean("GET_CODE_TRANSLATE_ENABLED")) {
            UpgradeCodeItem upgradeCodeItem = new UpgradeCodeItem(getActivity());
            upgradeCodeItem.setTitle(getString(R.string.upgrade_code_translate_title));
            upgradeCodeItem.setDescription(getString(R.string.upgrade_code_translate_description));
            // 999 is above the 365 cutoff in UpgradeCodeItem, so the count shows ∞ instead of a
            // number.
            upgradeCodeItem.setDays(999);

            // intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A mailto URI with ACTION_VIEW opens an email app addressed to that contact.
            intent.setData(Uri.parse("mailto:contact@controller-app.example"));
            upgradeCodeItem.setIntent(intent);

            upgradeCodeItem.initializeView();
            containerUpgrades.addView(upgradeCodeItem);
        }
    }

    private void checkUnlockCode() {
        String codeString = upgradeCode.getText().toString();

        // check device id
        if (codeString.equals("deviceid")) {
            DataHelper.copyToClipboard("Device ID", DataHelper.getDeviceId(app), app);
            UiHelper.showToast("Device ID copied to clipboard", getActivity());
            return;
        }

        // handle code
        if (UpgradeHelper.isValidUnlockCode(codeString)) {
            // create approve handler
            Handler approveHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle resultBundle = msg.getData();
                    // Bundle.getInt returns 0 when the key is absent, so a message without
                    // "code_result" is handled like result 0, the invalid-code dialog.
                    int code = resultBundle.getInt("code_result");
                    // Negative results skip every dialog but still reach refreshUnlockCode. Values
                    // with no case (4, 6, or above 8) also show nothing. For example, result 7
                    // first navigates to the remotes overview and then shows the pro-activated
                    // dialog.
                    if (code > -1) {
                        // parse error / success
                        switch (code) {
                            case 0:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_invalid), getActivity());
                                break;
                            case 1:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_expired), getActivity());
                                break;
                            case 2:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_trial_used), getActivity());
                                break;
                            case 3:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_code_limit_reached), getActivity());
                                break;
                            case 8:
                                UiHelper.showDialog(getString(R.string.dialog_error), getString(R.string.error_unknown), getActivity());
                                break;

                            case 7:
                                // Navigation happens before the dialog is shown, and the dialog is
                                // still built with getActivity(), the hosting MainActivity.
                                returnToRemotesOverview();
                                UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.upgrade_pro_activated), getActivity());
                                break;
                            case 5:
                                returnToRemotesOverview();
                                UiHelper.showDialog(getString(R.string.dialog_success), getString(R.string.upgrade_trial_activated), getActivity());
                                break;
                        }
                    }
                    // Runs for every result, so the hint and icon reflect whether the activation
                    // left an active code.
                    refreshUnlockCode();
                }
            };
            app.getUpgrades().activateUnlockCode(codeString, approveHandler);
        } else {
            upgradeCode.setError(getString(R.string.error_code_invalid));
        }
    }

    /**
     * Selects the remote overview as the last remote, shows FragmentRemotes, and marks the remotes
     * navigation item. This puts the user back on the main list after a successful activation.
     */
    public void returnToRemotesOverview() {
        ((MainActivity)getActivity()).setLastRemoteId(Remote.REMOTE_OVERVIEW);
        ((MainActivity)getActivity()).showContentFragment(new FragmentRemotes(), true);
        ((MainActivity)getActivity()).setLastNavigationId(R.id.mainNavigationItemRemotes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission check repeats on each resume, so a grant that was denied or revoked is
        // asked for again.
        checkPermissions();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public  void onStop() {
        super.onStop();
    }

}
