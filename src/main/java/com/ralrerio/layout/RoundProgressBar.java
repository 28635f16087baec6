/*
 * A circular progress view that draws a background ring, then the progress from the 12 o'clock
 * position either as a stroked arc (STROKE) or as a filled pie slice (FILL). In STROKE style it
 * can also print a whole-number percentage in the centre. The colours, sizes, max, text flag and
 * style come from XML attributes once, in the constructor. setMax and setProgress change the state
 * that onDraw reads; setProgress also schedules a redraw.
 */
package com.ralrerio.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerio.android.R;

/**
 * 圆形进度条：外圈为底色圆环，进度用圆弧（STROKE）或扇形（FILL）画出，中间可显示百分比
 */
public class RoundProgressBar extends View {

	/**
	 * Values of the style attribute, compared against mStyle in onDraw.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private Paint mPaint;
	private RectF mOval = new RectF();

	private int mRoundColor;
	private int mRoundProgressColor;
	private int mTextColor;
	private float mTextSize;
	private float mRoundWidth;
	private int mMax;
	private int mProgress;
	private boolean mTextIsDisplayable;
	private int mStyle;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// Converts the dp-based defaults to pixels, e.g. at density 2 the default text is 24 px
		// and the ring is 6 px wide.
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.argb(100, 255, 255, 255));
		mRoundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.WHITE);
		mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.WHITE);
		mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 12 * density);
		mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 3 * density);
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mTextIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		// The TypedArray has to be recycled once all the values have been read from it.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// Half of the stroke is subtracted so the ring stays inside the view, since a stroke
		// straddles its path. For example, a 100x80 view with a 6 px ring gives min(50, 40) - 3 =
		// 37.
		float radius = Math.min(centerX, centerY) - mRoundWidth / 2;
		// The view is too small to hold the ring, or has not been laid out yet, so nothing is
		// drawn.
		if (radius <= 0) {
			return;
		}

		// 底色圆环
		mPaint.setColor(mRoundColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		canvas.drawCircle(centerX, centerY, radius, mPaint);

		// The product is widened to long so a large progress times 100 cannot overflow int, e.g.
		// 37 of 50 gives 74. A max of 0 yields 0 instead of dividing by zero.
		int percent = mMax > 0 ? (int) ((long) mProgress * 100 / mMax) : 0;

		// 进度
		mPaint.setColor(mRoundProgressColor);
		mOval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		// Fraction of a full turn, e.g. 25 of 100 sweeps 90 degrees.
		float sweep = mMax > 0 ? 360f * mProgress / mMax : 0;
		if (mStyle == FILL) {
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (mProgress != 0) {
				// A start angle of -90 is the top of the circle. Passing useCenter true closes the
				// arc through the centre into a pie slice. The zero-progress case is skipped, so
				// an empty FILL bar shows only the ring.
				canvas.drawArc(mOval, -90, sweep, true, mPaint);
			}
		} else {
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(mOval, -90, sweep, false, mPaint);
		}

		// 百分比
		if (mTextIsDisplayable && mStyle == STROKE) {
			// The text is drawn with the paint that drew the ring, so the stroke width and style
			// are reset first.
			mPaint.setStrokeWidth(0);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			String text = percent + "%";
			float textWidth = mPaint.measureText(text);
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Shifting the baseline by half of (ascent + descent) puts the glyphs' vertical middle
			// on the centre line, because ascent is negative.
			canvas.drawText(text, centerX - textWidth / 2, centerY - (fm.ascent + fm.descent) / 2, mPaint);
		}
	}

	/**
	 * A negative max is stored as 0, which makes onDraw show 0% and an empty arc.
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			max = 0;
		}
		this.mMax = max;
	}

	/**
	 * 设置进度，可在非UI线程调用
	 */
	public synchronized void setProgress(int progress) {
		// The value is clamped to 0..mMax against the max in effect at the time of the call.
		if (progress < 0) {
			progress = 0;
		}
		if (progress > mMax) {
			progress = mMax;
		}
		this.mProgress = progress;
		// postInvalidate, unlike invalidate, may be called off the UI thread, which is why this
		// setter can be used from worker threads.
		postInvalidate();
	}
}
