package com.selsator.remotecontrolcollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import billing.BillingStore;
import licence.LicenceServer;

/**
 * The start command (see README), not a test: Robolectric stands in for the phone and its
 * launcher. It starts MainActivity as the launcher does (with -Dstart.data as the intent's data),
 * prints the app's log, writes target/start.png, then runs the user's steps (-Dstart.steps,
 * separated by ';'): click:<view id name or text>, type:<view id name>=<text> (no name: the first
 * field), key:<KEYCODE_NAME>,
 * drag:<view id name>, wait:<ms>, shot:<name> (writes target/<name>.png), and
 * own:<sku>, the billing stand-in's test call that marks an item owned. The licence server
 * stand-in runs in-process. An activity of the app's own that it starts (Settings) is started as
 * the phone would, and the steps act on it until key:KEYCODE_BACK finishes it; intents for other
 * programs are only recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private MainActivity activity;
    /** The activity on top: MainActivity, or one of the app's own that it started. */
    private Activity top;
    /**
     * The controller of the app's own activity started over MainActivity, or null. At most one is
     * open at a time.
     */
    private ActivityController<? extends Activity> started;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        LicenceServer licenceServer = new LicenceServer(LicenceServer.DEFAULT_PORT);
        licenceServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With start.data the intent carries that data. Without it the intent gets the launcher
        // category, as a tap on the launcher icon does.
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        top = activity;
        // 1.5 s lets start-up work finish before the first shot.
        settle(1500);
        shot("start");

        // An unset property splits to one empty step, and empty steps between ";;" are skipped
        // too.
        for (String step : System.getProperty("start.steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("== step " + step);
            // The verb is the text before the first ':' and the arg is the rest. For
            // "type:edit_name=Bob" the verb is "type" and the arg is "edit_name=Bob". A step
            // without ':' gets an empty arg.
            String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.substring(verb.length()).replaceFirst("^:", "");
            switch (verb) {
                case "click":
                    View view = find(arg);
                    // A list row's click goes through its AdapterView's item listener, so
                    // performClick on the row would not reach it.
                    if (view.getParent() instanceof AdapterView) {
                        // a list row, such as a preference
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else {
                        view.performClick();
                    }
                    break;
                case "type":
                    ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                    break;
                case "key":
                    int keyCode = KeyEvent.keyCodeFromString(arg);
                    // Down then up goes to the top activity, so key:KEYCODE_BACK finishes a
                    // started activity.
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                    break;
                case "drag":
                    drag(find(arg));
                    break;
                case "wait":
                    settle(Long.parseLong(arg));
                    break;
                case "shot":
                    shot(arg);
                    break;
                case "own":
                    BillingStore.getInstance().setOwnedForTest(arg);
                    ((MobileApp) activity.getApplication()).getUpgrades().restorePurchases();
                    break;
                default:
                    System.out.println("unknown step " + step);
            }
            settle(500);
            // Run after every step, so an activity started or finished by the step is picked up
            // before the next one.
            switchActivities(controller);
        }
        // The started activity is torn down before MainActivity.
        if (started != null) {
            started.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
        licenceServer.stop();
    }

    /**
     * Starts an activity of the app's own that the top one started, over MainActivity, or returns
     * to MainActivity once the started one has finished.
     */
    private void switchActivities(ActivityController<MainActivity> main) throws Exception {
        // Peeking leaves intents for other programs recorded and not taken. Only an intent for
        // this package is taken and started.
        Intent intent = shadowOf(top).peekNextStartedActivity();
        if (started == null && intent != null && intent.getComponent() != null
                && activity.getPackageName().equals(intent.getComponent().getPackageName())) {
            shadowOf(top).getNextStartedActivity();
            // MainActivity is paused and stopped, as a phone does when another activity covers it.
            main.pause().stop();
            started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            top = started.get();
            System.out.println("== started " + intent.getComponent().getShortClassName());
            settle(500);
        } else if (started != null && top.isFinishing()) {
            started.pause();
            main.restart().resume();
            started.stop().destroy();
            started = null;
            top = activity;
            System.out.println("== back to MainActivity");
            settle(500);
        }
    }

    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once, so even wait:0 advances the clock and draws.
        do {
            // the app's clock runs along with the real one, and the window is drawn once a tick
            // as the phone draws it, so that views that work out their state in onDraw keep up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** A view of the open dialogs (newest first) or the activity, by id name or text; "" is the first field. */
    private View find(String name) {
        // getIdentifier returns 0 for a name that is not an id; then the name is matched as text.
        // A text equal to an id name is found as the id.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Inserting at the front reverses the dialogs' order, so dialogs are searched
                // newest first and the activity last.
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        roots.add(top.getWindow().getDecorView());
        for (View root : roots) {
            // The first root with a match wins, so a dialog's view hides one of the same id in the
            // activity.
            View view = id != 0 ? root.findViewById(id) : findText(root, name);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + name);
    }

    private View findText(View view, String text) {
        // An empty text matches the first EditText in depth-first order.
        if (text.isEmpty() && view instanceof EditText) {
            return view;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()) && view.isShown()) {
            // the clickable row that holds the text
            View clickable = view;
            // Climbs to the nearest clickable ancestor but stops at a list row, which the click
            // step handles through its list.
            while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView)) {
                clickable = (View) clickable.getParent();
            }
            // A matching text with neither a clickable ancestor nor a list row is skipped, and the
            // search goes on.
            if (clickable.isClickable() || clickable.getParent() instanceof AdapterView) {
                return clickable;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void drag(View view) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // Starts at a third of the width and height, makes five moves of (+20, +10) 100 ms apart,
        // and ends at (+100, +50). A 300×600 view is dragged from (100, 200) to (200, 250).
        float x = view.getWidth() / 3f, y = view.getHeight() / 3f;
        // Every event of the gesture shares the same down time, so the view treats them as one
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            settle(100);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + i * 20, y + i * 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + 100, y + 50, 0));
    }

    /** Draws the top activity's window, as the phone does every frame. */
    private Bitmap draw() {
        View root = top.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The activity's screen, with the open dialogs drawn over it. */
    private void shot(String name) throws Exception {
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = draw();
        Canvas canvas = new Canvas(bitmap);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogRoot = dialog.getWindow().getDecorView();
                // Each dialog first dims everything drawn so far with 0x99 alpha black, about 60%.
                canvas.drawColor(0x99000000);
                // The dialog is centred. A 900×600 dialog on a 1080×1920 window gives dx = 90 and
                // dy = 660.
                float dx = (root.getWidth() - dialogRoot.getWidth()) / 2f, dy = (root.getHeight() - dialogRoot.getHeight()) / 2f;
                canvas.translate(dx, dy);
                dialogRoot.draw(canvas);
                canvas.translate(-dx, -dy);
            }
        }
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/" + name + ".png");
    }
}
