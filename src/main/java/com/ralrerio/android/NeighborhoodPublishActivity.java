/*
 * Lets a user publish a neighbourhood activity: a title, an address, a date and time, a
 * participant limit and an introduction with an emoji panel. The date dialog hands off to a time
 * dialog, which writes mActivityDate and mActivityTime and the shown text. onPublicClick checks
 * the fields in order and sends them to DataLoader as an add-activity task. taskFinished then
 * forwards a result holding "item" through EventManager and closes the screen. Click, touch, focus
 * and global-layout listeners share isNeedEmoji and the emoji views to decide whether the emoji
 * bar and panel are visible.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralrerio.layout.emoji.EmojiFragment;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.Utils;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 广场-邻居活动-发布
 * 
 */
@SuppressLint("ClickableViewAccessibility")
public class NeighborhoodPublishActivity extends BaseActivity {

	/**
	 * Eight digits in the form yyyyMMdd, rebuilt by dateSetListener on each date pick and joined
	 * with mActivityTime when the form is sent.
	 */
	private String mActivityDate;

	/**
	 * Four digits in the form HHmm, set by timeSetListener; onTimeSet is the only code here that
	 * writes the date text onPublicClick checks.
	 */
	private String mActivityTime;

	/**
	 * Created on the first date pick and reused after that; it cannot be cancelled, so picking a
	 * date leads straight into picking a time.
	 */
	private TimePickerDialog mTimePicker;

	/**
	 * 表情相关
	 */

	private View mEmojiView;
	
	private LinearLayout mEmojiLayout;
	
	private RelativeLayout mEmojiRelayout;
	
	private EmojiFragment mEmojiFragment;
	
