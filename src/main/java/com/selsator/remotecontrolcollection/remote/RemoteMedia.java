/*
 * Defines the media remote, a Remote of type REMOTE_MEDIA whose centre, bottom-left and
 * bottom-right buttons send the prebuilt play, previous and next commands from CommandsV2 through
 * WearApp.sendData.
 */
package com.selsator.remotecontrolcollection.Remote;

import android.view.View;

import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.WearApp;
import com.selsator.remotecontrolcollection.command.CommandsV2;

public class RemoteMedia extends Remote {

    public RemoteMedia(final WearApp app) {
        super(Remote.REMOTE_MEDIA);

        setIcon(R.drawable.remote_media);
        setName(app.getString(R.string.remote_media));

        setActionCenter(new RemoteAction(R.drawable.media_play, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These arrays are sent as they are, with no per-click framing, unlike the
                // CommandsV3 remotes that build a header on each click.
                app.sendData(CommandsV2.cmd_media_play);
            }
        }));

        setActionBottomLeft(new RemoteAction(R.drawable.media_rewind, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.sendData(CommandsV2.cmd_media_prev);
            }
        }));

        setActionBottomRight(new RemoteAction(R.drawable.media_forward, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.sendData(CommandsV2.cmd_media_next);
            }
        }));

    }

}
