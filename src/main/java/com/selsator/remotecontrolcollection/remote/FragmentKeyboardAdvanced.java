/*
 * Shows a panel of shortcut, F1 to F12 and C1 to C12 keys that each send one click code to the
 * remote through KeyboardListener, plus a keyboardCustom section whose visibility follows
 * showFullUi. onCreateView inflates the layout, then setupUI binds all 34 key views into keys and
 * gives each the same touch and click listener. A touch only records a pressed tag and recolors
 * the key, and the click that follows sends the code chosen by getKeyCode. onResume attaches a
 * fresh KeyboardListener to the root view for typed keys, and results of sent commands go back to
 * KeyboardListener.commandSent.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;

import java.util.ArrayList;
import java.util.List;

public class FragmentKeyboardAdvanced extends Fragment implements CommandReceiver {

    /**
     * Set in onCreateView from the hosting activity and passed to every KeyboardListener call, so
     * it must be set before any key listener can fire.
     */
    MobileApp app;

    Remote currentRemote;
    View keyboardFragment;

    int screenWidthDip, screenHeightDip;

    /**
     * Holds every key view that gets the shared listeners, in the order custom keys, F keys, C
     * keys; setupUI refills it on each view creation.
     */
    List<View> keys = new ArrayList<>();

    // custom
    RelativeLayout keyCopy, keyPaste, keySelectAll, keyCut, keyShowDesktop, keyFullscreen, keyZoomIn, keyZoomOut, keyClose, keyShutdown;
    TextView F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12;
    TextView C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11, C12;

    /**
     * Read only in onCreateView, so it must be set through setShowFullUi before the view is
     * created; changing it later leaves the current visibility alone.
     */
    private boolean showFullUi = false;

    public FragmentKeyboardAdvanced() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the application object is MobileApp; getActivity is attached while
        // onCreateView runs.
        app = ((MobileApp)getActivity().getApplication());

        keyboardFragment = inflater.inflate(R.layout.fragment_remote_keyboard_advanced, container, false);
        // setupUI and the visibility switch both search keyboardFragment, so they must run after
        // inflate.
        setupUI();
        if (showFullUi) {
            showAdvancedUi();
        } else {
            hideAdvancedUi();
        }

        // Takes the second entry of the remotes list, so the list needs at least two entries or
        // get throws IndexOutOfBoundsException.
        currentRemote = app.getRemotes().getRemotesList().get(1);

        return keyboardFragment;
    }

    private void setupUI() {
        keyCopy = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardCopy);
        keyPaste = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardPaste);
        keySelectAll = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardSelectAll);
        keyCut = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardCut);
        keyShowDesktop = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardShowDesktop);
        keyFullscreen = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardFullscreen);
        keyZoomIn = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardZoomIn);
        keyZoomOut = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardZoomOut);
        keyClose = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardClose);
        keyShutdown = (RelativeLayout) keyboardFragment.findViewById(R.id.keyboardShutdown);

        F1 = (TextView) keyboardFragment.findViewById(R.id.keyboardF1);
        F2 = (TextView) keyboardFragment.findViewById(R.id.keyboardF2);
        F3 = (TextView) keyboardFragment.findViewById(R.id.keyboardF3);
        F4 = (TextView) keyboardFragment.findViewById(R.id.keyboardF4);
        F5 = (TextView) keyboardFragment.findViewById(R.id.keyboardF5);
        F6 = (TextView) keyboardFragment.findViewById(R.id.keyboardF6);
        F7 = (TextView) keyboardFragment.findViewById(R.id.keyboardF7);
        F8 = (TextView) keyboardFragment.findViewById(R.id.keyboardF8);
        F9 = (TextView) keyboardFragment.findViewById(R.id.keyboardF9);
        F10 = (TextView) keyboardFragment.findViewById(R.id.keyboardF10);
        F11 = (TextView) keyboardFragment.findViewById(R.id.keyboardF11);
        F12 = (TextView) keyboardFragment.findViewById(R.id.keyboardF12);

        C1 = (TextView) keyboardFragment.findViewById(R.id.keyboardC1);
        C2 = (TextView) keyboardFragment.findViewById(R.id.keyboardC2);
        C3 = (TextView) keyboardFragment.findViewById(R.id.keyboardC3);
        C4 = (TextView) keyboardFragment.findViewById(R.id.keyboardC4);
        C5 = (TextView) keyboardFragment.findViewById(R.id.keyboardC5);
        C6 = (TextView) keyboardFragment.findViewById(R.id.keyboardC6);
        C7 = (TextView) keyboardFragment.findViewById(R.id.keyboardC7);
        C8 = (TextView) keyboardFragment.findViewById(R.id.keyboardC8);
        C9 = (TextView) keyboardFragment.findViewById(R.id.keyboardC9);
        C10 = (TextView) keyboardFragment.findViewById(R.id.keyboardC10);
        C11 = (TextView) keyboardFragment.findViewById(R.id.keyboardC11);
        C12 = (TextView) keyboardFragment.findViewById(R.id.keyboardC12);

        // a recreated view brings new key views
        keys.clear();
        keys.add(keyCopy);
        keys.add(keyPaste);
        keys.add(keySelectAll);
        keys.add(keyCut);
        keys.add(keyShowDesktop);
        keys.add(keyFullscreen);
        keys.add(keyZoomIn);
        keys.add(keyZoomOut);
        keys.add(keyClose);
        keys.add(keyShutdown);

        keys.add(F1);
        keys.add(F2);
        keys.add(F3);
        keys.add(F4);
        keys.add(F5);
        keys.add(F6);
        keys.add(F7);
        keys.add(F8);
        keys.add(F9);
        keys.add(F10);
        keys.add(F11);
        keys.add(F12);

        keys.add(C1);
        keys.add(C2);
        keys.add(C3);
        keys.add(C4);
        keys.add(C5);
        keys.add(C6);
        keys.add(C7);
        keys.add(C8);
        keys.add(C9);
        keys.add(C10);
        keys.add(C11);
        keys.add(C12);

        // Define key touch listener
        View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View key, MotionEvent motionEvent) {

                int motionEventAction = motionEvent.getAction();
                // Other actions, such as ACTION_MOVE, change no tag; the key is still recolored
                // from whatever tag it already has.
                switch(motionEventAction) {
                    case MotionEvent.ACTION_DOWN:
                        onKeyDown(key);
                        break;
                    case MotionEvent.ACTION_UP:
                        onKeyUp(key);
                        break;
                }
                colorizeKey(key);
                // Returning false leaves the event unconsumed, so the view's own handling still
                // runs and the click listener fires after ACTION_UP; this listener only tracks
                // pressed state and color.
                return false;
            }
        };

        // Define key click listener
        View.OnClickListener keyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View key) {
                // a quick click is sent
                KeyboardListener.sendKeyCodeClick(getKeyCode(key), app, FragmentKeyboardAdvanced.this);
                // Focus goes back to the root view so the key listener from setupKeyEventListener
                // keeps receiving typed keys after a tap.
                requestViewFocus(getView());
            }
        };

        // assign listeners to each key
        for (View key : keys) {
            // The two listener objects are shared by every key and tell keys apart only by the
            // View they are handed.
            key.setOnTouchListener(keyTouchListener);
            key.setOnClickListener(keyClickListener);
        }

    }

    /**
     * Needs keyboardFragment, so it only works after onCreateView; it does not update showFullUi.
     */
    public void showAdvancedUi() {
        View keyboardCustom = keyboardFragment.findViewById(R.id.keyboardCustom);
        keyboardCustom.setVisibility(View.VISIBLE);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden section takes no layout space; like
     * showAdvancedUi it needs the inflated view.
     */
    public void hideAdvancedUi() {
        View keyboardCustom = keyboardFragment.findViewById(R.id.keyboardCustom);
        keyboardCustom.setVisibility(View.GONE);
    }

    /**
     * The keyStatus tag is the only pressed state; colorizeKey reads it right after this in the
     * same touch event.
     */
    private void onKeyDown(View key) {
        key.setTag(R.id.keyStatus, Boolean.valueOf(true));
    }

    private void onKeyUp(View key) {
        key.setTag(R.id.keyStatus, Boolean.valueOf(false));
    }

    /**
     * Maps a key view's id to the code that is sent. Ids that are not listed give 0. The custom
     * keys and C keys use KeyboardListener's own codes, not Android KeyEvent codes.
     */
    private int getKeyCode(View key) {
        int keyId = key.getId();

        // custom keys
        if (keyId == R.id.keyboardCopy) {
            return KeyboardListener.KEYCODE_COPY;
        } else if (keyId == R.id.keyboardPaste) {
            return KeyboardListener.KEYCODE_PASTE;
        } else if (keyId == R.id.keyboardSelectAll) {
            return KeyboardListener.KEYCODE_SELECT_ALL;
        } else if (keyId == R.id.keyboardCut) {
            return KeyboardListener.KEYCODE_CUT;
        } else if (keyId == R.id.keyboardShowDesktop) {
            return KeyboardListener.KEYCODE_SHOW_DESKTOP;
        } else if (keyId == R.id.keyboardFullscreen) {
            // fullscreen sends the F11 key code
            return KeyEvent.KEYCODE_F11;
        } else if (keyId == R.id.keyboardZoomIn) {
            return KeyboardListener.KEYCODE_ZOOM_IN;
        } else if (keyId == R.id.keyboardZoomOut) {
            return KeyboardListener.KEYCODE_ZOOM_OUT;
        } else if (keyId == R.id.keyboardClose) {
            return KeyboardListener.KEYCODE_CLOSE;
        } else if (keyId == R.id.keyboardShutdown) {
            return KeyboardListener.KEYCODE_SHUTDOWN;

        // F keys
        } else if (keyId == R.id.keyboardF1) {
            return KeyEvent.KEYCODE_F1;
        } else if (keyId == R.id.keyboardF2) {
            return KeyEvent.KEYCODE_F2;
        } else if (keyId == R.id.keyboardF3) {
            return KeyEvent.KEYCODE_F3;
        } else if (keyId == R.id.keyboardF4) {
            return KeyEvent.KEYCODE_F4;
        } else if (keyId == R.id.keyboardF5) {
            return KeyEvent.KEYCODE_F5;
        } else if (keyId == R.id.keyboardF6) {
            return KeyEvent.KEYCODE_F6;
        } else if (keyId == R.id.keyboardF7) {
            return KeyEvent.KEYCODE_F7;
        } else if (keyId == R.id.keyboardF8) {
            return KeyEvent.KEYCODE_F8;
        } else if (keyId == R.id.keyboardF9) {
            return KeyEvent.KEYCODE_F9;
        } else if (keyId == R.id.keyboardF10) {
            return KeyEvent.KEYCODE_F10;
        } else if (keyId == R.id.keyboardF11) {
            return KeyEvent.KEYCODE_F11;
        } else if (keyId == R.id.keyboardF12) {
            return KeyEvent.KEYCODE_F12;

        // C keys
        } else if (keyId == R.id.keyboardC1) {
            return KeyboardListener.KEYCODE_C1;
        } else if (keyId == R.id.keyboardC2) {
            return KeyboardListener.KEYCODE_C2;
        } else if (keyId == R.id.keyboardC3) {
            return KeyboardListener.KEYCODE_C3;
        } else if (keyId == R.id.keyboardC4) {
            return KeyboardListener.KEYCODE_C4;
        } else if (keyId == R.id.keyboardC5) {
            return KeyboardListener.KEYCODE_C5;
        } else if (keyId == R.id.keyboardC6) {
            return KeyboardListener.KEYCODE_C6;
        } else if (keyId == R.id.keyboardC7) {
            return KeyboardListener.KEYCODE_C7;
        } else if (keyId == R.id.keyboardC8) {
            return KeyboardListener.KEYCODE_C8;
        } else if (keyId == R.id.keyboardC9) {
            return KeyboardListener.KEYCODE_C9;
        } else if (keyId == R.id.keyboardC10) {
            return KeyboardListener.KEYCODE_C10;
        } else if (keyId == R.id.keyboardC11) {
            return KeyboardListener.KEYCODE_C11;
        } else if (keyId == R.id.keyboardC12) {
            return KeyboardListener.KEYCODE_C12;
        }
        return 0;
    }

    private void colorizeKey(View key) {
        // Any exception is swallowed, so a key whose background cast fails simply keeps its color
        // instead of breaking the touch handler.
        try {
            boolean keyIsDown = false;
            // A missing tag, for a key never touched, counts as up and gives the light color.
            Object keyStatusObject = key.getTag(R.id.keyStatus);
            if (keyStatusObject != null) {
                keyIsDown = (boolean) keyStatusObject;
            }
            if (keyIsDown) {
                GradientDrawable shape = (GradientDrawable) key.getBackground();
                shape.setColor(getResources().getColor(R.color.theme_default));
            } else {
                GradientDrawable shape = (GradientDrawable) key.getBackground();
                shape.setColor(getResources().getColor(R.color.theme_light));
            }
        } catch (Exception ex) {
            // background is not a GradientDrawable
        }
    }

    /**
     * Called from onResume, so each resume builds a new KeyboardListener and replaces the one
     * already on the root view.
     */
    private void setupKeyEventListener() {

        requestViewFocus(getView());

        KeyboardListener keyboardListener = new KeyboardListener(app);

        // set listeners
        getView().setOnKeyListener(keyboardListener);
    }

    private void requestViewFocus(View view) {
        // Making the view focusable in touch mode lets requestFocus succeed while the device is in
        // touch mode; without it the root view would not take focus from a tap.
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
        setupKeyEventListener();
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
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        // Every sent command result, success or failure, is handed to KeyboardListener.commandSent
        // with the app.
        KeyboardListener.commandSent(command, success, app);
    }

    public boolean getShowFullUi() {
        return showFullUi;
    }

    /**
     * Only stores the flag; the view follows it at the next onCreateView.
     */
    public void setShowFullUi(boolean showFullUi) {
        this.showFullUi = showFullUi;
    }

}
