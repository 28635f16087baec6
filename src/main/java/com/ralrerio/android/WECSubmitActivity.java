/*
 * Lets a user record a new meter reading for one of the meter types configured on the property,
 * and shows the last reading stored for the selected type. The comma-separated "meterReadingType"
 * property supplies the tab ids. Selecting a tab either redraws from the mLastObj cache through
 * setData or asks DataLoader for the last reading. taskFinished then fills the cache or handles a
 * submit result. Submitting checks the typed value against an upper limit and against the cached
 * last reading before sending it, and a successful submit reloads the last reading for that tab.
 */
package com.ralrerio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.TabBarView;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class WECSubmitActivity extends BaseActivity {
	private TabBarView mTabBarView;
	private String[] mTabNames;
	private int mCurrentTab = 0;
	/**
	 * One slot per entry in mTabIds, holding the "item" object from that meter type's last-reading
	 * response; null means not loaded yet. It is allocated in onCreate only when tab ids exist.
	 */
	private JSONObject mLastObj[] = null;
	/**
	 * Meter type ids taken from the property, e.g. "1,3" gives {"1","3"}; each is sent as
	 * meterType, and its value minus one indexes mTabNames.
	 */
	private String[] mTabIds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		setContentView(R.layout.fragment_wec_table);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText(getString(R.string.meter));
		// ============拿属性meterReadingType
		String str = DataLoader.getInstance().getPropertyKey("meterReadingType");
		System.out.println("===tabCount " + str);
		// A missing or empty property leaves mTabIds null, so the no-service view is shown and
		// initView never runs.
		if (str != null && !str.equalsIgnoreCase("")) {
			mTabIds = str.split(",");
		}

		if (mTabIds != null && mTabIds.length > 0) {
			// The cache must exist before initView, because the selection listener and submit
			// handler set up there index it by tab position.
			mLastObj = new JSONObject[mTabIds.length];
			initView();
		} else {
			findViewById(R.id.wec_content_layout).setVisibility(View.GONE);
			findViewById(R.id.wec_no_service).setVisibility(View.VISIBLE);
		}
	}

	public void loadLastData(String meterType) {
		System.out.println("==== last meterType " + meterType);
		// The loading dialog is removed again in taskFinished, for both success and error.
		showDialogCustom(DIALOG_LOADING_CUSTOM);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("propertyId", DataLoader.getInstance().getPropertyKey("propertyId"));
		map.put("meterType", meterType);
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_MeterReadingLast, map, this);
	}

	public void submitData(String meterType, float reading) {
		System.out.println("==== meterType " + meterType);
		showDialogCustom(DIALOG_LOADING_CUSTOM);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("propertyId", DataLoader.getInstance().getPropertyKey("propertyId"));
		map.put("meterType", meterType);
		map.put("reading", reading);
		// No picture is attached; picUrl is always sent empty from here.
		map.put("picUrl", "");
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_MeterReadingAdd, map, this);
	}

	public void initView() {
		findViewById(R.id.update_date).requestFocus();
		mTabNames = this.getResources().getStringArray(R.array.wec_tab_name);
		mTabBarView = (TabBarView) findViewById(R.id.wec_tabbar);
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {

			@Override
			public View getSeletedView(int position) {
				TextView textv = new TextView(WECSubmitActivity.this);
				textv.setBackgroundColor(0);
				textv.setTextColor(Color.rgb(255, 255, 253));
				textv.setGravity(Gravity.CENTER);
				textv.setTextSize(18);
				try {
					// The tab's id, not its position, picks the label: id "3" at position 0 shows
					// mTabNames[2]. A non-numeric or out-of-range id is caught and leaves the
					// label blank.
					position = Integer.parseInt(mTabIds[position])-1;
					textv.setText(mTabNames[position]);
				} catch (Exception e) {
				}
				
				return textv;
			}

			@Override
			public View getNOSeletedView(int position) {
				TextView textv = new TextView(WECSubmitActivity.this);
				textv.setBackgroundColor(Color.rgb(0, 192, 203));
				// The shape depends on position: position 0 uses the left background and position
				// 2 the right one. Position 1 uses the right background when there are only two
				// tabs and the center one otherwise. Later positions keep the plain color set
				// above.
				switch (position) {
				case 0:
					textv.setBackgroundResource(R.drawable.wec_itemcheck_left_bg);
					break;
				case 1:
					if (mTabIds.length == 2) {
						textv.setBackgroundResource(R.drawable.wec_itemcheck_right_bg);
					} else {
						textv.setBackgroundResource(R.drawable.wec_itemcheck_center_bg);
					}
					break;
				case 2:
					textv.setBackgroundResource(R.drawable.wec_itemcheck_right_bg);
					break;
				default:
					break;
				}
				textv.setTextColor(Color.rgb(255, 255, 253));
				textv.setGravity(Gravity.CENTER);
				textv.setTextSize(18);
				try {
					position = Integer.parseInt(mTabIds[position])-1;
					textv.setText(mTabNames[position]);
				} catch (Exception e) {
				}
				
				return textv;
			}

			@Override
			public int getCount() {
				return mTabIds.length;
			}
		});

		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListeners() {
			@Override
			public void onItemSelected(int position) {
				// mCurrentTab is set before any load, because taskFinished files the response
				// under the tab that is current when it arrives.
				mCurrentTab = position;
				Utils.removeSoftKeyboard(WECSubmitActivity.this);
				// Each tab's last reading is fetched once (and again after a submit) and cached in
				// mLastObj. Reselecting a loaded tab reuses the cache without a request.
				if (mLastObj != null && mLastObj[mCurrentTab] != null) {
					setData();
				} else {
					loadLastData(mTabIds[mCurrentTab]);
				}
			}

		});

		mTabBarView.selectItem(0);

		findViewById(R.id.wec_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText newNum = (EditText) findViewById(R.id.input_num);
				String num = newNum.getText().toString();
				if (num.equalsIgnoreCase("")) {
					Toast.makeText(WECSubmitActivity.this,
							getString(R.string.wec_tips2), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Readings above 1000000 and text that does not parse both get the same
					// wec_tips3 message.
					if (Float.parseFloat(num) > 1000000) {
						Toast.makeText(WECSubmitActivity.this,
								getString(R.string.wec_tips3), Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(WECSubmitActivity.this,
							getString(R.string.wec_tips3), Toast.LENGTH_SHORT).show();
					return;
				}
				// Submission needs the tab's last reading in the cache; while that slot is null
				// the click has no effect.
				if (mLastObj[mCurrentTab] != null) {
					if (mLastObj[mCurrentTab].has("reading")) {
						try {
							float lastNum = Float.parseFloat(mLastObj[mCurrentTab]
									.optString("reading"));
							// A reading below the last one is refused, e.g. last "120.5" and input
							// "100" shows wec_tips1; an equal value passes. A stored reading that
							// does not parse also stops the submit, with wec_tips3.
							if (Float.parseFloat(num) < lastNum) {
								Toast.makeText(WECSubmitActivity.this,
										getString(R.string.wec_tips1),
										Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(WECSubmitActivity.this,
									getString(R.string.wec_tips3),
									Toast.LENGTH_SHORT).show();
							return;
						}
						submitData(mTabIds[mCurrentTab],
								Float.parseFloat(num));
					} else {
						// With no stored reading there is nothing to compare against, so only the
						// parse is checked again.
						float finalnum;
						try {
							finalnum = Float.parseFloat(num);
						} catch (Exception e) {
							Toast.makeText(WECSubmitActivity.this,
									getString(R.string.wec_tips3),
									Toast.LENGTH_SHORT).show();
							return;
						}
						submitData(mTabIds[mCurrentTab],
								finalnum);
					}
				}
			}
		});
	}

	/**
	 * Fills the screen from the current tab's cached item: the reading, or "0" when absent; the
	 * formatted updateTime, or blank; and an emptied input field. It does nothing when the slot is
	 * null.
	 */
	public void setData() {
		if (mLastObj[mCurrentTab] != null) {
			TextView textv = (TextView) findViewById(R.id.last_num);
			if (mLastObj[mCurrentTab].has("reading")) {
				textv.setText(mLastObj[mCurrentTab].optString("reading"));
			} else {
				textv.setText("0");
			}

			textv = (TextView) findViewById(R.id.update_date);
			if (mLastObj[mCurrentTab].has("updateTime")) {
				textv.setText(Utils.getStandardTime(mLastObj[mCurrentTab]
						.optString("updateTime"), Configs.DateFormatYMDHMS));
			} else {
				textv.setText("");
			}

			textv = (EditText) findViewById(R.id.input_num);
			textv.setText("");
		}
	}

	@Override
	public void taskFinished(TaskType taskType, Object data, boolean isFromCache) {
		super.taskFinished(taskType, data, isFromCache);
		removeDialog(DIALOG_LOADING_CUSTOM);
		// Only a failed last-reading load offers a retry, which reloads whichever tab is current
		// when the button is pressed; cancel just closes the dialog. A failed submit gets only the
		// toast below.
		if (data instanceof Error) {
			if (taskType == TaskType.TaskOrMethod_MeterReadingLast) {
				new AlertDialog.Builder(WECSubmitActivity.this).setCancelable(false)
						.setMessage(getString(R.string.load_fail))
						.setPositiveButton(getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										loadLastData(mTabIds[mCurrentTab]);
									}
								})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).show();
			}

		}
		if (data != null) {
			// Errors reach this branch as well, so a failed load shows both the retry dialog and a
			// toast with the error message.
			if (data instanceof Error) {
				Toast.makeText(WECSubmitActivity.this, ((Error) data).getMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				// Any result that is not an Error is treated as a JSONObject.
				JSONObject obj = (JSONObject) data;
				switch (taskType) {
				case TaskOrMethod_MeterReadingLast:
					if (obj != null && obj.has("item")) {
						// The item is stored under the tab that is current on arrival, not
						// necessarily the tab that made the request. A response without "item"
						// leaves the slot null, so the next selection of that tab requests it
						// again.
						mLastObj[mCurrentTab] = obj.optJSONObject("item");
						setData();
					}

					break;
				case TaskOrMethod_MeterReadingAdd:
					Toast.makeText(WECSubmitActivity.this,
							getString(R.string.wec_submit_success),
							Toast.LENGTH_SHORT).show();
					EditText textv = (EditText) findViewById(R.id.input_num);
					textv.setText("");
					// the reading just stored is now the tab's last one
					loadLastData(mTabIds[mCurrentTab]);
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
		// Closes any pending tasks of the two types this screen starts.
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_MeterReadingLast);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_MeterReadingAdd);
	}
}
