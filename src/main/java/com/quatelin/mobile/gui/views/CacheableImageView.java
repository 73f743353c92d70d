package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatelin.mobile.debug.Debug;

/**
 * Android ImageView that does not really cache anything at all
 * The reasoning behind this class was to remove the stress of the
 * View class for holding multiple bitmaps. <br>
 * The image is loaded from its file path in onAttachedToWindow()
 * and recycled in onDetachedFromWindow()
 * 
 *
 */
public class CacheableImageView extends ImageView {
	private Bitmap bitmap = null;
	private String source = null;
	
	public CacheableImageView(Context context) {
        super(context);
    }

    public CacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
    /**
     * @param source Path to file of image to show
     */
	public void setCacheableImage(String source) {
		this.source = source;
	}
	
	@Override
	public void onDetachedFromWindow() {
		Debug.log("Detached from window");
		// The drawable is cleared before the bitmap is recycled, so a recycled bitmap is never
		// drawn.
		setImageDrawable(null);
		if ( bitmap != null && !bitmap.isRecycled() ) {
			bitmap.recycle();
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		Debug.log("Attached to window");
		// Decoded again every time the view is attached; a null source or an unreadable file
		// leaves the view without an image.
		bitmap = BitmapFactory.decodeFile(source);
		setImageBitmap(bitmap);
	}

	
}
