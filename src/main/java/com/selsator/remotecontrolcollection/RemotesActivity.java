/*
 * Hosts the remote control screens: a navigation fragment plus one remote fragment at a time in
 * fragment_container, chosen by the string key in active_remote. showRemoteByName maps that key to
 * a fragment or dialog, loadFragment swaps it in and refreshes the menu, and the key survives
 * recreation through the saved instance state. Key-down and key-up events go through
 * dispatchKeyEvent into onKeyDown and onKeyUp, which turn volume keys and typed characters into
 * network commands according to the active remote. Fullscreen state is kept here and left before
 * back navigation.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.Commands;
import com.selsator.remotecontrolcollection.helper.DataHelper;

public class RemotesActivity extends FragmentActivity implements View.OnClickListener {
	
	RemotesNavigationFragment mNavigationFragment;
	FrameLayout mFragmentContainer;
	/**
	 * The fragment last passed to loadFragment; the on*Click forwarders and the key handling cast
	 * it to the type they expect.
	 */
	Fragment mContentFragment;
	GlobalClass global;
	String active_remote;
	boolean isFullscreen = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		// The theme is applied before setContentView so the inflated layout uses it.
		if(DataHelper.getSetting("pref_dark_theme", false, (GlobalClass)getApplicationContext())) {
			setTheme(R.style.ThemeDark);
		} else {
			setTheme(R.style.ThemeLight);
		}
		
		setContentView(R.layout.remotes_layout);
		mNavigationFragment = (RemotesNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation);
		mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
		
		global = (GlobalClass)getApplicationContext();
		
		// Multi-pane mode is detected by whether the inflated layout contains the multipane view;
		// the slideshow fragment, for one, locks portrait only when it is false.
		View navigation = findViewById(R.id.multipane);
		if (navigation != null) {
			global.isMultiPane = true;
		} else {
			global.isMultiPane = false;
		}
		
		setUpActionBar();
		
		// The intent's "remote" extra picks the starting remote, falling back to "mouse" when the
		// extra is absent.
		Intent intent = getIntent();
    	if (intent != null) {
    		active_remote = intent.getStringExtra("remote"); 
    		if (active_remote == null) {
    			active_remote = "mouse";
    		}
    	} else if (savedInstanceState != null) {
    		active_remote = savedInstanceState.getString("remote");
    	} else {
    		active_remote = "mouse";
    	}
    	
    	// A recreated activity loads its saved remote once, in onRestoreInstanceState.
    	if (savedInstanceState == null) {
    		showRemoteByName(active_remote);
    	}
	}
	
	void restoreSelection(Bundle savedInstanceState){
		if(savedInstanceState!=null){
			active_remote = savedInstanceState.getString("remote"); 
			showRemoteByName(active_remote);
		}
	}
	
	/**
	 * A null name is ignored. Any other name becomes active_remote even if no branch matches, and
	 * then no fragment changes. The usage counter sits in a try so an unknown remote cannot stop
	 * loading. "speech" opens DialogSpeech as its own activity, leaving the current fragment in
	 * place with all items unhighlighted.
	 */
	void showRemoteByName(String remote) {
		if(remote != null) {
			active_remote = remote;
			mNavigationFragment.resetItemBackgrounds();
			try {
				Remote mRemote = global.getRemoteByName(remote);
				mRemote.count++;
			} catch (Exception e) {}
			global.trackEvent("ui_action", "remote", remote, null);
			
			if (remote.equals("mouse")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_mouse));
				loadFragment(new RemoteMouseFragment());
			} else if (remote.equals("keyboard")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_keyboard));
				loadFragment(new RemoteKeyboardFragment());
			} else if (remote.equals("live")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_live));
				loadFragment(new RemoteLiveFragment());
			} else if (remote.equals("scrolling")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_scroll));
				loadFragment(new RemoteScrollFragment());
			} else if (remote.equals("media")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_media));
				loadFragment(new RemoteMediaFragment());
			} else if (remote.equals("slideshow")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_slideshow));
				loadFragment(new RemoteSlideshowFragment());
			} else if (remote.equals("speech")) {
	    		Intent myIntent = new Intent(getBaseContext(), DialogSpeech.class);
	    		startActivity(myIntent);
			} else if (remote.equals("shortcuts")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_shortcuts));
				loadFragment(new RemoteShortcutsFragment());
			} else if (remote.equals("custom")) {
				mNavigationFragment.setItemBackground(findViewById(R.id.navigation_shortcuts));
				loadFragment(new RemoteCustomFragment());
			}
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		restoreSelection(savedInstanceState);
	}
	
    public void setUpActionBar()
    {
        final ActionBar actionBar = getActionBar();
 
        // Setup the rest of the actionbar
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

	/**
	 * The switch-screen item shows only for "live" and "slideshow"; loadFragment invalidates the
	 * menu so this runs again after each change of remote.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_switch_screen);
		if (active_remote.equals("live") || active_remote.equals("slideshow")) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
		return true;
	}
	
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_remotes, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public void recreateMenu() {
    	invalidateOptionsMenu();
	}
    
    public void showRemotesMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_remotes, menu);
    }
    
    public void showLiveMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_remotes, menu);
    }
    
    /**
     * Home only finishes this activity, whereas the back key also starts MainActivity; switch
     * screen sends cmd_request_screen_next with feedback.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
    		case R.id.menu_switch_screen:
				Command cmd = new Command(Commands.cmd_request_screen_next);
				cmd.setPriority((byte) 2);
				global.network.sendCommandWithFeedback(cmd);
    			return true;
    		case R.id.menu_remote_mouse:
    			showRemoteByName("mouse");
    			return true;
    		case R.id.menu_remote_keyboard:
    			showRemoteByName("keyboard");
    			return true;
    		case R.id.menu_remote_live:
    			showRemoteByName("live");
    			return true;
    		case R.id.menu_remote_scroll:
    			showRemoteByName("scrolling");
    			return true;
    		case R.id.menu_remote_media:
    			showRemoteByName("media");
    			return true;
    		case R.id.menu_remote_slideshow:
    			showRemoteByName("slideshow");
    			return true;
    		case R.id.menu_remote_speech:
    			showRemoteByName("speech");
    			return true;
    		case R.id.menu_remote_shortcuts:
    			showRemoteByName("shortcuts");
    			return true;
    		case R.id.menu_remote_custom:
    			showRemoteByName("custom");
    			return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * The server connection is re-established each time the activity becomes visible.
	 */
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this.getApplicationContext()).activityStart(this);
		global.reconnectServer();
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Stored under "remote", the key read back by onCreate's saved-state branch and by
		// restoreSelection.
		outState.putString("remote",active_remote);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Navigation clicks go to the navigation fragment; the on*Click methods below forward content
	 * clicks to mContentFragment, and each cast throws if another remote's fragment is loaded.
	 */
	public void onClick(View v) {
		mNavigationFragment.onClick(v);
	}
	
	public void onMouseClick(View v) {
		RemoteMouseFragment fragment = (RemoteMouseFragment) mContentFragment;
		fragment.onClick(v);
	}
	
	public void onKeyboardClick(View v) {
		RemoteKeyboardFragment fragment = (RemoteKeyboardFragment) mContentFragment;
		fragment.onClick(v);
	}
	
	public void onLiveClick(View v) {
		RemoteLiveFragment fragment = (RemoteLiveFragment) mContentFragment;
		fragment.onClick(v);
	}
	
	public void onScrollClick(View v) {
		RemoteScrollFragment fragment = (RemoteScrollFragment) mContentFragment;
		fragment.onClick(v);
	}
	
	public void onMediaClick(View v) {
		RemoteMediaFragment fragment = (RemoteMediaFragment) mContentFragment;
		fragment.onClick(v);
	}
	
	public void onSlideshowClick(View v) {
		RemoteSlideshowFragment fragment = (RemoteSlideshowFragment) mContentFragment;
		fragment.onClick(v);
	}
	
	public void onShortcutClick(View v) {
		RemoteShortcutsFragment fragment = (RemoteShortcutsFragment) mContentFragment;
		fragment.onClick(v);
	}
	
	public void onCustomClick(View v) {
		RemoteCustomFragment fragment = (RemoteCustomFragment) mContentFragment;
		fragment.onClick(v);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		Command cmd;
		
        // Focus moves to edit_focus when the layout has one; a missing view or other type is
        // dropped by the empty catch.
        try {
			EditText edit_focus = (EditText) findViewById(R.id.edit_focus);
			edit_focus.requestFocus();
        } catch (Exception ex) {}
        
        // Only the first back press acts; auto-repeat back events fall through to the later
        // branches.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	onBackPressed();
			
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		// Volume keys are remapped by remote: slideshow pages slides, media changes volume,
    		// mouse, scrolling and live scroll a page, custom sends an empty command. Any other
    		// remote sends nothing, and in every case the event is reported handled.
    		if (active_remote.equals("slideshow")) {
				cmd = new Command("[cmd_slide]next");
				cmd.setPriority((byte) 2);
				global.network.sendCommandWithFeedback(cmd);
    		} else if (active_remote.equals("media")) {
				cmd = new Command(Commands.cmd_media_volup);
				cmd.setPriority((byte) 2);
				global.network.sendCommandWithFeedback(cmd);
    		} else if (active_remote.equals("mouse") || active_remote.equals("scrolling") || active_remote.equals("live")) {
    			cmd = new Command("[cmd_scroll]pageup");
				cmd.setPriority((byte) 2);
				global.network.sendCommandWithFeedback(cmd);
    		} else if (active_remote.equals("custom")) {
    			cmd = new Command(new byte [] {});
    			cmd.setPriority((byte) 2);
    			global.network.sendCommandWithFeedback(cmd);
    		}
        	
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
    		if (active_remote.equals("slideshow")) {
				cmd = new Command("[cmd_slide]prev");
				cmd.setPriority((byte) 2);
				global.network.sendCommandWithFeedback(cmd);
    		} else if (active_remote.equals("media")) {
				cmd = new Command(Commands.cmd_media_voldown);
				cmd.setPriority((byte) 2);
				global.network.sendCommandWithFeedback(cmd);
    		} else if (active_remote.equals("mouse") || active_remote.equals("scrolling") || active_remote.equals("live")) {
    			cmd = new Command("[cmd_scroll]pagedown");
				cmd.setPriority((byte) 2);
				global.network.sendCommandWithFeedback(cmd);
    		} else if (active_remote.equals("custom")) {
    			cmd = new Command(new byte [] {});
    			cmd.setPriority((byte) 2);
    			global.network.sendCommandWithFeedback(cmd);
    		}
        	
		} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Reached only for key-down events not taken above. Enter and delete map to the tags
			// <Enter> and <Back>; other keys use their Unicode character, e.g. the A key without
			// shift gives 97, sent as "[cmd_keyboard]a". A key with no character (0) goes to
			// super.
			String inputText = null;
			
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				inputText = "<Enter>";
			
			} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				inputText = "<Back>";
				
			} else {
				char c = (char) event.getUnicodeChar();
				if (c != 0) {
					inputText = String.valueOf(c);
				}
			}
			
			if (inputText != null) {
				cmd = new Command("[cmd_keyboard]" + inputText);
	    		cmd.setPriority((byte) 2);
	    		global.network.sendCommand(cmd, false);
	    		// Recording the text works only while the mouse fragment is loaded; for others the
	    		// cast fails and the catch drops it.
	    		try {
	    			((RemoteMouseFragment) mContentFragment).addRecentlySent(inputText);
	    	    } catch (Exception ex) {}
	    		
	    		return true;
	    		
			} else {
				handled = super.onKeyDown(keyCode, event);
				
			}
			
		} else {
			handled = super.onKeyDown(keyCode, event);
			
		}
		
		return handled;
    }
	
	@Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Multi-character events reach here through the super call in dispatchKeyEvent, and their
		// whole text goes out in one keyboard command. A null text means no characters, so the
		// default handling runs.
		String inputText = event.getCharacters();
		Log.d(GlobalClass.TAG, String.valueOf(inputText));
		boolean handled = true;
		
		if (inputText != null) {
			Command cmd = new Command("[cmd_keyboard]" + inputText);
    		cmd.setPriority((byte) 2);
    		global.network.sendCommand(cmd, false);
    		try {
    			((RemoteMouseFragment) mContentFragment).addRecentlySent(inputText);
    	    } catch (Exception ex) {}
    		
		} else {
			handled = super.onKeyMultiple(keyCode, repeatCount, event);
			
		}
		
		return handled;
    }
 
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = true;
    	// Key-up for volume, enter and back is consumed, since their key-down already acted; other
    	// keys get the default handling.
    	if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_ENTER  && keyCode != KeyEvent.KEYCODE_BACK) {
    		handled = super.onKeyUp(keyCode, event);
    	}
        return handled;
    }

    /**
     * Up and down events skip super.dispatchKeyEvent and go straight to this activity's handlers,
     * so focused views do not get them first; any other action, such as ACTION_MULTIPLE, takes the
     * default path.
     */
    public boolean dispatchKeyEvent (KeyEvent event) {
    	boolean handled = true;
    	
    	if (event.getAction() == KeyEvent.ACTION_UP) {
    		handled = onKeyUp(event.getKeyCode(), event);
    	} else if (event.getAction()  == KeyEvent.ACTION_DOWN) {
    		handled =  onKeyDown(event.getKeyCode(), event);
    	} else {
    		handled =  super.dispatchKeyEvent(event);
    	}
    	
        return handled;
    }
    
    /**
     * Back first leaves fullscreen; otherwise it returns to MainActivity, with CLEAR_TOP removing
     * activities above an existing instance, and finishes this one.
     */
    public void onBackPressed () {
    	if (isFullscreen) {
    		exitFullscreen();
    	} else {
        	Intent myIntent = new Intent(this, MainActivity.class);
        	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(myIntent);
        	finish();
    	}
    }
    
    /**
     * Callers set active_remote before this, so the menu refresh shows the right items.
     * Orientation is unlocked on each switch; a fragment such as the slideshow one may lock it
     * again in onCreateView. mContentFragment is set at once, although the commit runs
     * asynchronously.
     */
    public void loadFragment(Fragment fragment) {
    	recreateMenu();
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	
    	mContentFragment = fragment;
    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
 
        // Replace the contents of the container with the new fragment
        transaction.replace(R.id.fragment_container, fragment);
 
        // Complete the changes added above
        transaction.commit();
    }

	/**
	 * Both navigation methods act only in multi-pane mode; a navigation fragment without a view
	 * throws and the catch ignores it.
	 */
	public void minimizeNavigation() {
		try {
			if (global.isMultiPane) {
				mNavigationFragment.getView().setVisibility(View.GONE);
			}
		} catch (Exception ex) {}
	}

	public void maximizeNavigation() {
		try {
			if (global.isMultiPane) {
				mNavigationFragment.getView().setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {}
	}
    
    public void toggleFullscreen() {
    	if (isFullscreen) {
    		exitFullscreen();
    	} else {
    		enterFullscreen();
    	}
    }
	
    /**
     * Window flags and the action bar are restored first; controls are shown only when the content
     * is a RemoteLiveFragment, other types throw and are printed. isFullscreen is reset after the
     * try, so the state changes even if a step fails.
     */
    public void exitFullscreen() {
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActionBar().show();
			((RemoteLiveFragment)mContentFragment).showControls();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		isFullscreen = false;
    }
    
    /**
     * Hides the action bar and sets the fullscreen flags; isFullscreen becomes true even if a step
     * throws.
     */
    public void enterFullscreen() {
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActionBar().hide();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		isFullscreen = true;
    }

}
