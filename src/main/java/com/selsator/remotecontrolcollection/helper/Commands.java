/*
 * Defines the constants that make up the command vocabulary: top-level command bytes, control
 * category bytes, per-category sub-command bytes, bracketed string tags that begin text commands,
 * and ready-made three-byte media and request messages. Every member is static final, so the class
 * serves only as a namespace; UpgradeFragment, for example, builds a Command by appending a URL to
 * cmd_process_string.
 */
package com.selsator.remotecontrolcollection.helper;

public class Commands {
	
	// commands
	public static final byte cmd_connect = 10;
	/**
	 * Top-level commands occupy the contiguous values 10 to 14.
	 */
	public static final byte cmd_disconnect = 11;
	public static final byte cmd_pause = 12;
	public static final byte cmd_resume = 13;
	public static final byte cmd_control = 14;
	
	// commands control
	public static final byte cmd_mouse = 21;
	/**
	 * Control categories span 20 to 29; media is 20 even though it is listed after mouse.
	 */
	public static final byte cmd_media = 20;
	public static final byte cmd_pointer = 22;
	public static final byte cmd_slideshow = 23;
	public static final byte cmd_motion = 24;
	public static final byte cmd_keyboard = 25;
	public static final byte cmd_scroll = 26;
	public static final byte cmd_request = 27;
	public static final byte cmd_laser = 28;
	public static final byte cmd_custom = 29;
	
	// sub-commands
	public static final byte cmd_mouse_down = 0;
	public static final byte cmd_mouse_up = 1;
	public static final byte cmd_mouse_down_2 = 2;
	public static final byte cmd_mouse_up_2 = 3;
	public static final byte cmd_mouse_move = 4;
	public static final byte cmd_mouse_left_down = 5;
	public static final byte cmd_mouse_left_up = 6;
	public static final byte cmd_mouse_right_down = 7;
	public static final byte cmd_mouse_right_up = 8;
	public static final byte cmd_mouse_scroll = 9;
	/**
	 * Sub-command values restart at 0 and overlap top-level values (cmd_mouse_set and cmd_connect
	 * are both 10), so a sub-command byte has meaning only after its category byte.
	 */
	public static final byte cmd_mouse_set = 10;
	public static final byte cmd_mouse_left_click = 11;	
	public static final byte cmd_mouse_right_click = 12;
	
	/**
	 * Pointer sub-commands reuse 0 to 3, the same values as the first mouse sub-commands, which is
	 * unambiguous only because the category byte comes first.
	 */
	public static final byte cmd_pointer_start = 0;
	public static final byte cmd_pointer_end = 1;
	public static final byte cmd_pointer_move = 2;
	public static final byte cmd_pointer_calibrate = 3;
	
	// priority commands
	public static final byte cmd_command = (byte) 128;
	
	// strings
	public static final String cmd_info_device_name = "[cmd_15]";
	/**
	 * Text commands begin with one of these bracketed tags; UpgradeFragment puts its URL directly
	 * after cmd_process_string, with no separator.
	 */
	public static final String cmd_info_device_osversion = "[cmd_16]";
	public static final String cmd_info_app_name = "[cmd_17]";
	public static final String cmd_info_app_version = "[cmd_18]";
	public static final String cmd_info_app_mode = "[cmd_19]";
	public static final String cmd_shortcut_string = "[cmd_short]";
	public static final String cmd_google_string = "[cmd_google]";
	public static final String cmd_process_string = "[cmd_process]";
	public static final String cmd_scroll_string = "[cmd_scroll]";
	public static final String cmd_keyboard_string = "[cmd_keyboard]";
	public static final String cmd_slideshow_string = "[cmd_slide]";
	public static final String cmd_broadcast_string = "[cmd_broadcast]";
	
	
	// media commands
	
	public static final byte[] cmd_media_play = {cmd_command,cmd_media,0};
	public static final byte[] cmd_media_stop = {cmd_command,cmd_media,1};
	public static final byte[] cmd_media_prev = {cmd_command,cmd_media,2};
	public static final byte[] cmd_media_next = {cmd_command,cmd_media,3};
	public static final byte[] cmd_media_volup = {cmd_command,cmd_media,4};
	public static final byte[] cmd_media_voldown = {cmd_command,cmd_media,5};
	public static final byte[] cmd_media_mute = {cmd_command,cmd_media,6};
	public static final byte[] cmd_media_launch = {cmd_command,cmd_media,7};
	
	// request commands
	
	public static final byte[] cmd_request_screen = {cmd_command,cmd_request,0};
	public static final byte[] cmd_request_screen_full = {cmd_command,cmd_request,1};
	public static final byte[] cmd_request_screen_next = {cmd_command,cmd_request,2};
	public static final byte[] cmd_request_connect = {cmd_command,cmd_request,3};
	public static final byte[] cmd_request_pin = {cmd_command,cmd_request,4};
	public static final byte[] cmd_request_rejected = {cmd_command,cmd_request,5};
	public static final byte[] cmd_request_accepted = {cmd_command,cmd_request,6};
	
	
}
