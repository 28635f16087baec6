/*
 * A thin progress bar for page loading. It fills a gradient from the left in proportion to
 * progress out of 100 and hides itself when progress reaches 100. The gradient shader is rebuilt
 * for each new width in onSizeChanged, and onDraw only clips the fill to the progress width.
 */
package com.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 网页加载用的细长进度条，进度0..100，到100时隐藏
 */
public class ColorProgressBar extends View {

	private static final int MAX = 100;

	private Paint mPaint = new Paint();
	private int mProgress;
	/**
	 * The start and end colours of the left-to-right gradient.
	 */
	private int mStartColor = Color.argb(255, 0, 192, 204);
	private int mEndColor = Color.argb(255, 255, 91, 0);

	public ColorProgressBar(Context context) {
		super(context);
	}

	public ColorProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > MAX) {
			progress = MAX;
		}
		mProgress = progress;
		// 加载完成后隐藏，新的加载开始时再显示
		setVisibility(progress >= MAX ? View.GONE : View.VISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient spans the full width, so each colour stays tied to its x position and a
		// partial bar shows only its part of the gradient.
		mPaint.setShader(new LinearGradient(0, 0, w, 0, mStartColor, mEndColor, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: width 500 at progress 40 gives a 200 px fill. Integer division rounds the width
		// down.
		int right = getWidth() * mProgress / MAX;
		if (right > 0) {
			canvas.drawRect(0, 0, right, getHeight(), mPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An exact height from the layout is kept. Otherwise the bar is 3 dp tall, e.g. 6 px at
		// density 2.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
				: (int) (3 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}
}
