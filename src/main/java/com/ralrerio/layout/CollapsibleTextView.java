/*
 * Shows emoji-converted text. Once it has been measured at a real width, it is clipped to a fixed
 * line count when longer, with a toggle view below it. setText resets the state and requests
 * layout. onMeasure checks the line count once per text. The toggle's click switches between
 * clipped and full text. Each state change reached through a click, or through the first clip, is
 * reported to the optional listener.
 */
package com.ralrerio.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerio.android.R;
import com.ralrerio.model.Configs;
import com.ralrerio.layout.emoji.EmojiUtils;

/**
 * 可折叠的文本：超过Configs.COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT行时只显示这些行，
 * 下面显示“全文/收起”切换。文本按emoji标签（html）显示。
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {

	public interface OnLayoutChange {
		/**
		 * @param state
		 *            Configs.COLLAPSIBLE_STATE_SHRINKUP(1) 收起，Configs.COLLAPSIBLE_STATE_SPREAD(2) 展开
		 */
		void onLayoutChange(int state);
	}

	private TextView mDescView;
	private TextView mDescOpView;
	/**
	 * Stays NONE while the text is unchecked or fits, and onClick ignores clicks in that state.
	 */
	private int mState = Configs.COLLAPSIBLE_STATE_NONE;
	// 新文本需要重新判断行数
	private boolean mNeedCheck = true;
	private OnLayoutChange mOnLayoutChange;

	public CollapsibleTextView(Context context) {
		super(context);
		init(context);
	}

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		View view = inflate(context, R.layout.collapsible_textview, this);
		mDescView = (TextView) view.findViewById(R.id.desc_tv);
		mDescOpView = (TextView) view.findViewById(R.id.desc_op_tv);
		mDescOpView.setOnClickListener(this);
		mDescOpView.setVisibility(View.GONE);
	}

	public void setOnLayoutChange(OnLayoutChange onLayoutChange) {
		this.mOnLayoutChange = onLayoutChange;
	}

	public void setText(CharSequence text, TextView.BufferType type) {
		// Resets everything so the next measure checks the new text uncapped, with the toggle
		// hidden until a clip is needed.
		mState = Configs.COLLAPSIBLE_STATE_NONE;
		mNeedCheck = true;
		mDescView.setMaxLines(Integer.MAX_VALUE);
		mDescOpView.setVisibility(View.GONE);
		mDescView.setText(EmojiUtils.getEmojiCharSequence(text == null ? null : text.toString()), type);
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		// Shrunk goes to full text with the shrink label, spread goes back to the clipped count
		// with the spread label, and any other state returns without notifying.
		if (mState == Configs.COLLAPSIBLE_STATE_SHRINKUP) {
			mDescView.setMaxLines(Integer.MAX_VALUE);
			mDescOpView.setText(R.string.desc_shrinkup);
			mState = Configs.COLLAPSIBLE_STATE_SPREAD;
		} else if (mState == Configs.COLLAPSIBLE_STATE_SPREAD) {
			mDescView.setMaxLines(Configs.COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT);
			mDescOpView.setText(R.string.desc_spread);
			mState = Configs.COLLAPSIBLE_STATE_SHRINKUP;
		} else {
			return;
		}
		if (mOnLayoutChange != null) {
			mOnLayoutChange.onLayoutChange(mState);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 宽度确定后才能知道行数
		if (mNeedCheck && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
				&& mDescView.getMeasuredWidth() > 0 && mDescView.getLayout() != null) {
			// Cleared before the check so that the inner super.onMeasure call and later measures
			// of the same text do not decide again.
			mNeedCheck = false;
			// With a limit of N lines, a text of N+1 lines is clipped to N, the toggle shows, and
			// the state becomes SHRINKUP; a text of N lines stays NONE.
			if (mDescView.getLineCount() > Configs.COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT) {
				mDescView.setMaxLines(Configs.COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT);
				mDescOpView.setText(R.string.desc_spread);
				mDescOpView.setVisibility(View.VISIBLE);
				mState = Configs.COLLAPSIBLE_STATE_SHRINKUP;
				// Measured again because the clip and the now visible toggle change the children's
				// sizes from the first pass.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				if (mOnLayoutChange != null) {
					mOnLayoutChange.onLayoutChange(mState);
				}
			} else {
				mState = Configs.COLLAPSIBLE_STATE_NONE;
			}
		}
	}
}
