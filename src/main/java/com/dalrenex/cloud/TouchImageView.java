package com.dalrenex.cloud;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A page image the user can zoom with two fingers (1x to 4x) and drag while zoomed. Unzoomed it
 * shows with the scale type last set; zooming or scrolling switches to an image matrix that
 * starts from that display.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private ScaleType mBaseType;
	private float mZoom = 1f;
	private float mLastX, mLastY;
	private final ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBaseType = getScaleType();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
				zoomBy(zoom, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/** Also resets the zoom, since a new scale type means a new unzoomed display. */
	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != ScaleType.MATRIX) {
			mBaseType = scaleType;
			mZoom = 1f;
		}
		super.setScaleType(scaleType);
	}

	/** Zoom relative to the unzoomed display, around the view's centre; 1 or less resets. */
	public void setZoom(float zoom) {
		if (zoom <= 1f)
			setScaleType(mBaseType);
		else
			zoomBy(Math.min(MAX_ZOOM, zoom), getWidth() / 2f, getHeight() / 2f);
	}

	/** Scrolls so the view's top-left corner shows image pixel (x, y) of the displayed image. */
	public void setScrollPosition(float x, float y) {
		startMatrix();
		mMatrix.getValues(mValues);
		mMatrix.postTranslate(-x - mValues[Matrix.MTRANS_X], -y - mValues[Matrix.MTRANS_Y]);
		fixTranslation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && mZoom > 1f) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				fixTranslation();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// While zoomed, drags pan the image instead of scrolling the list or pager around it.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(mZoom > 1f || event.getPointerCount() > 1);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (getScaleType() == ScaleType.MATRIX)
			fixTranslation();
	}

	private void zoomBy(float zoom, float focusX, float focusY) {
		startMatrix();
		mMatrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
		mZoom = zoom;
		fixTranslation();
	}

	/** Takes over the current display as the image matrix. */
	private void startMatrix() {
		if (getScaleType() != ScaleType.MATRIX) {
			mMatrix.set(getImageMatrix());
			super.setScaleType(ScaleType.MATRIX);
		}
	}

	/** Centres the image along an axis where it is smaller than the view, else keeps it covering the view. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d != null) {
			mMatrix.getValues(mValues);
			mMatrix.postTranslate(
					fix(mValues[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * mValues[Matrix.MSCALE_X]),
					fix(mValues[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * mValues[Matrix.MSCALE_Y]));
		}
		setImageMatrix(mMatrix);
	}

	private static float fix(float trans, float view, float content) {
		if (content <= view)
			return (view - content) / 2 - trans;
		if (trans > 0)
			return -trans;
		if (trans < view - content)
			return view - content - trans;
		return 0;
	}
}
