/*
 * Hosts the remote screens in a child FrameLayout, with the overview as the base and remotes added
 * above it on the child back stack. On creation it shows the overview without a back stack entry,
 * then reopens the remote the activity last recorded. showRemoteFragment names each stacked entry
 * after the fragment's class, which isVisibleRemoteFragment compares against so the visible remote
 * is not added again. The back key pops that stack, and stopping the fragment leaves full screen
 * and unlocks orientation.
 */
package com.selsator.remotecontrolcollection.remote;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class FragmentRemotes extends Fragment {

    MobileApp app;
    View remotesFragment;

    FrameLayout remotesFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();

        remotesFragment = inflater.inflate(R.layout.fragment_remotes, container, false);

        setupUI();

        return remotesFragment;
    }

    private void setupUI() {
        remotesFrame = (FrameLayout) remotesFragment.findViewById(R.id.mainRemoteFrame);

        showRemoteFragment(new FragmentRemotesOverview(), false);

        // REMOTE_OVERVIEW means the overview is all that is needed; any other id is reopened
        // through the app.
        int lastRemoteId = ((MainActivity) getActivity()).getLastRemoteId();
        if (lastRemoteId != Remote.REMOTE_OVERVIEW) {
            Log.d("", "Restoring the last remote");
            app.showRemote(app.getRemotes().getRemoteById(lastRemoteId));
        }
    }

    /**
     * Asks for storage write access with request code 0; the answer is delivered to the activity.
     */
    public void checkPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.w(getClass().getSimpleName(), "WRITE_EXTERNAL_STORAGE permission not granted");
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0
            );
        }
    }

    private void setupKeyEventListener() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // acts on the key's release only, as the activity's own back handling does
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d("", "Back key event captured, child stack is " + getChildFragmentManager().getBackStackEntryCount());
                    // Consumes back only when a remote is stacked; otherwise it returns false so
                    // the activity handles it.
                    if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                        getChildFragmentManager().popBackStack();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Asking for the overview while something is stacked pops the top entry instead of adding a
     * new one. Asking for the class already on top does nothing. With two or more entries, one is
     * popped before the add, so this method keeps the child stack at two entries or fewer.
     */
    public void showRemoteFragment(Fragment fragment, boolean addToBackStack) {

        Log.d("", "showRemoteFragment: " + fragment.getClass().getName() + " Stack: " + getChildFragmentManager().getBackStackEntryCount());
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            if (fragment.getClass() == FragmentRemotesOverview.class) {
                getChildFragmentManager().popBackStack();
                return;
            } else {
                if (isVisibleRemoteFragment(fragment)) {
                    return;
                }
            }
        }

        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter_pop, R.anim.exit_pop);

        if (addToBackStack) {
            fragmentTransaction.add(R.id.mainRemoteFrame, fragment);
            // The entry name is the class name that isVisibleRemoteFragment matches.
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        } else {
            // replace removes every fragment in the frame and tags the new one with its class
            // name.
            fragmentTransaction.replace(R.id.mainRemoteFrame, fragment, fragment.getClass().getName());
        }

        // Allows the commit after state is saved, at the cost of the transaction possibly being
        // lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Same flow on the activity's fragment manager with unnamed back stack entries; errors are
     * logged instead of thrown.
     */
    public void showRemoteFragmentOld(Fragment fragment, boolean addToBackStack) {
        try {

            Log.d("", "showRemoteFragment: " + fragment.getClass().getName());
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (isVisibleRemoteFragment(fragment)) {
                    return;
                } else if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    if (fragment.getClass() == FragmentRemotesOverview.class) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return;
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter_pop, R.anim.exit_pop);

            if (addToBackStack) {
                fragmentTransaction.add(R.id.mainRemoteFrame, fragment);
                fragmentTransaction.addToBackStack(null);
            } else {
                fragmentTransaction.replace(R.id.mainRemoteFrame, fragment);
            }

            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e("", "Error while showing remote fragment:");
            e.printStackTrace();
        }
    }

    /**
     * Matches only entries added with a class-name back stack name; an empty stack, as with the
     * overview shown by replace, gives false.
     */
    public boolean isVisibleRemoteFragment(Fragment fragment) {
        Log.d("", "isVisibleRemoteFragment count: " + getChildFragmentManager().getBackStackEntryCount());
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry topBackStackEntry = getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1);
            Log.d("", "isVisibleRemoteFragment class: " + topBackStackEntry.getName());
            if (fragment.getClass().getName().equals(topBackStackEntry.getName())) {
                Log.d("", "isVisibleRemoteFragment: true");
                return true;
            }
        }
        Log.d("", "isVisibleRemoteFragment: false");
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener and focus are set again on every resume.
        setupKeyEventListener();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes the full screen and orientation lock that the presenter sets in its onResume.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
    }
}
