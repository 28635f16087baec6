/*
 * Wraps an inflated input bar that shows either a text box with an emoji panel or a separate
 * special panel, chosen by the entry type passed to setType. The attribute constructor inflates
 * the layout. setType picks the panel and, for the text-box variants, wires the emoji toggle,
 * touch, focus and text listeners. The remaining public methods act on the text box only once that
 * wiring has run. The emoji panel and the soft keyboard are kept apart: whatever shows one hides
 * the other and swaps the toggle icon between the expression and keyboard drawables.
 */
package com.ralrerio.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerio.android.R;
import com.ralrerio.layout.emoji.EmojiFragment;
import com.ralrerio.model.EntryType;
import com.util.Utils;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class CustomEditview extends LinearLayout {

	private FrameLayout mFrameLayout;
	// setType overwrites this; any type other than Type_Help or Type_Lly takes its default branch.
	private EntryType mEntryType = EntryType.Type_PropertyGuide;

	private LinearLayout mNormalLayout, mSpecialLayout, mEmojiLayout;
	private EditText mEditTextNormal;

	private View mEmojiView;// 表情View
	private EmojiFragment mEmojiFragment;

	// Only this constructor inflates the layout, so setType needs a view built through it.
	public CustomEditview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCustomView(context);
	}

	public CustomEditview(Context context) {
		super(context);
	}

	// Type_Help shows the special panel and skips the emoji wiring, leaving mEditTextNormal null,
	// which is why the other public methods check it. The default branch shows the normal panel
	// but does not touch the special panel's visibility.
	public void setType(Context context, EntryType type) {
		mEntryType = type;
		switch (mEntryType) {
		case Type_Help:
			mFrameLayout.findViewById(R.id.custom_normal).setVisibility(View.GONE);
			mFrameLayout.findViewById(R.id.custom_special).setVisibility(View.VISIBLE);
			break;
		case Type_Lly:
			((EditText) mFrameLayout.findViewById(R.id.custom_edittext)).setHint(context.getResources().getString(R.string.custom_edit_hint1));
			mFrameLayout.findViewById(R.id.custom_normal).setVisibility(View.VISIBLE);
			mFrameLayout.findViewById(R.id.custom_special).setVisibility(View.GONE);
			initializeEmojiView(context);
			break;
		default:
			((EditText) mFrameLayout.findViewById(R.id.custom_edittext)).setHint(context.getResources().getString(R.string.custom_edit_hint2));
			mFrameLayout.findViewById(R.id.custom_normal).setVisibility(View.VISIBLE);
			initializeEmojiView(context);
			break;
		}
	}

	private void initCustomView(Context context) {
		mFrameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.custom_editview, null);
		addView(mFrameLayout);
	}

	// The context must be a FragmentActivity whose fragment manager holds emoji_fragment, since
	// the fragment is looked up and cast without a check. The send view starts disabled and only
	// the text watcher below enables it.
	private void initializeEmojiView(final Context context) {
		mEmojiView = mFrameLayout.findViewById(R.id.custom_emojiview);
		mEmojiLayout = (LinearLayout) mFrameLayout.findViewById(R.id.custom_emoji_layout);
		mEditTextNormal = (EditText) mFrameLayout.findViewById(R.id.custom_edittext);
		mFrameLayout.findViewById(R.id.custom_sendview).setEnabled(false);
		mEmojiView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mEmojiLayout.isShown()) {
					mEmojiView.setBackgroundResource(R.drawable.btn_expression);
					mEmojiLayout.setVisibility(View.GONE);
					InputMethodManager inputManager = (InputMethodManager) mEditTextNormal.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(mEditTextNormal, 0);
				} else {
					// Focus is requested before the icon change because gaining focus fires the
					// focus listener below, which resets the icon to the expression drawable; in
					// the other order the keyboard icon would be overwritten.
					mEditTextNormal.requestFocus();
					mEmojiView.setBackgroundResource(R.drawable.btn_keyboard);
					Utils.removeSoftKeyboard((Activity) context);
					// The panel becomes visible 50 ms after the keyboard removal is requested, not
					// in the same pass.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mEmojiLayout.setVisibility(View.VISIBLE);
						}
					}, 50);
				}
			}
		});

		mEditTextNormal.setOnTouchListener(new OnTouchListener() {
			// Returning false lets the EditText still handle the touch, so tapping the text closes
			// the panel while the normal cursor and keyboard behaviour carries on.
			public boolean onTouch(View v, MotionEvent event) {
				if (mEmojiLayout.isShown()) {
					mEmojiLayout.setVisibility(View.GONE);
					mEmojiView.setBackgroundResource(R.drawable.btn_expression);
				}
				return false;
			}
		});

		mEditTextNormal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mEmojiLayout.setVisibility(View.GONE);
					mEmojiView.setBackgroundResource(R.drawable.btn_expression);
				}
			}
		});

		mEmojiFragment = (EmojiFragment) ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.emoji_fragment);
		mEmojiFragment.setEditTextHolder(mEditTextNormal);
		mEditTextNormal.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the space character is removed, so "   " disables the send view while " a"
				// enables it; tabs and line breaks still count as content, and since replaceAll
				// never returns null only the length test matters.
				String temp = mEditTextNormal.getText().toString().replaceAll(" ", "");
				if (temp != null && temp.length() != 0) {
					((TextView) mFrameLayout.findViewById(R.id.custom_sendview)).setTextColor(Color.argb(255, 241, 241, 241));
					mFrameLayout.findViewById(R.id.custom_sendview).setBackgroundResource(R.drawable.send_bg);
					mFrameLayout.findViewById(R.id.custom_sendview).setEnabled(true);
				} else {
					((TextView) mFrameLayout.findViewById(R.id.custom_sendview)).setTextColor(Color.argb(255, 54, 54, 54));
					mFrameLayout.findViewById(R.id.custom_sendview).setBackgroundResource(R.drawable.send_bg_gray);
					mFrameLayout.findViewById(R.id.custom_sendview).setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// Does nothing until setType has wired a text-box variant; otherwise it focuses the field,
	// asks for the keyboard and closes the emoji panel so both are not shown at once.
	public void requestFouce() {
		if (mEditTextNormal != null) {
			mEditTextNormal.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) mEditTextNormal.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEditTextNormal, 0);
			if (mEmojiLayout.isShown()) {
				mEmojiLayout.setVisibility(View.GONE);
				mEmojiView.setBackgroundResource(R.drawable.btn_expression);
			}
		}
	}
	
	// The panel check is guarded for the Type_Help case, but the keyboard removal always runs and
	// casts context to Activity.
	public void hideKeyBoard(Context context) {
		if(mEmojiLayout != null)
		if (mEmojiLayout.isShown()) {
			mEmojiView.setBackgroundResource(R.drawable.btn_expression);
			mEmojiLayout.setVisibility(View.GONE);
		}
		Utils.removeSoftKeyboard((Activity) context);
	}

	// Always restores the custom_edit_hint2 hint, even after Type_Lly set hint1; clearing the text
	// fires the text watcher, which greys out and disables the send view.
	public void resetCustomEditview(Context context) {
		if (mEditTextNormal != null) {
			setNormalHint(getResources().getString(R.string.custom_edit_hint2));
			setNormalText("");
		}
		Utils.removeSoftKeyboard((Activity) context);
	}

	public void setNormalHint(String hint) {
		if (mEditTextNormal != null) {
			mEditTextNormal.setHint(hint);
		}
	}

	public void setNormalText(String text) {
		if (mEditTextNormal != null) {
			mEditTextNormal.setText(text);
		}
	}

	// Returns null for Type_Help or before setType has run.
	public EditText getEditTextNormal() {
		return mEditTextNormal;
	}
}
