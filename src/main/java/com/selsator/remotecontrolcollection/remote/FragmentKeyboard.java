/*
 * Shows two keyboard pages in a ViewPager, opens the soft keyboard on each resume and watches
 * layout changes to tell when the keyboard closes. Once the keyboard has been seen open and then
 * closes, the layout listener calls app.showRemote(null). The listener is kept in a field so
 * onDestroyView can remove that same instance.
 */
package com.selsator.remotecontrolcollection.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class FragmentKeyboard extends Fragment {

    MobileApp app;
    Remote currentRemote;

    View keyboardFragment;

    int screenHeightDip;
    int screenWidthDip;

    ViewPager viewPager;

    boolean keyboardVisible = false;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();

        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard, container, false);
        setupUI();

        // Takes the remote at index 1 of the app's list, whose unlock state is checked on each
        // resume.
        currentRemote = app.getRemotes().getRemotesList().get(1);

        return keyboardFragment;
    }

    private void setupUI() {
        viewPager = (ViewPager) keyboardFragment.findViewById(R.id.viewPager);
        FragmentPagerAdapter adapterViewPager = new FragmentPagerAdapter(getChildFragmentManager()) {
            // Each page fragment is created once with the adapter, and getItem returns the same
            // instance for its position; positions other than 0 and 1 give null, which matches the
            // count of 2.
            FragmentKeyboardDefault keyboardDefault = new FragmentKeyboardDefault();
            FragmentKeyboardAdvanced keyboardAdvanced = new FragmentKeyboardAdvanced();

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return keyboardDefault;
                    case 1:
                        return keyboardAdvanced;
                    default:
                        return null;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.keyboard_send_general);
                    case 1:
                        return getString(R.string.keyboard_send_advances);
                    default:
                        return null;
                }
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        viewPager.setAdapter(adapterViewPager);
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    int heightDiff = viewPager.getRootView().getHeight() - viewPager.getHeight();
                    // Uses the same one-third height test as the desktop pad; the close action
                    // requires an earlier visible state, so a first layout without the keyboard
                    // does nothing.
                    if (heightDiff * 100 / getActivity().getResources().getDisplayMetrics().heightPixels > 33) {
                        if (!keyboardVisible) {
                            keyboardVisible = true;
                        }
                    } else {
                        if (keyboardVisible) {
                            keyboardVisible = false;
                            app.showRemote(null);
                        }
                    }
                } catch (Exception ex) { }
            }
        });
    }

    // check if the current remote is unlocked
    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /*
     *
     * activity stuff
     *
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume leaves fullscreen and shows the keyboard, and the layout listener then sees
        // it open.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());
        UiHelper.showKeyboard(getActivity());
        checkLicense(currentRemote);

        app.getHints().showHint(HintHelper.HINT_KEYBOARD_ADVANCED, 4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the pager has left the window by now, so the window's own observer holds the listener
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

}
