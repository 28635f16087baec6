/*
 * Shows the comments of one newsfeed item in a pull-to-refresh list and lets the user post a
 * comment, reply to one, or delete their own. Loading, posting and deleting all go through
 * DataLoader.startTaskForResult with this activity as receiver, and every answer returns to
 * taskFinished, which rewrites the shared mCommentListArr and notifies the adapter that reads it.
 * A Handler registered with EventManager takes message 2 with a comment and its row index, 5 with
 * a newsfeed object holding a new comment count, and 6 after a delete; taskFinished itself sends 5
 * after a post and 6 after a delete. mCommentId keeps a reply target from the tap until the send,
 * and mCommentDeleteIndex keeps the row of the pending delete.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.layout.CustomEditview;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EntryType;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论
 */
@SuppressLint("HandlerLeak")
public class NewfeedCommentActivity extends BaseActivity {

	/**
	 * Registered with EventManager at the end of onCreate and removed again in onDestroy.
	 */
	private Handler mHandler;

	private PullToRefreshListView mPullToRefreshListView;

	private ContentAdapter mListAdapter;

	// 评论列表数组
	private JSONArray mCommentListArr;

	/**
	 * Set only in initializeEmojiView, so it is null until the list setup has finished; the
	 * handler and onBtnAddClick check for that.
	 */
	private CustomEditview mCustomEditview;

	// 评论Id
	private String mCommentId = null;

	/**
	 * True while a load-more request is pending, so taskFinished appends the returned page instead
	 * of replacing the list.
	 */
	private boolean mIsReadMore = false;

	private int mCommentCount = 0;
	
