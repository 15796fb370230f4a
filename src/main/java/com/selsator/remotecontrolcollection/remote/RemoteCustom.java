/*
 * Defines the custom remote, a Remote of type REMOTE_CUSTOM with three numbered buttons that each
 * send a keyboard key click with its own fixed keycode through WearApp.sendData. Each click builds
 * the keyboard-keycode-click identifier afresh, wraps it with the keycode bytes in a Command and
 * sends the command's data. Nothing goes out while the app reports no connection.
 */
package com.selsator.remotecontrolcollection.Remote;

import android.view.View;

import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.WearApp;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;

public class RemoteCustom extends Remote {

    public RemoteCustom(final WearApp app) {
        super(Remote.REMOTE_CUSTOM);

        setIcon(R.drawable.remote_custom);
        setName(app.getString(R.string.remote_custom));

        setActionCenter(new RemoteAction(R.drawable.ic_looks_1_black_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The centre button sends keycode 221; the bottom-left and bottom-right buttons
                // use 222 and 223 and differ from this one only in that number and their icon.
                byte[] commandIdentifier = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);
                // getBytesFromInt turns the keycode into the payload bytes that Command pairs with
                // the identifier.
                byte[] keystroke = DataHelper.getBytesFromInt(221);
                Command command = new Command(commandIdentifier, keystroke);
                app.sendData(command.getData());
            }
        }));

        setActionBottomLeft(new RemoteAction(R.drawable.ic_looks_2_black_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] commandIdentifier = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);
                byte[] keystroke = DataHelper.getBytesFromInt(222);
                Command command = new Command(commandIdentifier, keystroke);
                app.sendData(command.getData());
            }
        }));

        setActionBottomRight(new RemoteAction(R.drawable.ic_looks_3_black_48dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] commandIdentifier = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);
                byte[] keystroke = DataHelper.getBytesFromInt(223);
                Command command = new Command(commandIdentifier, keystroke);
                app.sendData(command.getData());
            }
        }));
    }

}
