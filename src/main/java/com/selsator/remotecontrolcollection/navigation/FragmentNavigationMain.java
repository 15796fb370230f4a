/*
 * Builds and runs the main navigation drawer: six fixed top-level rows plus two collapsible lists,
 * one of devices and one of remotes, filled from the application object. onCreateView inflates the
 * layout and gives the fixed rows one shared click listener and one touch listener. It then fills
 * both lists, collapses them, and re-highlights the row whose id the activity last stored. Clicks
 * on any row go through onNavigationItemClicked, which toggles a list, opens a content screen
 * through the activity and closes the drawer, or selects a device or remote by checking which
 * container holds the clicked row. While the fragment is started it is registered for device
 * updates, and each update rebuilds the device list on the UI thread.
 */
package com.selsator.remotecontrolcollection.navigation;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MainActivity;
import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.device.Device;
import com.selsator.remotecontrolcollection.device.DeviceChangedReceiver;
import com.selsator.remotecontrolcollection.device.FragmentDevices;
import com.selsator.remotecontrolcollection.helper.UiHelper;
import com.selsator.remotecontrolcollection.info.FragmentHelp;
import com.selsator.remotecontrolcollection.info.FragmentInfo;
import com.selsator.remotecontrolcollection.remote.Remote;
import com.selsator.remotecontrolcollection.upgrade.FragmentUpgrade;

import java.util.ArrayList;

public class FragmentNavigationMain extends Fragment implements DeviceChangedReceiver {

    MobileApp app;

    View navigationFragment;
    LinearLayout containerDevices, containerRemotes;
    RelativeLayout itemDevices, itemRemotes;
    View.OnClickListener onNavigationItemClickedListener;
    View.OnTouchListener onNavigationItemTouchedListener;
    /**
     * Holds only the fixed top-level rows. Whether a clicked view is in this list decides if the
     * highlight moves to it; device and remote rows are never added.
     */
    ArrayList<View> navigationItems = new ArrayList<>();

    /**
     * The getters below read children by these positions, so a row layout must keep icon, text and
     * indicator in this order as direct children.
     */
    private static final int CHILD_INDEX_ICON = 0;
    private static final int CHILD_INDEX_TEXT = 1;
    private static final int CHILD_INDEX_INDICATOR = 2;

    public FragmentNavigationMain(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before setupNavigation, because refreshDevices and refreshRemotes read their
        // lists from it.
        app = (MobileApp) getActivity().getApplication();
        navigationFragment = inflater.inflate(R.layout.fragment_navigation_main, container, false);
        setupNavigation();
        // Runs after setup so the stored id can be looked up among the inflated rows.
        restoreNaviagtion();
        return navigationFragment;
    }

