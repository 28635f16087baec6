/*
 * A TextView whose setEmojiText turns an html string into a CharSequence with
 * EmojiUtils.getEmojiCharSequence and displays the result.
 */
package com.ralrerio.layout.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 可显示表情的TextView，setEmojiText接收带&lt;img src="emoji_xxxx"/&gt;标签的html<br/>
 */
public class EmojiTextView extends TextView {

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示表情html<br/>
	 * @param html
	 */
	public void setEmojiText(String html) {
		// The converted value goes through the ordinary setText, so the plain text setters remain
		// available.
		setText(EmojiUtils.getEmojiCharSequence(html));
	}
}
