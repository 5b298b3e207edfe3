/*
 * A view that lets the user pick saturation and value for the current hue on a two-dimensional
 * plane, holding the choice as an HSV triple. Saturation runs left to right and value top to
 * bottom, each scaled to 0..1 over width-1 and height-1 pixels. onDraw rebuilds the gradient
 * shader only when the hue or the size has changed, which shaderDirty marks. Touch input follows
 * one pointer from down to up, maps its position into the triple and asks the parent not to
 * intercept while the gesture lasts. Each change goes through publish, which redraws and notifies
 * the listener only when the packed color differs.
 */
package fr.galmerex.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public final class SvColorPicker extends View {
	public interface OnColorChangeListener {
		void onColorChanged(int color, boolean fromUser);
	}

	/**
	 * Hue in degrees, then saturation and value in 0..1; it starts at hue 0 with full saturation
	 * and value.
	 */
	private final float[] selection = new float[] { 0f, 1f, 1f };
	private final Paint plane = new Paint();
	private final Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangeListener listener;
	private ViewParent gestureParent;
	private int pointer = MotionEvent.INVALID_POINTER_ID;
	private boolean shaderDirty = true;

	public SvColorPicker(Context context) {
		this(context, null);
	}

	public SvColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SvColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		cursor.setStyle(Paint.Style.STROKE);
	}

	public int getColor() {
		return Color.HSVToColor(selection);
	}

	public float getHue() {
		return selection[0];
	}

	public float getSaturation() {
		return selection[1];
	}

	public float getValue() {
		return selection[2];
	}

	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		// The old color is read before overwriting so that publish can skip the callback when the
		// new color packs to the same int.
		int old = getColor();
		Color.colorToHSV(color, selection);
		shaderDirty = true;
		publish(old, false);
	}

	public void setHue(float hue) {
		if (Float.isNaN(hue) || Float.isInfinite(hue)) {
			throw new IllegalArgumentException("Hue must be finite");
		}
		int old = getColor();
		// Out-of-range hues are clamped, not wrapped: 400 becomes 360 and -20 becomes 0.
		selection[0] = Math.max(0f, Math.min(360f, hue));
		shaderDirty = true;
		publish(old, false);
	}

	private void publish(int old, boolean fromUser) {
		invalidate();
		// Compares packed ARGB ints, so a change that alters no channel fires no callback, for
		// example a hue change while value is 0, where every hue gives black.
		if (listener != null && old != getColor()) {
			listener.onColorChanged(getColor(), fromUser);
		}
	}

	@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		shaderDirty = true;
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Below two pixels a gradient span, or the width-1 or height-1 divisor used in select,
		// would be zero.
		if (getWidth() < 2 || getHeight() < 2) {
			return;
		}
		if (shaderDirty) {
			int hueColor = Color.HSVToColor(new float[] { selection[0], 1f, 1f });
			LinearGradient saturation = new LinearGradient(0, 0, getWidth() - 1f, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
			LinearGradient value = new LinearGradient(0, 0, 0, getHeight() - 1f, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			// Multiplying white-to-hue across by white-to-black down gives saturation horizontally
			// and value vertically, and the bottom row is black for any hue.
			plane.setShader(new ComposeShader(saturation, value, PorterDuff.Mode.MULTIPLY));
			shaderDirty = false;
		}
		canvas.drawRect(0, 0, getWidth(), getHeight(), plane);
		float density = getResources().getDisplayMetrics().density;
		float x = selection[1] * (getWidth() - 1);
		// Value 1 maps to the top row: on a view 101 pixels high, value 0.25 gives y = 75.
		float y = (1f - selection[2]) * (getHeight() - 1);
		cursor.setColor(Color.BLACK);
		cursor.setStrokeWidth(3f * density);
		// The thick black ring goes first and the thin white ring over it, so the cursor stays
		// visible on both light and dark parts of the plane.
		canvas.drawCircle(x, y, 6f * density, cursor);
		cursor.setColor(Color.WHITE);
		cursor.setStrokeWidth(density);
		canvas.drawCircle(x, y, 6f * density, cursor);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getWidth() < 2 || getHeight() < 2) {
			endGesture();
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Clears any gesture left over before tracking the first pointer.
				endGesture();
				pointer = event.getPointerId(0);
				gestureParent = getParent();
				if (gestureParent != null) {
					gestureParent.requestDisallowInterceptTouchEvent(true);
				}
				setPressed(true);
				select(event, 0);
				return true;
			case MotionEvent.ACTION_MOVE:
				int index = event.findPointerIndex(pointer);
				if (index < 0) {
					endGesture();
					return false;
				}
				select(event, index);
				return true;
			case MotionEvent.ACTION_UP:
				// An up event with no tracked pointer, as after the tracked finger lifted earlier
				// in a multi-touch, is not reported as a click.
				boolean clickable = pointer != MotionEvent.INVALID_POINTER_ID;
				int releaseIndex = event.findPointerIndex(pointer);
				if (releaseIndex >= 0) {
					select(event, releaseIndex);
				}
				endGesture();
				if (clickable) {
					performClick();
				}
				return clickable;
			case MotionEvent.ACTION_CANCEL:
				endGesture();
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting a secondary finger keeps the gesture; lifting the tracked one ends it,
				// and later moves then fail findPointerIndex.
				if (event.getPointerId(event.getActionIndex()) == pointer) {
					endGesture();
				}
				return true;
		}
		return pointer != MotionEvent.INVALID_POINTER_ID;
	}

	private void select(MotionEvent event, int index) {
		int old = getColor();
		// Example: on a view 201 pixels wide, x = 50 gives saturation 0.25; positions past either
		// edge clamp to 0 or 1.
		selection[1] = Math.max(0f, Math.min(1f, event.getX(index) / (getWidth() - 1f)));
		selection[2] = 1f - Math.max(0f, Math.min(1f, event.getY(index) / (getHeight() - 1f)));
		publish(old, true);
	}

	private void endGesture() {
		pointer = MotionEvent.INVALID_POINTER_ID;
		setPressed(false);
		// Releases the lock on the parent saved at down, even if getParent now returns a different
		// one.
		if (gestureParent != null) {
			gestureParent.requestDisallowInterceptTouchEvent(false);
		}
		gestureParent = null;
	}

	@Override public void setEnabled(boolean enabled) {
		if (!enabled) {
			endGesture();
		}
		super.setEnabled(enabled);
	}

	@Override protected void onDetachedFromWindow() {
		endGesture();
		super.onDetachedFromWindow();
	}

	/**
	 * Reports the click as handled whatever the superclass call returns.
	 */
	@Override public boolean performClick() {
		super.performClick();
		return true;
	}
}
