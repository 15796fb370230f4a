/*
 * Turns key events from a view into keyboard commands sent over the app's network connection, and
 * gives haptic feedback when a send succeeds. onKey acts on key-up events. Navigation and editing
 * keys and F1 to F12 are sent as raw key codes through sendKeyCodeClick, other keys as UTF-8 text
 * through sendKeyString. Back asks the app to show no remote, and the volume keys send stored
 * command bytes when those are set. The static send methods build a CommandsV3 header, attach the
 * payload and send it at priority 2, reporting to the given CommandReceiver. commandSent then
 * picks how many haptic pulses to give.
 */
package com.selsator.remotecontrolcollection.remote;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

public class KeyboardListener implements View.OnKeyListener, CommandReceiver {

    public static final int KEYCODE_COPY = 201;
    public static final int KEYCODE_PASTE = 202;
    public static final int KEYCODE_SELECT_ALL = 203;
    public static final int KEYCODE_CUT = 204;
    public static final int KEYCODE_SHOW_DESKTOP = 205;
    public static final int KEYCODE_ZOOM_IN = 206;
    public static final int KEYCODE_ZOOM_OUT = 207;
    public static final int KEYCODE_CLOSE = 208;
    public static final int KEYCODE_SHUTDOWN = 209;
    public static final int KEYCODE_C1 = 221;
    public static final int KEYCODE_C2 = 222;
    public static final int KEYCODE_C3 = 223;
    public static final int KEYCODE_C4 = 224;
    public static final int KEYCODE_C5 = 225;
    public static final int KEYCODE_C6 = 226;
    public static final int KEYCODE_C7 = 227;
    public static final int KEYCODE_C8 = 228;
    public static final int KEYCODE_C9 = 229;
    public static final int KEYCODE_C10 = 230;
    public static final int KEYCODE_C11 = 231;
    public static final int KEYCODE_C12 = 232;

    private MobileApp app;
    /**
     * Set from outside through the setters. While a field is null its volume key is not mapped and
     * is left to the system.
     */
    private byte[] volumeDownCommandData = null;
    private byte[] volumeUpCommandData = null;

    public KeyboardListener(MobileApp app) {
        this.app = app;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        try {
            // only key-up events are handled, mapped volume keys are consumed on key-down
            if (event.isCanceled() || event.getAction() != KeyEvent.ACTION_UP) {
                // Consuming the key-down of a mapped volume key keeps the system volume from
                // changing; the command itself is sent on the matching key-up.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeDownCommandData != null) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && volumeUpCommandData != null) {
                    return true;
                }
                // Other non-up or canceled events pass through unhandled. KEYCODE_UNKNOWN
                // continues because Android delivers multi-character text as ACTION_MULTIPLE
                // events with that code.
                if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                    return false;
                }
            }

            // getUnicodeChar is 0 for keys with no character, which gives a one-char string
            // holding NUL; such a string is not sent.
            String keyString = String.valueOf((char) event.getUnicodeChar());
            boolean isSpecialCharacter = false;