	/**
	 * Tracks whether the introduction field has focus; the global-layout listener hides the emoji
	 * bar whenever this is false.
	 */
	private boolean isNeedEmoji = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_neighborhood_publish);
		this.initView();
		initializeEmojiView();
	}

	public void initView() {
		findViewById(R.id.activity_tips1).requestFocus();
		findViewById(R.id.navbar_top_textview_right).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_textview_left).setVisibility(View.VISIBLE);
		findViewById(R.id.activity_date).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final Calendar c = Calendar.getInstance();
				// The dialog starts at today's date each time it opens, and its result goes to
				// dateSetListener.
				DatePickerDialog datePicker = new DatePickerDialog(NeighborhoodPublishActivity.this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				datePicker.setTitle(getString(R.string.activity_date_tips));
				datePicker.show();
			}
		});

	}


	private void initializeEmojiView() {
		
		mEmojiView = findViewById(R.id.public_emojiview);
		
		mEmojiLayout = (LinearLayout) findViewById(R.id.public_emoji_layout);
		
		mEmojiRelayout = (RelativeLayout) findViewById(R.id.public_emojiview_relayout);
		
		mEmojiView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Toggles between the panel and the keyboard: the icon shows
						// btn_expression while the panel is hidden and btn_keyboard while it is
						// shown.
						if (mEmojiLayout.isShown()) {
							
							mEmojiView.setBackgroundResource(R.drawable.btn_expression);
							mEmojiLayout.setVisibility(View.GONE);
							
							InputMethodManager inputManager = (InputMethodManager) ((EditText) findViewById(R.id.activity_introduction)).getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(
									(EditText) findViewById(R.id.activity_introduction), 0);
							
							
							
						} else {
							
							((EditText) findViewById(R.id.activity_introduction)).requestFocus();
							
							mEmojiView.setBackgroundResource(R.drawable.btn_keyboard);
							
							Utils.removeSoftKeyboard(NeighborhoodPublishActivity.this);
							
							// The panel appears 50 ms after the keyboard is dismissed, not at the
							// same moment.
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run() {
									
									mEmojiLayout.setVisibility(View.VISIBLE);
								}}, 50);
						}
					}
				});
		((EditText) findViewById(R.id.activity_introduction)).setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mEmojiLayout.isShown()) {
							mEmojiLayout.setVisibility(View.GONE);
							mEmojiView.setBackgroundResource(R.drawable.btn_expression);
						}
						// Returning false lets the EditText go on handling the touch as usual, so
						// the cursor and keyboard still respond after the panel is collapsed.
						return false;
					}
				});
		
		((EditText) findViewById(R.id.activity_introduction)).setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Any focus change collapses the panel; the bar is shown here only on gaining
				// focus, and losing focus is left to the layout listener, which hides it.
				isNeedEmoji = hasFocus;
				
				mEmojiLayout.setVisibility(View.GONE);
				
				mEmojiView.setBackgroundResource(R.drawable.btn_expression);
				
				if (hasFocus) mEmojiRelayout.setVisibility(View.VISIBLE);
			}});
		
		mEmojiFragment = (EmojiFragment) getSupportFragmentManager().findFragmentById(R.id.emoji_fragment);
		// Emoji picked in the fragment are written into the introduction field.
		mEmojiFragment.setEditTextHolder((EditText) findViewById(R.id.activity_introduction));
		
		
		mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				
				// Hidden only when the introduction lacks focus: hiding it on every pass and showing
				// it again below requested a new layout each time, so layout never settled.
				if (isNeedEmoji == false) {
					if (mEmojiRelayout != null) mEmojiRelayout.setVisibility(View.GONE);
					return;
				}
				
				// The root height minus the main layout height is taken as the keyboard's height.
				// For example, 1920 - 1200 = 720, which is over 100, so the keyboard counts as
				// open and the bar stays visible.
				int heightDiff = mMainLayout.getRootView().getHeight() - mMainLayout.getHeight();
				
				if (heightDiff > 100) {// 说明键盘是弹出状态
					mEmojiRelayout.setVisibility(View.VISIBLE);
				} else {
					
					// With the keyboard closed, the bar stays only while the emoji panel is open,
					// so the user can still switch back to the keyboard.
					if (mEmojiLayout.isShown()) {
						mEmojiRelayout.setVisibility(View.VISIBLE);
					} else {
						mEmojiRelayout.setVisibility(View.GONE);
					}
					
				}
			}});
		
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		// monthOfYear is zero-based, so 0 becomes i_month 1 and is padded to "01"; a day of 5 is
		// padded to "05", so the string always has eight digits.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mActivityDate = "";
			int i_month = monthOfYear + 1;
			mActivityDate = mActivityDate + year;
			if (i_month < 10)
				mActivityDate = mActivityDate + "0";
			mActivityDate = mActivityDate + i_month;
			if (dayOfMonth < 10)
				mActivityDate = mActivityDate + "0";
			mActivityDate = mActivityDate + dayOfMonth;
			if (mTimePicker == null) {
				// 获取Calendar对象，用于获取当前时间
				final Calendar c = Calendar.getInstance();
				// 实例化TimePickerDialog对象
				mTimePicker = new TimePickerDialog(NeighborhoodPublishActivity.this, timeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
				// 设置标题
				mTimePicker.setTitle(getString(R.string.activity_time_tips));
				mTimePicker.setCancelable(false);
			}
			// The time dialog is shown only if it is not already open, so repeated date picks do
			// not stack it.
			if (mTimePicker != null && !mTimePicker.isShowing())
				mTimePicker.show();
		}
	};

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			TextView tv = (TextView) findViewById(R.id.activity_date);
			mActivityTime = "";
			// Hours and minutes are each padded to two digits; 9 and 5 give "0905".
			if (hourOfDay < 10) {
				mActivityTime = mActivityTime + "0" + hourOfDay;
			} else {
				mActivityTime = mActivityTime + hourOfDay;
			}
			if (minute < 10) {
				mActivityTime = mActivityTime + "0" + minute;
			} else {
				mActivityTime = mActivityTime + minute;
			}
			// Formats the text as yyyy-MM-dd HH:mm by slicing the fixed-width strings, so "0905"
			// shows as "09:05".
			tv.setText(mActivityDate.substring(0, 4) + "-" + mActivityDate.substring(4, 6) + "-" + mActivityDate.substring(6) + " " + mActivityTime.subSequence(0, 2) + ":"
					+ mActivityTime.substring(2));
		}
	};

	/**
	 * The checks run in order, and the first one that fails shows its toast and sends nothing. The
	 * title, address and introduction must each have at least five characters after trimming, and
	 * the limit must parse to at least 1.
	 */
	public void onPublicClick(View v) {
		String title = ((EditText) findViewById(R.id.activity_title)).getText().toString().trim();
		String address = ((EditText) findViewById(R.id.activity_address)).getText().toString().trim();
		String introduction = ((EditText) findViewById(R.id.activity_introduction)).getText().toString().trim();
		String activityDate = ((TextView) findViewById(R.id.activity_date)).getText().toString().trim();
		String particLimit = ((EditText) findViewById(R.id.activity_partic_limit)).getText().toString().trim();
		if (title.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.activity_tips3), Toast.LENGTH_SHORT).show();
		} else if (title.length() < 5) {
			Toast.makeText(this, getString(R.string.activity_content_low1), Toast.LENGTH_SHORT).show();
		} else if (activityDate.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.activity_tips4), Toast.LENGTH_SHORT).show();
		} else if (address.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.activity_tips5), Toast.LENGTH_SHORT).show();
		} else if (address.length() < 5) {
			Toast.makeText(this, getString(R.string.activity_content_low2), Toast.LENGTH_SHORT).show();
		} else if (particLimit.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.activity_tips6), Toast.LENGTH_SHORT).show();
		} else if (Integer.parseInt(particLimit) < 1) {
			Toast.makeText(this, getString(R.string.activity_tips7), Toast.LENGTH_SHORT).show();
		} else if (introduction.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.activity_tips8), Toast.LENGTH_SHORT).show();
		} else if (introduction.length() < 5) {
			Toast.makeText(this, getString(R.string.activity_content_low3), Toast.LENGTH_SHORT).show();
		} else {
			// The loading dialog stays up until taskFinished removes it.
			showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
			params.put("title", title);
			params.put("address", address);
			// Eight date digits plus four time digits plus "00000" give a 17-character value.
			params.put("activityTime", mActivityDate + mActivityTime + "00000");
			// The introduction is run through EmojiUtils.convertToUnicode before sending, and
			// picUrl is always sent empty.
			params.put("content", EmojiUtils.convertToUnicode(introduction));
			params.put("picUrl", "");
			params.put("particLimit", particLimit);

			// This activity is passed as the callback, so the result comes back through
			// taskFinished.
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityAdd, params, this);
		}
	}

	public void loadData() {

	}

	@Override
	public void taskFinished(TaskType taskType, Object result, boolean isHistory) {
		super.taskFinished(taskType, result, isHistory);
		// The loading dialog is removed for every result, including null.
		removeDialog(DIALOG_LOADING);
		if (result != null) {
			// An Error result shows its message and keeps the screen open for another try.
			if (result instanceof Error) {
				Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj = (JSONObject) result;
				switch (taskType) {
				case TaskOrMethod_ActivityAdd:
					// Only a JSON result containing "item" counts as success; it is sent through
					// EventManager with code 11, and RESULT_OK is returned to the caller before
					// finishing.
					if (obj != null && obj.has("item")) {
						EventManager.getInstance().sendMessage(11, obj);
						Toast.makeText(this, getString(R.string.activity_public_success), Toast.LENGTH_SHORT).show();
						this.setResult(RESULT_OK);
						this.finish();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
		// Asks DataLoader to close any add-activity task still running once the screen is
		// destroyed.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_ActivityAdd);
	}

}
