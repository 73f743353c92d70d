package com.quatelin.mobile.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog for picking a colour: hue runs left to right over a field that fades from white at the
 * top through the full colour in the middle to black at the bottom. Below it the current colour
 * and the new one are shown side by side; touching the field picks a new colour and tapping the
 * current one picks it back. Every pick is reported to the listener.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * Receives the packed ARGB colour of each pick.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener listener = null;
    private LinearLayout view = null;
    private TextView newSwatch = null;

    /**
     * @param context
     * @param listener     told of each colour picked
     * @param currentColor colour shown as the current one (labelled defaultText)
     * @param newColor     colour shown as the new one (labelled confirmText) until one is picked
     * @param confirmText  label of the new colour
     * @param defaultText  label of the current colour
     */
    public ColorPickerDialog(Context context, OnColorChangedListener listener, int currentColor, int newColor,
                             String confirmText, String defaultText) {
        super(context);
        this.listener = listener;

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        // The field fills the width and is a fixed 200 dp high. Its gradients are built in
        // onSizeChanged.
        view.addView(new ColorField(context), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(200)));

        LinearLayout swatches = new LinearLayout(context);
        final TextView current = swatch(context, defaultText, currentColor);
        newSwatch = swatch(context, confirmText, newColor);
        // The colour comes back from the tag that setSwatch stored. That tag never changes for
        // this swatch, so a tap restores the colour the dialog opened with.
        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick((Integer) v.getTag());
            }
        });
        // Zero width with equal weights splits the row into two equal halves.
        swatches.addView(current, new LinearLayout.LayoutParams(0, dp(48), 1));
        swatches.addView(newSwatch, new LinearLayout.LayoutParams(0, dp(48), 1));
        view.addView(swatches);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is built in the constructor so that getView can hand it out before the
        // dialog is shown.
        setContentView(view);
    }

    /**
     * @return the picker's content, for hosts that show it in their own dialog
     */
    public View getView() {
        return view;
    }

    /**
     * The new swatch is updated before the listener hears of the pick. The listener may be null.
     */
    private void pick(int color) {
        setSwatch(newSwatch, color);
        if (listener != null) {
            listener.colorChanged(color);
        }
    }

    private TextView swatch(Context context, String label, int color) {
        TextView swatch = new TextView(context);
        swatch.setText(label);
        swatch.setGravity(Gravity.CENTER);
        setSwatch(swatch, color);
        return swatch;
    }

    /**
     * Fills the swatch and writes its label in black or white, whichever reads on that colour.
     */
    private static void setSwatch(TextView swatch, int color) {
        swatch.setBackgroundColor(color);
        swatch.setTag(color);
        // Rec. 601 weights in thousandths give 0..255. Pure red gives 255 * 299 / 1000 = 76, so it
        // gets white text; yellow gives 225, so it gets black.
        int luma = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        swatch.setTextColor(luma > 128 ? Color.BLACK : Color.WHITE);
    }

    private int dp(int value) {
        // The result is truncated, so 48 dp at density 1.5 is 72 px.
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * The touch field: x gives the hue; the top half adds saturation from white, the bottom half
     * takes value away towards black.
     */
    private class ColorField extends View {
        private final Paint hues = new Paint();
        private final Paint shades = new Paint();

        ColorField(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Seven evenly spaced stops cover 0 to 360 degrees. The last stop is red again, so
            // both edges of the field are red.
            int[] spectrum = new int[7];
            for (int i = 0; i < spectrum.length; i++) {
                spectrum[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
            }
            hues.setShader(new LinearGradient(0, 0, w, 0, spectrum, null, Shader.TileMode.CLAMP));
            // This is drawn over the hues: white at the top, transparent in the middle so the pure
            // hue shows, black at the bottom.
            shades.setShader(new LinearGradient(0, 0, 0, h, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK},
                    null, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), hues);
            canvas.drawRect(0, 0, getWidth(), getHeight(), shades);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches can leave the view during a drag, so both fractions are clamped to 0..1.
            float x = Math.max(0, Math.min(event.getX() / getWidth(), 1));
            float y = Math.max(0, Math.min(event.getY() / getHeight(), 1));
            // % 360 makes the right edge 0, which is the same red as the left edge. For example, y
            // = 0.25 gives saturation 0.5 and value 1; y = 0.75 gives saturation 1 and value 0.5.
            float[] hsv = {x * 360f % 360f, Math.min(1f, y * 2), Math.min(1f, (1 - y) * 2)};
            pick(Color.HSVToColor(hsv));
            // Down, move and up all pick, so the listener hears every step of a drag. Returning
            // true keeps the move events coming.
            return true;
        }
    }
}
