/*
 * Shows emoji names as a paged grid of images with a delete cell on each page. setEditTextHolder
 * builds the pages once and binds the target editor. A click inserts the name with an ImageSpan at
 * the cursor, or the delete cell removes one character or the selection. EmojiDeleteWatcher
 * deletes the rest of any emoji text that an edit cuts partly. getEmojiSpannable puts the same
 * image spans over names found in plain text.
 */
package com.ralrerio.layout;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrerio.android.R;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.util.ContentAdapter;
import com.util.PageGuide;
import com.util.Utils;

/**
 * 表情面板：分页显示80个表情，点击把"emoji_xxxx"文字(带图片span)插入输入框，
 * 发送前由EmojiUtils.convertToUnicode转成Unicode。<br/>
 * EmojiFragment也用这个View显示面板。
 */
public class EmojiView extends LinearLayout {

	/**
	 * 表情名称，与EmojiUtils中的顺序一致
	 */
	private static final String[] EMOJI_NAMES = EmojiUtils.getEmojiArr();

	/** 每页表情数，最后一格是删除键 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Seven columns lay a page's 21 cells, 20 emoji plus delete, out in three rows.
	 */
	private static final int COLUMNS = 7;

	private ViewPager mViewPager;
	private PageGuide mPageGuide;
	private EditText mEditText;

	public EmojiView(Context context) {
		super(context);
		init(context);
	}

