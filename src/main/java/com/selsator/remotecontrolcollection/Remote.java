/*
 * Holds one remote's name, use count and last-use time, along with the name constants and a method
 * giving its share of the total count across a list.
 */
package com.selsator.remotecontrolcollection;

import java.util.ArrayList;
import java.util.Date;

public class Remote {
	
	public static final String REMOTE_KEYBOARD = "keyboard";
	public static final String REMOTE_MOUSE = "mouse";
	public static final String REMOTE_LIVE = "live";
	public static final String REMOTE_MEDIA = "media";
	public static final String REMOTE_SCROLLING = "scrolling";
	public static final String REMOTE_SLIDESHOW = "slideshow";
	public static final String REMOTE_SPEECH = "speech";
	public static final String REMOTE_SHORTCUTS = "shortcuts";
	public static final String REMOTE_CUSTOM = "custom";

	public String name;
	public int count = 0;
	public Date lastUsed = new Date();
	
	public Remote (){}
	
	public int getUsagePercent(ArrayList<Remote> remotes){
		int percent = 0;
		try{
			int totalCommands = 0;
			for (int i=0; i<remotes.size(); i++){
				totalCommands = totalCommands + remotes.get(i).count;
			}
			// Integer division truncates before rounding, so 1 * 100 / 3 gives 33; an empty list
			// or a zero total divides by zero, and the catch then returns 0.
			percent = (int) Math.round(this.count *100/ totalCommands);
		}catch (Exception ex){}
		return percent;
	}
	
}
