/*
 * Shows a remote desktop as a touch pad: finger movement on the pad moves a drawn cursor over the
 * latest screenshot, and mouse button, pad and key presses go to the network as commands. Touch
 * listeners write the current pointers into lastTouchPoints under the fragment's monitor. A
 * background thread started in onResume copies those points into pointer commands once per cursor
 * interval, and it requests a screenshot whenever none was requested for screenUpdateInterval ms.
 * Screenshot replies are decoded into the ScreenArea and trigger the next request at once, so
 * requests chain on replies and the timer acts as a fallback. onStart and onStop register and
 * remove the fragment as a command receiver, while onResume and onPause start and stop the timer
 * thread.
 */
package com.selsator.remotecontrolcollection.remote;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Screenshot replies reach this class through CommandReceiver, so it must stay registered with the
 * app's network between onStart and onStop for the screen to update.
 */
public class FragmentDesktop extends Fragment implements CommandReceiver {

    /**
     * Quality values sent as a single byte in each screenshot request; all three fit the signed
     * byte range of 0 to 127.
     */
    public static final int SCREEN_QUALITY_LOW = 45;
    public static final int SCREEN_QUALITY_NORMAL = 60;
    public static final int SCREEN_QUALITY_HIGH = 80;

    MobileApp app;
    Remote currentRemote;

    View desktopFragment;

    // controls
    RelativeLayout bottomControls;
    RelativeLayout toolbarExtension;
    RelativeLayout scrollBar;
    RelativeLayout buttonBar;
    RelativeLayout buttonRight;
    RelativeLayout buttonLeft;
    RelativeLayout buttonKeyboard;
    RelativeLayout touchPad;
    RelativeLayout mouseRoot;

    ScreenArea screenArea;

    ImageView buttonFullscreen;
    ImageView buttonClose;
    ImageView buttonWindows;
    ImageView buttonDesktop;
    ImageView buttonSwitchScreen;

    boolean buttonLeftDown = false;
    boolean buttonRightDown = false;
    boolean touchPadDown = false;
    boolean keyboardVisible = false;
    boolean isInFullScreen = true;
    /**
     * Volatile because the timer thread reads it in its loop condition while onPause clears it on
     * the UI thread.
     */
    volatile boolean shouldUpdateCursor = false;
    /**
     * Set true when the timer starts and false only when its run loop ends, so it shows whether a
     * timer thread is still running.
     */
    boolean isUpdatingCursor = false;
    /**
     * Decided once per gesture on ACTION_DOWN and cleared on ACTION_UP; while true, moves leave
     * the on-screen cursor alone and the timer sends two-pointer data instead of the absolute
     * cursor position.
     */
    boolean isInOneFingerScrollMode = false;

    /**
     * Time of the last pointer command, compared on each tick against cursorUpdateInterval (20 ms,
     * or 40 ms with the low-frequency setting).
     */
    long lastCursorUpdate = 0;
    int cursorUpdateInterval = 20;
    long lastScreenUpdate = 0;
    /**
     * Set by both screenshot request methods; the timer asks again once more than
     * screenUpdateInterval ms pass without a request, which restarts the chain if a reply never
     * comes.
     */
    long lastScreenUpdateRequest = 0;
    int screenUpdateInterval = 2000;
    int screenQuality = SCREEN_QUALITY_HIGH;
    /**
     * Sent divided by 100 as one byte, so 10000 becomes 100; the value must stay below 12800 for
     * the signed byte cast to keep it.
     */
    int screenWidth = 10000;

    /**
     * Rebuilt by the touch listener only while holding the fragment's monitor, and copied by the
     * timer thread under that same monitor, so the copy never sees a half-filled list.
     */
    List<Point> lastTouchPoints = new ArrayList<Point>();
    /**
     * Volatile so a running thread sees when startUpdateTimer replaces it; an older thread exits
     * at its next loop check once this field points to another thread.
     */
    volatile Thread timingThread;

    int screenHeightDip;
    int screenWidthDip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();

        desktopFragment = inflater.inflate(R.layout.fragment_remote_desktop, container, false);
        // Must run after inflation because every control is looked up in desktopFragment.
        setupUI();

        // Takes the remote at index 2 of the app's list; onResume checks its unlock state.
        currentRemote = app.getRemotes().getRemotesList().get(2);

