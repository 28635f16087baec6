/*
 * Lets a TextView take a touch only when it lands on a ClickableSpan, so touches elsewhere fall
 * through to parent views such as list rows. The nested movement method hit-tests each event
 * against the text layout, updates the pressed state of TouchableSpans and the selection, and
 * raises the widget's hit flag. onTouchEvent clears that flag, lets TextView run its normal
 * handling, which passes the event to the movement method when one is set, and returns the flag as
 * the consumed result.
 */
package com.ralrerio.layout;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 只在点中ClickableSpan时消费触摸的TextView，其余触摸交给父布局（列表行的点击仍然有效）
 */
public class ConsumeTextView extends TextView {

	// 本次触摸是否点中了链接
	private boolean mLinkHit;

	public ConsumeTextView(Context context) {
		super(context);
	}

	public ConsumeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConsumeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Cleared on every event so that a hit from an earlier event cannot make this one count as
		// consumed.
		mLinkHit = false;
		super.onTouchEvent(event);
		return mLinkHit;
	}

	public static class LocalLinkMovementMethod extends LinkMovementMethod {

		/**
		 * One shared instance is created on the first getInstance call and reused for every
		 * widget.
		 */
		private static LocalLinkMovementMethod sInstance;

		public static LocalLinkMovementMethod getInstance() {
			if (sInstance == null) {
				sInstance = new LocalLinkMovementMethod();
			}
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
				ClickableSpan[] link = null;
				if (action != MotionEvent.ACTION_CANCEL) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					// Converts view coordinates into layout coordinates: subtracts the padding and
					// adds the scroll offset.
					x -= widget.getTotalPaddingLeft();
					y -= widget.getTotalPaddingTop();
					x += widget.getScrollX();
					y += widget.getScrollY();
					Layout layout = widget.getLayout();
					if (layout != null) {
						int line = layout.getLineForVertical(y);
						// getOffsetForHorizontal returns the nearest character even for a point
						// past the line's text, hence the right-edge check below.
						int off = layout.getOffsetForHorizontal(line, x);
						// 点在行尾之后不算点中
						if (x <= layout.getLineRight(line)) {
							link = buffer.getSpans(off, off, ClickableSpan.class);
						}
					}
				}

				// UP runs the span's click and clears the selection, DOWN presses only this span
				// and selects its text, and MOVE only keeps the hit; all three mark the widget as
				// consuming.
				if (link != null && link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						setPressed(buffer, false);
						link[0].onClick(widget);
						Selection.removeSelection(buffer);
					} else if (action == MotionEvent.ACTION_DOWN) {
						setPressed(buffer, false);
						if (link[0] instanceof ReusableCell.TouchableSpan) {
							((ReusableCell.TouchableSpan) link[0]).setPressed(true);
						}
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}
					if (widget instanceof ConsumeTextView) {
						((ConsumeTextView) widget).mLinkHit = true;
					}
					widget.invalidate();
					return true;
				} else {
					// On a miss, pressed spans and the selection are cleared, Touch handles any
					// scrolling, and false is returned so the event is not consumed here.
					setPressed(buffer, false);
					Selection.removeSelection(buffer);
					widget.invalidate();
					Touch.onTouchEvent(widget, buffer, event);
					return false;
				}
			}
			// Other actions skip the hit test and go straight to Touch.
			return Touch.onTouchEvent(widget, buffer, event);
		}

		/**
		 * 取消所有TouchableSpan的按下状态
		 */
		private void setPressed(Spannable buffer, boolean pressed) {
			// Applies to every TouchableSpan in the whole buffer; the DOWN branch uses this to
			// clear them all before pressing the hit one.
			ReusableCell.TouchableSpan[] spans = buffer.getSpans(0, buffer.length(), ReusableCell.TouchableSpan.class);
			for (ReusableCell.TouchableSpan span : spans) {
				span.setPressed(pressed);
			}
		}
	}
}
