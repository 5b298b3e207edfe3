/*
 * Interactive Android view that shows a decoded image under a crop frame of fixed aspect ratio,
 * letting the user pan, pinch-zoom and two-finger-rotate the image and drag the frame's corners.
 * Image placement is held as a zoom factor, a rotation and a pixel offset of the image center from
 * the crop center; updateImageMatrix turns these plus cropRect into the drawing matrix, so every
 * change to either is followed by it and by invalidate. Nothing is drawn or handled until
 * setSourceUri has loaded a bitmap and the view has a nonzero size. getCropResult maps the frame's
 * corners back through the inverse matrix into fractions of the bitmap.
 */
package fr.evvoto.panosp.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.InputStream;

public final class ImageCropView extends View {
    /**
     * The user zoom multiplies the cover scale computed in updateImageMatrix, so a floor of 1
     * keeps the image at least at the size that fills the frame before rotation.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 10f;

    /**
     * Corner ids returned by findHandle; HANDLE_NONE means the touch began away from every corner,
     * so one-finger moves pan instead of resizing.
     */
    private static final int HANDLE_NONE = 0;
    private static final int HANDLE_TOP_LEFT = 1;
    private static final int HANDLE_TOP_RIGHT = 2;
    private static final int HANDLE_BOTTOM_LEFT = 3;
    private static final int HANDLE_BOTTOM_RIGHT = 4;

    /**
     * Bitmap filtering smooths the image when the matrix scales or rotates it.
     */
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMatrix = new Matrix();
    private final RectF cropRect = new RectF();
    private final ScaleGestureDetector scaleDetector;

    private Bitmap bitmap;
    private String sourceUri;
    /**
     * Width divided by height: cropHeight is cropWidth / targetAspectRatio.
     */
    private float targetAspectRatio = 1f;
    private float scale = 1f;
    private float rotationDegrees = 0f;
    /**
     * Offset in view pixels of the image center from the crop rectangle's center, not an absolute
     * position.
     */
    private float translationX;
    private float translationY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Set when a second pointer goes down and cleared on pointer up, up or cancel; while set, a
     * lone remaining pointer does not pan.
     */
    private boolean twoFingerGesture;
    private float lastTwoFingerX;
    private float lastTwoFingerY;
    private float lastTwoFingerAngle;
    private int activeHandle = HANDLE_NONE;
    private float handleRadius;
    private float handleTouchRadius;
    private float minimumCropWidth;

    public ImageCropView(Context context) {
        super(context);

        cropPaint.setStyle(Paint.Style.STROKE);
        cropPaint.setStrokeWidth(dp(2));
        cropPaint.setColor(Color.WHITE);

        shadePaint.setStyle(Paint.Style.FILL);
        // ARGB color: translucent black dims everything outside the frame.
        shadePaint.setColor(0x99000000);

        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);

        handleRadius = dp(7);
        handleTouchRadius = dp(28);
        minimumCropWidth = dp(100);

        // Zooms about the pinch focus: the image center is pushed away from the focus by the scale
        // change, so the point under the fingers stays put. Example: crop center x 500,
        // translationX 100 (image center 600), focus 400, scale 2 to 3 gives change 1.5, new
        // center 400 + 200 * 1.5 = 700, translationX 200.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Returning false tells the detector the event was not handled, so it keeps
                // accumulating movement instead of resetting its span.
                if (!Float.isFinite(factor) || factor <= 0f) {
                    return false;
                }
                float oldScale = scale;
                // Clamping makes the applied change smaller than the raw factor at the limits:
                // scale 8 times 1.5 clamps to 10, a change of 1.25.
                float newScale = clamp(oldScale * factor, MIN_SCALE, MAX_SCALE);
                float scaleChange = newScale / oldScale;
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                float cropCenterX = cropRect.centerX() + translationX;
                float cropCenterY = cropRect.centerY() + translationY;

                scale = newScale;
                translationX = focusX + (cropCenterX - focusX) * scaleChange - cropRect.centerX();
                translationY = focusY + (cropCenterY - focusY) * scaleChange - cropRect.centerY();

                updateImageMatrix();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Rejects null or blank strings, releases the previous bitmap, decodes the full image through
     * the content resolver and resets pan, zoom and rotation. On any failure the old bitmap is
     * already recycled and bitmap is null, so touches and getCropResult do nothing until a later
     * load succeeds.
     */
    public void setSourceUri(String uriString) {
        if (uriString == null || uriString.trim().isEmpty()) {
            throw new IllegalArgumentException("uriString must not be empty");
        }

        sourceUri = uriString;

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        // The stream is closed by try-with-resources; the decode-failure exception thrown inside
        // is caught below too and rewrapped with it as the cause.
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(Uri.parse(uriString))) {
            bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                throw new IllegalArgumentException("Unable to decode image");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to load image", e);
        }

