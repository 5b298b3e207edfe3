/*
 * Draws an optional bitmap over a GibBackgroundDrawable built from the colour, border, variant and
 * radius arguments. The base layer keeps the background alpha set at construction. The bitmap is
 * painted through a clamped BitmapShader into a rounded rectangle at a fixed percentage alpha.
 * onBoundsChange passes the bounds to the base layer and recomputes the shader matrix, so that
 * three UV points of the bitmap (fractions of its width and height) land on the top-left,
 * top-right and bottom-left corners. Until bounds are set, drawRect is empty. setAlpha is ignored,
 * and a colour filter affects only the bitmap.
 */
package fr.evvoto.panosp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import fr.galmerex.ui.background.GibBackgroundDrawable;

public final class PanelBackgroundDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader bitmapShader;
    private final RectF drawRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final float configuredRadius;
    private final float uvTopLeftX;
    private final float uvTopLeftY;
    private final float uvTopRightX;
    private final float uvTopRightY;
    private final float uvBottomLeftX;
    private final float uvBottomLeftY;
    private final GibBackgroundDrawable gibBackground;

    public PanelBackgroundDrawable(int color,
                                   int borderColor,
                                   int borderWidthPx,
                                   int backgroundVariant,
                                   int backgroundAlpha,
                                   Bitmap bitmap,
                                   int bitmapAlphaPercent,
                                   float radiusPx,
                                   float uvTopLeftX,
                                   float uvTopLeftY,
                                   float uvTopRightX,
                                   float uvTopRightY,
                                   float uvBottomLeftX,
                                   float uvBottomLeftY) {
        this.bitmap = bitmap;
        // A negative radius is treated as 0; the same clamped value is handed to the base layer.
        this.configuredRadius = Math.max(0f, radiusPx);
        this.uvTopLeftX = uvTopLeftX;
        this.uvTopLeftY = uvTopLeftY;
        this.uvTopRightX = uvTopRightX;
        this.uvTopRightY = uvTopRightY;
        this.uvBottomLeftX = uvBottomLeftX;
        this.uvBottomLeftY = uvBottomLeftY;
        gibBackground = new GibBackgroundDrawable(
                color, borderColor, borderWidthPx, backgroundVariant, configuredRadius);
        gibBackground.setAlpha(backgroundAlpha);
        // With a null bitmap the shader stays null, so draw() paints only the base layer and
        // bounds changes skip the matrix work.
        if (bitmap != null) {
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(bitmapShader);
            // The percentage is clamped to 0..100 and scaled to 0..255: 40 becomes round(102.0) =
            // 102, and 150 is clamped to 100, giving 255.
            int clampedAlpha = Math.max(0, Math.min(100, bitmapAlphaPercent));
            imagePaint.setAlpha(Math.round(255f * clampedAlpha / 100f));
        } else {
            bitmapShader = null;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        drawRect.set(bounds);
        gibBackground.setBounds(bounds);
        // Zero-sized bitmaps or bounds would give a degenerate mapping, so the previous matrix is
        // kept instead.
        if (bitmapShader != null && bitmap != null
                && bitmap.getWidth() > 0 && bitmap.getHeight() > 0
                && bounds.width() > 0 && bounds.height() > 0) {
            // Map the configured UV corners of the bitmap onto the drawable's corners.
            float[] source = new float[]{
                    uvTopLeftX * bitmap.getWidth(), uvTopLeftY * bitmap.getHeight(),
                    uvTopRightX * bitmap.getWidth(), uvTopRightY * bitmap.getHeight(),
                    uvBottomLeftX * bitmap.getWidth(), uvBottomLeftY * bitmap.getHeight()
            };
            float[] destination = new float[]{
                    bounds.left, bounds.top,
                    bounds.right, bounds.top,
                    bounds.left, bounds.bottom
            };
            shaderMatrix.reset();
            // Three point pairs (source.length >> 1 = 3) define an affine map: it can stretch,
            // move, rotate or skew but not warp perspective. UVs (0,0), (1,0), (0,1) fit the whole
            // bitmap to the bounds; (0.25,0), (0.75,0), (0.25,1) fit its middle half. Clamped
            // edges repeat outside the chosen area.
            shaderMatrix.setPolyToPoly(source, 0, destination, 0, source.length >> 1);
            bitmapShader.setLocalMatrix(shaderMatrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is capped at half the shorter side: a 40 px radius on a 60 px-tall rectangle
        // becomes 30 px.
        float clippedRadius = Math.min(configuredRadius, Math.min(drawRect.width(), drawRect.height()) / 2f);
        gibBackground.draw(canvas);
        // The base layer is drawn first so that the bitmap lies on top. A bitmap alpha of 0 skips
        // the bitmap pass entirely.
        if (bitmapShader != null && imagePaint.getAlpha() > 0) {
            canvas.drawRoundRect(drawRect, clippedRadius, clippedRadius, imagePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha values are fixed at construction time.
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the bitmap paint takes the filter; the base layer is left unfiltered.
        imagePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever colours and alphas were configured.
        return PixelFormat.TRANSLUCENT;
    }
}
