/*
 * Defines the V2 byte protocol, in which every command starts with 0x80, followed by a type byte
 * and then sub-command or parameter bytes. Type bytes are single constants for callers to pass to
 * buildCommand. Frequent media and request commands are prebuilt three-byte arrays that can be
 * sent as they are. A separate set of bracketed string markers sits alongside the bytes.
 */
package com.selsator.remotecontrolcollection.command;

//Command structure
//
//1st = cmd_command (see below)
//2nd = sub command (see below)
//3rd > parameters

public class CommandsV2 {

    /** 1st param **/
    public static final byte cmd_command = (byte) 0x80;

    /**
     * Copies the given bytes after the 0x80 prefix, so the result is one byte longer than the
     * input. For example, buildCommand(cmd_pointer, cmd_pointer_move) gives {0x80, 0x16, 0x02},
     * and a call with no arguments gives just {0x80}.
     */
    public static byte[] buildCommand(byte... params) {
        byte[] command = new byte[params.length + 1];
        command[0] = cmd_command;
        for (int i = 0; i < params.length; i++) {
            command[i + 1] = params[i];
        }
        return command;
    }

    /** String-Syntax **/
    public static final String cmd_google_string = "[cmd_google]";
    /**
     * These markers are Strings, not bytes, and share the square-bracket form with the cmd_info
     * strings below.
     */
    public static final String cmd_scroll_string = "[cmd_scroll]";
    public static final String cmd_broadcast_string = "[cmd_broadcast]";
    public static final String cmd_slideshow_string = "[cmd_slide]";
    public static final String cmd_shortcut_string = "[cmd_short]";
    public static final String cmd_keyboard_string = "[cmd_keyboard]";
    public static final String cmd_process_string = "[cmd_process]";

    /**
     * Signals pause of thread abilities
     **/
    public static final byte cmd_pause = (byte) 0x0C;

    /**
     * Signals resume of thread abilities
     **/
    public static final byte cmd_resume = (byte) 0x0D;

    /**
     * Signals connection request
     **/
    public static final byte cmd_connect = (byte) 0x0A;

    /**
     * Signals disconnection
     **/
    public static final byte cmd_disconnect = (byte) 0x0B;

    /**
     * Signals mouse action
     * Example:
     * left down: 0x80 0x15 0x05
     **/
    public static final byte cmd_mouse = (byte) 0x15;
    /**
     * Mouse sub-command bytes go in the position after cmd_mouse. They are distinct within this
     * group, but values repeat across groups (0x0A is also cmd_connect), so a byte's meaning
     * depends on its position.
     */
    public static final byte cmd_mouse_down = (byte) 0x00;
    public static final byte cmd_mouse_up = (byte) 0x01;
    public static final byte cmd_mouse_scroll = (byte) 0x09;
    public static final byte cmd_mouse_move = (byte) 0x04;
    public static final byte cmd_mouse_set = (byte) 0x0A;
    public static final byte cmd_mouse_down_2 = (byte) 0x02;
    public static final byte cmd_mouse_up_2 = (byte) 0x03;
    public static final byte cmd_mouse_left_down = (byte) 0x05;
    public static final byte cmd_mouse_left_up = (byte) 0x06;
    public static final byte cmd_mouse_right_down = (byte) 0x07;
    public static final byte cmd_mouse_right_up = (byte) 0x08;
    public static final byte cmd_mouse_left_click = (byte) 0x0B;
    public static final byte cmd_mouse_right_click = (byte) 0x0C;

    /**
     * Signals media action
     **/
    public static final byte cmd_media = (byte) 0x14;
    /**
     * Each array equals buildCommand(cmd_media, n); for example, cmd_media_next is {0x80, 0x14,
     * 0x03}. Speech detection sends these arrays directly as command data.
     */
    public static final byte[] cmd_media_play = {cmd_command, cmd_media, (byte) 0x00};
    public static final byte[] cmd_media_stop = {cmd_command, cmd_media, (byte) 0x01};
    public static final byte[] cmd_media_prev = {cmd_command, cmd_media, (byte) 0x02};
    public static final byte[] cmd_media_next = {cmd_command, cmd_media, (byte) 0x03};
    public static final byte[] cmd_media_volup = {cmd_command, cmd_media, (byte) 0x04};
    public static final byte[] cmd_media_voldown = {cmd_command, cmd_media, (byte) 0x05};
    public static final byte[] cmd_media_mute = {cmd_command, cmd_media, (byte) 0x06};
    public static final byte[] cmd_media_launch = {cmd_command, cmd_media, (byte) 0x07};

    /**
     * Signals pointer action
     **/
    public static final byte cmd_pointer = (byte) 0x16;
    /**
     * Third-byte values used after cmd_pointer, numbered from 0x00 like the mouse and media
     * groups.
     */
    public static final byte cmd_pointer_start = (byte) 0x00;
    public static final byte cmd_pointer_end = (byte) 0x01;
    public static final byte cmd_pointer_move = (byte) 0x02;
    public static final byte cmd_pointer_calibrate = (byte) 0x03;

    /**
     * Signals slideshow action
     **/
    public static final byte cmd_slideshow = (byte) 0x17;

    /** Signals one or more motion parameters
     **/
    public static final byte cmd_motion = (byte) 0x18;

    /** Signals a keyboard command **/
    public static final byte cmd_keyboard = (byte) 0x19;

    /**
     * Scrolls to a specific position **/
    public static final byte cmd_scroll = (byte) 0x1A;

    /**
     * Used to request data
     **/
    public static final byte cmd_request = (byte) 0x1B;

    /**
     * Used to execute custom commands
     **/
    public static final byte cmd_custom = (byte) 0x1D;
    /**
     * Each of the type bytes 0x14 to 0x1D is used by exactly one constant in this class.
     */
    public static final byte cmd_laser = (byte) 0x1C;

    /**
     * Used to give info about the app
     **/
    public static final String cmd_info_device_name = "[cmd_15]";
    public static final String cmd_info_device_osversion = "[cmd_16]";
    public static final String cmd_info_app_name = "[cmd_17]";
    public static final String cmd_info_app_version = "[cmd_18]";
    public static final String cmd_info_app_mode = "[cmd_19]";

    /**
     * Used to request remote to update itself
     **/
    public static final byte[] cmd_request_screen = {cmd_command, cmd_request, (byte) 0x00};
    /**
     * Request commands follow the media layout, with the third byte counting up from 0x00. The two
     * artificial commands below continue at 0x05 and 0x06, so new request codes must avoid those
     * values.
     */
    public static final byte[] cmd_request_screen_full = {cmd_command, cmd_request, (byte) 0x01};
    public static final byte[] cmd_request_screen_next = {cmd_command, cmd_request, (byte) 0x02};
    public static final byte[] cmd_request_connect = {cmd_command, cmd_request, (byte) 0x03};
    public static final byte[] cmd_request_pin = {cmd_command, cmd_request, (byte) 0x04};

    /**
     * Artificial commands **/
    public static final byte[] cmd_request_rejected = {cmd_command, cmd_request, (byte) 0x05};
    public static final byte[] cmd_request_accepted = {cmd_command, cmd_request, (byte) 0x06};

}
