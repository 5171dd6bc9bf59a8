/*
 * Keeps a pinch-zoom matrix, zoom, and its total scale, and only the gesture listener changes
 * them. applyZoom lays that matrix over the fit-centre placement whenever the pinch or the view
 * size changes.
 */
package com.obvoto.magicporting.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms its image with a two-finger pinch, between its fitted size and four times
 * that, around the point between the fingers.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix zoom = new Matrix();
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the factor so the total scale stays within 1 to MAX_SCALE: at scale 3 a
				// factor of 2 becomes 4/3, reaching 4, and at scale 1 a factor of 0.5 becomes 1.
				float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				scale *= factor;
				zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				float[] v = new float[9];
				zoom.getValues(v);
				// Holds the translation between size*(1-scale) and 0 so the zoomed area always
				// covers the view: at scale 2 on a 500 px width, x stays within -500..0.
				v[Matrix.MTRANS_X] = Math.min(0f, Math.max(getWidth() * (1f - scale), v[Matrix.MTRANS_X]));
				v[Matrix.MTRANS_Y] = Math.min(0f, Math.max(getHeight() * (1f - scale), v[Matrix.MTRANS_Y]));
				zoom.setValues(v);
				applyZoom();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Consumes every event so the detector keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyZoom();
	}

	/** The fitted (FIT_CENTER) image, then the pinch zoom on top of it. */
	private void applyZoom() {
		// With no drawable, or before layout, there is nothing to fit yet.
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
		float fit = Math.min(getWidth() / dw, getHeight() / dh);
		Matrix m = new Matrix();
		m.setScale(fit, fit);
		m.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
		m.postConcat(zoom);
		// setImageMatrix takes effect only under the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(m);
	}
}
