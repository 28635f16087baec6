/*
 * Animates a view's height, opening it from 1 pixel or closing it to 0, by writing into the view's
 * own layout params on each frame and requesting layout; the caller starts the returned animation.
 * When the animation ends, the original height setting is put back, and a view that was closing is
 * set to GONE.
 */
package com.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 展开/收起动画：改变View的高度，展开前设为VISIBLE，收起后设为GONE
 */
public class ExpandAnimationUtil {

	/**
	 * @param view
	 *            要展开或收起的View
	 * @param open
	 *            true展开，false收起
	 * @param duration
	 *            动画时长（毫秒）
	 * @return 动画，由调用者startAnimation
	 */
	public static Animation expand(final View view, final boolean open, int duration) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		final int originalHeight = lp.height;
		final int targetHeight;
		// The full height comes from an explicit positive height; failing that, from the laid-out
		// height when closing; failing that, from a fresh measure. The view must already have
		// layout params.
		if (originalHeight > 0) {
			targetHeight = originalHeight;
		} else if (!open && view.getHeight() > 0) {
			targetHeight = view.getHeight();
		} else {
			int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
			int widthSpec = parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			targetHeight = view.getMeasuredHeight();
		}

		if (open) {
			// 高度为0时旧版本不执行动画，从1开始
			lp.height = 1;
			view.setVisibility(View.VISIBLE);
			view.requestLayout();
		}

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime >= 1.0f) {
					// 结束：恢复原来的高度设置
					if (!open) {
						view.setVisibility(View.GONE);
					}
					lp.height = originalHeight;
				} else if (open) {
					// Height follows progress linearly: with a 200 px target at 0.25, opening
					// gives 50 px and closing gives 150 px.
					lp.height = (int) (targetHeight * interpolatedTime);
				} else {
					lp.height = (int) (targetHeight * (1 - interpolatedTime));
				}
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(duration);
		return animation;
	}
}
