/*
 * Defines the V3 byte protocol, which has the same type-then-sub-command layout as V2 but uses the
 * prefix 0x7F instead of 0x80. Several type bytes reuse V2 values with other meanings, such as
 * 0x14, which is mouse here and media in V2. So the first byte is what tells the two versions
 * apart.
 */
package com.selsator.remotecontrolcollection.command;

//Command structure
//
//1st = cmd_command (see below)
//2nd = sub command (see below)
//3rd > parameters

public class CommandsV3 {

    /**
     * Global command group
     * 1st param **/
    public static final byte cmd_command = (byte) 0x7F;

    /**
     * Builds commands the same way as the V2 builder but with the 0x7F prefix. Speech detection's
     * keyboard header, buildCommand(cmd_keyboard, cmd_keyboard_string), comes out as {0x7F, 0x15,
     * 0x01}.
     */
    public static byte[] buildCommand(byte... params) {
        byte[] command = new byte[params.length + 1];
        command[0] = cmd_command;
        for (int i = 0; i < params.length; i++) {
            command[i + 1] = params[i];
        }
        return command;
    }

    public static final byte cmd_get = (byte) 0x13;
    public static final byte cmd_get_server_version = (byte) 0x01;
    public static final byte cmd_get_server_name = (byte) 0x02;
    public static final byte cmd_get_os_name = (byte) 0x04;
    public static final byte cmd_get_screenshot = (byte) 0x05;
    public static final byte cmd_get_api_version = (byte) 0x06;
    public static final byte cmd_get_screenshots = (byte) 0x07;

    /**
     * Set sub-bytes skip 0x04, and the get sub-bytes above skip 0x00 and 0x03; no constant in this
     * class uses those gaps.
     */
    public static final byte cmd_set = (byte) 0x11;
    public static final byte cmd_set_pin = (byte) 0x00;
    public static final byte cmd_set_app_version = (byte) 0x01;
    public static final byte cmd_set_app_name = (byte) 0x02;
    public static final byte cmd_set_os_version = (byte) 0x03;
    public static final byte cmd_set_device_name = (byte) 0x05;

    public static final byte cmd_open = (byte) 0x12;

    public static final byte cmd_connection = (byte) 0x0A;
    public static final byte cmd_connection_reachable = (byte) 0x00;
    public static final byte cmd_connection_protected = (byte) 0x01;
    public static final byte cmd_connection_connect = (byte) 0x02;
    public static final byte cmd_connection_disconnect = (byte) 0x03;

    public static final byte cmd_mouse = (byte) 0x14;
    public static final byte cmd_mouse_pointers = (byte) 0x01;
    public static final byte cmd_mouse_pointers_absolute = (byte) 0x00;
    public static final byte cmd_mouse_pointers_absolute_presenter = (byte) 0x05;
    public static final byte cmd_mouse_pad_action = (byte) 0x02;
    public static final byte cmd_mouse_left_action = (byte) 0x03;
    public static final byte cmd_mouse_right_action = (byte) 0x04;

    /**
     * Action bytes are not tied to one group. Here down is 0x01 and up is 0x00, the reverse of
     * V2's cmd_mouse_down and cmd_mouse_up.
     */
    public static final byte cmd_action_down = (byte) 0x01;
    public static final byte cmd_action_up = (byte) 0x00;
    public static final byte cmd_action_click = (byte) 0x02;
    public static final byte cmd_action_process = (byte) 0x03;

    public static final byte cmd_keyboard = (byte) 0x15;
    public static final byte cmd_keyboard_unicode = (byte) 0x00;
    public static final byte cmd_keyboard_string = (byte) 0x01;
    public static final byte cmd_keyboard_keycode = (byte) 0x02;

    /**
     * buildCommand(cmd_speech, cmd_speech_text) gives {0x7F, 0x16, 0x00}.
     */
    public static final byte cmd_speech = (byte) 0x16;
    public static final byte cmd_speech_text = (byte) 0x00;

    /**
     * Shares 0x16 with cmd_speech, so the type byte alone cannot tell them apart.
     */
    public static final byte cmd_presenter = (byte) 0x16;

    /**
     * No other constant in either command set uses 0x7D.
     */
    public static final byte cmd_wear_command = (byte) 0x7D;

}
