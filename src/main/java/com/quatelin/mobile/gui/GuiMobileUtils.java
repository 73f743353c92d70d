package com.quatelin.mobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import com.quatelin.gui.DialogResponseListener;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.debug.Debug;

/**
 * Utilities for programming GUIs for a mobile platform
 */
public class GuiMobileUtils {
    /**
     * Pixel height of the device screen
     */
    public static int screenHeight;

    /**
     * Pixel width of the device screen
     */
    public static int screenWidth;

    /**
     * The dots-per-inch conversion rate on the device
     */
    public final static int screenDpi;

    /**
     * When converting pixels in some contexts to dp units (such as when
     * programming polygons in OpenGL) you need to multiply by this value
     */
    public final static float screenDensityMultiplier;

    static {
        // If the lookup fails, metrics keeps its default values and rotation stays 0, so the
        // fields below still get assigned.
        DisplayMetrics metrics = new DisplayMetrics();
        int rotation = 0;
        try {
            WindowManager wm = (WindowManager) AndroidApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            rotation = wm.getDefaultDisplay().getRotation();
        } catch (Exception e) {
            Log.w("WARNING", "Problem obtaining window manager to get device screen metrics");
        }

        // Width and height are swapped at 90 and 270 so the stored values describe the device's
        // natural orientation. For example, a 1920x1080 landscape reading is stored as width 1080
        // and height 1920.
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                screenHeight = metrics.heightPixels;
                screenWidth = metrics.widthPixels;
                break;
            case Surface.ROTATION_270:
            case Surface.ROTATION_90:
                screenHeight = metrics.widthPixels;
                screenWidth = metrics.heightPixels;
        }
        screenDpi = metrics.densityDpi;
        screenDensityMultiplier = metrics.density;

