/*
 * An EditText that routes every setText call through EmojiView.getEmojiSpannable, so emoji names
 * in the assigned text are displayed as emoji images.
 */
package com.ralrerio.layout.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ralrerio.layout.EmojiView;

/**
 * 表情输入框，setText时把"emoji_xxxx"文字显示成表情图片<br/>
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context) {
		super(context);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Both the text and the type are passed on, with only the text replaced by its spannable
		// form.
		super.setText(EmojiView.getEmojiSpannable(getContext(), text), type);
	}
}
