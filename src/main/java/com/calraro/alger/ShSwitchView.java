/*
 * Draws a two-state switch and flips it on each tap. performClick toggles isOn through setOn,
 * which calls invalidate so onDraw repaints, and then passes the new state to the listener. onDraw
 * rebuilds the track from the current view size on every pass. It fills the track, strokes its
 * outline, and places the knob at the right end when on and at the left end when off. The tint,
 * stroke width and inset are read once, from XML, in the constructor.
 */
package com.calraro.alger;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track, tintColor when on and grey when off, outlined with
 * outerStrokeWidth and inset by shadowSpace, with a white knob at the end of its state. A tap
 * flips it and tells the OnSwitchStateChangeListener.
 */
public class ShSwitchView extends View {

	private boolean isOn = false;
	private int tintColor;
	private float outerStrokeWidth;
	private float shadowSpace;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private OnSwitchStateChangeListener onSwitchStateChangeListener;

	public ShSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes left out of the XML fall back to the defaults given here. getDimension
		// returns pixels, so the defaults 2 and 3 are raw pixels, not dp.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShSwitchView);
		tintColor = a.getColor(R.styleable.ShSwitchView_tintColor, 0xff4caf50);
		outerStrokeWidth = a.getDimension(R.styleable.ShSwitchView_outerStrokeWidth, 2);
		shadowSpace = a.getDimension(R.styleable.ShSwitchView_shadowSpace, 3);
		// The TypedArray has to be recycled once its values are read, and nothing may be read from
		// it after that.
		a.recycle();
		// Being clickable lets a tap reach performClick, which is the only place the state flips.
		setClickable(true);
	}

	public void setOn(boolean on) {
		isOn = on;
		invalidate();
	}

	public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
		onSwitchStateChangeListener = listener;
	}

	@Override
	public boolean performClick() {
		setOn(!isOn);
		// The listener is called without a null check, so it must be set before the first tap. It
		// receives the state after the flip.
		onSwitchStateChangeListener.onSwitchStateChange(isOn);
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For example, a 100×40 view with shadowSpace 3 gives a track from (3,3) to (97,37). Its
		// radius is then 17, so each end is a full semicircle.
		track.set(shadowSpace, shadowSpace, getWidth() - shadowSpace, getHeight() - shadowSpace);
		float radius = track.height() / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isOn ? tintColor : 0xffe0e0e0);
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outerStrokeWidth);
		paint.setColor(isOn ? tintColor : 0xff9e9e9e);
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);
		// Continuing the example, the knob centre is at 97 - 17 = 80 when on and 3 + 17 = 20 when
		// off. Its radius is reduced by the stroke width so the outline stays visible around it.
		float knobX = isOn ? track.right - radius : track.left + radius;
		canvas.drawCircle(knobX, track.centerY(), radius - outerStrokeWidth, paint);
	}

	public interface OnSwitchStateChangeListener {
		void onSwitchStateChange(boolean isOn);
	}
}
