/*
 * Shows a bitmap the user can zoom from fitted size up to six times that, pan, and toggle by
 * double tap. Each touch event goes to a pinch detector and a gesture detector, and both edit one
 * shared matrix. Every change ends in clamp, which pulls the image back into the view and applies
 * the matrix. A size change resets the matrix to the fitted size.
 */
package it.fentevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Image view whose pinch, drag and double-tap gestures drive the bitmap's image matrix. */
final class ZoomImage extends ImageView {
    final Bitmap bitmap;
    final Matrix transform = new Matrix();
    final ScaleGestureDetector pinch;
    final GestureDetector drag;
    float fit = 1f;
    /**
     * Zoom relative to fit: 1 means fitted, kept within 1 to 6.
     */
    float scale = 1f;

    ZoomImage(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        setScaleType(ScaleType.MATRIX);
        setContentDescription("Slide ingrandita. Pizzica per zoomare o tocca due volte.");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        drag = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                // Scroll distances are old minus new position, hence the negation. Panning is
                // skipped during a pinch so two fingers don't also drag.
                if (!pinch.isInProgress()) { transform.postTranslate(-distanceX, -distanceY); clamp(); }
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Above 1.1x, dividing by scale returns to fit. Otherwise the image doubles.
                zoom(scale > 1.1f ? 1f / scale : 2f, event.getX(), event.getY());
                return true;
            }
        });
    }

    void zoom(float factor, float x, float y) {
        // Example: scale 5, factor 1.5 gives 7.5, capped to 6, so applied is 1.2.
        float next = Math.max(1f, Math.min(6f, scale * factor));
        float applied = next / scale;
        transform.postScale(applied, applied, x, y);
        scale = next;
        clamp();
    }

    /** Centers the image when smaller than the view, otherwise keeps its edges from leaving the view. */
    void clamp() {
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        transform.mapRect(r);
        // Example: view width 100, image spanning 10 to 210 gives 0 + (-10), moving the left edge
        // to 0.
        float dx = r.width() < getWidth() ? getWidth() / 2f - r.centerX() : Math.max(0, getWidth() - r.right) + Math.min(0, -r.left);
        float dy = r.height() < getHeight() ? getHeight() / 2f - r.centerY() : Math.max(0, getHeight() - r.bottom) + Math.min(0, -r.top);
        transform.postTranslate(dx, dy);
        setImageMatrix(transform);
    }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Largest uniform scale showing the whole bitmap. A 200x100 bitmap in a 100x100 view gives
        // 0.5.
        fit = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        scale = 1f;
        transform.setScale(fit, fit);
        clamp();
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        drag.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        // Always consuming keeps both detectors receiving the whole gesture.
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
}