	//当前删除评论对应的索引
	private int mCommentDeleteIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		findViewById(R.id.add).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);

		// A missing or non-numeric commentCount extra makes parseInt throw, and onCreate then
		// returns before the content view, list and handler are set up.
		try {
			mCommentCount = Integer.parseInt(getIntent().getStringExtra(
					"commentCount"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		((TextView) findViewById(R.id.navbar_top_titleview)).setText(String
				.format(getResources().getString(R.string.comment_hint),
						mCommentCount));

		setContentView(R.layout.activity_freshcomment);
		initListView();

		// Registration comes after initListView, so messages are only handled once the list and
		// editor exist.
		EventManager.getInstance().setHandlerListenner(
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Object[] obj = (Object[]) msg.obj;
						switch (msg.what) {
						// 点击评论：删除自己的评论或回复他人
						case 2:
							if (mCustomEditview != null) {
								JSONObject commentObj = (JSONObject) obj[0];
								//删除评论对应的索引
								mCommentDeleteIndex = (Integer) obj[1];
								// The own-comment path deletes the tapped comment; otherwise it
								// becomes the reply target mCommentId, which keeps this value until
								// onBtnAddClick or resetCustomEditview clears it.
								// The comment's author is compared with the logged-in customerId,
								// ignoring case. A match offers deletion and anything else starts
								// a reply.
								if (commentObj.optString("commentUserId")
										.equalsIgnoreCase(
												DataLoader.getInstance()
														.getUsetInfoKey(
																"customerId"))) {
									// Deletion starts only from the positive button; cancel just
									// closes the dialog.
									new AlertDialog.Builder(
											NewfeedCommentActivity.this).setTitle(
											R.string.notify)
											.setMessage(R.string.comment_detele)
											.setPositiveButton(
													R.string.delete,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															// The loading dialog opened here is closed by
															// removeDialogCustom in taskFinished.
															showDialogCustom(DIALOG_LOADING);
															HashMap<String, Object> params = new HashMap<String, Object>();
															params.put(
																	"commentId",
																	commentObj.optString("commentId"));
															DataLoader
																	.getInstance()
																	.startTaskForResult(
																			TaskType.TaskOrMethod_NewsfeedCommentDelete,
																			params,
																			NewfeedCommentActivity.this);
														}
													})
											.setNegativeButton(
													R.string.cancel, null)
											.show();
									// The keyboard is hidden right after the dialog is shown,
									// whatever the user then picks.
									mCustomEditview
											.hideKeyBoard(NewfeedCommentActivity.this);
								} else {
									mCommentId = commentObj.optString("commentId");
									mCustomEditview.requestFouce();
									mCustomEditview
											.setNormalHint(String
													.format(getResources()
															.getString(
																	R.string.custom_edit_hint4),
															commentObj
																	.optString("commentNickName")));
									// Any draft text is dropped when switching to a new reply
									// target.
									mCustomEditview.setNormalText("");
								}
							}
							break;

						// 更新评论数
						case 5:
							JSONObject newfeedObj = ((JSONObject) obj[0]);
							// Only a newsfeed object that has commentCount changes the title; for
							// example a value of 7 is stored and shown through comment_hint.
							if (newfeedObj != null
									&& newfeedObj.has("commentCount")) {
								mCommentCount = newfeedObj
										.optInt("commentCount");
								((TextView) findViewById(R.id.navbar_top_titleview))
										.setText(String.format(
												getResources()
														.getString(
																R.string.comment_hint),
												mCommentCount + ""));
							}
							break;

						// 评论已删除
						case 6:
							((TextView) findViewById(R.id.navbar_top_titleview))
									.setText(String
											.format(getResources()
													.getString(
															R.string.comment_hint),
													// the count itself goes down, so a second delete counts again
													(mCommentCount > 0 ? (--mCommentCount)
															: 0) + ""));

							break;

						default:
							break;
						}
					}
				});
	}

	/**
	 * Switches the editor back to a top-level comment: with mCommentId null, onSendClick leaves
	 * out commentedId.
	 */
	@Override
	public void onBtnAddClick(View v) {
		super.onBtnAddClick(v);
		if (mCustomEditview != null) {
			mCustomEditview.requestFouce();
		}
		if (mCustomEditview != null) {
			mCustomEditview.setNormalHint(getResources().getString(
					R.string.custom_edit_hint2));
			mCustomEditview.setNormalText("");
			mCommentId = null;
		}
	}

	/**
	 * Cancelling the loading dialog closes only the add task; list and delete tasks are not closed
	 * here.
	 */
	@Override
	public void onCancelMethod() {
		super.onCancelMethod();
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_NewsfeedCommentAdd);
	}

	/**
	 * 初始化列表控件
	 */
	private void initListView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullto_listview);
		// The adapter reads mCommentListArr live, so each reassignment in taskFinished takes
		// effect on the next notifyDataSetChanged; getCount returns 0 for a null or empty array,
		// so getView never reads a null array.
		mListAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				return mCommentListArr != null && mCommentListArr.length() > 0 ? mCommentListArr
						.length() : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				JSONObject obj = mCommentListArr.optJSONObject(position);
				// A ReusableCell view is built only when there is no recycled view; its tag holds
				// the ReusableCell, which setData rebinds to this row.
				if (convertView == null) {
					convertView = new ReusableCell(NewfeedCommentActivity.this,
							ReusableCell.PAGE_FRESH_COMMENT)
							.getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT));
				}

				((ReusableCell) convertView.getTag())
						.setData(obj, position);

				return convertView;

			}
		};

		mPullToRefreshListView.setAdapter(mListAdapter);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						onRefreshList();
					}
				});

		// Load-more starts enabled; taskFinished later keeps it on only when a filtered page has
		// more than 5 comments.
		mPullToRefreshListView.setRemoreable(true);
		mPullToRefreshListView
				.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {

					@Override
					public void onRemore() {
						// Set before the request so the answer is appended rather than replacing
						// the list.
						mIsReadMore = true;
						// The last loaded comment's commentId is sent as both startId and endId,
						// with direction -1 and a page size of 20; this reads the last element, so
						// it needs a non-empty list.
						String commentId = mCommentListArr
								.optJSONObject(
										mCommentListArr.length() - 1)
								.optString("commentId");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("newsfeedId", getIntent()
								.getStringExtra("newsfeedId"));
						params.put("direction", -1);
						params.put("startId", commentId);
						params.put("endId", commentId);
						params.put("updateTime", "");
						params.put("pageSize", 20);
						params.put("localCount", "");
						DataLoader.getInstance().startTaskForResult(
								TaskType.TaskOrMethod_NewsfeedCommentList,
								params, NewfeedCommentActivity.this);

					}
				});

		mPullToRefreshListView.startRefresh();
		// The editor is looked up last, which is why mCustomEditview can still be null while the
		// first load is under way.
		initializeEmojiView();
	}

	/**
	 * Requests the first page with direction 1, empty ids and page size 20; with mIsReadMore false
	 * its answer replaces the whole list.
	 */
	private void onRefreshList() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("newsfeedId",
				getIntent().getStringExtra("newsfeedId"));
		params.put("direction", 1);
		params.put("startId", "");
		params.put("endId", "");
		params.put("updateTime", "");
		params.put("pageSize", 20);
		params.put("localCount", "");
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_NewsfeedCommentList, params,
				this);
	}

	/**
	 * 重置Customeditview
	 */
	private void resetCustomEditview() {
		// Runs after every successful list result and after a successful post, so any reply target
		// and typed text are discarded then.
		if (mCustomEditview != null) {
			mCustomEditview.setNormalHint(getResources().getString(
					R.string.custom_edit_hint2));
			mCustomEditview.setNormalText("");
			mCommentId = null;
			mCustomEditview.hideKeyBoard(this);
		}
	}

	/**
	 * 初始化表情ui
	 */
	private void initializeEmojiView() {
		mCustomEditview = (CustomEditview) findViewById(R.id.custom_editview);
		mCustomEditview.setType(this, EntryType.Type_PropertyGuide);
	}

	/**
	 * 发表评论
	 */
	public void onSendClick(View v) {
		//评论内容
		String comment = mCustomEditview.getEditTextNormal().getText()
				.toString();
		//限制评论最大字数
		if (comment.length() > 300) {
			// The limit counts Java chars: 300 is sent, 301 only shows this toast and sends
			// nothing.
			Toast.makeText(this,
					getResources().getString(R.string.publish_content_up),
					Toast.LENGTH_SHORT).show();
		} else {
			showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("newsfeedId", getIntent().getStringExtra("newsfeedId"));
			// Emoji in the text are converted with EmojiUtils before sending.
			params.put("comment", EmojiUtils.convertToUnicode(comment));
			// commentedId is sent only for a non-empty reply target; otherwise the post is a
			// top-level comment.
			if (mCommentId != null && mCommentId.length() > 0) {
				params.put("commentedId", mCommentId);
			}
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_NewsfeedCommentAdd, params,
					NewfeedCommentActivity.this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the handler stops EventManager from delivering messages to this destroyed
		// activity.
		EventManager.getInstance().removeHandlerListenner(mHandler);
		((LLSHApplication) getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		// Every result, success or error, first closes the loading dialog and ends the refresh
		// indicator.
		super.taskFinished(type, result, isHistory);
		removeDialogCustom();
		mPullToRefreshListView.complete();

		// A null result changes nothing further.
		if (result != null) {
			if (result instanceof Error) {
				if (type == TaskType.TaskOrMethod_NewsfeedCommentList) {
					// the failed page is no longer pending: a refresh's answer is no page
					mIsReadMore = false;
				}
				// Errors only show their message; the list keeps its current contents.
				Toast.makeText(this, ((Error) result).getMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj = null;
				switch (type) {
				case TaskOrMethod_NewsfeedCommentList:
					// Every successful list result resets the editor, even when it has no items.
					resetCustomEditview();
					if (result instanceof JSONObject) {
						obj = (JSONObject) result;
						if (obj != null && obj.has("items")) {
							if (mIsReadMore) {
								mIsReadMore = false;
								JSONArray tempArr = obj
										.optJSONArray("items");
								if (tempArr != null
										&& tempArr.length() != 0) {
									EmojiUtils
											.replaceEmojiComment(tempArr);
									// Entries are filtered on isDelete before being joined; for
									// example, 20 returned items that drop to 18 keep load-more
									// on, while 4 turn it off.
									tempArr = Utils.getFiltrData(tempArr,
											"isDelete");
									if (tempArr != null
											&& tempArr.length() > 5) {
										mPullToRefreshListView
												.setRemoreable(true);
									} else {
										mPullToRefreshListView
												.setRemoreable(false);
									}
									// joinJSONArray appends the new page after the comments
									// already shown.
									mCommentListArr = DataLoader
											.getInstance()
											.joinJSONArray(mCommentListArr,
													tempArr);
								} else {
									mPullToRefreshListView
											.setRemoreable(false);
									Toast.makeText(
											this,
											getResources().getString(
													R.string.data_null),
											Toast.LENGTH_SHORT).show();
									// Returning here skips the adapter notify, as the list is
									// unchanged.
									return;
								}
							} else {
								// A refresh replaces the list with the new first page, emoji
								// replaced and then filtered on isDelete.
								mCommentListArr = obj
										.optJSONArray("items");
								EmojiUtils
										.replaceEmojiComment(mCommentListArr);
								mCommentListArr = Utils.getFiltrData(
										mCommentListArr, "isDelete");
								if (mCommentListArr != null
										&& mCommentListArr.length() > 5) {
									mPullToRefreshListView
											.setRemoreable(true);
								} else {
									mPullToRefreshListView
											.setRemoreable(false);
								}
							}
							if (mListAdapter != null) {
								mListAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case TaskOrMethod_NewsfeedCommentAdd:
					if (result instanceof JSONObject) {
						obj = (JSONObject) result;
						if (obj != null && obj.has("item")) {
							try {
								// Covers a post that succeeds before any list has loaded.
								if (mCommentListArr == null) {
									mCommentListArr = new JSONArray();
								}
								JSONObject tmp = obj.optJSONObject("item")
										.optJSONObject("newsfeedComment");
								EmojiUtils.replaceEmojiComment(tmp);
								// The new comment goes to index 0, directly into an empty array or
								// through insertStacktop ahead of the others, so the newest shows
								// first.
								if (mCommentListArr.length() == 0) {
									mCommentListArr.put(0, tmp);
								} else {
									mCommentListArr = DataLoader.getInstance()
											.insertStacktop(mCommentListArr,
													tmp);
								}
								mCommentListArr = Utils.getFiltrData(
										mCommentListArr, "isDelete");
								if(mPullToRefreshListView != null){
									//把ListView显示到顶部
									if(!mPullToRefreshListView.isStackFromBottom()){
										mPullToRefreshListView.setStackFromBottom(true);
									}
									mPullToRefreshListView.setStackFromBottom(false);
									
								}
								
								if (mListAdapter != null) {
									mListAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								// A failure here is only printed; the editor reset and message 5
								// below still run.
								e.printStackTrace();
							}

							resetCustomEditview();
							// Message 5 carries the returned newsfeed, whose commentCount this
							// activity's handler shows in the title.
							EventManager
									.getInstance()
									.sendMessage(
											5,
											obj.optJSONObject("item")
													.optJSONObject("newsfeed"));

						}

					}

					break;
				case TaskOrMethod_NewsfeedCommentDelete:
					// Removes the row by the index saved when the comment was tapped, not by its
					// commentId.
					Utils.removeIndex(mCommentListArr, mCommentDeleteIndex);
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}

					// Message 6 makes this activity's handler lower the title count by one, never
					// below 0, for example from 3 to 2.
					EventManager.getInstance().sendMessage(
							6,
							getIntent().getStringExtra("newsfeedId"));

					break;

				default:
					break;
				}

			}
		}
	}

}
