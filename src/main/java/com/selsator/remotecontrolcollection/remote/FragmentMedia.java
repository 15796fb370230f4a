/*
 * Media remote screen whose buttons, all listed in BUTTONS, route to onClick. onClick maps each
 * button to a CommandsV2 payload and sends it at priority 2, with this fragment as the receiver of
 * the result. On each resume it requests an unlock if the media remote is locked, and routes the
 * phone's volume keys to volume commands through a KeyboardListener. It shows a volume hint only
 * when the remote is unlocked. Send results go to KeyboardListener.commandSent, and received
 * commands are not handled.
 */
package com.selsator.remotecontrolcollection.remote;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;

public class FragmentMedia extends Fragment implements View.OnClickListener, CommandReceiver {

    /**
     * Every id here gets this fragment as its click listener; a new button needs both an entry
     * here and a branch in onClick.
     */
    private static final int[] BUTTONS = {R.id.media_prev, R.id.media_play, R.id.media_next,
            R.id.media_vol_down, R.id.media_vol_mute, R.id.media_vol_up,
            R.id.media_launch_vibes, R.id.media_launch_soundcloud, R.id.media_launch_player};

    private View myFragmentView;
    MobileApp app;
    Remote currentRemote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_remote_media, container, false);

        // load remote settings
        app = (MobileApp) getActivity().getApplication();
        // Looked up once per view; checkLicense and the hint check in onResume both use it.
        currentRemote = app.getRemotes().getRemoteById(Remote.REMOTE_MEDIA);

        // setup view
        for (int button : BUTTONS) {
            myFragmentView.findViewById(button).setOnClickListener(this);
        }

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLicense();
        setupKeyEventListener();

        if (currentRemote.isUnlocked(app)) {
            app.getHints().showHint(HintHelper.HINT_MEDIA_VOLUME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onClick(View view){
        Command cmd = new Command();
        if (view == getView().findViewById(R.id.media_prev)) {
            cmd.setData(CommandsV2.cmd_media_prev);
        } else if (view == getView().findViewById(R.id.media_play)) {
            cmd.setData(CommandsV2.cmd_media_play);
        } else if (view == getView().findViewById(R.id.media_next)) {
            cmd.setData(CommandsV2.cmd_media_next);
        } else
        if (view == getView().findViewById(R.id.media_vol_down)) {
            cmd.setData(CommandsV2.cmd_media_voldown);
        } else if (view == getView().findViewById(R.id.media_vol_mute)) {
            cmd.setData(CommandsV2.cmd_media_mute);
        } else if (view == getView().findViewById(R.id.media_vol_up)) {
            cmd.setData(CommandsV2.cmd_media_volup);
        } else if (view == getView().findViewById(R.id.media_launch_vibes)) {
            // Launch buttons send cmd_process_string followed by an address, encoded as UTF-8,
            // instead of a fixed payload.
            cmd.setData(DataHelper.encodeUTF8(CommandsV2.cmd_process_string + "http://music-stream.example/?ref=rcc"));
        } else if (view == getView().findViewById(R.id.media_launch_soundcloud)) {
            cmd.setData(DataHelper.encodeUTF8(CommandsV2.cmd_process_string + "http://soundcloud.com"));
        } else if (view == getView().findViewById(R.id.media_launch_player)) {
            cmd.setData(CommandsV2.cmd_media_launch);
        } else {
            // Clicks from any other view send nothing.
            return;
        }
        cmd.setPriority((byte) 2);
        // Passing this as the receiver routes the send result to onCommandSent.
        app.getNetwork().sendCommand(cmd, this);
    }

    public void checkLicense(){
        Remote remote =  currentRemote;
        if (!remote.isUnlocked(app)){
            remote.requestUnlock(app);
        }
    }

    /**
     * The phone's volume keys change the PC's volume.
     */
    private void setupKeyEventListener() {
        // The root view has to be focusable in touch mode and focused, or its key listener never
        // receives the volume keys.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        // A new listener is built on every resume and replaces the one set before.
        KeyboardListener keyboardListener = new KeyboardListener(app);
        keyboardListener.setVolumeDownCommandData(CommandsV2.cmd_media_voldown);
        keyboardListener.setVolumeUpCommandData(CommandsV2.cmd_media_volup);
        getView().setOnKeyListener(keyboardListener);
    }

    @Override
    public boolean onCommandReceived(Command command) {
        // Incoming commands are ignored, and false is reported for each one.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        // Hands the send outcome to KeyboardListener, the same path used for volume-key commands.
        KeyboardListener.commandSent(command, success, app);
    }
}
