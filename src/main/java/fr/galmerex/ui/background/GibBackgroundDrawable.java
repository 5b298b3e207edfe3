/*
 * Draws a background as a rounded rectangle filled with a solid colour, a linear gradient along
 * one axis, or a radial gradient from the centre, as set by a type, two colours and a direction.
 * The constructor clamps the type and direction to their ranges and forces both colours opaque.
 * updatePaint builds the paint and shader from the current bounds and alpha and is rerun by
 * onBoundsChange and setAlpha, so draw only paints with it.
 */
package fr.galmerex.ui.background;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class GibBackgroundDrawable extends Drawable {
    private final int type;
    private final int color1;
    private final int color2;
    private final int direction;
    /**
     * Requested corner radius, never negative; draw caps it to the bounds.
     */
    private final float configuredRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF drawRect = new RectF();
    /**
     * Applied to the colours through withAlpha rather than kept as the paint's alpha.
     */
    private int alpha = 255;

    public GibBackgroundDrawable(int type, int color1, int color2, int direction, float radius) {
        // Out-of-range types and directions are clamped to the nearest end rather than rejected.
        this.type = Math.max(BackgroundConfig.SOLID, Math.min(BackgroundConfig.RADIAL, type));
        this.color1 = 0xFF000000 | color1;
        this.color2 = 0xFF000000 | color2;
        this.direction = Math.max(BackgroundConfig.TOP_BOTTOM,
                Math.min(BackgroundConfig.OUT_CENTER, direction));
        configuredRadius = Math.max(0f, radius);
    }

    public GibBackgroundDrawable(BackgroundConfig config, float radius) {
        this(config.type, config.color1, config.color2, config.direction, radius);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Gradient endpoints depend on the bounds, so the shader is rebuilt on each size change.
        drawRect.set(bounds);
        updatePaint();
    }

    private void updatePaint() {
        paint.setShader(null);
        // Solid fills and empty bounds stop here, painting color1 with no shader.
        paint.setColor(withAlpha(color1));
        if (drawRect.isEmpty() || type == BackgroundConfig.SOLID) return;
        // The paint's own alpha is reset to full because the gradient colours already carry alpha;
        // otherwise alpha would be applied twice.
        paint.setAlpha(255);
        int from = withAlpha(color1);
        int to = withAlpha(color2);
        if (type == BackgroundConfig.RADIAL) {
            float x = drawRect.centerX();
            float y = drawRect.centerY();
            // Half the diagonal reaches the corners: a 200 by 100 rect gives about 111.8. The
            // floor of 1 keeps the radius positive.
            float radius = (float) Math.hypot(drawRect.width() / 2f, drawRect.height() / 2f);
            // OUT_CENTER swaps the colours so color1 sits at the rim and color2 at the centre.
            boolean invertedRadial = direction == BackgroundConfig.OUT_CENTER;
            paint.setShader(
                    new RadialGradient(
                            x, y, Math.max(1f, radius),
                            invertedRadial ? to : from,
                            invertedRadial ? from : to,
                            Shader.TileMode.CLAMP));
            return;
        }
        switch (direction) {
            case BackgroundConfig.LEFT_RIGHT:
                paint.setShader(
                        new LinearGradient(
                                drawRect.left, drawRect.top,
                                drawRect.right, drawRect.top,
                                from, to, Shader.TileMode.CLAMP));
                break;
            case BackgroundConfig.BOTTOM_TOP:
                paint.setShader(
                        new LinearGradient(
                                drawRect.left, drawRect.bottom,
                                drawRect.left, drawRect.top,
                                from, to, Shader.TileMode.CLAMP));
                break;
            case BackgroundConfig.RIGHT_LEFT:
                paint.setShader(
                        new LinearGradient(
                                drawRect.right, drawRect.top,
                                drawRect.left, drawRect.top,
                                from, to, Shader.TileMode.CLAMP));
                break;
            // TOP_BOTTOM and any direction not listed above, including radial ones paired with a
            // LINEAR type, run top to bottom.
            default:
                paint.setShader(
                        new LinearGradient(
                                drawRect.left, drawRect.top,
                                drawRect.left, drawRect.bottom,
                                from, to, Shader.TileMode.CLAMP));
                break;
        }
    }

    private int withAlpha(int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void draw(Canvas canvas) {
        // Corners are capped at half the shorter side, so a radius of 40 on a 60 by 30 rect
        // becomes 15, giving fully round ends.
        float radius = Math.min(configuredRadius, Math.min(drawRect.width(), drawRect.height()) / 2f);
        canvas.drawRoundRect(drawRect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int value) {
        // Clamped to 0 to 255, then the paint is rebuilt because alpha lives in its colours.
        alpha = Math.max(0, Math.min(255, value));
        updatePaint();
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // A colour filter is not taken into account; rounded corners and empty bounds leave
        // pixels unpainted, so only a full-alpha square fill reports itself opaque.
        return alpha == 255 && configuredRadius == 0f && !drawRect.isEmpty()
                ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