	public EmojiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.emoji_layout, this, true);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPageGuide = (PageGuide) findViewById(R.id.pageguide);
	}

	/**
	 * 设置表情插入的输入框，第一次调用时生成表情页<br/>
	 * @param context
	 * @param editText
	 */
	public void setEditTextHolder(Context context, EditText editText) {
		// Pages are built only on the first call, because building needs a context.
		if (mViewPager.getAdapter() == null) {
			initPages(context);
		}
		// The watcher is added only when the editor changes, so repeated calls with the same
		// editor do not stack watchers.
		if (mEditText != editText) {
			mEditText = editText;
			mEditText.addTextChangedListener(new EmojiDeleteWatcher(mEditText));
		}
	}

	private void initPages(Context context) {
		final ArrayList<View> pages = new ArrayList<View>();
		// Rounds the page count up; for example 81 names give (81 + 19) / 20 = 5 pages, the last
		// holding one emoji.
		int pageCount = (EMOJI_NAMES.length + PAGE_SIZE - 1) / PAGE_SIZE;
		for (int i = 0; i < pageCount; i++) {
			GridView grid = new GridView(context);
			grid.setNumColumns(COLUMNS);
			grid.setAdapter(new EmojiAdapter(context, i * PAGE_SIZE));
			final int offset = i * PAGE_SIZE;
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mEditText == null) return;
					// Position PAGE_SIZE is the last of the adapter's PAGE_SIZE + 1 cells, the
					// delete key; blank cells past the list's end on the final page do nothing.
					if (position == PAGE_SIZE) {
						deleteOne();
					} else if (offset + position < EMOJI_NAMES.length) {
						insertEmoji(EMOJI_NAMES[offset + position]);
					}
				}
			});
			pages.add(grid);
		}
		// Every grid stays in the prebuilt list; instantiateItem just attaches the one asked for,
		// and destroyItem detaches it.
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mPageGuide.setParams(pageCount, Utils.dipToPixels(context, 8.0F), Utils.dipToPixels(context, 8.0F));
		mPageGuide.setSelect(0);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mPageGuide.setSelect(position);
			}
		});
	}

	/**
	 * 在光标处插入表情文字，并用图片显示
	 */
	private void insertEmoji(String name) {
		Editable text = mEditText.getText();
		// A selection of -1, meaning no cursor, is clamped to 0, so the emoji goes at the start of
		// the text.
		int start = Math.max(mEditText.getSelectionStart(), 0);
		int end = Math.max(mEditText.getSelectionEnd(), 0);
		// A selection made backwards has start after end, so the two are swapped before replacing.
		if (start > end) {
			int tmp = start;
			start = end;
			end = tmp;
		}
		SpannableString emoji = new SpannableString(name);
		emoji.setSpan(new ImageSpan(getEmojiDrawable(mEditText.getContext(), name)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.replace(start, end, emoji);
		// Puts the caret right after the inserted name; min keeps it within the text.
		mEditText.setSelection(Math.min(start + name.length(), text.length()));
	}

	/**
	 * 删除键：删除选中的文字或光标前一个字符(表情整体删除，见EmojiDeleteWatcher)
	 */
	private void deleteOne() {
		Editable text = mEditText.getText();
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		if (start < 0) {
			// With no cursor, deletion acts at the end of the text.
			start = end = text.length();
		}
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			int from = start - 1;
			// Example: a surrogate-pair character at 3..4 with the caret at 5 deletes both units,
			// 3..5, so no half pair is left.
			if (from > 0 && Character.isLowSurrogate(text.charAt(from)) && Character.isHighSurrogate(text.charAt(from - 1))) {
				from--;
			}
			// Removing one character of emoji text cuts its span partly, and EmojiDeleteWatcher
			// then removes the rest.
			text.delete(from, start);
		}
	}

	/**
	 * 把文字中的"emoji_xxxx"都加上图片span<br/>
	 * @param context
	 * @param str
	 * @return CharSequence
	 */
	public static CharSequence getEmojiSpannable(Context context, CharSequence str) {
		// Null or empty input is returned as it is, without a builder.
		if (str == null || str.length() == 0) return str;
		SpannableStringBuilder builder = new SpannableStringBuilder(str);
		String text = str.toString();
		for (String name : EMOJI_NAMES) {
			int index = text.indexOf(name);
			while (index >= 0) {
				// Spans are set on the builder while searching the unchanged string copy, so match
				// positions stay valid.
				builder.setSpan(new ImageSpan(getEmojiDrawable(context, name)), index, index + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = text.indexOf(name, index + name.length());
			}
		}
		return builder;
	}

	/**
	 * 按名称加载表情图片，缩放到0.8倍(与EmojiUtils一致)
	 */
	private static Drawable getEmojiDrawable(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		Drawable d = context.getResources().getDrawable(id);
		// Example: a 40x40 image gets bounds of 32x32.
		d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.8), (int) (d.getIntrinsicHeight() * 0.8));
		return d;
	}

	/**
	 * 删掉表情文字的一部分时(如按键盘退格)，把剩下的部分也删掉
	 */
	private static class EmojiDeleteWatcher implements TextWatcher {
		private final EditText mEdit;
		/**
		 * Spans that the pending change cuts partly, collected before the change and handled after
		 * it.
		 */
		private final ArrayList<ImageSpan> mBroken = new ArrayList<ImageSpan>();

		EmojiDeleteWatcher(EditText edit) {
			mEdit = edit;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mBroken.clear();
			if (count > 0 && s instanceof Spannable) {
				ImageSpan[] spans = ((Spannable) s).getSpans(start, start + count, ImageSpan.class);
				for (ImageSpan span : spans) {
					int spanStart = ((Spannable) s).getSpanStart(span);
					int spanEnd = ((Spannable) s).getSpanEnd(span);
					// 只处理被部分删除的表情
					if (spanEnd > start && spanStart < start + count && (spanStart < start || spanEnd > start + count)) {
						mBroken.add(span);
					}
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mBroken.isEmpty()) return;
			// Copied and cleared first because s.delete below calls this watcher again, and that
			// call clears mBroken.
			ArrayList<ImageSpan> broken = new ArrayList<ImageSpan>(mBroken);
			mBroken.clear();
			for (ImageSpan span : broken) {
				int spanStart = s.getSpanStart(span);
				int spanEnd = s.getSpanEnd(span);
				// The span is removed before its text, so the nested watcher call does not find it
				// cut partly again.
				s.removeSpan(span);
				// A span whose start is -1 is no longer in the text and is skipped.
				if (spanStart >= 0 && spanEnd > spanStart) {
					s.delete(spanStart, spanEnd);
				}
			}
		}
	}

	/**
	 * 一页表情的适配器
	 */
	private static class EmojiAdapter extends ContentAdapter {
		private final Context mContext;
		private final int mOffset;

		EmojiAdapter(Context context, int offset) {
			mContext = context;
			mOffset = offset;
		}

		@Override
		public int getCount() {
			// One cell more than PAGE_SIZE, for the delete key.
			return PAGE_SIZE + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.emoji_item, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
			if (position == PAGE_SIZE) {
				image.setImageResource(R.drawable.emoji_delete);
			} else if (mOffset + position < EMOJI_NAMES.length) {
				String name = EMOJI_NAMES[mOffset + position];
				image.setImageResource(mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName()));
			} else {
				// Cells past the last name on the final page show blank.
				image.setImageDrawable(null);
			}
			return convertView;
		}
	}
}