        Debug.log("Screen Height: " + GuiMobileUtils.screenHeight + " Width: " + GuiMobileUtils.screenWidth + " DPI: " +
                GuiMobileUtils.screenDpi + " Density-X: " + GuiMobileUtils.screenDensityMultiplier);
    }

    /**
     * Hide the soft keyboard
     *
     * @param activity what activity is associated with the hiding keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {
        // All failures are swallowed, including the case where no view has focus and
        // getCurrentFocus returns null.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Shows a popup message on screen with the specified title and message
     *
     * @param msg message to show
     */
    public static void showPopupMessage(Activity activity, final String msg) {
        showPopupMessage(activity, null, msg);
    }

    /**
     * Shows a popup message on screen with the specified title and message
     *
     * @param title title of the dialog
     * @param msg   message to show
     */
    public static void showPopupMessage(Activity activity, final String title, final String msg) {
        showPopupMessage(activity, title, msg, null);
    }

    /**
     * Shows a popup message on screen with the specified title and message
     *
     * @param title    title of the dialog
     * @param msg      message to show
     * @param listener the listener to trigger when a button is pressed
     *                 by the user
     */
    public static void showPopupMessage(final Activity activity, final String title, final String msg,
                                        final DialogResponseListener listener) {

        // Posted to the UI thread so the dialog can be shown from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnClickListener clickListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onDialogResponse(which, null);
                    }
                };
                // Cancelling with back or by touching outside is reported to the listener as
                // BUTTON_NEGATIVE.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (listener != null)
                            listener.onDialogResponse(DialogInterface.BUTTON_NEGATIVE, null);

                    }
                };

                AlertDialog.Builder b =
                        new AlertDialog.Builder(activity);
                b.setPositiveButton(android.R.string.ok, clickListener);
                b.setOnCancelListener(cancelListener);
                if (title != null)
                    b.setTitle(title);
                b.setMessage(msg);
                b.create().show();
            }
        });

    }

    /**
     * Used to animate horizontally a view by controlling it's leftMargin attribute<br>
     * <b>NOTE:</b> The layout parameters for the View has to extend from
     * ViewGroup.MarginLayoutParams otherwise it will throw an exception.
     * LinearLayout, RelativeLayout, and FrameLayout are usually safe to use
     * and allow a margin layout.
     * <p/>
     * To use, simply call animateHorizontally with your from and to values,
     * a Handler to post the layout updates on and a View to animate.
     *
     * @param from    what to start the horizontal margin at
     * @param to      what to end the horizontal margin at
     * @param speed   the delay in milliseconds between each step
     * @param handler the handler every margin update is posted to
     * @param view    the view to modify the margin of
     * @throws Exception only thrown if the margin layout parameters is not in
     *                   use by the View. See documented directions for resolving
     *                   this problem.
     */
    public static void animateHorizontally(final int from, final int to, int speed, final Handler handler,
                                           View view) throws Exception {

        // The layout params object is captured once, so every step changes the same object.
        final LayoutParams params = view.getLayoutParams();

        if (!(params instanceof ViewGroup.MarginLayoutParams))
            throw new Exception("Cannot animate a View unless it's parameters are " +
                    "of type ViewGroup.MarginLayoutParams");

        // A speed of zero or less becomes a 1 ms delay.
        final int theSpeed = (speed <= 0) ? 1 : speed;
        // Runs on a separate thread so the sleeps between steps do not block the caller. Each
        // margin change is posted to the handler so the view is only touched on that handler's
        // thread.
        new Thread() {
            @Override
            public void run() {
                if (from < to) {
                    // The upward loop includes the value `to` itself.
                    for (int i = from; i <= to; i++) {
                        final int j = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MarginLayoutParams) params).leftMargin = j;
                                view.requestLayout();
                            }
                        });
                        try {
                            Thread.sleep(theSpeed);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // The downward loop stops before `to`, and the final post below sets it.
                    for (int i = from; i > to; i--) {
                        final int j = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MarginLayoutParams) params).leftMargin = j;
                                view.requestLayout();
                            }
                        });
                        try {
                            Thread.sleep(theSpeed);
                        } catch (Exception e) {
                        }
                    }
                }
                // Always lands exactly on `to`, including when from equals to and no loop step
                // runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        ((MarginLayoutParams) params).leftMargin = to;
                        view.requestLayout();
                    }
                });
            }
        }.start();
    }

    /**
     * Fades a view from full visibility to none over specified milliseconds
     *
     * @param v    the view that's animated
     * @param time how long the animation lasts
     */
    public static void fadeAway(View v, int time) {
        AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
        a.setDuration(time);
        // Keeps the end alpha after the animation finishes. Otherwise the view would snap back to
        // its start alpha.
        a.setFillAfter(true);
        v.startAnimation(a);
    }

    /**
     * Fades a view from full invisibility to fully visible over specified milliseconds
     *
     * @param v    the view that's animated
     * @param time how long the animation lasts
     */
    public static void fadeTo(View v, int time) {
        AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
        a.setDuration(time);
        a.setFillAfter(true);
        v.startAnimation(a);
    }

    /**
     * Fades a view from or to the specified two alpha levels
     *
     * @param v     the view that's animated
     * @param time  how long the animation lasts
     * @param start the start alpha
     * @param end   the end alpha
     */
    public static void fadeTo(View v, int time, float start, float end) {
        AlphaAnimation a = new AlphaAnimation(start, end);
        a.setDuration(time);
        a.setFillAfter(true);
        v.startAnimation(a);
    }

    /**
     * Locates a view's screen position
     *
     * @param v the view to track
     * @return Rect with the view's bounds on screen or null if
     * the view is null or its location can't be obtained
     */
    public static Rect locateView(final View v) {
        if (v == null)
            return null;

        int[] loc = new int[2];
        try {
            v.getLocationOnScreen(loc);
        } catch (NullPointerException e) {
            return null;
        }

        Rect location = new Rect();
        location.left = loc[0];
        location.top = loc[1];
        // Right and bottom are the screen position plus the view size. For example, loc (10, 20)
        // and size 100x50 give Rect(10, 20, 110, 70).
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }
}