        return desktopFragment;
    }

    private void setupUI() {
        // controls
        bottomControls = (RelativeLayout) desktopFragment.findViewById(R.id.desktopControlsBottom);
        buttonBar = (RelativeLayout) desktopFragment.findViewById(R.id.mouseButtonBar);
        buttonLeft = (RelativeLayout) desktopFragment.findViewById(R.id.mouseButtonLeft);
        buttonRight = (RelativeLayout) desktopFragment.findViewById(R.id.mouseButtonRight);
        buttonKeyboard = (RelativeLayout) desktopFragment.findViewById(R.id.mouseKeyboard);
        touchPad = (RelativeLayout) desktopFragment.findViewById(R.id.mouseTouchPad);
        scrollBar = (RelativeLayout) desktopFragment.findViewById(R.id.mouseScrollBar);
        toolbarExtension = (RelativeLayout) desktopFragment.findViewById(R.id.mainToolbarExtension);
        buttonFullscreen = (ImageView) desktopFragment.findViewById(R.id.desktopFullscreen);
        buttonClose = (ImageView) desktopFragment.findViewById(R.id.desktopClose);
        buttonWindows = (ImageView) desktopFragment.findViewById(R.id.desktopWindows);
        buttonDesktop = (ImageView) desktopFragment.findViewById(R.id.desktopShowDesktop);
        buttonSwitchScreen = (ImageView) desktopFragment.findViewById(R.id.desktopSwitchScreen);

        // attach listeners
        buttonKeyboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiHelper.showKeyboard(getActivity());
            }
        });

        // Button state follows the finger: ACTION_DOWN darkens the view and sends a left down,
        // ACTION_UP restores the colour and sends left up; returning true keeps the later events
        // of the gesture coming to this listener.
        buttonLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonLeftDown = true;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_dark));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_left_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonLeftDown = false;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_default));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_left_action, CommandsV3.cmd_action_up});
                        break;
                }
                return true;
            }
        });

        // Same down and up pairing as the left button, with the right-button command.
        buttonRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonRightDown = true;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_dark));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_right_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonRightDown = false;
                        v.setBackgroundColor(getResources().getColor(R.color.theme_default));
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_right_action, CommandsV3.cmd_action_up});
                        break;
                }
                return true;
            }
        });

        // The ScreenArea starts with a bundled screenshot and cursor image until the first server
        // screenshot arrives.
        screenArea = new ScreenArea(getActivity());
        screenArea.setScreenshotCurrent(BitmapFactory.decodeResource(getResources(), R.drawable.screenshot));
        screenArea.setCursor(BitmapFactory.decodeResource(getResources(), R.drawable.cursor_white));

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenArea.setFitCanvasWidth(true);
        }

        touchPad.addView(screenArea);
        touchPad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The action is compared without masking, so the DOWN and UP cases match only the
                // first finger down and the last finger up.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchPadDown = true;
                        if (event.getPointerCount() == 1) {
                            screenArea.onFirstPointerDown();
                        }
                        synchronized (FragmentDesktop.this) {
                            lastTouchPoints = new ArrayList<Point>();
                            lastTouchPoints.add(new Point((int) event.getX(), (int) event.getY()));
                        }
                        // Decided from the fresh single-point list: a touch that starts in the
                        // rightmost tenth of mouseRoot scrolls instead of moving the cursor.
                        isInOneFingerScrollMode = isOneFingerScroll(lastTouchPoints);
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move replaces the list with every current pointer, in pixels, under
                        // the monitor the timer thread copies with.
                        synchronized (FragmentDesktop.this) {
                            lastTouchPoints = new ArrayList<Point>();
                            for (int i = 0; i < event.getPointerCount(); i++) {
                                Point touchPoint = new Point((int) event.getX(i), (int) event.getY(i));
                                lastTouchPoints.add(touchPoint);
                            }
                        }
                        // In scroll mode the cursor and control bars stay put, and only the timer
                        // forwards the points.
                        if (!isInOneFingerScrollMode) {
                            screenArea.setTouchPoints(lastTouchPoints);
                            fadeControlBars();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only the last lifting finger ends the touch, which stops the timer from
                        // sending pointer updates.
                        if (event.getPointerCount() == 1) {
                            touchPadDown = false;
                            screenArea.onAllPointersUp();
                        }
                        isInOneFingerScrollMode = false;
                        sendCommand(new byte[]{CommandsV3.cmd_mouse_pad_action, CommandsV3.cmd_action_up});
                        break;
                }
                // Redraws after every event so the cursor follows the touch.
                screenArea.invalidate();
                return true;
            }
        });

        mouseRoot = (RelativeLayout)desktopFragment.findViewById(R.id.mouseRoot);
        // Treats the soft keyboard as shown when the root view is taller than mouseRoot by more
        // than a third of the display height, using integer math: root 1920 and mouseRoot 1100
        // give 820*100/1920 = 42 > 33, so the keyboard button fades out until the keyboard closes.
        mouseRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    int heightDiff = mouseRoot.getRootView().getHeight() - mouseRoot.getHeight();
                    if (heightDiff * 100 / getActivity().getResources().getDisplayMetrics().heightPixels > 33) {
                        // Fades only on a change of state, since global layout callbacks fire
                        // repeatedly.
                        if (!keyboardVisible) {
                            keyboardVisible = true;
                            UiHelper.fadeOutView(buttonKeyboard, UiHelper.ANIMATION_DURATION_DEFAULT, 250);
                        }
                    } else {
                        if (keyboardVisible) {
                            keyboardVisible = false;
                            UiHelper.fadeInView(buttonKeyboard, UiHelper.ANIMATION_DURATION_DEFAULT, 250);
                        }
                    }
                } catch (Exception ex) { }
            }
        });

        buttonFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Key buttons go through KeyboardListener with this fragment as callback, so
                // onCommandSent receives the send result.
                KeyboardListener.sendKeyCodeClick(KeyboardListener.KEYCODE_CLOSE, app, FragmentDesktop.this);
            }
        });

        buttonWindows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_WINDOW, app, FragmentDesktop.this);
            }
        });

        buttonDesktop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardListener.sendKeyCodeClick(KeyboardListener.KEYCODE_SHOW_DESKTOP, app, FragmentDesktop.this);
            }
        });

        buttonSwitchScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the CommandsV2 request and passes this fragment as the sent-callback,
                // unlike the screenshot requests.
                Command command = new Command(CommandsV2.cmd_request_screen_next);
                command.setPriority((byte) 2);
                app.getNetwork().sendCommand(command, FragmentDesktop.this);
            }
        });

    }

    // check if the current remote is unlocked
    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    private void fadeControlBars() {
        // Outside fullscreen both bars are fully opaque; in fullscreen they sit at
        // DEFAULT_CONTROL_ALPHA and fade toward MINIMUM_CONTROL_ALPHA as the cursor nears them.
        float buttonBarAlpha = 1f;
        float bottomControlsAlpha = 1f;
        if (isInFullScreen) {
            buttonBarAlpha = UiHelper.DEFAULT_CONTROL_ALPHA;
            bottomControlsAlpha = UiHelper.DEFAULT_CONTROL_ALPHA;
            int cursorY = screenArea.getCursorPositionY();
            int toolbarFadeStart = toolbarExtension.getMeasuredHeight();
            int toolbarFadeEnd = toolbarFadeStart * 3;
            int bottomFadeStart = mouseRoot.getMeasuredHeight() - bottomControls.getMeasuredHeight() * 3;
            int bottomFadeEnd = mouseRoot.getMeasuredHeight() - bottomControls.getMeasuredHeight();
            // fade toolbar out
            if (cursorY < toolbarFadeEnd) {
                // With toolbar height h the value is (cursorY - h) / 3h: h = 100 and cursorY = 200
                // give 100/300 = 0.33 before clamping between the minimum and default alpha, and a
                // cursor above h goes negative so the minimum applies.
                buttonBarAlpha = Math.min(UiHelper.DEFAULT_CONTROL_ALPHA, (float)(cursorY - toolbarFadeStart) / toolbarFadeEnd);
                buttonBarAlpha = Math.max(UiHelper.MINIMUM_CONTROL_ALPHA, buttonBarAlpha);
            }
            // fade bottom controls out
            if (cursorY > bottomFadeStart) {
                // The fade spans the two bar heights above the bottom bar: mouseRoot 1000 and bar
                // 100 give 700 to 900, so cursorY 800 gives DEFAULT minus min(DEFAULT, 0.5), then
                // the minimum floor.
                bottomControlsAlpha = UiHelper.DEFAULT_CONTROL_ALPHA - Math.min(UiHelper.DEFAULT_CONTROL_ALPHA, (float)(cursorY - bottomFadeStart) / (bottomFadeEnd - bottomFadeStart));
                bottomControlsAlpha = Math.max(UiHelper.MINIMUM_CONTROL_ALPHA, bottomControlsAlpha);
            }
        }

        toolbarExtension.setAlpha(buttonBarAlpha);
        bottomControls.setAlpha(bottomControlsAlpha);
    }

    private void requestNewScreenshot() {
        // Width and quality are each narrowed to one byte, so 10000 and 80 send 100 and 80;
        // stamping the request time afterwards holds off the timer's fallback request for
        // screenUpdateInterval ms.
        byte requestBytes[] = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshot, (byte)(screenWidth / 100), (byte)screenQuality);
        Command command = new Command(requestBytes);
        command.setPriority((byte) 2);
        app.getNetwork().sendCommand(command);
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    private void requestNewScreenshotFull() {
        // Same timestamp bookkeeping as requestNewScreenshot, but asks for cmd_get_screenshots
        // with no width or quality bytes.
        byte requestBytes[] = CommandsV3.buildCommand(CommandsV3.cmd_get, CommandsV3.cmd_get_screenshots);
        Command command = new Command(requestBytes);
        command.setPriority((byte) 2);
        app.getNetwork().sendCommand(command);
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    private void startUpdateTimer() {
        // Both flags are set before the thread starts so the loop condition holds on its first
        // check; the 10 ms sleep only sets how often the tick checks, while cursorUpdateInterval
        // paces the commands.
        shouldUpdateCursor = true;
        isUpdatingCursor = true;
        timingThread = new Thread() {
            @Override
            public void run() {
                try {
                    do {
                        updateTimerTick();
                        try {
                            sleep(10);
                        } catch (Exception exx) { }
                    } while (shouldUpdateCursor && timingThread == this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Cleared only after the loop ends, whether the timer was stopped or replaced.
                isUpdatingCursor = false;
            }
        };
        timingThread.start();
    }

    private void stopUpdateTimer() {
        // Only clears the flag; the thread finishes its current tick and sleep before it exits.
        shouldUpdateCursor = false;
    }

    private void updateTimerTick() {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // send a cursor update once the update interval has passed
            if (currentTimeMillis - lastCursorUpdate > cursorUpdateInterval) {
                // Pointer commands go out only while a finger is on the pad, and the list is
                // copied under the monitor because the touch listener may swap it meanwhile.
                if (touchPadDown && lastTouchPoints.size() > 0) {
                    List<Point> updatePoints = new ArrayList<Point>();
                    synchronized (this) {
                        updatePoints.addAll(lastTouchPoints);
                    }
                    byte commandBytes[];
                    byte dataBytes[];
                    // In scroll mode the raw pixel point plus a second point go through
                    // getPointerData; otherwise the ScreenArea's cursor position is sent as
                    // absolute data.
                    if (isInOneFingerScrollMode) {
                        // when scrolling with one finger, add a second imaginary point
                        updatePoints.add(new Point(updatePoints.get(0).x - 10, updatePoints.get(0).y));
                        commandBytes = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers);
                        dataBytes = getPointerData(updatePoints, getActivity());
                    } else {
                        commandBytes = CommandsV3.buildCommand(CommandsV3.cmd_mouse, CommandsV3.cmd_mouse_pointers_absolute);
                        dataBytes = screenArea.getCursorPosition();
                    }
                    Command command = new Command(commandBytes, dataBytes);
                    // Priority 0 here, against 2 for button, pad and screenshot commands.
                    command.setPriority((byte) 0);
                    app.getNetwork().sendCommand(command);
                    // Stamped only when a command was sent, so a new touch after a pause sends on
                    // its first tick.
                    lastCursorUpdate = currentTimeMillis;
                }
            }
            // if it has been awhile, request a new screenshot
            if (currentTimeMillis - lastScreenUpdateRequest > screenUpdateInterval) {
                requestNewScreenshot();
            }
        } catch (Exception ex) {
            // Any failure is printed and the loop goes on to its next tick.
            ex.printStackTrace();
        }
    }

    // pointers as the server reads them: four header bytes, then x and y of each point in dip,
    // two bytes each (high byte first)
    static byte[] getPointerData(List<Point> updatePoints, Activity activity) {
        byte[] headerBytes = new byte[]{0x00, 0x00, 0x00, 0x00};
        // Output length is 4 plus 4 per point, so the two-point scroll data is 12 bytes.
        byte[] pointBytes = new byte[updatePoints.size() * 4];
        for (int i = 0; i < updatePoints.size(); i ++) {
            byte[] pointX = DataHelper.getBytesFromInt(UiHelper.pxToDip(updatePoints.get(i).x, activity));
            byte[] pointY = DataHelper.getBytesFromInt(UiHelper.pxToDip(updatePoints.get(i).y, activity));
            // Only elements 2 and 3 of each converted value are kept, so each coordinate takes two
            // bytes.
            pointBytes[i * 4] = pointX[2];
            pointBytes[i * 4 + 1] = pointX[3];
            pointBytes[i * 4 + 2] = pointY[2];
            pointBytes[i * 4 + 3] = pointY[3];
        }
        return DataHelper.concatenateByteArrays(headerBytes, pointBytes);
    }

    // send the current command to the server
    private void sendCommand(byte[] dataBytes) {
        // Wraps the raw mouse data bytes under cmd_mouse at priority 2; every button and pad down
        // or up event uses this path.
        byte[] commandBytes = CommandsV3.buildCommand(CommandsV3.cmd_mouse);
        Command command = new Command(commandBytes, dataBytes);
        command.setPriority((byte) 2);
        app.getNetwork().sendCommand(command);
    }

    // switch between fullscreen and the normal layout
    private void toggleFullscreen() {
        RelativeLayout.LayoutParams layoutParams = null;
        // Leaving fullscreen places the pad between the toolbar extension and the bottom toolbar,
        // and entering it lets the pad fill its parent; the flag flips after the layout change so
        // fadeControlBars sees the new state.
        if (isInFullScreen) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.mainToolbarExtension);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomToolBar);
            touchPad.setLayoutParams(layoutParams);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            touchPad.setLayoutParams(layoutParams);
        }
        isInFullScreen = !isInFullScreen;
        UiHelper.toggleFullScreen(isInFullScreen, getActivity());
        fadeControlBars();
    }

    private boolean isOneFingerScroll(List<Point> touchPoints) {
        // The scroll strip is the rightmost tenth of mouseRoot: a width of 1080 gives a border of
        // 972, so a touch at x 1000 counts as scrolling.
        int scrollBarBorder = mouseRoot.getWidth() * 9 / 10;
        if (touchPoints.size() == 1) {
            if (lastTouchPoints.get(0).x > scrollBarBorder) {
                return true;
            }
        }
        return false;
    }

    /*
     *
     * event handling
     *
     */
    private void setupKeyEventListener() {
        // The view must be focusable in touch mode and hold focus for the KeyboardListener to
        // receive key events; getView is only non-null after onCreateView, which is why this runs
        // from onResume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new KeyboardListener(app));
    }

    /*
     *
     * activity stuff
     *
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so replies that arrive while the fragment is
        // stopped are not handled.
        app.getNetwork().addCommandReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are read again on each resume before the timer starts, so the first tick
        // already uses the current interval and quality.
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)) {
            cursorUpdateInterval = 40;
        } else {
            cursorUpdateInterval = 20;
        }

        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_SCREEN_QUALITY, false, app)) {
            screenQuality = SCREEN_QUALITY_LOW;
        } else {
            screenQuality = SCREEN_QUALITY_HIGH;
        }

        startUpdateTimer();
        // Forces the windowed layout on every resume; since isInFullScreen starts true, the first
        // resume shows the bars.
        if(isInFullScreen) toggleFullscreen();
        UiHelper.unlockScreenOrientation(getActivity());
        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());
        checkLicense(currentRemote);
        setupKeyEventListener();
        // Starts the request chain that handleGetCommand keeps going.
        requestNewScreenshot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer thread, while the receiver stays registered until onStop.
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getNetwork().removeCommandReceiver(this);
    }

    /*
    *
    * command handling
    *
    */

    @Override
    public boolean onCommandReceived(Command command) {
        try {
            // Byte 1 selects the command family and byte 2 the subtype; a null or too short data
            // array throws, and the method then returns false.
            if (command.getData()[1] == CommandsV3.cmd_get) {
                return handleGetCommand(command);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean wasSent) {
        // Results for commands sent with this fragment as callback are passed on to
        // KeyboardListener.
        KeyboardListener.commandSent(command, wasSent, app);
    }

    public boolean handleGetCommand(Command command) {
        switch (command.getData()[2]) {
            case CommandsV3.cmd_get_screenshot:
                // The image bytes start at offset 4 of the data.
                Bitmap screenshot = DataHelper.byteArrayToBitmap(command.getData(), 4);
                if (screenshot != null) {
                    screenArea.setScreenshotNew(screenshot);
                    // postInvalidate can be called from any thread, unlike invalidate.
                    screenArea.postInvalidate();
                    lastScreenUpdate = System.currentTimeMillis();
                }
                // Requested even when decoding failed, so one bad image does not stall the chain.
                requestNewScreenshot();
                return true;
        }
        return false;
    }

}
