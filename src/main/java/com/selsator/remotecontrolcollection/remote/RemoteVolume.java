/*
 * Defines the volume remote, a Remote of type REMOTE_VOLUME whose centre, bottom-left and
 * bottom-right buttons send the prebuilt mute, volume-down and volume-up commands from CommandsV2
 * through WearApp.sendData.
 */
package com.selsator.remotecontrolcollection.Remote;

import android.view.View;

import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.WearApp;
import com.selsator.remotecontrolcollection.command.CommandsV2;

public class RemoteVolume extends Remote {

    public RemoteVolume(final WearApp app) {
        super(Remote.REMOTE_VOLUME);

        setIcon(R.drawable.remote_volume);
        setName(app.getString(R.string.remote_volume));

        setActionCenter(new RemoteAction(R.drawable.volume_off, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listener captures the app passed to the constructor, so a click goes
                // through whatever activity the app holds at that moment and is dropped when it
                // reports no connection.
                app.sendData(CommandsV2.cmd_media_mute);
            }
        }));

        setActionBottomLeft(new RemoteAction(R.drawable.volume_down, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.sendData(CommandsV2.cmd_media_voldown);
            }
        }));

        setActionBottomRight(new RemoteAction(R.drawable.volume_up, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.sendData(CommandsV2.cmd_media_volup);
            }
        }));

    }

}
