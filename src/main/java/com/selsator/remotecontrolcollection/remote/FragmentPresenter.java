/*
 * Shows a live screenshot of a remote machine with a touch area and six presenter buttons, and
 * sends input and screenshot requests through the app's network. onResume starts a background
 * thread that calls updateTimerTick about every 50 ms. Each tick sends the cursor position while a
 * finger is down, asks for a screenshot once the last request is older than screenUpdateInterval,
 * and refreshes a blurred, tinted background every backgroundUpdateInterval. Screenshot replies
 * come back through onCommandReceived and handleGetCommand, which store the image in screenArea
 * and request the next one at once, so the timer only re-requests when that chain stalls. onStart
 * and onStop register and unregister this fragment as a command receiver, and onPause ends the
 * thread.
 */
package com.selsator.remotecontrolcollection.remote;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.command.Command;
import com.selsator.remotecontrolcollection.command.CommandReceiver;
import com.selsator.remotecontrolcollection.command.CommandsV2;
import com.selsator.remotecontrolcollection.command.CommandsV3;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.HintHelper;
import com.selsator.remotecontrolcollection.helper.ImageHelper;
import com.selsator.remotecontrolcollection.helper.SettingsHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentPresenter extends Fragment implements CommandReceiver {

    MobileApp app;
    View presenterFragment;

    Remote currentRemote;

    /**
     * Pixels kept free for the controls under the screen in portrait: set from 150 dip in setupUI
     * and subtracted from the root height in adaptLayoutToScreenSize.
     */
    int minimumControlHeight;
    RelativeLayout presenterRoot;
    RelativeLayout screenContainer;
    ImageView screenBackground, screenBackgroundOld;
    RelativeLayout screenBackgroundOverlay;
    RelativeLayout buttonPrevious, buttonNext, buttonPause, buttonFullScreen, buttonMute, buttonSwitchScreen;
    /**
     * Vibrant swatch from the previous background update, used as the start color of the button
     * fades; null until the first palette with a vibrant swatch arrives.
     */
    Palette.Swatch lastSwatch;

    ScreenArea screenArea;
    /**
     * Written by the touch listener on the UI thread and read by the timer thread to decide
     * whether cursor positions are sent.
     */
    boolean touchPadDown = false;
    /**
     * These flags are shared between the UI thread and the timer thread, hence volatile:
     * shouldUpdateCursor keeps the timer loop alive, isUpdatingCursor is true from start until
     * that loop exits, and isInFullScreen mirrors the last full-screen toggle.
     */
    volatile boolean shouldUpdateCursor = false, isUpdatingCursor = false, isInFullScreen = true;
    /**
     * The timer loop also ends once this field points to a newer thread, so the thread started by
     * a later onResume retires an older one.
     */
    volatile Thread timerThread;
    long lastCursorUpdate = 0;
    /**
     * Minimum gap in milliseconds between cursor commands; onResume sets it to 20, or 40 with the
     * low update frequency setting.
     */
    int cursorUpdateInterval = 20;
    /**
     * Timestamps from System.currentTimeMillis; lastScreenUpdateRequest drives the timer's
     * fallback request, and lastScreenUpdate changes only when a screenshot decodes.
     */
    long lastScreenUpdate = 0, lastScreenUpdateRequest = 0, lastBackgroundUpdate = 0;
    int backgroundUpdateInterval = 3 * 1000;
    int screenUpdateInterval = 2 * 1000;
    int screenQuality = FragmentDesktop.SCREEN_QUALITY_NORMAL;
    /**
     * Requested screenshot width, sent in hundreds: setupUI sets it to twice the screen width in
     * dip, so 411 dip gives 822, which goes out as 8.
     */
    int screenWidth = 500;
    int screenHeightDip, screenWidthDip;
    /**
     * Pointer positions in container pixels from the latest move event; the timer only checks that
     * the list is non-empty before sending.
     */
    List<Point> lastTouchPoints = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (MobileApp) getActivity().getApplication();

        presenterFragment = inflater.inflate(R.layout.fragment_remote_presenter, container, false);

        setupUI();

        // Uses the entry at index 3 of the remotes list; onResume needs it for the unlock check
        // and the hint.
        currentRemote = app.getRemotes().getRemotesList().get(3);

        return presenterFragment;
    }

    private void setupUI() {
        minimumControlHeight = UiHelper.dipToPx(150, getActivity());
        screenWidth = UiHelper.getScreenWidthDip(getActivity()) * 2;

        screenContainer = (RelativeLayout) presenterFragment.findViewById(R.id.presenterScreenContainer);
        screenBackground = (ImageView) presenterFragment.findViewById(R.id.presenterScreenBackground);
        screenBackgroundOld = (ImageView) presenterFragment.findViewById(R.id.presenterScreenBackgroundOld);
        screenBackgroundOverlay = (RelativeLayout) presenterFragment.findViewById(R.id.presenterScreenBackgroundOverlay);
        buttonPrevious = (RelativeLayout) presenterFragment.findViewById(R.id.presenterPrevious);
        buttonNext = (RelativeLayout) presenterFragment.findViewById(R.id.presenterNext);
        buttonPause = (RelativeLayout) presenterFragment.findViewById(R.id.presenterPause);
        buttonFullScreen = (RelativeLayout) presenterFragment.findViewById(R.id.presenterFullScreen);
        buttonMute = (RelativeLayout) presenterFragment.findViewById(R.id.presenterMute);
        buttonSwitchScreen = (RelativeLayout) presenterFragment.findViewById(R.id.presenterSwitchScreen);

        // The bundled screenshot is a placeholder until the first reply, so getScreenshotCurrent
        // and getScreenRatio already have a value for layout and the background.
        screenArea = new ScreenArea(getActivity());
        screenArea.setScreenshotCurrent(BitmapFactory.decodeResource(getResources(), R.drawable.screenshot));
        screenArea.setFitCanvasWidth(true);
        screenContainer.addView(screenArea);
        screenContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getAction() is not masked, so extra fingers raise ACTION_POINTER_DOWN/UP values
                // that match no case; only the first finger down, the last finger up and moves
                // reach the branches below.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchPadDown = true;
                        if (event.getPointerCount() == 1) {
                            screenArea.onFirstPointerDown();
                        }
                        // Down and up events go out at once as presenter commands, separately from
                        // the cursor positions the timer streams.
                        sendCommand(new byte[]{CommandsV3.cmd_action_down});
                        break;
                    case MotionEvent.ACTION_UP:
                        if (event.getPointerCount() == 1) {
                            touchPadDown = false;
                            screenArea.onAllPointersUp();
                        }
                        sendCommand(new byte[]{CommandsV3.cmd_action_up});
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastTouchPoints = new ArrayList<>();
                        for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
                            // Coordinates are truncated to whole pixels.
                            Point touchPoint = new Point((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
                            lastTouchPoints.add(touchPoint);
                        }
                        screenArea.setTouchPoints(lastTouchPoints);
                        break;
                }
                screenArea.invalidate();
                // Returning true consumes ACTION_DOWN, which Android requires for the move and up
                // events of the same gesture to arrive here.
                return true;
            }
        });

        presenterRoot = (RelativeLayout) presenterFragment.findViewById(R.id.presenterRoot);
        // Runs after every layout pass and compares the two aspect ratios rounded to hundredths: a
        // 1080x608 container gives 178 and a 16:9 screenshot also gives 178, so no resize happens.
        // Any exception is swallowed and the size stays as it is.
        presenterRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    float containerRatio = Math.round(((float)screenContainer.getMeasuredWidth()) / ((float)screenContainer.getMeasuredHeight()) * 100f);
                    float screenRatio = Math.round(screenArea.getScreenRatio() * 100f);
                    if (containerRatio != screenRatio) {
                        Log.d("", "Container ratio differs from screen ratio: " + containerRatio + "" + screenRatio);

                        // Resizing causes another layout pass and another call; the
                        // unchanged-height check in adaptLayoutToScreenSize ends that cycle.
                        adaptLayoutToScreenSize();
                    }
                } catch (Exception e) {
                }
            }
        });

        // One listener serves all six buttons and picks the action by view id.
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.presenterPrevious) {

                    // Previous and Next send DPAD up/down key clicks, with this fragment as the
                    // callback so onCommandSent passes the result to KeyboardListener.
                    KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_DPAD_UP, app, FragmentPresenter.this);

                } else if (v.getId() == R.id.presenterNext) {

                    KeyboardListener.sendKeyCodeClick(KeyEvent.KEYCODE_DPAD_DOWN, app, FragmentPresenter.this);

                } else if (v.getId() == R.id.presenterPause) {

                    // "b" pauses a running slideshow (and blanks its screen) until it is pressed again
                    KeyboardListener.sendKeyString("b", app, FragmentPresenter.this);

                } else if (v.getId() == R.id.presenterFullScreen) {

                    // isInFullScreen starts true because onResume always switches to full screen.
                    if (isInFullScreen) {
                        UiHelper.toggleFullScreen(false, getActivity());
                        isInFullScreen = false;
                    } else {
                        UiHelper.toggleFullScreen(true, getActivity());
                        isInFullScreen = true;
                    }

                } else if (v.getId() == R.id.presenterMute) {

                    // Mute and screen switch go out at priority 2 with this fragment as the
                    // sent-callback.
                    Command muteCommand = new Command(CommandsV2.cmd_media_mute);
                    muteCommand.setPriority((byte) 2);
                    app.getNetwork().sendCommand(muteCommand, FragmentPresenter.this);

                } else if (v.getId() == R.id.presenterSwitchScreen) {

                    Command switchScreenCommand = new Command(CommandsV2.cmd_request_screen_next);
                    switchScreenCommand.setPriority((byte) 2);
                    app.getNetwork().sendCommand(switchScreenCommand, FragmentPresenter.this);

                }
            }
        };
        buttonPrevious.setOnClickListener(buttonClickListener);
        buttonNext.setOnClickListener(buttonClickListener);
        buttonPause.setOnClickListener(buttonClickListener);
        buttonFullScreen.setOnClickListener(buttonClickListener);
        buttonMute.setOnClickListener(buttonClickListener);
        buttonSwitchScreen.setOnClickListener(buttonClickListener);
    }

    /**
     * Only asks for an unlock; onResume goes on with setup whatever the outcome.
     */
    private void checkLicense(Remote remote) {
        if (!remote.isUnlocked(app)) {
            remote.requestUnlock(app);
        }
    }

    /**
     * Height follows the container width: 16:9 by default, otherwise width divided by the
     * screenshot ratio, so 1080 px at ratio 1.6 gives 675. In portrait it is capped so the
     * controls keep their room: a 1800 px root with 450 px of controls caps it at 1350.
     */
    private void adaptLayoutToScreenSize() {
        int height = screenContainer.getMeasuredWidth() * 9 / 16;
        if (screenArea.getScreenshotCurrent() != null) {
            height = (int) ((float)screenContainer.getMeasuredWidth() / screenArea.getScreenRatio());
        }
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = Math.min(height, presenterRoot.getMeasuredHeight() - minimumControlHeight);
        }
        if (screenContainer.getLayoutParams().height == height) {
            // unchanged: a new layout would only lead here again
            return;
        }
        Log.d("", "Resizing container to " + height);
        // The new params carry only width and height.
        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        screenContainer.setLayoutParams(newLayoutParams);
        screenContainer.requestLayout();
    }

    /**
     * Builds a get-screenshot request with the width in hundreds and the quality byte, both cast
     * to a byte, so a width of 12800 or more would wrap.
     */
    private void requestNewScreenshot() {
        byte[] data = CommandsV3.buildCommand(
                CommandsV3.cmd_get,
                CommandsV3.cmd_get_screenshot,
                (byte) (screenWidth / 100),
                ((byte) screenQuality)
        );
        Command screenshotCommand = new Command(data);
        screenshotCommand.setPriority((byte) 2);
        app.getNetwork().sendCommand(screenshotCommand);
        // Stamped on every request, whether from the timer or from a reply, so the timer asks
        // again only after 2 s without any request.
        lastScreenUpdateRequest = System.currentTimeMillis();
    }

    private void startUpdateTimer() {
        shouldUpdateCursor = true;
        isUpdatingCursor = true;
        timerThread = new Thread() {
            public void run() {
                try {
                    // do-while runs at least one tick even if a stop was requested before the
                    // thread started.
                    do {
                        updateTimerTick();
                        try {
                            sleep(50);
                        } catch (Exception e) {
                        }
                    } while (shouldUpdateCursor && timerThread == this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isUpdatingCursor = false;
            }
        };
        timerThread.start();
    }

    private void stopUpdateTimer() {
        shouldUpdateCursor = false;
    }

    /**
     * Runs on the timer thread. Each of the three jobs checks its own interval, and any exception
     * is printed without ending the loop.
     */
    private void updateTimerTick() {
        try {
            long currentTime = System.currentTimeMillis();

            if (currentTime - lastCursorUpdate > cursorUpdateInterval && touchPadDown) {
                if (lastTouchPoints.size() > 0) {
                    // update move
                    byte[] data = CommandsV3.buildCommand(
                            CommandsV3.cmd_mouse,
                            CommandsV3.cmd_mouse_pointers_absolute_presenter
                    );
                    // Sends screenArea's computed cursor position rather than the raw touch
                    // points, at priority 0 where the other commands here use 2.
                    Command moveCommand = new Command(data, screenArea.getCursorPosition());
                    moveCommand.setPriority((byte) 0);
                    app.getNetwork().sendCommand(moveCommand);
                    lastCursorUpdate = currentTime;
                }
            }

            if (currentTime - lastScreenUpdateRequest > screenUpdateInterval) {

                requestNewScreenshot();

            }

            if (currentTime - lastBackgroundUpdate > backgroundUpdateInterval) {

                updateBackground();

            }

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Scaling to 500 and blurring with radius 20 happen on the timer thread. The UI thread then
     * fades the blurred image into screenBackground and, 200 ms before the next update (2800 ms),
     * copies it to screenBackgroundOld so the next fade starts from it.
     */
    private void updateBackground() {
        try {

            if (screenArea.getScreenshotCurrent() != null) {

                final Bitmap screenshotBlurred = ImageHelper.blurBitmap(ImageHelper.scaleBitmap(screenArea.getScreenshotCurrent(), 500), 20);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageHelper.animateImageViewInSlow(getActivity(), screenBackground, screenshotBlurred);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                screenBackgroundOld.setImageBitmap(screenshotBlurred);
                                screenBackgroundOld.postInvalidate();
                            }
                        }, backgroundUpdateInterval - 200);
                    }
                });

                // Palette generates asynchronously and delivers onGenerated on the main thread, so
                // the view fades below run on the UI thread.
                Palette.from(screenArea.getScreenshotCurrent()).generate(new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        Palette.Swatch swatch = palette.getVibrantSwatch();
                        if (swatch != null) {
                            // On the first swatch, start and end colors match, so the buttons take
                            // the color without a visible fade.
                            if (lastSwatch == null) {
                                lastSwatch = swatch;
                            }
                            int backgroundColor = UiHelper.lightenColor(swatch.getRgb(), 0.5f);
                            UiHelper.fadeToBackgroundColor(screenBackgroundOverlay, backgroundColor, UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonPrevious, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonNext, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonPause, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonFullScreen, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonMute, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            UiHelper.fadeToBackgroundShapeColor(buttonSwitchScreen, lastSwatch.getRgb(), swatch.getRgb(), UiHelper.ANIMATION_DURATION_VERY_SLOW);
                            lastSwatch = swatch;
                        }
                    }
                });
            }
            // Stamped even with no screenshot, so attempts stay 3 s apart; an exception skips it,
            // and the next tick retries.
            lastBackgroundUpdate = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e("", "Unable to update screen background");
        }
    }

    /**
     * Wraps raw action bytes in a presenter command at priority 2.
     */
    private void sendCommand(byte[] dataBytes) {
        byte[] data = CommandsV3.buildCommand(
                CommandsV3.cmd_presenter
        );
        Command inputCommand = new Command(data, dataBytes);
        inputCommand.setPriority((byte) 2);
        app.getNetwork().sendCommand(inputCommand);
    }

    /**
     * Focus is needed for the view to get key events; volume up and down become DPAD up/down key
     * clicks, with the key code appended as int bytes.
     */
    private void setupKeyEventListener() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        byte[] command = CommandsV3.buildCommand(
                CommandsV3.cmd_keyboard,
                CommandsV3.cmd_keyboard_keycode,
                CommandsV3.cmd_action_click
        );
        KeyboardListener keyboardListener = new KeyboardListener(app);
        keyboardListener.setVolumeDownCommandData(DataHelper.concatenateByteArrays(command, DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_DOWN)));
        keyboardListener.setVolumeUpCommandData(DataHelper.concatenateByteArrays(command, DataHelper.getBytesFromInt(KeyEvent.KEYCODE_DPAD_UP)));
        getView().setOnKeyListener(keyboardListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from start to stop, so screenshot replies are still handled while paused.
        app.getNetwork().addCommandReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are read on every resume, so changes made elsewhere take effect on return.
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_UPDATE_FREQUENCY, false, app)) {
            cursorUpdateInterval = 40;
        } else {
            cursorUpdateInterval = 20;
        }
        if (DataHelper.getSetting(SettingsHelper.PREF_LOW_SCREEN_QUALITY, false, app)) {
            screenQuality = FragmentDesktop.SCREEN_QUALITY_LOW;
        } else {
            screenQuality = FragmentDesktop.SCREEN_QUALITY_NORMAL;
        }

        // A new thread on each resume; any older loop exits because timerThread no longer points
        // to it.
        startUpdateTimer();

        UiHelper.toggleFullScreen(true, getActivity());
        UiHelper.lockScreenOrientation(getActivity());
        isInFullScreen = true;
        screenHeightDip = UiHelper.getScreenHeightDip(getActivity());
        screenWidthDip = UiHelper.getScreenWidthDip(getActivity());

        checkLicense(currentRemote);
        setupKeyEventListener();

        // Asks for a screenshot now instead of waiting 2 s for the timer. On a first resume the
        // container may not be measured yet, and the layout listener corrects its size afterwards.
        requestNewScreenshot();
        adaptLayoutToScreenSize();

        if (currentRemote.isUnlocked(app)) {
            // The hint is shown only for an unlocked remote.
            app.getHints().showHint(HintHelper.HINT_PRESENTER_VOLUME, 2);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getNetwork().removeCommandReceiver(this);
    }

    @Override
    public boolean onCommandReceived(Command command) {
        try {
            byte[] data = command.getData();
            if (data[1] == CommandsV3.cmd_get) {
                return handleGetCommand(command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCommandSent(Command command, Boolean success) {
        KeyboardListener.commandSent(command, success, app);
    }

    /**
     * Returns false for anything other than a screenshot reply, so other receivers can handle it.
     */
    public boolean handleGetCommand(Command command) {
        byte[] data = command.getData();

        // only screenshot responses are handled here
        if (data[2] != CommandsV3.cmd_get_screenshot) {
            return false;
        }

        // Image bytes start at offset 4; if decoding yields null, the current screenshot stays.
        Bitmap screenshot = DataHelper.byteArrayToBitmap(data, 4);
        if (screenshot != null) {
            screenArea.setScreenshotNew(screenshot);
            screenArea.postInvalidate();
            lastScreenUpdate = System.currentTimeMillis();
        }

        // Requests again even when decoding failed, so the request-reply chain keeps running.
        requestNewScreenshot();

        return true;
    }

}
