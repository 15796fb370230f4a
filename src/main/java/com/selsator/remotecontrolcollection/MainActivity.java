package com.selsator.remotecontrolcollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.navigation.FragmentNavigationMain;
import com.selsator.remotecontrolcollection.remote.FragmentRemotes;
import com.selsator.remotecontrolcollection.remote.Remote;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The one activity: a drawer holding the content frame and the navigation frame. It starts the
 * app, forwards its lifecycle to MobileApp and shows the content fragments.
 */
public class MainActivity extends FragmentActivity {

    MobileApp app;

    DrawerLayout drawerLayout;
    View navigationFrame;

    int lastNavigationId = 0;
    /**
     * Until a shortcut sets it, the remotes screen starts at the overview.
     */
    int lastRemoteId = Remote.REMOTE_OVERVIEW;

    /**
     * Watch messages that ListenerService rebroadcasts locally, received while this activity lives.
     */
    BroadcastReceiver wearMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The watch message arrives as text in the "message" extra.
            onWearMessage(intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MobileApp) getApplication();
        // MobileApp is set up before any fragment exists, because showRemoteFromIntent below
        // already reads its remotes.
        app.initialize(this);

        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.mainDrawerLayout);
        navigationFrame = findViewById(R.id.mainNavigationFrame);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This runs only on a fresh start. After a recreation the fragment manager restores both
        // frames itself, and replacing them would throw away their state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mainNavigationFrame, new FragmentNavigationMain())
                    .replace(R.id.mainContentFrame, new FragmentStart())
                    .commit();
        }

        // The receiver stays registered until onDestroy, so watch messages are handled while
        // paused or stopped too.
        LocalBroadcastManager.getInstance(this).registerReceiver(wearMessageReceiver, new IntentFilter(Intent.ACTION_SEND));
        // A recreated activity has already shown its shortcut's remote. Handling the same intent
        // again would push a second remotes screen.
        if (savedInstanceState == null) {
            showRemoteFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not change getIntent() by itself, so later reads of getIntent() would
        // still see the first launch.
        setIntent(intent);
        showRemoteFromIntent(intent);
    }

    /**
     * Opens the remote that a launcher shortcut names in its data, rcc://remote/<universal name>/;
     * an unknown name opens the overview.
     */
    private void showRemoteFromIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null || !"rcc".equals(data.getScheme()) || !"remote".equals(data.getHost())) {
            return;
        }
        Remote remoteToShow = null;
        // The last remote with a matching name wins. A URI with no path gives a null last segment,
        // which matches nothing.
        for (Remote remote : app.getRemotes().getRemotesList()) {
            if (remote.getUniversalName().equals(data.getLastPathSegment())) {
                remoteToShow = remote;
            }
        }
        if (getCurrentContentFragment() == null) {
            // starting: the remotes screen opens the last remote once its view is made
            setLastRemoteId(remoteToShow != null ? remoteToShow.getId() : Remote.REMOTE_OVERVIEW);
            showContentFragment(new FragmentRemotes(), true);
        } else {
            // remoteToShow is null when the name is unknown.
            app.showRemote(remoteToShow);
        }
    }

    /**
     * A speech message (cmd_wear_command, cmd_speech, cmd_speech_text, then the UTF-8 text) goes to
     * the command detection; a media command needs the media remote to be unlocked; any other
     * message is sent to the connected PC as a command.
     */
    void onWearMessage(String message) {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte. The command bytes packed
        // into the string come back unchanged, so U+00E9 gives byte 0xE9.
        byte[] data = message.getBytes(StandardCharsets.ISO_8859_1);
        byte[] speechHeader = {CommandsV3.cmd_wear_command, CommandsV3.cmd_speech, CommandsV3.cmd_speech_text};
        // The length check matters because copyOf pads a shorter message with zero bytes, which
        // could then be compared against the header.
        if (data.length >= speechHeader.length && Arrays.equals(Arrays.copyOf(data, speechHeader.length), speechHeader)) {
            app.getCommandDetection().processSpeechResult(Arrays.asList(DataHelper.decodeUTF8(data, speechHeader.length)));
        } else if (data.length >= 2 && data[0] == CommandsV2.cmd_command && data[1] == CommandsV2.cmd_media
                && !app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).isUnlocked(app)) {
            // A locked media command is dropped; only the unlock request goes out.
            app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA).requestUnlock(app);
        } else {
            app.getNetwork().sendCommand(new Command(data));
        }
        // Every watch message is counted, whichever branch handled it.
        app.getAnalytics().onWearAppUsed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the home button opens and closes the navigation drawer
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(navigationFrame)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(navigationFrame);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.onStop();
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate. LocalBroadcastManager would otherwise keep
        // holding the receiver, and through it this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wearMessageReceiver);
        super.onDestroy();
    }

    public void showContentFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainContentFrame, fragment);
        if (addToBackStack) {
            // The entry is named after the fragment class, so it can be found again by that name.
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }
        // commitAllowingStateLoss does not throw when called after the state was saved, for
        // example from a watch message or onNewIntent. The change may then be lost if the activity
        // is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public Fragment getCurrentContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.mainContentFrame);
    }

    public boolean isVisibleContentFragment(Fragment fragment) {
        // This is true only for the fragment that currently fills the content frame and is shown.
        return fragment != null && fragment == getCurrentContentFragment() && fragment.isVisible();
    }

    public void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Sends the text to every connected watch at /message_path.
     */
    public void sendDataToWear(final String data) {
        // The node list arrives asynchronously. With no watch connected nothing is sent, and a
        // failed lookup is not reported.
        Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                for (Node node : nodes) {
                    // Each watch gets its own message, so the watch side must listen on
                    // "/message_path" and decode the bytes as UTF-8.
                    Wearable.getMessageClient(MainActivity.this).sendMessage(node.getId(), "/message_path", DataHelper.encodeUTF8(data));
                }
            }
        });
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public View getNavigationFrame() {
        return navigationFrame;
    }

    public int getLastNavigationId() {
        return lastNavigationId;
    }

    public void setLastNavigationId(int lastNavigationId) {
        this.lastNavigationId = lastNavigationId;
    }

    public int getLastRemoteId() {
        return lastRemoteId;
    }

    public void setLastRemoteId(int lastRemoteId) {
        this.lastRemoteId = lastRemoteId;
    }
}
