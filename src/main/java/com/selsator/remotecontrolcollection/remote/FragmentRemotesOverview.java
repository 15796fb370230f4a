/*
 * Builds the screen that lists the remotes. onCreateView inflates the layout and setupUI wires
 * eight fixed quick tiles and one generated RemoteItem row per remote to a single shared click
 * listener. Every click goes through onRemoteClicked, which reads the clicked view's tag as a
 * remote name, looks it up in the app's Remotes collection and asks the app to show that remote.
 * onResume rebuilds the rows so their lock badges match the current unlock state, then turns full
 * screen off and unlocks the screen orientation. setupUI has to run after inflation because it
 * looks up every view inside remotesFragment.
 */
package com.selsator.remotecontrolcollection.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class FragmentRemotesOverview extends Fragment {

    MobileApp app;
    View remotesFragment;
    LinearLayout containerRemotes;
    View.OnClickListener remoteClicked;
    /**
     * Set to the first remote when the view is created.
     */
    Remote currentRemote;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();
        // get(0) throws IndexOutOfBoundsException if the remotes list is empty, so at least one
        // remote must be registered before this fragment is shown.
        currentRemote = app.getRemotes().getRemotesList().get(0);
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        remotesFragment = inflater.inflate(R.layout.fragment_remotes_overview, container, false);

        setupUI();

        return remotesFragment;
    }

    private void setupUI() {
        containerRemotes = (LinearLayout) remotesFragment.findViewById(R.id.devicesContainer);

        // One listener instance is shared by the quick tiles and every generated row, so all
        // clicks take the same route into onRemoteClicked.
        remoteClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoteClicked(view);
            }
        };

        // The tiles come from the layout; if an id were missing, findViewById would return null
        // and the setOnClickListener calls below would throw.
        RelativeLayout remoteQuick1 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_1);
        RelativeLayout remoteQuick2 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_2);
        RelativeLayout remoteQuick3 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_3);
        RelativeLayout remoteQuick4 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_4);
        RelativeLayout remoteQuick5 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_5);
        RelativeLayout remoteQuick6 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_6);
        RelativeLayout remoteQuick7 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_7);
        RelativeLayout remoteQuick8 = (RelativeLayout) remotesFragment.findViewById(R.id.remote_quick_8);

        remoteQuick1.setOnClickListener(remoteClicked);
        remoteQuick2.setOnClickListener(remoteClicked);
        remoteQuick3.setOnClickListener(remoteClicked);
        remoteQuick4.setOnClickListener(remoteClicked);
        remoteQuick5.setOnClickListener(remoteClicked);
        remoteQuick6.setOnClickListener(remoteClicked);
        remoteQuick7.setOnClickListener(remoteClicked);
        remoteQuick8.setOnClickListener(remoteClicked);

        // The list is built here and again in onResume, so on first display it is filled twice.
        refreshRemotesList();
    }

    private void refreshRemotesList() {
        // Clearing first keeps repeated calls from appending a second copy of every row.
        containerRemotes.removeAllViews();
        RelativeLayout remoteItem;
        for (Remote remote : app.getRemotes().getRemotesList()) {
            remoteItem = new RemoteItem(getActivity(), remote);
            // The name is the lookup key for onRemoteClicked, so remotes that share a name all
            // open the first match in the list.
            remoteItem.setTag(remote.getName());

            // Register a callback to be invoked when this view is clicked.
            remoteItem.setOnClickListener(remoteClicked);

            // Add the item to the container
            containerRemotes.addView(remoteItem);
        }
    }

    public void onRemoteClicked(View view) {
        // A tag that is not a String throws ClassCastException here. A missing or unmatched name
        // gives a null remote, which is passed to showRemote unchanged.
        String remoteName = (String) view.getTag();

        Remote remote = app.getRemotes().getRemoteByName(remoteName);
        app.showRemote(remote);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh icons (like upgrade)
        refreshRemotesList();

        // Switches out of full screen and frees rotation whenever the overview comes back into
        // view.
        UiHelper.toggleFullScreen(false, getActivity());
        UiHelper.unlockScreenOrientation(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
