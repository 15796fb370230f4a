/*
 * Lists purchasable upgrades as UpgradeIapItem rows: the premium upgrade first, then locked
 * remotes. setupUI finds the container and calls refreshUpgradesList once. That method clears the
 * container and then adds only items that have a non-null price. When billing is unsupported it
 * shows a toast and leaves the list empty.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.remote.Remote;

public class FragmentUpgradeIap extends Fragment {

    MobileApp app;

    View upgradeFragment;
    LinearLayout containerUpgrades;

    public FragmentUpgradeIap() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();

        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade_iap, container, false);
        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());

        return upgradeFragment;
    }

    /**
     * Setup all elements of the UI
     */
    private void setupUI() {
        containerUpgrades = (LinearLayout) upgradeFragment.findViewById(R.id.upgradesContainer);
        refreshUpgradesList();
    }

    /**
     * Refresh the items listed on the UI
     */
    private void refreshUpgradesList() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        containerUpgrades.removeAllViews();

        // Returns before adding anything, so the screen shows only the toast message.
        if (!app.getUpgrades().isBillingSupported()) {
            UiHelper.showToast(getString(R.string.error_iap_not_supported), getActivity());
            return;
        }

        // The premium row appears only while it is not unlocked and getPrice is non-null. Without
        // a price, the row would have nothing to show in its price field.
        if (!app.getUpgrades().getPremiumUpgrade().isUnlocked(app)
                && app.getUpgrades().getPremiumUpgrade().getPrice() != null) {
            containerUpgrades.addView(new UpgradeIapItem(getActivity(), app.getUpgrades().getPremiumUpgrade()));
        }

        // Remotes appear in the order getLockedRemotes returns them. A remote is added only if it
        // has a price and isIncluded is true.
        for (Remote remote : app.getRemotes().getLockedRemotes(app)) {
            if (remote.getPrice() != null
                    && remote.isIncluded()) {
                containerUpgrades.addView(new UpgradeIapItem(getActivity(), remote));
            }
        }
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