            // handle non supported keys
            switch (keyCode) {
                case KeyEvent.KEYCODE_UNKNOWN: {
                    if (event.getCharacters().length() > 0) {
                        // The whole text of a multi-character event replaces the single character.
                        keyString = event.getCharacters();
                    }
                    break;

                }

                case KeyEvent.KEYCODE_BACK: {
                    // Returning true stops the activity from also handling Back.
                    app.showRemote(null);
                    return true;

                }

                // explicitly ignore some keys to let them pass to the system
                case KeyEvent.KEYCODE_CAPS_LOCK:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                {
                    // Returning false hands these keys back to the system.
                    return false;
                }

                case KeyEvent.KEYCODE_VOLUME_UP: {
                    if (volumeUpCommandData != null) {
                        Command command = new Command(volumeUpCommandData);
                        // The stored bytes are sent whole as the command data, and the key is
                        // consumed only when a mapping exists.
                        command.setPriority((byte) 2);
                        app.getNetwork().sendCommand(command, this);
                    } else {
                        return false;
                    }

                    return true;
                }

                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (volumeDownCommandData != null) {
                        Command command = new Command(volumeDownCommandData);
                        command.setPriority((byte) 2);
                        app.getNetwork().sendCommand(command, this);
                    } else {
                        return false;
                    }

                    return true;
                }

                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_MOVE_HOME:
                case KeyEvent.KEYCODE_MOVE_END:
                case KeyEvent.KEYCODE_INSERT: {
                    // These keys are sent by their Android key code value rather than as text.
                    // Space, for example, is sent as a code although it has the character ' '.
                    isSpecialCharacter = true;
                    break;
                }

            }


            // This relies on KEYCODE_F1 to KEYCODE_F12 being consecutive Android constants.
            if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
                // If key is F1 - F12, send only the KeyCode to trigger a simulated keystroke on the PC
                isSpecialCharacter = true;
            }

            // The special-key path wins over the character, so a key with both a code and a
            // character is sent only once, as a code.
            if (isSpecialCharacter) {
                // key is specialCharacters, send raw key code
                sendKeyCodeClick(keyCode, app, this);
            } else if (keyString.charAt(0) != 0) {
                // key is regular character, send string
                sendKeyString(keyString, app, this);
            }

            // The event is still reported as unconsumed after sending, so the view goes on to
            // process it.
            return false;
        } catch (Exception e) {
            // Any failure while building or sending is logged, and the event is left for the
            // system.
            Log.w("rcc", "Unable to handle key event", e);
            return false;
        }
    }

    public static void sendKeyCodeClick(int keyCode, MobileApp app, CommandReceiver responseReceiver) {
        // The payload is the key code turned into bytes by DataHelper.getBytesFromInt. The down
        // and up variants below differ only in the action part, so a caller can press a key and
        // release it later.
        byte[] targetHeader = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_click);
        byte[] targetData = DataHelper.getBytesFromInt(keyCode);
        Command command = new Command(targetHeader, targetData);
        command.setPriority((byte) 2);
        app.getNetwork().sendCommand(command, responseReceiver);
    }

    public static void sendKeyCodeDown(int keyCode, MobileApp app, CommandReceiver responseReceiver) {
        byte[] targetHeader = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_down);
        byte[] targetData = DataHelper.getBytesFromInt(keyCode);
        Command command = new Command(targetHeader, targetData);
        command.setPriority((byte) 2);
        app.getNetwork().sendCommand(command, responseReceiver);
    }

    public static void sendKeyCodeUp(int keyCode, MobileApp app, CommandReceiver responseReceiver) {
        byte[] targetHeader = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_keycode, CommandsV3.cmd_action_up);
        byte[] targetData = DataHelper.getBytesFromInt(keyCode);
        Command command = new Command(targetHeader, targetData);
        command.setPriority((byte) 2);
        app.getNetwork().sendCommand(command, responseReceiver);
    }

    public static void sendKeyString(String keyString, MobileApp app, CommandReceiver responseReceiver) {
        // Text commands carry no action part. The payload is the string encoded as UTF-8, which
        // covers multi-character strings as well.
        byte[] targetHeader = CommandsV3.buildCommand(CommandsV3.cmd_keyboard, CommandsV3.cmd_keyboard_string);
        byte[] targetData = DataHelper.encodeUTF8(keyString);
        Command command = new Command(targetHeader, targetData);
        command.setPriority((byte) 2);
        app.getNetwork().sendCommand(command, responseReceiver);
    }

    @Override
    public boolean onCommandReceived(Command command) {
        // Responses are not consumed by this listener.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        commandSent(command, success, app);
    }

    /**
     * A failed send gives no feedback. Byte index 1 of the command data picks the pattern. 20
     * gives two pulses, one in its case and the shared one after the switch, 21 gives three, 27
     * gives one, and any other value gives none. Data shorter than two bytes throws here, and a
     * null success value throws when it is unboxed.
     */
    public static void commandSent(Command command, Boolean success, MobileApp app) {
        if (!success) {
            return;
        }
        // vibration count depends on the command type
        switch (command.getData()[1]) {
            case 20: {
                UiHelper.hapticFeedback(app);
                break;
            }

            case 21: {
                UiHelper.hapticFeedback(app);
                UiHelper.hapticFeedback(app);
                break;
            }

            case 27: {
                break;
            }

            default: {
                return;
            }

        }
        UiHelper.hapticFeedback(app);
    }

    public byte[] getVolumeDownCommandData() {
        return volumeDownCommandData;
    }

    public void setVolumeDownCommandData(byte[] volumeDownCommandData) {
        this.volumeDownCommandData = volumeDownCommandData;
    }

    public byte[] getVolumeUpCommandData() {
        return volumeUpCommandData;
    }

    public void setVolumeUpCommandData(byte[] volumeUpCommandData) {
        this.volumeUpCommandData = volumeUpCommandData;
    }

}
