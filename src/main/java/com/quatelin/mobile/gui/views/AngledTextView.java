package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quatelin.mobile.R;

/**
 * Text view with support for rotating the canvas.
 * 
 * Set the canvas rotation angle by setting the rotationAngle XML attribute
 * Alternatively, set the X and Y pivot pints via the rotationX and rotationY attributes
 * 
 * To center the text in the selected canvas, set the centerText attribute to true, or
 * leave both rotationX and rotationY undeclared, or both set to -1
 * 
 */
public class AngledTextView extends TextView {
    private int rotationAngle = 0, rotationX = -1, rotationY = -1;
    private boolean centerText = false;

    /**
     * Default Constructor
     * @param context
     * @param attrs
     */
    public AngledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A typed array must be recycled after use, which happens below.
        TypedArray config = context.obtainStyledAttributes(attrs, R.styleable.AngledTextView);

        // Defaults: no rotation, with both pivots at -1, which means centered drawing.
        centerText(config.getBoolean(R.styleable.AngledTextView_centerText, false));
        setRotation(config.getInt(R.styleable.AngledTextView_rotationAngle, 0),
                config.getInt(R.styleable.AngledTextView_rotationX, -1),
                config.getInt(R.styleable.AngledTextView_rotationY, -1));

        config.recycle();
    }

    /**
     * Sets the rotation values for this TextView
     * 
     * @param angle degree of rotation
     * @param x X-axis of center point
     * @param y Y-axis of center point
     */
    public void setRotation(int angle, int x, int y) {
        this.rotationAngle = angle;
        this.rotationX = x;
        this.rotationY = y;
        invalidate();
    }

    public void centerText(boolean val) {
        // Takes effect at the next draw; no invalidate is requested.
        centerText = val;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new Paint is built on every draw from the TextView's current typeface, color and size.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        paint.setTypeface(getTypeface());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getTextColors().getDefaultColor());
        paint.setTextSize(getTextSize());

        Rect size = new Rect();
        paint.getTextBounds(getText().toString(), 0, getText().length(), size);

        int x, y;
        // -1 on both axes means the pivot is unset; the text origin is then placed so its bounds
        // sit around the view's center.
        if (centerText || (rotationX == -1 && rotationY == -1)) {
            x = getWidth() / 2 - size.width() / 2;
            y = getHeight() / 2 + size.height() / 2;
        } else {
            x = rotationX;
            y = rotationY;
        }

        canvas.rotate(rotationAngle, x, y);
        // drawText uses (x, y) as the baseline start, and the same point is the rotation pivot.
        canvas.drawText(getText().toString(), x, y, paint);
    }
}
