/*
 * Displays a caller-supplied layout or view in its own activity and, when asked, rotates that
 * content to follow the accelerometer. The static show methods store the layout id, root view and
 * orientation flag in static fields and then start the activity, whose onCreate and onStart read
 * them. These values must therefore be set by show before the activity is created, and every
 * instance shares them. While started, the activity listens to the orientation sensor, and onStop
 * detaches a supplied root view so that a later instance can reuse it.
 */
package com.quatelin.mobile.gui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.quatelin.mobile.Device;
import com.quatelin.mobile.animation.AnimationUtils;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.sensor.AccelerometerOrientationChangeListener;
import com.quatelin.mobile.sensor.AccelerometerOrientationChangeSensor;

/**
 * Use to display a custom dialog.
 */
public class CustomDialog extends Activity implements AccelerometerOrientationChangeListener {
    public static int ROTATION_TIME = 500; // time for rotation animation
    /**
     * Set to the most recent activity whose content view was set without an exception; nothing
     * here clears it.
     */
    public static CustomDialog instance = null;

    private static int xmlLayout = -1;
    private static View rootView = null;
    private static boolean changesOrientation = true;

    private int lastRotation = 0;
    private boolean firstOrientation = true;

    public static void show(final Activity activity, final int xmlLayout,
                            final boolean changesOrientation) {
        CustomDialog.xmlLayout = xmlLayout;
        // Passing a null root view makes onCreate fall back to the layout id stored on the line
        // above.
        show(activity, null, changesOrientation);
    }

    /**
     * Leaves xmlLayout as it was, so a non-null rootView given here takes precedence in onCreate.
     */
    public static void show(Context context, View rootView, boolean changesOrientation) {
        CustomDialog.changesOrientation = changesOrientation;
        CustomDialog.rootView = rootView;
        final Intent i = new Intent(context, CustomDialog.class);

        context.startActivity(i);
    }

    private static int id = -1;

    public static void setId(int id) {
        CustomDialog.id = id;
    }

    public static int getId() {
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (rootView != null) {
                this.setContentView(rootView);
            } else {
                this.setContentView(xmlLayout);
            }

            instance = this;

        } catch (Exception e) {
            // If setting the content view throws, for example with the layout id still at -1 and
            // no root view, the activity finishes at once and instance keeps its old value.
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (changesOrientation) {
            AccelerometerOrientationChangeSensor.addOrientationChangeListener(this);
            AccelerometerOrientationChangeSensor.start();
            AccelerometerOrientationChangeSensor.pushUpdate();
        }
        // Puts back the root view that onStop detached, when the dialog is shown again.
        if (rootView != null && rootView.getParent() == null) {
            this.setContentView(rootView);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (changesOrientation) {
            AccelerometerOrientationChangeSensor.removeOrientationChangeListener(this);
            AccelerometerOrientationChangeSensor.stop();
        }

        // Detaches the shared static rootView so a later show() can attach the same view to a new
        // activity; onStart attaches it again if this one comes back.
        try {
            if (rootView != null) {
                ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
                view.removeView(rootView);
            }
        } catch (Exception e) {
            Debug.log("Problem removing root view", e);
        }
    }

    @Override
    public void onOrientationChanged(AccelerometerOrientationChangeSensor.Orientation orientation, int previous,
                                     int newAngle, final int currentRotation) {
        // View.setRotation only exists from Honeycomb on, so older versions keep the content in
        // its original orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Debug.log("CustomDialog rotation not supported on this version of Android");
            return;
        }

        // treat -180 as 180 so the animation works properly
        // when going to the 180 degrees position
        final int rotation = (currentRotation == -180) ? 180 : currentRotation;

        final View root = findViewById(android.R.id.content);

        int finalRotation;
        // On devices whose natural orientation is landscape, the angle is offset by a quarter
        // turn: a reported -180 becomes 180 and then 270.
        if (Device.getDeviceDefaultOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            finalRotation = rotation + 90;
        } else {
            finalRotation = rotation;
        }
        root.setRotation(finalRotation);

        // The first callback after creation only sets the rotation; later ones also play a
        // quarter-turn animation whose sign depends on whether the new angle is greater than
        // lastRotation.
        if (firstOrientation) {
            firstOrientation = false;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalRotation > lastRotation) {
                        AnimationUtils.rotateView(root, -90, 0, ROTATION_TIME);
                    } else {
                        AnimationUtils.rotateView(root, 90, 0, ROTATION_TIME);
                    }
                }
            });
        }
        // The offset value is stored, as it is compared above.
        lastRotation = finalRotation;
    }
}
