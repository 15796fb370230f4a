/*
 * Shows the upgrade entry screen, which has two cards, one for in-app purchase and one for
 * entering an unlock code. Tapping a card replaces the main content with the matching sub-screen.
 * onCreateView inflates the layout and then calls setupUI, which wires the cards and hides the
 * purchase card when billing is unavailable. It also records a screen view. onResume leaves
 * fullscreen and frees the screen orientation.
 */
package com.selsator.remotecontrolcollection.upgrade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class FragmentUpgrade extends Fragment {

    MobileApp app;

    View upgradeFragment;

    View cardIap;
    View cardCode;

    public FragmentUpgrade() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // app must be set before setupUI runs, because setupUI asks the upgrades object whether
        // billing is supported.
        app = (MobileApp) getActivity().getApplication();

        upgradeFragment = inflater.inflate(R.layout.fragment_upgrade, container, false);
        setupUI();
        app.getAnalytics().trackScreenView(getClass().getName());

        return upgradeFragment;
    }

    /**
     * Setup all elements of the UI
     */
    private void setupUI() {
        cardIap = upgradeFragment.findViewById(R.id.upgradeCardIap);
        cardCode = upgradeFragment.findViewById(R.id.upgradeCardCode);

        // Each card keeps the upgrade navigation item selected after swapping the content, so the
        // navigation state still points at this section.
        cardIap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showContentFragment(new FragmentUpgradeIap(), true);
                ((MainActivity)getActivity()).setLastNavigationId(R.id.mainNavigationItemUpgrade);
            }
        });

        cardCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showContentFragment(new FragmentUpgradeCode(), true);
                ((MainActivity)getActivity()).setLastNavigationId(R.id.mainNavigationItemUpgrade);
            }
        });

        // With billing unsupported, only the unlock-code card stays visible.
        if (!app.getUpgrades().isBillingSupported()) {
            cardIap.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning here from a fullscreen or orientation-locked screen
        // restores the normal window.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
    }

}
