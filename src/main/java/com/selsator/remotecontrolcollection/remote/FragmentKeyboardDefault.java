/*
 * Provides modifier, editing and arrow keys that send separate down and up codes to the remote
 * through KeyboardListener as each key is pressed and released. onCreateView inflates the layout,
 * then setupUI binds 15 key views, marks Shift, Control and Alt as modifiers and installs one
 * touch listener that drives onKeyDown, onKeyUp and colorizeKey. Per-key state lives in view tags:
 * keyStatus marks a pressed key and keyToggled a latched modifier. onResume attaches a
 * KeyboardListener to the root view and calls UiHelper.showKeyboard.
 */
package com.selsator.remotecontrolcollection.remote;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentKeyboardDefault extends Fragment implements CommandReceiver {

    MobileApp app;

    Remote currentRemote;
    View keyboardFragment;

    int screenWidthDip, screenHeightDip;

    /**
     * Holds every key view given the touch listener; setupUI refills it on each view creation.
     */
    List<RelativeLayout> keys = new ArrayList<>();
    /**
     * Shift, Control and Alt; membership here decides the latching in onKeyDown and onKeyUp and
     * the accent color.
     */
    List<RelativeLayout> modifierKeys = new ArrayList<>();

    RelativeLayout keyTab, keyCaps, keyShift, keyEscape;
    RelativeLayout keyControl, keyWindows, keyDelete, keyAlt;
    RelativeLayout keyBackspace, keyReturn;
    RelativeLayout keySpace;
    RelativeLayout keyUp, keyDown, keyLeft, keyRight;

    public FragmentKeyboardDefault() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = ((MobileApp)getActivity().getApplication());

        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard_default, container, false);
        setupUI();


        // Takes the second entry of the remotes list, so the list needs at least two entries or
        // get throws IndexOutOfBoundsException.
        currentRemote = app.getRemotes().getRemotesList().get(1);

        return keyboardFragment;
    }

    private void setupUI() {
        keyTab = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardTab);
        keyCaps = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardCaps);
        keyShift = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardShift);
        keyEscape = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardEscape);

        keyControl = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardControl);
        keyWindows = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardWindows);
        keyDelete = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardDelete);
        keyAlt = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardAlt);

        keyBackspace = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardBackspace);
        keyReturn = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardReturn);

        keySpace = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardSpace);

        keyUp = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardUp);
        keyDown = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardDown);
        keyLeft = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardLeft);
        keyRight = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardRight);

        // a recreated view brings new key views
        keys.clear();
        keys.add(keyTab);
        keys.add(keyCaps);
        keys.add(keyShift);
        keys.add(keyEscape);

        keys.add(keyControl);
        keys.add(keyWindows);
        keys.add(keyDelete);
        keys.add(keyAlt);

        keys.add(keyBackspace);
        keys.add(keyReturn);

        keys.add(keySpace);

        keys.add(keyUp);
        keys.add(keyDown);
        keys.add(keyLeft);
        keys.add(keyRight);

        // Cleared so only the current view's modifier keys are matched by isModifierKey.
        modifierKeys.clear();
        modifierKeys.add(keyShift);
        modifierKeys.add(keyControl);
        modifierKeys.add(keyAlt);

        // Define key touch listener
        View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View key, MotionEvent motionEvent) {
                int motionEventAction = motionEvent.getAction();
                switch(motionEventAction) {
                    case MotionEvent.ACTION_DOWN:
                        onKeyDown(key);
                        break;
                    // a parent taking over the gesture ends it in cancel, which releases the key too
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        onKeyUp(key);
                        break;
                }
                colorizeKey(key);
                // Focus is reclaimed on every touch event so the root view's key listener keeps
                // getting typed keys.
                requestViewFocus(getView());
                // Returning true consumes the whole gesture, so no click follows, and down and up
                // codes are sent only from this listener.
                return true;
            }
        };

        // assign listeners to each key
        for (View key : keys) {
            key.setOnTouchListener(keyTouchListener);
        }

    }

    private void onKeyDown(View key) {
        key.setTag(R.id.keyStatus, Boolean.valueOf(true));
        // The down code goes out on every press, including the second press that releases a
        // latched modifier.
        KeyboardListener.sendKeyCodeDown(getKeyCode(key), app, this);

        // Example: the first Shift press sends down and sets keyToggled true, and onKeyUp then
        // swallows its release, so Shift stays held and accent colored; the second press sends
        // down again and sets keyToggled false, so its release sends up and the key turns light.
        if (isModifierKey(key)) {
            if (isActiveModifierKey(key)) {
                // modifier key was already active
                // remember it and send up in next up command
                key.setTag(R.id.keyToggled, Boolean.valueOf(false));
            } else {
                // remember if the modifier key was active before
                // dont send an up command for this key
                key.setTag(R.id.keyToggled, Boolean.valueOf(true));
            }
        }
    }

    private void onKeyUp(View key) {
        // A latched modifier keeps keyStatus true and sends no up, so it stays held for the keys
        // pressed after it.
        if (isActiveModifierKey(key)) {
            return;
        }
        key.setTag(R.id.keyStatus, Boolean.valueOf(false));
        KeyboardListener.sendKeyCodeUp(getKeyCode(key), app, this);
    }

    /**
     * Shift, Control and Alt map to the left-side codes; an id not listed gives 0.
     */
    private int getKeyCode(View key) {
        int keyId = key.getId();
        if (keyId == R.id.keyboardTab) {
            return KeyEvent.KEYCODE_TAB;
        } else if (keyId == R.id.keyboardCaps) {
            return KeyEvent.KEYCODE_CAPS_LOCK;
        } else if (keyId == R.id.keyboardShift) {
            return KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (keyId == R.id.keyboardEscape) {
            return KeyEvent.KEYCODE_ESCAPE;
        } else if (keyId == R.id.keyboardControl) {
            return KeyEvent.KEYCODE_CTRL_LEFT;
        } else if (keyId == R.id.keyboardWindows) {
            return KeyEvent.KEYCODE_WINDOW;
        } else if (keyId == R.id.keyboardDelete) {
            return KeyEvent.KEYCODE_FORWARD_DEL;
        } else if (keyId == R.id.keyboardAlt) {
            return KeyEvent.KEYCODE_ALT_LEFT;
        } else if (keyId == R.id.keyboardBackspace) {
            return KeyEvent.KEYCODE_DEL;
        } else if (keyId == R.id.keyboardReturn) {
            return KeyEvent.KEYCODE_ENTER;
        } else if (keyId == R.id.keyboardSpace) {
            return KeyEvent.KEYCODE_SPACE;
        } else if (keyId == R.id.keyboardUp) {
            return KeyEvent.KEYCODE_DPAD_UP;
        } else if (keyId == R.id.keyboardDown) {
            return KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (keyId == R.id.keyboardLeft) {
            return KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (keyId == R.id.keyboardRight) {
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return 0;
    }

    /**
     * There is no guard here, so every key's background must be a GradientDrawable or the cast
     * throws.
     */
    private void colorizeKey(View key) {
        boolean keyIsDown = false;
        Object keyStatusObject = key.getTag(R.id.keyStatus);
        if (keyStatusObject != null) {
            keyIsDown = (boolean) keyStatusObject;
        }
        if (keyIsDown) {
            if (isModifierKey(key)) {
                // active modifier keys are accent colored
                GradientDrawable shape = (GradientDrawable) key.getBackground();
                shape.setColor(getResources().getColor(R.color.theme_accent));
            } else {
                // active normal keys are default colored
                GradientDrawable shape = (GradientDrawable) key.getBackground();
                shape.setColor(getResources().getColor(R.color.theme_default));
            }
        } else {
            // default is light
            GradientDrawable shape = (GradientDrawable) key.getBackground();
            shape.setColor(getResources().getColor(R.color.theme_light));
        }
    }

    /**
     * Views do not override equals, so this matches the exact view objects added in setupUI.
     */
    private boolean isModifierKey(View key) {
        return modifierKeys.contains(key);
    }

    /**
     * True only for a modifier whose keyToggled tag is true, that is from its latching press until
     * its next press; a missing tag counts as not latched.
     */
    private boolean isActiveModifierKey(View key) {
        if (!isModifierKey(key)) {
            return false;
        }

        boolean keyIsToggled = false;
        Object keyToggledObject = key.getTag(R.id.keyToggled);
        if (keyToggledObject != null) {
            keyIsToggled = (boolean) keyToggledObject;
        }

        return keyIsToggled;
    }

    /**
     * Called from onResume, so each resume replaces the root view's key listener with a new
     * KeyboardListener.
     */
    private void setupKeyEventListener() {

        requestViewFocus(getView());

        KeyboardListener keyboardListener = new KeyboardListener(app);

        // set listeners
        getView().setOnKeyListener(keyboardListener);
    }

    private void requestViewFocus(View view) {
        // Without this, requestFocus fails while the device is in touch mode.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view already exists at resume, so getView inside setupKeyEventListener is non-null.
        setupKeyEventListener();
        UiHelper.showKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCommandReceived(Command command) {
        // Returns false, so no incoming command is handled by this keyboard.
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        // Every sent command result, success or failure, is handed to KeyboardListener.commandSent
        // with the app.
        KeyboardListener.commandSent(command, success, app);
    }
}
