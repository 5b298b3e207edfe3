/*
 * Moves the panel only vertically with ViewDragHelper, between a closed top (openTop minus the
 * panel's measured height, so the panel sits wholly above openTop) and openTop. On release, a fast
 * fling goes to whichever end the fling points at; otherwise the panel settles at the nearer end
 * by open fraction. When motion stops exactly at either end, the listener hears about it. Callers
 * set a panel, call prepareGeometry, then feed touches through beginTouchSequence and
 * processTouchEventForShade; touches are ignored until geometry is prepared. settleOpen and
 * settleClosed animate through computeScroll.
 */
package fr.evvoto.panosp.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Hosts a panel that is dragged down from the top and settles either open or closed.
 * The panel is only captured explicitly through {@link #beginTouchSequence(MotionEvent)}.
 */
public final class TopShadeDragLayout extends FrameLayout {

    public interface Listener {
        void onOpened();
        void onClosed();
    }

    private final ViewDragHelper dragHelper;
    /**
     * Y of the panel's top when fully open; the closed position is derived from it.
     */
    private final int openTop;
    private final int minVelocity;
    private final Listener listener;
    private View panel;
    /**
     * Stays false until prepareGeometry lays the panel out. onLayout uses it to choose between
     * keeping the dragged top and resetting to the closed position.
     */
    private boolean geometryPrepared;

    public TopShadeDragLayout(Context context, int openTop, Listener listener) {
        super(context);
        this.openTop = openTop;
        this.listener = listener;
        setClipChildren(false);
        setClipToPadding(false);
        minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override public boolean tryCaptureView(View child, int pointerId) {
                return child == panel;
            }

            @Override public int clampViewPositionHorizontal(View child, int left, int dx) {
                return 0;
            }

            @Override public int clampViewPositionVertical(View child, int top, int dy) {
                // For example, with openTop 0 and a panel 600 px tall, the top is clamped to the
                // range -600 to 0.
                return Math.max(closedTop(), Math.min(TopShadeDragLayout.this.openTop, top));
            }

            @Override public int getViewVerticalDragRange(View child) {
                // A nonzero range tells the helper the panel can be dragged vertically.
                return child == panel ? Math.max(1, panel.getHeight()) : 0;
            }

            @Override public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A slow release settles by fraction. For example, top -250 with height 600 gives
                // (-250 + 600) / 600, about 0.58, so the panel opens.
                if (Math.abs(yvel) > minVelocity) {
                    dragHelper.flingCapturedView(0, closedTop(), 0, TopShadeDragLayout.this.openTop);
                } else {
                    boolean open = getOpenFraction() >= 0.5f;
                    dragHelper.settleCapturedViewAt(0, open ? TopShadeDragLayout.this.openTop : closedTop());
                }
                postInvalidateOnAnimation();
            }

            @Override public void onViewDragStateChanged(int state) {
                // Fires only at exact ends; a panel that stops between them reports nothing.
                if (state == ViewDragHelper.STATE_IDLE && panel != null) {
                    if (panel.getTop() == TopShadeDragLayout.this.openTop) {
                        listener.onOpened();
                    } else if (panel.getTop() == closedTop()) {
                        listener.onClosed();
                    }
                }
            }
        });
        dragHelper.setMinVelocity(minVelocity);
    }

    public void setPanel(View panel) {
        removeAllViews();
        this.panel = panel;
        // A new panel must be prepared again before touches are accepted.
        geometryPrepared = false;
        if (panel != null) {
            addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Measures and lays out the panel at the given size so a drag can start right away. */
    public void prepareGeometry(int width, int height) {
        if (panel == null || width <= 0 || height <= 0) return;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout(0, 0, width, height);
        geometryPrepared = true;
    }

    /** Captures the panel on ACTION_DOWN. */
    public void beginTouchSequence(MotionEvent event) {
        if (panel == null || !geometryPrepared) return;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragHelper.processTouchEvent(event);
            // Processing the down event first gives the helper the pointer's start position; the
            // capture then starts the drag directly rather than leaving it to tryCaptureView.
            dragHelper.captureChildView(panel, event.getPointerId(event.getActionIndex()));
        }
    }

    /** Forwards a touch event to the drag helper. */
    public void processTouchEventForShade(MotionEvent event) {
        if (panel == null || !geometryPrepared) return;
        dragHelper.processTouchEvent(event);
    }

    public float getOpenFraction() {
        if (panel == null || panel.getHeight() <= 0) return 0f;
        // Distance of the top from the closed position over the panel height, clamped to 0 through
        // 1.
        return Math.max(0f, Math.min(1f, (panel.getTop() - closedTop()) / (float) panel.getHeight()));
    }

    public void settleOpen() {
        if (panel == null) return;
        dragHelper.cancel();
        // smoothSlideViewTo returns false when no motion is needed, so the panel is placed and
        // reported at once. Otherwise the idle state change reports the result later.
        if (dragHelper.smoothSlideViewTo(panel, 0, openTop)) {
            postInvalidateOnAnimation();
        } else {
            snapOpen();
        }
    }

    public void settleClosed() {
        if (panel == null) return;
        dragHelper.cancel();
        if (dragHelper.smoothSlideViewTo(panel, 0, closedTop())) {
            postInvalidateOnAnimation();
        } else {
            // Already at the target or unable to animate: place the panel directly and report
            // closed now.
            offsetPanelTo(closedTop());
            listener.onClosed();
        }
    }

    public void snapOpen() {
        if (panel == null) return;
        // Stops any drag or settle in progress before the panel is moved by hand.
        dragHelper.abort();
        offsetPanelTo(openTop);
        listener.onOpened();
    }

    private int closedTop() {
        // With no panel, the open and closed positions are the same.
        return panel == null ? openTop : openTop - panel.getMeasuredHeight();
    }

    private void offsetPanelTo(int targetTop) {
        if (panel == null) return;
        int delta = targetTop - panel.getTop();
        if (delta != 0) panel.offsetTopAndBottom(delta);
        invalidate();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (panel == null) return;
        int parentWidth = right - left;
        int visibleHeight = panel.getMeasuredHeight();
        // Once prepared, a relayout keeps the panel where the drag left it; before that, the panel
        // is placed closed, with its bottom at openTop.
        int currentTop = geometryPrepared ? panel.getTop() : openTop - visibleHeight;
        panel.layout(0, currentTop, parentWidth, currentTop + visibleHeight);
    }

    @Override public void computeScroll() {
        // Advances any settle by one frame and asks for another frame until the motion ends.
        if (dragHelper.continueSettling(true)) postInvalidateOnAnimation();
    }
}
