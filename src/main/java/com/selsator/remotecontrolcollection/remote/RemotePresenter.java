/*
 * Defines the presenter remote with only two buttons, centre and bottom-left, each sending a
 * keyboard keycode click made of a CommandsV3 header followed by the encoded Android key code. No
 * bottom-right action is set.
 */
package com.selsator.remotecontrolcollection.Remote;

import android.view.KeyEvent;
import android.view.View;

import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.WearApp;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;

public class RemotePresenter extends Remote {

    public RemotePresenter(final WearApp app) {
        super(Remote.REMOTE_PRESENTER);

        setIcon(R.drawable.remote_presenter);
        setName(app.getString(R.string.remote_presenter));

        // The header is built once in the constructor and shared by both listeners; each click
        // joins it with freshly encoded keystroke bytes.
        final byte[] commandIdentifier = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);

        setActionCenter(new RemoteAction(R.drawable.ic_keyboard_arrow_right_black_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The centre button, drawn as a right arrow, sends DPAD_DOWN, while the
                // bottom-left one, drawn as a left arrow, sends DPAD_UP.
                byte[] keystroke = DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_DOWN);
                app.sendData(DataHelper.concatenateByteArrays(commandIdentifier, keystroke));
            }
        }));

        setActionBottomLeft(new RemoteAction(R.drawable.ic_keyboard_arrow_left_black_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] keystroke = DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_UP);
                app.sendData(DataHelper.concatenateByteArrays(commandIdentifier, keystroke));
            }
        }));
    }

}
