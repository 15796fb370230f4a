/*
 * Every method is static and works only on the view, activity or app passed in; the instance
 * merely keeps the app given to its constructor. The height animations drive layout params frame
 * by frame, while the alpha, rotation and colour methods start framework animators and return at
 * once, so their end state appears on later frames. fadeInView and fadeOutView cancel each other's
 * running animation, which keeps a view from being hidden after it was shown again. Toasts and
 * dialogs are handed to the activity's UI thread and dropped with a log line when the activity is
 * null.
 */
package com.selsator.remotecontrolcollection.helper;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.selsator.remotecontrolcollection.MobileApp;
import com.selsator.remotecontrolcollection.R;

/**
 * Shared UI work: view animations, colour fades, screen sizes, keyboard, window and feedback.
 * Toasts and dialogs may be requested from any thread; the rest runs on the UI thread.
 */
public class UiHelper {

    public static final String TAG = "rcc_ui";

    /**
     * Durations in milliseconds: expandView and collapseView always use the default, while the
     * fades take one from their callers (ImageHelper passes default or very slow).
     */
    public static final int ANIMATION_DURATION_DEFAULT = 300;
    public static final int ANIMATION_DURATION_SLOW = 600;
    public static final int ANIMATION_DURATION_VERY_SLOW = 1000;

    public static final float DEFAULT_CONTROL_ALPHA = 0.8f;
    public static final float MINIMUM_CONTROL_ALPHA = 0.2f;

    public static final long HAPTIC_FEEDBACK_DURATION = 20;

    private MobileApp app;

    public UiHelper(MobileApp app) {
        this.app = app;
    }

    /**
     * Makes the view visible and grows it from no height to its measured height.
     */
    public static void expandView(final View view) {
        // Measures with the parent's current width so that wrapping content gets the height it
        // will really have; with no parent, or one not yet laid out (width 0), the width is left
        // unspecified.
        int parentWidth = view.getParent() == null ? 0 : ((View) view.getParent()).getWidth();
        int widthSpec = parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED;
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Starts from 1 pixel and visible so that the first frame does not show the view at its
        // full height.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows linearly, e.g. a 200 px target is 100 px tall at time 0.5; the last frame
                // switches to WRAP_CONTENT so the view keeps following its content afterwards.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework the view's bounds change on every frame, so layout is redone
                // while the animation runs.
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION_DEFAULT);
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view from its current height to none, then hides it (GONE).
     */
    public static void collapseView(final View view) {
        // Starts from the last measured height; a view that was never measured collapses from 0.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame only the visibility changes: the height stays at the previous
                // frame's small value, which expandView overwrites when it opens the view again.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // e.g. 200 px at time 0.25 gives 200 - 50 = 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION_DEFAULT);
        view.startAnimation(animation);
    }

    /**
     * Turns an indicator (arrow) upside down; a null view is ignored.
     */
    public static void turnViewUp(View view) {
        if (view != null) {
            // Rotation is absolute, so a second call leaves the view at 180 degrees instead of
            // turning it further; turnViewDown brings it back to 0.
            view.animate().rotation(180).setDuration(ANIMATION_DURATION_DEFAULT).start();
        }
    }

    public static void turnViewDown(View view) {
        if (view != null) {
            view.animate().rotation(0).setDuration(ANIMATION_DURATION_DEFAULT).start();
        }
    }

    public static void fadeInView(View view, int duration, int delay) {
        // Cancelling stops a running fadeOutView, whose end action would otherwise hide the view
        // after this fade-in; the view must already be below full alpha for a fade to show, which
        // is why ImageHelper sets alpha 0 first.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(delay).start();
    }

    /**
     * Fades the view out; it stays in the layout (INVISIBLE) so the layout does not jump.
     */
    public static void fadeOutView(final View view, int duration, int delay) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).setStartDelay(delay).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Runs only if the fade finishes; a fadeInView started meanwhile cancels it and
                // the view stays visible.
                view.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /**
     * Fades the view's background from its current plain colour (transparent if it has none) to
     * the given colour.
     */
    public static void fadeToBackgroundColor(final View view, int color, int duration) {
        Drawable background = view.getBackground();
        // A background that is not a plain colour (a shape, an image or none) counts as
        // transparent, so the fade starts from nothing.
        int fromColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, color);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // setBackgroundColor leaves a ColorDrawable behind, so the next call reads this
                // colour back as its start.
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Fades the fill of a view's shape background (a GradientDrawable) from one colour to another.
     */
    public static void fadeToBackgroundShapeColor(View view, int fromColor, int toColor, int duration) {
        // mutate() gives this view its own copy of the drawable, so the colour change does not
        // reach other views sharing the resource; a background that is not a GradientDrawable
        // throws ClassCastException here, and a missing one NullPointerException.
        final GradientDrawable background = (GradientDrawable) view.getBackground().mutate();
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                background.setColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Moves each channel the given fraction (0..1) of the way to white; alpha is kept.
     */
    public static int lightenColor(int color, float factor) {
        // e.g. red 100 with factor 0.5 becomes 100 + 155 × 0.5 = 177.5, cut to 177; factor 0 keeps
        // the colour and 1 gives white.
        int red = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
        int green = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
        int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static int getScreenHeightDip(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixels divided by density and truncated, e.g. 1920 px at density 3 gives 640 dip.
        return (int) (metrics.heightPixels / metrics.density);
    }

    public static int getScreenWidthDip(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }

    public static int dipToPx(int dip, Activity activity) {
        // Rounded to the nearest pixel, e.g. 16 dip at density 2.625 is 42 px.
        return Math.round(dip * activity.getResources().getDisplayMetrics().density);
    }

    public static int pxToDip(int px, Activity activity) {
        return Math.round(px / activity.getResources().getDisplayMetrics().density);
    }

    /**
     * One short vibration, only when the haptic feedback setting is on (off by default).
     */
    public static void hapticFeedback(MobileApp app) {
        // Any exception, whether from reading the setting or from the vibrator, is only logged, so
        // the caller's action goes on without feedback.
        try {
            if (DataHelper.getSetting(SettingsHelper.PREF_HAPTIC_FEEDBACK, false, app)) {
                Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(HAPTIC_FEEDBACK_DURATION);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to give haptic feedback");
        }
    }

    /**
     * Shows the soft keyboard for the focused view; without one, the window asks for it.
     */
    public static void showKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // showSoftInput needs a focused view to attach the keyboard to; without one, the window's
        // soft input mode asks for the keyboard instead.
        if (focus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Falls back to the decor view so a window token exists even when nothing has focus.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleFullScreen(boolean fullScreen, Activity activity) {
        // Each branch sets one of the two opposing flags and clears the other, so the window never
        // carries both.
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Keeps the current orientation until unlockScreenOrientation is called.
     */
    public static void lockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void showToast(final String text, final Activity activity) {
        // Without an activity the text is logged and not shown.
        if (activity == null) {
            Log.w(TAG, "No activity for toast: " + text);
            return;
        }
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A plain message dialog with an OK button.
     */
    public static void showDialog(final String title, final String message, final Activity activity) {
        if (activity == null) {
            Log.w(TAG, "No activity for dialog: " + title);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null listener means the OK button just dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .create().show();
            }
        });
    }

}