        resetTransform();
        invalidate();
    }

    /**
     * Recomputes the frame at its default fitted size, discarding any corner resize.
     */
    public void setTargetAspectRatio(float ratio) {
        if (ratio <= 0f) {
            throw new IllegalArgumentException("ratio must be > 0");
        }
        targetAspectRatio = ratio;
        updateCropRect();
        invalidate();
    }

    public void rotateLeft90() {
        // Rotation is applied about the image center (crop center plus translation), so the offset
        // is unchanged; normalizing keeps the angle in [-180, 180], e.g. -180 - 90 = -270 becomes
        // 90.
        rotationDegrees = normalizeDegrees(rotationDegrees - 90f);
        updateImageMatrix();
        invalidate();
    }

    public void rotateRight90() {
        rotationDegrees = normalizeDegrees(rotationDegrees + 90f);
        updateImageMatrix();
        invalidate();
    }

    private void resetTransform() {
        translationX = 0f;
        translationY = 0f;
        scale = 1f;
        rotationDegrees = 0f;
        updateCropRect();
        updateImageMatrix();
    }

    /**
     * Fits the largest rectangle of the target ratio inside 86% of the view width and 72% of its
     * height, centered. Example for a 1000 x 2000 view: ratio 1 gives 860 x 860; ratio 0.5 wants
     * height 1720, over the 1440 limit, so it becomes 720 x 1440.
     */
    private void updateCropRect() {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero and cropRect stays empty; onSizeChanged fills it in
        // later.
        if (width <= 0 || height <= 0) {
            return;
        }

        float paddingWeight = 0.86f;
        float maxWidth = width * paddingWeight;
        float maxHeight = height * 0.72f;
        float cropWidth = maxWidth;
        float cropHeight = cropWidth / targetAspectRatio;

        if (cropHeight > maxHeight) {
            cropHeight = maxHeight;
            cropWidth = cropHeight * targetAspectRatio;
        }

        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        cropRect.set(
                centerX - cropWidth * 0.5f,
                centerY - cropHeight * 0.5f,
                centerX + cropWidth * 0.5f,
                centerY + cropHeight * 0.5f
        );
        updateImageMatrix();
    }

    /**
     * Operations compose in order: center the bitmap on the origin, scale, rotate about that
     * center, then move it to the crop center plus the pan offset. The cover scale is the larger
     * of the two fit ratios so the image fills the frame: a 4000 x 3000 bitmap in an 860 x 860
     * frame gives max(0.215, 0.287) = 0.287, filling the height and overflowing the width.
     */
    private void updateImageMatrix() {
        // When skipped, the previous matrix is kept unchanged.
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0 || cropRect.isEmpty()) {
            return;
        }

        imageMatrix.reset();

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float coverScale = Math.max(
                cropRect.width() / bitmapWidth,
                cropRect.height() / bitmapHeight
        );
        float finalScale = coverScale * scale;

        imageMatrix.postTranslate(-bitmapWidth * 0.5f, -bitmapHeight * 0.5f);
        imageMatrix.postScale(finalScale, finalScale);
        imageMatrix.postRotate(rotationDegrees);
        imageMatrix.postTranslate(cropRect.centerX() + translationX, cropRect.centerY() + translationY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame is rebuilt from the new size, discarding any corner resize, while the pan
        // offset is kept in pixels.
        updateCropRect();
        updateImageMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, imageMatrix, imagePaint);
        }

        drawCropOverlay(canvas);
    }

    private void drawCropOverlay(Canvas canvas) {
        float left = cropRect.left;
        float top = cropRect.top;
        float right = cropRect.right;
        float bottom = cropRect.bottom;

        // Top and bottom bands span the full width; the side bands only cover between top and
        // bottom so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), top, shadePaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, top, left, bottom, shadePaint);
        canvas.drawRect(right, top, getWidth(), bottom, shadePaint);
        canvas.drawRect(cropRect, cropPaint);

        drawHandle(canvas, cropRect.left, cropRect.top);
        drawHandle(canvas, cropRect.right, cropRect.top);
        drawHandle(canvas, cropRect.left, cropRect.bottom);
        drawHandle(canvas, cropRect.right, cropRect.bottom);
    }

    private void drawHandle(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, handleRadius, handlePaint);
    }

    /**
     * Corners are tested in a fixed order and the first within the touch radius wins, which
     * decides ties when a short frame brings touch circles into overlap.
     */
    private int findHandle(float x, float y) {
        if (distance(x, y, cropRect.left, cropRect.top) <= handleTouchRadius) {
            return HANDLE_TOP_LEFT;
        }
        if (distance(x, y, cropRect.right, cropRect.top) <= handleTouchRadius) {
            return HANDLE_TOP_RIGHT;
        }
        if (distance(x, y, cropRect.left, cropRect.bottom) <= handleTouchRadius) {
            return HANDLE_BOTTOM_LEFT;
        }
        if (distance(x, y, cropRect.right, cropRect.bottom) <= handleTouchRadius) {
            return HANDLE_BOTTOM_RIGHT;
        }
        return HANDLE_NONE;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }

        // Every event reaches the pinch detector before the switch so it sees downs and ups; pinch
        // zoom and two-finger pan/rotate are both applied on the same moves.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops scrolling parents from taking over the gesture; released again on up and
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                twoFingerGesture = false;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // The handle is chosen only at the first touch and kept until up or cancel.
                activeHandle = findHandle(lastTouchX, lastTouchY);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    twoFingerGesture = true;
                    lastTwoFingerX = midpointX(event);
                    lastTwoFingerY = midpointY(event);
                    lastTwoFingerAngle = pointerAngle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Resizing needs a single pointer, so adding a second finger during a corner drag
                // switches to pan and rotate.
                if (activeHandle != HANDLE_NONE && event.getPointerCount() == 1) {
                    resizeCropFromHandle(activeHandle, event.getX(), event.getY());
                    updateImageMatrix();
                    invalidate();
                } else if (event.getPointerCount() >= 2) {
                    float midpointX = midpointX(event);
                    float midpointY = midpointY(event);

                    // The pan is applied first, so the rotation below pivots about the current
                    // midpoint.
                    translationX += midpointX - lastTwoFingerX;
                    translationY += midpointY - lastTwoFingerY;

                    float angle = pointerAngle(event);
                    // Wrapping handles the atan2 jump across ±180: last 179, now -179 gives -358,
                    // normalized to +2.
                    float deltaAngle = normalizeDeltaDegrees(angle - lastTwoFingerAngle);
                    rotateAround(midpointX, midpointY, deltaAngle);

                    lastTwoFingerX = midpointX;
                    lastTwoFingerY = midpointY;
                    lastTwoFingerAngle = angle;
                    updateImageMatrix();
                    invalidate();
                } else if (!twoFingerGesture) {
                    float x = event.getX();
                    float y = event.getY();
                    translationX += x - lastTouchX;
                    translationY += y - lastTouchY;
                    lastTouchX = x;
                    lastTouchY = y;
                    updateImageMatrix();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the pointer that is lifting, so a value of 2 or less
                // means at most one finger remains; a one-finger drag goes on from where it is.
                if (event.getPointerCount() <= 2) {
                    twoFingerGesture = false;
                    // With two pointers the only indices are 0 and 1, so the survivor is whichever
                    // one the action index is not.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouchX = event.getX(remaining);
                    lastTouchY = event.getY(remaining);
                }
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                twoFingerGesture = false;
                activeHandle = HANDLE_NONE;
                // Called on every lift, including after drags, so accessibility click handling is
                // reached.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                twoFingerGesture = false;
                activeHandle = HANDLE_NONE;
                return true;
            default:
                return true;
        }
    }

    /**
     * Keeps the opposite corner fixed and grows the frame toward the dragged corner's side; the
     * signs keep it on that side even if the finger crosses the anchor. The width comes from
     * whichever axis of the finger offset asks for more, clamped to the minimum, then to the view
     * edges. Example, ratio 2, anchor (100, 100), touch (500, 250): 400 / 2 = 200 > 150, so width
     * 400, height 200, frame (100, 100, 500, 300).
     */
    private void resizeCropFromHandle(int handle, float x, float y) {
        float anchorX;
        float anchorY;
        float signX;
        float signY;

        switch (handle) {
            case HANDLE_TOP_LEFT:
                anchorX = cropRect.right;
                anchorY = cropRect.bottom;
                signX = -1f;
                signY = -1f;
                break;
            case HANDLE_TOP_RIGHT:
                anchorX = cropRect.left;
                anchorY = cropRect.bottom;
                signX = 1f;
                signY = -1f;
                break;
            case HANDLE_BOTTOM_LEFT:
                anchorX = cropRect.right;
                anchorY = cropRect.top;
                signX = -1f;
                signY = 1f;
                break;
            case HANDLE_BOTTOM_RIGHT:
                anchorX = cropRect.left;
                anchorY = cropRect.top;
                signX = 1f;
                signY = 1f;
                break;
            default:
                return;
        }

        float widthFromX = Math.abs(x - anchorX);
        float widthFromY = Math.abs(y - anchorY);
        float width = widthFromX / targetAspectRatio > widthFromY
                ? widthFromX
                : widthFromY * targetAspectRatio;
        float maxWidth = signX < 0f ? anchorX : getWidth() - anchorX;
        float maxHeight = signY < 0f ? anchorY : getHeight() - anchorY;
        float maxWidthFromHeight = maxHeight * targetAspectRatio;
        // The minimum is applied before the edge limits, so near an edge the edge wins and the
        // frame can end up below the minimum width.
        width = Math.max(minimumCropWidth, width);
        width = Math.min(width, Math.min(maxWidth, maxWidthFromHeight));
        float height = width / targetAspectRatio;

        float newX = anchorX + width * signX;
        float newY = anchorY + height * signY;
        cropRect.set(Math.min(anchorX, newX), Math.min(anchorY, newY),
                Math.max(anchorX, newX), Math.max(anchorY, newY));
    }

    /**
     * Turns the image center about the pivot by the same angle added to the rotation, so the
     * content under the pivot stays in place. Example: center 100 px right of the pivot, delta 90
     * gives (0, 100), 100 px below it; y points down, so positive angles turn clockwise on screen.
     */
    private void rotateAround(float x, float y, float deltaDegrees) {
        // Tiny deltas leave the translation and rotation untouched.
        if (Math.abs(deltaDegrees) < 0.001f) {
            return;
        }

        float imageCenterX = cropRect.centerX() + translationX;
        float imageCenterY = cropRect.centerY() + translationY;
        double radians = Math.toRadians(deltaDegrees);

        float relativeX = imageCenterX - x;
        float relativeY = imageCenterY - y;
        float rotatedRelativeX = (float) (relativeX * Math.cos(radians) - relativeY * Math.sin(radians));
        float rotatedRelativeY = (float) (relativeX * Math.sin(radians) + relativeY * Math.cos(radians));

        translationX = x + rotatedRelativeX - cropRect.centerX();
        translationY = y + rotatedRelativeY - cropRect.centerY();
        rotationDegrees = normalizeDegrees(rotationDegrees + deltaDegrees);
    }

    /**
     * Only pointer indices 0 and 1 are used; further fingers are ignored.
     */
    private static float midpointX(MotionEvent event) {
        return (event.getX(0) + event.getX(1)) * 0.5f;
    }

    private static float midpointY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) * 0.5f;
    }

    /**
     * Angle in degrees of the line from pointer 0 to pointer 1; with y pointing down it grows
     * clockwise, the same sense as Matrix.postRotate.
     */
    private static float pointerAngle(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static float normalizeDeltaDegrees(float degrees) {
        return normalizeDegrees(degrees);
    }

    /**
     * Loops until the value is in [-180, 180], taking one pass per extra turn; exactly ±180 is
     * returned as is.
     */
    private static float normalizeDegrees(float degrees) {
        while (degrees > 180f) {
            degrees -= 360f;
        }
        while (degrees < -180f) {
            degrees += 360f;
        }
        return degrees;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Returns null without a source, bitmap or frame, or when the matrix cannot be inverted. Pan
     * offset and frame geometry are divided by the view size; the corners, in order top-left,
     * top-right, bottom-left, bottom-right, are mapped into bitmap pixels and divided by the
     * bitmap size, giving 0 to 1 where a corner lies on the image and values outside that range
     * where the frame extends past it.
     */
    public ImageCropResult getCropResult() {
        if (sourceUri == null || bitmap == null || cropRect.isEmpty()) {
            return null;
        }

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        Matrix inverse = new Matrix();
        if (!imageMatrix.invert(inverse)) {
            return null;
        }

        float[] sourcePoints = new float[] {
                cropRect.left, cropRect.top,
                cropRect.right, cropRect.top,
                cropRect.left, cropRect.bottom,
                cropRect.right, cropRect.bottom
        };
        // Maps the array in place, overwriting the view coordinates with bitmap coordinates.
        inverse.mapPoints(sourcePoints);

        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        return new ImageCropResult(
                sourceUri,
                translationX / viewWidth,
                translationY / viewHeight,
                scale,
                rotationDegrees,
                cropRect.centerX() / viewWidth,
                cropRect.centerY() / viewHeight,
                cropRect.width() / viewWidth,
                cropRect.height() / viewHeight,
                targetAspectRatio,
                sourcePoints[0] / imageWidth,
                sourcePoints[1] / imageHeight,
                sourcePoints[2] / imageWidth,
                sourcePoints[3] / imageHeight,
                sourcePoints[4] / imageWidth,
                sourcePoints[5] / imageHeight,
                sourcePoints[6] / imageWidth,
                sourcePoints[7] / imageHeight
        );
    }

    /**
     * Converts density-independent units to whole pixels by rounding, e.g. density 2.75 turns
     * dp(7) = 19.25 into 19.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
