/*
 * A fragment that inflates the emoji panel and links it to the input box the emoji are inserted
 * into. setEditTextHolder may be called before or after the view exists. The box is stored and
 * then handed to EmojiView, either immediately or when onCreateView runs, so either order of calls
 * works.
 */
package com.ralrerio.layout.emoji;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralrerio.android.R;
import com.ralrerio.layout.EmojiView;

/**
 * 表情面板Fragment，在布局中以R.id.emoji_fragment声明，面板内容由EmojiView生成<br/>
 */
public class EmojiFragment extends Fragment {

	private EmojiView mEmojiView;
	private EditText mEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mEmojiView = (EmojiView) inflater.inflate(R.layout.emoji_wallpaperdetail_fragment, container, false);
		// This covers an edit text that was set before the view was created.
		if (mEditText != null) {
			mEmojiView.setEditTextHolder(getActivity(), mEditText);
		}
		return mEmojiView;
	}

	/**
	 * 设置表情插入的输入框<br/>
	 * @param editText
	 */
	public void setEditTextHolder(EditText editText) {
		mEditText = editText;
		// If the view does not exist yet, only the reference is kept, and onCreateView applies it
		// later.
		if (mEmojiView != null) {
			mEmojiView.setEditTextHolder(getActivity(), editText);
		}
	}
}
