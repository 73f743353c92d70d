/*
 * Button that draws its own label rotated about its center: flipped gives a quarter turn (-90 if
 * also upside down, else 90), upside down alone gives a half turn. The setters store the flag and
 * invalidate so the next draw uses it.
 */
package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.quatelin.mobile.R;

public class ReorientedButton extends Button {

	private boolean upsideDown = false;
	private boolean flipped    = false;
	
	public ReorientedButton(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// Flags are read from the ReorientedTextView styleable, so both views share these
		// attribute names.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReorientedTextView);

		this.upsideDown (a.getBoolean(R.styleable.ReorientedTextView_upsideDown, false));
		this.flipped    (a.getBoolean(R.styleable.ReorientedTextView_flipped, false));
		
		a.recycle();
	}
	
	public void upsideDown(boolean val){ this.upsideDown = val; this.invalidate(); }
	public void flipped(boolean val){    this.flipped    = val; this.invalidate(); }
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// super.onDraw is never called, so only this rotated text is drawn.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setTypeface(this.getTypeface());
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(this.getTextColors().getDefaultColor());
		paint.setTextSize(this.getTextSize());
		
		Rect size = new Rect();
		paint.getTextBounds(this.getText().toString(), 0, this.getText().length(), size);
		
		int xFocal = this.getWidth() / 2;
		int yFocal = this.getHeight() / 2;
		
		if(this.flipped){
			if(this.upsideDown){ canvas.rotate(-90f, xFocal, yFocal); }else{ canvas.rotate(90f, xFocal, yFocal); }
		}else{
			if(this.upsideDown){ canvas.rotate(180f, xFocal, yFocal); }
		}
		
		// The text is centered on the focal point: with width 200 and bounds 80x20, x is 60 and
		// the baseline is yFocal + 10.
		canvas.drawText(this.getText().toString(), xFocal - size.width() / 2, (size.height() / 2) + yFocal, paint);

	}

}
