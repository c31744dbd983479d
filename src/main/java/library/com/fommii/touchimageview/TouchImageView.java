/*
 * Shows an image through its own matrix and resets it to a fitted, centred scale whenever the
 * drawable or the view size changes. The scale detector multiplies zoom by each pinch step,
 * clamped between 1 and maxZoom, and single-finger moves pan the image only while zoomed. After
 * every change keepInside shifts the matrix so the image stays centred or covers the view. Once a
 * gesture turns into a pinch or a drag, the base view gets a cancel instead of the events, so no
 * click fires.
 */
package library.com.fommii.touchimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image, zooms it by pinching between the fitted size and the maximum
 * zoom, and drags it while zoomed. A tap still counts as a click.
 */
public class TouchImageView extends ImageView {

    private Matrix matrix = new Matrix();
    private float maxZoom = 3f;
    /** Zoom over the fitted size: 1 is the fitted, unzoomed image. */
    private float zoom = 1f;
    /**
     * Scale that fits the whole drawable in the view; the matrix scale is fitScale times zoom.
     */
    private float fitScale = 1f;
    /**
     * Last pointer position, updated on every move so that a drag starts without a jump.
     */
    private float lastX;
    private float lastY;
    private boolean moved = false;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: zoom 2.8 and a step factor of 1.2 give 3.36, clamped to 3, so the
                // matrix scales by 3 / 2.8, about 1.07.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** Back to the fitted, unzoomed image. */
    public void resetImageScale() {
        zoom = 1f;
        Drawable drawable = getDrawable();
        // Fields are not yet assigned while ImageView's constructor runs, so an override called
        // from there finds matrix null. An unmeasured view or a missing drawable waits for the
        // next size change or drawable.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) return;
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0) return;
        // Example: a 1000 by 500 image in a 400 by 400 view takes min(0.4, 0.8) = 0.4 and shows
        // 400 by 200.
        fitScale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        matrix.setScale(fitScale, fitScale);
        keepInside();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetImageScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetImageScale();
    }

    /** Centres an image smaller than the view and keeps a larger one covering it. */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
            float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            // Example: a 300-wide image in a 400-wide view moves to x 50. An 800-wide image at x
            // 50 is pulled back to 0, and one at x -500 to -400, so no gap shows at either edge.
            float dx = width <= getWidth() ? (getWidth() - width) / 2 - values[Matrix.MTRANS_X]
                    : Math.min(0, Math.max(getWidth() - width, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
            float dy = height <= getHeight() ? (getHeight() - height) / 2 - values[Matrix.MTRANS_Y]
                    : Math.min(0, Math.max(getHeight() - height, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed every event first, so a pinch is tracked even while the switch below handles the
        // same event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            // A second finger marks the whole gesture as moved, so lifting does not click.
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoom > 1f && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                    moved = true;
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // moved stays set until the next ACTION_DOWN, so every later event of this gesture is
        // cancelled too.
        if (moved) {
            // A pinch or a drag is no click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
