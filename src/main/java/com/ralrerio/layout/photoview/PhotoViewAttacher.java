/*
 * Handles pinch zoom, double-tap zoom, drag and single-tap for an ImageView. The displayed matrix
 * is the base fit-centre matrix followed by a supplementary matrix that holds the user's scale and
 * translation. onTouch feeds every event to a ScaleGestureDetector and a GestureDetector, whose
 * callbacks change the supplementary matrix. Each change goes through checkAndApply, which keeps
 * the image centred or free of gaps and sets the matrix on the view. The scroll-edge state from
 * checkAndApply decides when a drag is handed back to a parent such as a ViewPager.
 */
package com.ralrerio.layout.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * 图片缩放手势处理：双指缩放、双击放大/还原、拖动、单击回调。<br/>
 * 图片先按居中适配显示(基础矩阵)，用户的缩放和平移叠加在附加矩阵上。
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	/**
	 * 单击图片的回调
	 */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	/**
	 * Scales are relative to the fitted size, so 1.0 means the whole image fits the view.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;
	private static final long ZOOM_DURATION = 200;

	// 图片边缘是否贴着视图边缘(横向)，决定拖动是否交给外层ViewPager
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private OnViewTapListener mViewTapListener;
	private int mScrollEdge = EDGE_BOTH;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setScaleType(ScaleType.MATRIX);
		mImageView.setOnTouchListener(this);

		// The scale listener scales the supplementary matrix around the pinch focus point.
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float scale = getScale();
				// 缩放限制在最小和最大倍数之间
				if (scale * factor > MAX_SCALE) {
					// Example: at scale 2.5, a factor of 1.5 would reach 3.75, so it is cut to 1.2
					// and the scale ends at exactly 3.0.
					factor = MAX_SCALE / scale;
				} else if (scale * factor < MIN_SCALE) {
					factor = MIN_SCALE / scale;
				}
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				checkAndApply();
				return true;
			}
		});

		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown is what lets GestureDetector go on to report scrolls
				// and taps for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging is ignored while a pinch is in progress, so the two gestures do not
				// fight over the matrix.
				if (mScaleDetector.isInProgress()) {
					return false;
				}
				// The distances are the previous position minus the current one, so they are
				// negated to move the image with the finger.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndApply();
				// 图片已拖到边缘时，让ViewPager接管翻页
				if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && distanceX < 0)
						|| (mScrollEdge == EDGE_RIGHT && distanceX > 0)) {
					requestParentIntercept(false);
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mViewTapListener != null) {
					mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// 未放大时放大到2倍，否则还原
				if (getScale() < MID_SCALE - 0.01f) {
					zoomTo(MID_SCALE, e.getX(), e.getY());
				} else {
					zoomTo(MIN_SCALE, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	/**
	 * 图片或视图尺寸变化后重新计算居中适配，并清除用户缩放
	 */
	public void update() {
		Drawable d = mImageView.getDrawable();
		// Sizes exclude padding, so the image fits the content area.
		int viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		// Without a drawable, or before layout, the base matrix stays identity and no fit is
		// applied.
		if (d != null && viewW > 0 && viewH > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewW, viewH);
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		checkAndApply();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false without an image lets the event reach other handlers.
		if (mImageView.getDrawable() == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 先拦下父控件，拖到边缘时再放开
			requestParentIntercept(true);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Both detectors see each event, and the event is always consumed so the gesture keeps
		// arriving here.
		return true;
	}

	private float getScale() {
		// MSCALE_X is the scale only because this matrix is only ever scaled and translated, never
		// rotated or skewed.
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void requestParentIntercept(boolean disallow) {
		ViewParent parent = mImageView.getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	/**
	 * 图片比视图小的方向居中，比视图大的方向不留空白，然后应用矩阵
	 */
	private void checkAndApply() {
		Drawable d = mImageView.getDrawable();
		if (d != null) {
			// The display rect is the drawable's bounds mapped through base and then
			// supplementary, which is where the image currently sits in the view.
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(mDisplayRect);

			int viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
			int viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
			float dx = 0, dy = 0;
			if (mDisplayRect.height() <= viewH) {
				// An image that fits vertically is centred. Example: with viewH 800, height 600
				// and top 50, dy is 100 - 50 = 50, which moves the top to 100.
				dy = (viewH - mDisplayRect.height()) / 2 - mDisplayRect.top;
			} else if (mDisplayRect.top > 0) {
				dy = -mDisplayRect.top;
			} else if (mDisplayRect.bottom < viewH) {
				dy = viewH - mDisplayRect.bottom;
			}
			if (mDisplayRect.width() <= viewW) {
				// An image narrower than the view is centred, and both edges count as reached, so
				// any horizontal drag can go to the parent.
				dx = (viewW - mDisplayRect.width()) / 2 - mDisplayRect.left;
				mScrollEdge = EDGE_BOTH;
			} else if (mDisplayRect.left >= 0) {
				dx = -mDisplayRect.left;
				mScrollEdge = EDGE_LEFT;
			} else if (mDisplayRect.right <= viewW) {
				dx = viewW - mDisplayRect.right;
				mScrollEdge = EDGE_RIGHT;
			} else {
				// The image overflows on both sides, so the attacher keeps horizontal drags.
				mScrollEdge = EDGE_NONE;
			}
			// The correction goes into the supplementary matrix so later gestures start from the
			// corrected position, and then the draw matrix is rebuilt.
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
		} else {
			mDrawMatrix.reset();
		}
		mImageView.setImageMatrix(mDrawMatrix);
	}

	/**
	 * 以(x, y)为中心动画缩放到目标倍数
	 */
	private void zoomTo(final float targetScale, final float x, final float y) {
		final float startScale = getScale();
		final long startTime = System.currentTimeMillis();
		Runnable step = new Runnable() {
			@Override
			public void run() {
				// t runs linearly from 0 to 1 over ZOOM_DURATION and is capped at 1 so the last
				// frame lands exactly on the target.
				float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
				float scale = startScale + (targetScale - startScale) * t;
				// The factor is taken relative to the current scale, so each frame sets an
				// absolute scale even if checkAndApply or a gesture changed the matrix in between.
				float factor = scale / getScale();
				mSuppMatrix.postScale(factor, factor, x, y);
				checkAndApply();
				if (t < 1f) {
					// The runnable posts itself again until t reaches 1.
					postOnAnimation(this);
				}
			}
		};
		postOnAnimation(step);
	}

	private void postOnAnimation(Runnable runnable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			SDK16.postOnAnimation(mImageView, runnable);
		} else {
			// Before API 16, a 16 ms delay is used, which is about one frame at 60 frames per
			// second.
			mImageView.postDelayed(runnable, 16);
		}
	}
}
