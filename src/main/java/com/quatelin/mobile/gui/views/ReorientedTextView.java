package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quatelin.mobile.R;

/* Text view that can draw its text upside down or flipped sideways.
 * 
 * Text that does not fit is truncated with "..."; when the text is flipped the
 * height of the view is used as the available length.
 * 
 * Left, center and right justification are supported.
 */
public class ReorientedTextView extends TextView {
	
	/**
	 * The int values match the integer read from the justify attribute; any unknown value maps to
	 * CENTER.
	 */
	public static enum Justify { 
		LEFT(1), CENTER(0), RIGHT(2); 
		
		private final int justify;
		
		private Justify(int val){
			this.justify = val;
		}
		
		public static Justify valueOf(int val) { 
			Justify justify = Justify.CENTER;

			switch(val){
				case 1:
					justify = Justify.LEFT;
					break;
				case 2:
					justify = Justify.RIGHT;
					break;
			}
			
			return justify;
		} 
	}

	private boolean upsideDown = false;
	private boolean flipped    = false;
	private Justify justify    = Justify.CENTER;
	
	public ReorientedTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReorientedTextView);

		this.upsideDown (a.getBoolean(R.styleable.ReorientedTextView_upsideDown, false));
		this.flipped    (a.getBoolean(R.styleable.ReorientedTextView_flipped, false));
		// With no justify attribute the default 0 gives CENTER.
		this.justify    (Justify.valueOf(a.getInt(R.styleable.ReorientedTextView_justify, 0)));
		
		a.recycle();
	}
	
	public void upsideDown(boolean val){ this.upsideDown = val; this.invalidate(); }
	public void flipped(boolean val){    this.flipped    = val; this.invalidate(); }
	/**
	 * Unlike the other setters this does not invalidate, so the change shows only at the next
	 * redraw.
	 */
	public void justify(Justify val){    this.justify    = val;                    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setTypeface(this.getTypeface());
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(this.getTextColors().getDefaultColor());
		paint.setTextSize(this.getTextSize());
		
		String origText = this.getText().toString();
		String text     = origText;
		
		Rect size = new Rect();
		paint.getTextBounds(text, 0, text.length(), size);
		
		int xFocal = this.getWidth()  / 2;
		int yFocal = this.getHeight() / 2;
		
		int maxLen = this.getWidth();
		
		if(this.flipped){
			// When flipped, the text runs along the view's height, so that limits its length.
			maxLen = this.getHeight();
			if(this.upsideDown){ canvas.rotate(-90f, xFocal, yFocal); }else{ canvas.rotate(90f, xFocal, yFocal); }
		}else{
			if(this.upsideDown){ canvas.rotate(180f, xFocal, yFocal); }
		}
		
		int len = origText.length();
		
		// One character is removed per pass and "..." is appended until it fits; if even "..." is
		// too wide the loop ends at length 0, drawing just "...".
		while(size.width() > maxLen && len > 0){
			len--;
			text = origText.substring(0, len) + "...";
			paint.getTextBounds(text, 0, text.length(), size);
		}
		
		switch(this.justify){
			case LEFT:		
				// The text's frame is maxLen wide around xFocal, so its left edge is 0 upright and
				// xFocal - yFocal after the quarter turn.
				canvas.drawText(text, xFocal - maxLen / 2, (size.height() / 2) + yFocal - 5, paint);
				break;
			case CENTER:
				canvas.drawText(text, xFocal - size.width() / 2, (size.height() / 2) + yFocal - 5, paint);
				break;
			case RIGHT:
				canvas.drawText(text, xFocal + maxLen / 2 - size.width(), (size.height() / 2) + yFocal - 5, paint);
				break;
		}
	}
}
