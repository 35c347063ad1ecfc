/*
 * Pinch zooming for the image view: every touch event goes to a ScaleGestureDetector, whose
 * callback keeps a running scale clamped to 1x–4x and applies only the allowed share of each
 * gesture step to one matrix, about the fingers' focus point. That matrix starts as a copy of the
 * fitted image matrix on the first zoom, and then keeps adding up steps.
 */
package versionx.parking.Util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the full-screen image viewer, zoomed by pinching between 1x and 4x about the
 * fingers' focus point.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * The total zoom relative to the fitted image. It has to stay in step with the matrix, because
     * each new factor is derived from it.
     */
    private float scale = 1f;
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
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamping the product and then dividing gives the step that lands exactly on the
                // bound. For example, with scale 3.5 and factor 1.5 the product 5.25 clamps to 4,
                // so factor becomes 4 / 3.5 ≈ 1.14. With scale 1 and factor 0.8, newScale stays 1
                // and the factor becomes 1, so nothing changes.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = newScale / scale;
                scale = newScale;
                // The first zoom starts from the fitted image's own matrix.
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view, so the detector sees whole pinches.
        return true;
    }
}
