/*
 * Shows a repair order's progress steps and lets the user rate the order once it is finished.
 * onCreate parses the order JSON from the launching intent and builds a pull-to-refresh list whose
 * only content is an inflated header. Each refresh asks DataLoader for progress by the order's
 * serviceId. taskFinished handles both the progress result and the rating result. Progress entries
 * fill the status rows, and then the rating section is set up from the intent's "status" extra. A
 * successful rating writes status "4" and the chosen stars back into the intent and the order
 * object, so a later refresh shows the stars read-only.
 */
package com.ralrerio.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.RatingBar;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRepairProgress extends FragmentBase {

	private LinearLayout mHeaderView;
	private PullToRefreshListView mListView;

	/**
	 * Order parsed from the "itemData" extra. It stays null if parsing fails, and refreshes then
	 * load nothing.
	 */
	private JSONObject mRepairObj;
	/**
	 * Entries from the latest progress response, each read for handleTime, desc and status.
	 */
	private JSONArray mProgressArr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Invalid JSON is only logged, leaving mRepairObj null.
		try {
			mRepairObj = new JSONObject(mActivity.getIntent()
					.getStringExtra("itemData"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mHeaderView = (LinearLayout) ViewGroup.inflate(mActivity,
				R.layout.fragment_repair_progress, null);
		mListView = (PullToRefreshListView) ViewGroup.inflate(mActivity,
				R.layout.pulltolistview, null);

		mListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						if (mRepairObj != null)
							loadProgressData();
					}
				});

		mListView.addHeaderView(mHeaderView);
		// The adapter has zero rows, so the list displays just the header view that carries all
		// the fragment's content.
		mListView.setAdapter(new ContentAdapter() {
			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return convertView;
			}
		});

		// Later findViewById lookups for header widgets go through this list.
		mMainLayout = mListView;

		mListView.startRefresh();
	}

	/**
	 * Requires mRepairObj to be non-null. It is called from the guarded refresh listener and from
	 * the retry button of the failure dialog.
	 */
	public void loadProgressData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// optString yields an empty string when the key is absent.
		params.put("serviceId", mRepairObj.optString("serviceId"));
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_RepairProgress, params, this);
	}

	/**
	 * 评价
	 * 
	 * @param serviceId
	 * @param satisfaction
	 */
	public void loadRateData(String serviceId, String satisfaction) {
		((RepairDetailActivity) mActivity).showDialog(BaseActivity.DIALOG_LOADING);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("serviceId", serviceId);
		// satisfaction is the selected star count as text, e.g. "4".
		params.put("satisfaction", satisfaction);
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_RepairRate, params, this);
	}

	/**
	 * 展示订单状态和评价
	 */
	public void setData() {
		// For 0 entries all three progress rows are hidden, for 1 rows 2 and 3, for 2 only row 3;
		// for 3 or more nothing is hidden.
		setRepairProgress(mProgressArr != null ? mProgressArr.length() : 0);

		LinearLayout statusLayout = (LinearLayout) mMainLayout
				.findViewById(R.id.progress_layout);
		if (mProgressArr != null && mProgressArr.length() > 0) {
			// j counts progress entries and advances only on RelativeLayout children, so other
			// children are skipped. With 2 entries only the first two RelativeLayouts are filled.
			int j = 0;
			for (int i = 0; i < statusLayout.getChildCount(); i++) {
				if (statusLayout.getChildAt(i) instanceof RelativeLayout) {
					RelativeLayout layout2 = (RelativeLayout) statusLayout
							.getChildAt(i);
					if (j < mProgressArr.length()) {
						// Each row's first three children are used as TextViews for time,
						// description and status label.
						for (int k = 0; k < 3; k++) {
							TextView textView = (TextView) layout2
									.getChildAt(k);
							switch (k) {
							case 0:
								textView.setText(Utils.getStandardTime(
										mProgressArr.optJSONObject(j).optString(
												"handleTime"), Configs.DateFormatYMDHMS));
								break;
							case 1:
								textView.setText(mProgressArr.optJSONObject(j)
										.optString("desc"));
								break;
							case 2:
								String repairStatus = mProgressArr
										.optJSONObject(j).optString("status");
								// A status other than "1", "2" or "3" leaves the label text
								// unchanged.
								if (repairStatus.equals("1")) {
									textView.setText(getString(R.string.repair_deal_status1));
								} else if (repairStatus.equals("2")) {
									textView.setText(getString(R.string.repair_deal_status2));
								} else if (repairStatus.equals("3")) {
									textView.setText(getString(R.string.repair_deal_status3));
								}
								break;
							}
						}
						j++;
					}
				}
			}
		}

		// This may be "4" after a successful rating in this session.
		String proStatus = mActivity.getIntent().getStringExtra("status");
		setCommentStatus(proStatus);
	}

	/**
	 * 设置评论状态
	 * 
	 * @param status
	 */
	public void setCommentStatus(final String status) {
		final RatingBar ratingBar = (RatingBar) mMainLayout
				.findViewById(R.id.ratingBar);
		Button submitBtn = (Button) mMainLayout
				.findViewById(R.id.comment_submit);
		TextView commentTips = (TextView) mMainLayout
				.findViewById(R.id.comment_tips2);
		// "1", "2" and "5" hide the rating section, "3" allows rating and "4" shows a past rating
		// read-only. Other values change nothing here.
		if (status.equals("1") || status.equals("2") || status.equals("5")) {
			setCommentVisibility(View.GONE);
		} else if (status.equals("3")) {
			setCommentVisibility(View.VISIBLE);
			// The bar is initialised with 5 stars only while nothing is selected yet, so repeated
			// setData calls don't initialise it again.
			if (ratingBar.getSelect() == 0) {
				ratingBar.initView(mActivity, 5);
			}
			ratingBar.setSelectAble(true);
			// An editable rating starts at the full 5 stars.
			ratingBar.setSelect(5);
			commentTips.setText("处理速度很快，很满意。");
			submitBtn.setVisibility(View.VISIBLE);
			submitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// status is the value captured when the listener was set, so the click only
					// submits while this setup was for status "3".
					if (status.equals("3")) {
						loadRateData(mRepairObj.optString("serviceId"),
								ratingBar.getSelect() + "");
					}
				}
			});
		} else if (status.equals("4")) {
			setCommentVisibility(View.VISIBLE);
			if (ratingBar.getSelect() == 0) {
				ratingBar.initView(mActivity, 5);
			}
			ratingBar.setSelectAble(false);
			// Without a stored satisfaction the bar keeps whatever selection it already has.
			if (mRepairObj.has("satisfaction")) {
				ratingBar.setSelect(Integer.parseInt(mRepairObj
						.optString("satisfaction")));
			}
			commentTips.setText("处理速度很快，很满意。");
			submitBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置订单进度
	 * 
	 * @param status
	 *            已有的进度条数
	 */
	public void setRepairProgress(int status) {
		// status is the number of progress entries, not an order status.
		switch (status) {
		case 1:
			hiddenProgress2();
			hiddenProgress3();
			break;
		case 2:
			hiddenProgress3();
			break;
		case 0:
			hiddenProgress1();
			hiddenProgress2();
			hiddenProgress3();
			break;

		}
	}

	public void hiddenProgress1() {
		mMainLayout.findViewById(R.id.progress1).setVisibility(View.GONE);
	}

	public void hiddenProgress2() {
		mMainLayout.findViewById(R.id.progress2).setVisibility(View.GONE);
		mMainLayout.findViewById(R.id.line1).setVisibility(View.GONE);

	}

	public void hiddenProgress3() {
		mMainLayout.findViewById(R.id.progress3).setVisibility(View.GONE);
		mMainLayout.findViewById(R.id.line2).setVisibility(View.GONE);
	}

	/**
	 * Shows or hides the rating block together with its separator lines.
	 */
	public void setCommentVisibility(int value) {
		mMainLayout.findViewById(R.id.comment_layout).setVisibility(value);
		mMainLayout.findViewById(R.id.line3).setVisibility(value);
		mMainLayout.findViewById(R.id.line5).setVisibility(value);
		mMainLayout.findViewById(R.id.comment_layout).setVisibility(value);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);

		// Runs for both task types, so the refresh indicator and loading dialog are cleared
		// whichever request finished.
		mListView.onRefreshComplete();
		((RepairDetailActivity) mActivity).removeDialogCustom();

		if (result == null) {
			return;
		}
		// A failed progress load offers a retry dialog whose positive button reloads and whose
		// negative button does nothing. A failed rating shows the error message as a toast.
		if (result instanceof Error) {
			if (type == TaskType.TaskOrMethod_RepairProgress) {
				((BaseActivity) mActivity).showTipsDialog(null,
						getString(R.string.load_fail),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								loadProgressData();
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			} else {// 评价失败
				Toast.makeText(mActivity, ((Error) result).getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			return;
		}

		JSONObject obj = (JSONObject) result;
		switch (type) {
		case TaskOrMethod_RepairProgress:
			// The status section is made visible only when the response carries an "items" array.
			if (obj != null && obj.has("items")) {
				mProgressArr = obj.optJSONArray("items");
				mMainLayout.findViewById(R.id.repair_status_layout)
						.setVisibility(View.VISIBLE);
				setData();
			}
			break;

		case TaskOrMethod_RepairRate: // 评价确认返回的信息
			// Only an errcode of "0" counts as success; anything else is silently ignored.
			if (obj.has("errcode") && obj.optString("errcode").equals("0")) {
				Toast.makeText(mActivity,
						getString(R.string.repair_submit_success),
						Toast.LENGTH_SHORT).show();
				// INVISIBLE keeps the button's space in the layout while preventing a second
				// submission.
				mMainLayout.findViewById(R.id.comment_submit).setVisibility(
						View.INVISIBLE);
				// Rated now (status 4): a refresh shows the given stars read-only.
				mActivity.getIntent().putExtra("status", "4");
				// Storing the chosen stars lets the status "4" branch of setCommentStatus show
				// them again after a refresh.
				try {
					mRepairObj.put("satisfaction", ((RatingBar) mMainLayout.findViewById(R.id.ratingBar)).getSelect() + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes both task types this fragment starts.
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_RepairProgress);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_RepairRate);
	}

}