    private void setupNavigation(){
        Log.d("rcc", "Setting up navigation");

        onNavigationItemClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View itemClicked) {
                onNavigationItemClicked(itemClicked);
            }
        };

        onNavigationItemTouchedListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and up leave the background as it is; any other action, such as a move or
                // cancel, resets it to the normal colour. Returning false lets the view's normal
                // handling run, so the click listener still fires.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        // any other touch action resets the highlight
                        v.setBackgroundColor(getResources().getColor(R.color.navigation_item));
                        break;
                }
                return false;
            }
        };

        itemDevices = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemDevices);
        itemRemotes = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemRemotes);
        RelativeLayout itemUpgrade = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemUpgrade);
        RelativeLayout itemInfo = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemInfo);
        RelativeLayout itemHelp = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemHelp);
        RelativeLayout itemSettings = (RelativeLayout) navigationFragment.findViewById(R.id.mainNavigationItemSettings);

        navigationItems.add(itemDevices);
        navigationItems.add(itemRemotes);
        navigationItems.add(itemUpgrade);
        navigationItems.add(itemInfo);
        navigationItems.add(itemHelp);
        navigationItems.add(itemSettings);

        // Every fixed row shares the same two listener instances; the click handler tells rows
        // apart by view id.
        for (View item : navigationItems){
            item.setOnClickListener(onNavigationItemClickedListener);
            item.setOnTouchListener(onNavigationItemTouchedListener);
        }

        containerDevices = (LinearLayout) navigationFragment.findViewById(R.id.mainNavigationDevicesContainer);
        containerRemotes = (LinearLayout) navigationFragment.findViewById(R.id.mainNavigationRemotesContainer);

        // add items to container
        refreshDevices();
        refreshRemotes();

        // The hide calls act only when a container is visible, so a container that starts hidden
        // in the layout is left untouched.
        hideDeviceList();
        hideRemotesList();
    }

    public void restoreNaviagtion(){
        int lastNavigationId = ((MainActivity)getActivity()).getLastNavigationId();
        // Zero or negative ids mean nothing was stored. For example, a device row has no id (-1),
        // so after a device click nothing is restored. A stored id that is not in the current view
        // tree is skipped by the null check.
        if (lastNavigationId > 0){
            View lastNavigationItem = navigationFragment.findViewById(lastNavigationId);
            if (lastNavigationItem != null){
                setNavigationItemSelected(lastNavigationItem, true);
            }
        }
    }

    public void refreshNavigationItems(){
        // Posts the rebuild to the UI thread, so this can be called from any thread while views
        // are only touched there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDevices();
                refreshRemotes();
            }
        });
    }

    public void refreshDevices(){
        try {
            // Rebuilds from scratch: clear, sort devices by last seen, add one row per device,
            // then add the add-device row last. An exception is caught and printed, which can
            // leave the container partly filled.
            containerDevices.removeAllViews();
            app.getDevices().sortByLastSeen();
            for (Device d : app.getDevices().getDeviceList()){
                containerDevices.addView(buildNavigationItem(d));
            }

            // add device button
            String title = getString(R.string.devicecs_add);
            Drawable icon = getResources().getDrawable(R.drawable.ic_add_black_48dp);

            // Built with no indicator, so the row shows no arrow. Its fixed id sends its clicks to
            // the device screen branch.
            NavigationItem addDeviceNavigationItem = new NavigationItem(getActivity(), title, icon, null);
            addDeviceNavigationItem.setId(R.id.mainNavigationItemDevicesAdd);
            addDeviceNavigationItem.setOnClickListener(onNavigationItemClickedListener);
            containerDevices.addView(addDeviceNavigationItem);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void refreshRemotes(){
        // Unlike the device list, there is no catch here and no trailing add row.
        containerRemotes.removeAllViews();
        for (Remote r: app.getRemotes().getRemotesList()) {
            containerRemotes.addView(buildNavigationItem(r));
        }
    }

    private NavigationItem buildNavigationItem(Device device){
        String title = device.getName();
        Drawable icon = device.getConnectionIcon(getActivity());

        NavigationItem navigationItem = new NavigationItem(getActivity(), title, icon, null);
        navigationItem.setOnClickListener(onNavigationItemClickedListener);
        // Device rows get no id. The IP in the tag is what the click handler reads back, after
        // identifying the row by its parent container.
        navigationItem.setTag(device.getIp());

        return navigationItem;
    }

    private NavigationItem buildNavigationItem(Remote remote){
        String title = remote.getName();
        // mutate gives the drawable its own state, so changes to this row's icon do not affect
        // other users of the same resource.
        Drawable icon = remote.getIcon().mutate();
        Drawable indicator = remote.getIndicatorIcon(getActivity());

        NavigationItem navigationItem = new NavigationItem(getActivity(), title, icon.mutate(), indicator);
        navigationItem.setOnClickListener(onNavigationItemClickedListener);
        // The remote's id becomes the view id. The click handler passes it to showRemote, which
        // uses it as a position in the remotes list.
        navigationItem.setId(remote.getId());

        return navigationItem;
    }

    public void toggleDeviceList(){
        if (isDevicesContainerOpen()){
            hideDeviceList();
        } else {
            showDeviceList();
        }
    }

    public void showDeviceList(){
        // The visibility guard keeps repeated calls from running the expand and the indicator turn
        // a second time.
        if (!isDevicesContainerOpen()){
            UiHelper.expandView(containerDevices);
            UiHelper.turnViewUp(getIndicatorFromItem(itemDevices));
        }
    }

    public void hideDeviceList(){
        if (isDevicesContainerOpen()){
            UiHelper.collapseView(containerDevices);
            UiHelper.turnViewDown(getIndicatorFromItem(itemDevices));
        }
    }

    private boolean isDevicesContainerOpen(){
        // Only VISIBLE counts as open; INVISIBLE and GONE both count as closed.
        if (containerDevices.getVisibility() == View.VISIBLE) {
            // Its visible
            return true;
        } else {
            // Either gone or invisible
            return false;
        }
    }

    public void toggleRemotesList(){
        if (isRemotesContainerOpen()){
            hideRemotesList();
        } else {
            showRemotesList();
        }
    }

    public void showRemotesList(){
        // The same guard pattern as the device list, applied to the remotes container and its
        // row's indicator.
        if (!isRemotesContainerOpen()){
            UiHelper.expandView(containerRemotes);
            UiHelper.turnViewUp(getIndicatorFromItem(itemRemotes));
        }
    }

    public void hideRemotesList(){
        if (isRemotesContainerOpen()){
            UiHelper.collapseView(containerRemotes);
            UiHelper.turnViewDown(getIndicatorFromItem(itemRemotes));
        }
    }

    private boolean isRemotesContainerOpen(){
        return (containerRemotes.getVisibility() == View.VISIBLE);
    }

    public void showRemote(int id){
        // The id is used as a list position, so id 2 selects the third remote in the list.
        Remote remote = app.getRemotes().getRemotesList().get(id);
        app.showRemote(remote);
        closeNavigation();
    }

    private ImageView getIconFromItem(View navigationItem){
        ImageView icon = null;

        ViewGroup navigationItemView = (ViewGroup) navigationItem;
        // Each getter checks the child count first and returns null when the row is too short. For
        // example, a row with two children gives null from getIndicatorFromItem. The cast throws
        // if the child at that position is another view type.
        if (navigationItemView.getChildCount() > 0) {
            icon = (ImageView) navigationItemView.getChildAt(CHILD_INDEX_ICON);
        }

        return icon;
    }

    private TextView getTextFromItem(View navigationItem){
        TextView text = null;

        ViewGroup navigationItemView = (ViewGroup) navigationItem;
        if (navigationItemView.getChildCount() > 1) {
            text = (TextView) navigationItemView.getChildAt(CHILD_INDEX_TEXT);
        }

        return text;
    }

    private ImageView getIndicatorFromItem(View navigationItem){
        ImageView indicator = null;

        ViewGroup navigationItemView = (ViewGroup) navigationItem;
        if (navigationItemView.getChildCount() > 2) {
            indicator = (ImageView) navigationItemView.getChildAt(CHILD_INDEX_INDICATOR);
        }

        return indicator;
    }

    private void onNavigationItemClicked(View itemClicked){
        int id = itemClicked.getId();

        // Fixed row ids are checked first. Any other id falls through to the container check
        // below.
        if (id == R.id.mainNavigationItemDevices) {
            toggleDeviceList();
        } else if (id == R.id.mainNavigationItemDevicesAdd) {
            ((MainActivity)getActivity()).showContentFragment(new FragmentDevices(), true);
            closeNavigation();
        } else if (id == R.id.mainNavigationItemRemotes) {
            toggleRemotesList();
        } else if (id == R.id.mainNavigationItemUpgrade) {
            ((MainActivity)getActivity()).showContentFragment(new FragmentUpgrade(), true);
            closeNavigation();
        } else if (id == R.id.mainNavigationItemInfo) {
            ((MainActivity)getActivity()).showContentFragment(new FragmentInfo(), true);
            closeNavigation();
        } else if (id == R.id.mainNavigationItemHelp) {
            ((MainActivity)getActivity()).showContentFragment(new FragmentHelp(), true);
            closeNavigation();
        } else if (id == R.id.mainNavigationItemSettings) {
            ((MainActivity)getActivity()).showSettings();
            closeNavigation();
        } else {
            Log.d("rcc", "Nav item clicked: " + id);

            // check which container the clicked item belongs to
            ViewGroup container = (ViewGroup) itemClicked.getParent();
            if (container.getId() == R.id.mainNavigationDevicesContainer){
                // device selected
                app.getDevices().setCurrentDeviceIP((String) itemClicked.getTag());
                // Storing the IP first makes it the current device; the value returned by this
                // call is not used here.
                app.getDevices().getCurrentDevice(app);
            } else if (container.getId() == R.id.mainNavigationRemotesContainer) {
                showRemote(itemClicked.getId());
            }
        }

        // check if the clicked item was a generic navigation item
        if (navigationItems.contains(itemClicked)){
            // deselect all navigation items
            for (View item: navigationItems) {
                setNavigationItemSelected(item, false);
            }
            setNavigationItemSelected(itemClicked, true);
        }

        // save last navigation selection
        ((MainActivity)getActivity()).setLastNavigationId(itemClicked.getId());
    }

    public void showNavigationItem(int id){
        // Acts as a tap by id, with the same action, highlight change and saved id as a real
        // click.
        View item = navigationFragment.findViewById(id);
        if (item != null) {
            onNavigationItemClicked(item);
        } else {
            Log.e("rcc", "Can't show navigation item, id not found: " + id);
        }
    }

    private void setNavigationItemSelected(View item, boolean selected){
        if (selected){
            item.setBackgroundColor(getResources().getColor(R.color.navigation_item_highlighted));
        } else {
            item.setBackgroundColor(getResources().getColor(R.color.navigation_item));
        }
    }

    private void closeNavigation(){
        ((MainActivity)getActivity()).getDrawerLayout().closeDrawers();
    }

    private void openNavigation(){
        ((MainActivity)getActivity()).getDrawerLayout().openDrawer(((MainActivity)getActivity()).getNavigationFrame());
    }

    /**
     * Registered in onStart and removed in onStop, so device updates reach this fragment only
     * while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        app.getDevices().addUpdateReceiver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getDevices().removeUpdateReceiver(this);
    }

    @Override
    public void onDevicesUpdated() {
        // Refreshes only the device list, posted to the UI thread, so the update can arrive on
        // whichever thread delivers it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDevices();
            }
        });
    }
}
