/*
 * Shows one newsfeed post with its comments, and lets the user like the post, add a comment or
 * reply to one, delete their own comments and page through older ones. The post comes from the
 * "data" extra as JSON, or else it is fetched by the "newsfeedId" extra. Only once the post is
 * held does initListView build the header, comment list, footer and editor and ask for the first
 * page. Each server call goes through DataLoader with this activity as receiver, and taskFinished
 * sends every result, by TaskType, into the shared comment array and adapter. Message 2 from
 * EventManager, carrying a comment and its index, leads to either deleting or replying.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.db.DBManager;
import com.ralrerio.layout.CollapsibleTextView;
import com.ralrerio.layout.CustomEditview;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.layout.StaticGridView;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.layout.photoview.PhotoViewer;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EntryType;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论回复
 */

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class NewsfeedDetailsActivity extends BaseActivity {
	private ListView mListView;
	private ContentAdapter mAdapter;
	private Handler mHandler;
	// Comments currently shown, after entries flagged "isDelete" are filtered out; the adapter
	// reads straight from this array, so each change is followed by notifyDataSetChanged.
	private JSONArray mCommentListArr;
	private CustomEditview mCustomEditview;
	private JSONObject mNewsfeedObj;
	// Column count for the picture grid: 1, 2 or 3 as chosen in initHeaderView from the number of
	// pictures; the grid adapter also reads it to size its cells.
	private int mNumColumns = 3;
	// Pixel width for the picture grid: screen width minus 130 dp.
	private int mGridWidth = 0;
	// Position of the comment whose delete dialog was opened last; taskFinished removes this index
	// when the delete request succeeds.
	private int mCommentDeleteIndex = 0;
	private FrameLayout mFooterView;
	private AnimationDrawable mFooterViewAnimation;
	// Picture URLs split from the post's comma-separated "picUrl"; it stays null when the post has
	// no pictures.
	private String[] mNewfeedPicUrlArr = null;
	private RelativeLayout mHeaderView;
	// Id of the comment being replied to; null means the next send is a top-level comment,
	// otherwise onSendClick passes it as "commentedId".
	private String mCommentId = null;
	// True from the moment a next-page request is sent until its result or error comes back, so
	// getView does not ask for the same page twice.
	private boolean mIsReadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) this.getApplication()).addActivity(this);
		this.setContentView(R.layout.activity_newsfeed_details);
		this.findViewById(R.id.add).setVisibility(View.VISIBLE);
		this.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		this.findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);
		((TextView) this.findViewById(R.id.navbar_top_titleview)).setText(getResources().getString(R.string.details_comment_title));
		// The handler is registered before the post is known, so comment messages can be handled
		// as soon as the list exists.
		this.initEvent();

		// A missing or malformed "data" extra makes the constructor throw, which is caught here
		// and leaves mNewsfeedObj null.
		try {
			mNewsfeedObj = new JSONObject(this.getIntent().getStringExtra("data"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without a post, the list is not built yet: taskFinished builds it when
		// TaskOrMethod_NewsfeedGet answers, and the loading dialog stays up until then.
		if (mNewsfeedObj == null) {
			this.showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("newsfeedId", this.getIntent().getStringExtra("newsfeedId"));
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedGet, params, this);
		} else {
			this.initListView();
		}
	}

	private void initEvent() {
		// The handler is kept in mHandler so onDestroy can remove this exact instance from
		// EventManager.
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// For message 2, obj[0] is the comment's JSON and obj[1] its Integer position in
				// mCommentListArr.
				Object[] obj = (Object[]) msg.obj;
				switch (msg.what) {
					case 2:
						if (mCustomEditview != null) {
							JSONObject commentObj = (JSONObject) obj[0];
							// The index is saved before the dialog opens, because the delete
							// result arrives later in taskFinished and needs to know which row to
							// drop.
							mCommentDeleteIndex = (Integer) obj[1];
							// Tapping your own comment offers deletion of that comment. Tapping
							// anyone else's turns the editor into a reply to that author: its
							// commentId becomes "commentedId" in onSendClick.
							if (commentObj.optString("commentUserId").equalsIgnoreCase(DataLoader.getInstance().getUsetInfoKey("customerId"))) {
								try {
									new AlertDialog.Builder(NewsfeedDetailsActivity.this).setTitle(R.string.notify).setMessage(R.string.comment_detele)
											.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													NewsfeedDetailsActivity.this.showDialogCustom(DIALOG_LOADING);
													HashMap<String, Object> params = new HashMap<String, Object>();
													params.put("commentId", commentObj.optString("commentId"));
													DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedCommentDelete, params, NewsfeedDetailsActivity.this);
												}
											}).setNegativeButton(R.string.cancel, null).show();
								} catch (Exception err) {
								}
								// The keyboard is hidden whether or not the dialog could be shown.
								mCustomEditview.hideKeyBoard(NewsfeedDetailsActivity.this);
							} else {
								mCommentId = commentObj.optString("commentId");
								mCustomEditview.requestFouce();
								mCustomEditview.setNormalHint(String.format(NewsfeedDetailsActivity.this.getResources().getString(R.string.custom_edit_hint4), commentObj.optString("commentNickName")));
								mCustomEditview.setNormalText("");
							}
						}
						break;
				}
			}
		});
	}

	@Override
	public void onBtnAddClick(View v) {
		super.onBtnAddClick(v);
		// Switches the editor back to a top-level comment: focus it, restore the default hint,
		// clear the text and drop any reply target.
		if (mCustomEditview != null) {
			mCustomEditview.requestFouce();
		}
		if (mCustomEditview != null) {
			mCustomEditview.setNormalHint(getResources().getString(R.string.custom_edit_hint2));
			mCustomEditview.setNormalText("");
			mCommentId = null;
		}
	}

	// Asks for the newest page: direction 1, no boundary ids and a page size of 20; the header
	// spinner stays up until taskFinished hides it.
	private void startGetCommentList() {
		mHeaderView.findViewById(R.id.group_progressbar).setVisibility(View.VISIBLE);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("newsfeedId", this.getIntent().getStringExtra("newsfeedId"));
		params.put("direction", 1);
		params.put("startId", "");
		params.put("endId", "");
		params.put("updateTime", "");
		params.put("pageSize", 20);
		params.put("localCount", "");
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedCommentList, params, this);
	}

	// The footer is added as a non-selectable list footer and starts hidden; it is created before
	// the list is first laid out, since getView reads its visibility.
	private void addFooterView() {
		mFooterView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.pullto_footer, null);
		mFooterViewAnimation = (AnimationDrawable) ((ImageView) mFooterView.findViewById(R.id.pullto_footer_img)).getBackground();
		mListView.addFooterView(mFooterView, null, false);
		hideFooterView();
	}

	// The children and the frame are shown together and the loading animation starts;
	// hideFooterView undoes both.
	private void showFooterView() {
		if (mFooterView != null) {
			for (int i = 0; i < mFooterView.getChildCount(); i++) {
				View view = mFooterView.getChildAt(i);
				view.setVisibility(View.VISIBLE);
			}
			mFooterView.setVisibility(View.VISIBLE);
			mFooterViewAnimation.start();
		}
	}

	private void hideFooterView() {
		if (mFooterView != null) {
			for (int i = 0; i < mFooterView.getChildCount(); i++) {
				View view = mFooterView.getChildAt(i);
				view.setVisibility(View.GONE);
			}
			mFooterView.setVisibility(View.GONE);
			mFooterViewAnimation.stop();
		}
	}

	// Asks for the page older than the last comment shown: direction -1 with that comment's id as
	// both startId and endId. For example, if the last row has id "c40", the request carries
	// startId and endId "c40". The caller must make sure the array is not empty.
	private void loadMoreComment() {
		mIsReadMore = true;
		String commentId = mCommentListArr.optJSONObject(mCommentListArr.length() - 1).optString("commentId");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("newsfeedId", this.getIntent().getStringExtra("newsfeedId"));
		params.put("direction", -1);
		params.put("startId", commentId);
		params.put("endId", commentId);
		params.put("updateTime", "");
		params.put("pageSize", 20);
		params.put("localCount", "");
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedCommentList, params, this);
	}

	// Fills the list header with the post itself: author, like count, time, avatar, text, picture
	// grid and like button. The spinner in group_progressbar is reused as the comment-loading
	// indicator.
	private void initHeaderView() {
		mHeaderView = (RelativeLayout) ViewGroup.inflate(this, R.layout.listcell_news_fresh, null);
		mListView.addHeaderView(mHeaderView);
		mHeaderView.setBackgroundResource(R.drawable.bg_nulls);
		if (mNewsfeedObj != null) {
			mHeaderView.findViewById(R.id.list_right_ico).setVisibility(View.GONE);
			mHeaderView.findViewById(R.id.listleftfresh_iconlayout).setVisibility(View.GONE);
			mHeaderView.findViewById(R.id.list_comment).setVisibility(View.GONE);
			mHeaderView.findViewById(R.id.group_comment).setVisibility(View.VISIBLE);

			mHeaderView.findViewById(R.id.list_left_layout_imageview).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataLoader.getInstance().onHeaderImgType(NewsfeedDetailsActivity.this, mNewsfeedObj);
				}
			});

			mHeaderView.findViewById(R.id.list_titleview).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataLoader.getInstance().onHeaderImgType(NewsfeedDetailsActivity.this, mNewsfeedObj);
				}
			});

			// 标题
			((TextView) mHeaderView.findViewById(R.id.list_titleview)).setText(mNewsfeedObj.optString("publishNickName"));

			// 赞的次数
			((TextView) mHeaderView.findViewById(R.id.list_like_count)).setText(mNewsfeedObj.optString("thumbupCount"));

			// 时间
			((TextView) mHeaderView.findViewById(R.id.list_date)).setText(Utils.friendlyTime(this, mNewsfeedObj.optString("createTime")));

			// 头像
			ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mNewsfeedObj.optString("avator")), ((ImageView) mHeaderView.findViewById(R.id.list_left_imageview)),
					ImageLoaderConfigs.displayImageOptionsBg);

			// 内容
			CollapsibleTextView collapsibleTextView = (CollapsibleTextView) mHeaderView.findViewById(R.id.list_contentview);
			collapsibleTextView.setText(mNewsfeedObj.optString("content"), TextView.BufferType.NORMAL);
			collapsibleTextView.setOnLayoutChange(new CollapsibleTextView.OnLayoutChange() {
				public void onLayoutChange(int state) {
					switch (state) {
						case Configs.COLLAPSIBLE_STATE_SHRINKUP:
							System.out.println("====555====up");
							break;

						case Configs.COLLAPSIBLE_STATE_SPREAD:
							System.out.println("====555====more");
							break;
					}
				}
			});

			// 图片
			String picUrl = mNewsfeedObj.optString("picUrl");
			// For example, "a.jpg,b.jpg" becomes two entries, while a value with no comma becomes
			// a one-entry array.
			if (picUrl != null && picUrl.length() > 0) {
				if (picUrl.contains(",")) {
					mNewfeedPicUrlArr = picUrl.split(",");
				} else {
					mNewfeedPicUrlArr = new String[1];
					mNewfeedPicUrlArr[0] = picUrl;
				}
			}
			if (mNewfeedPicUrlArr != null && mNewfeedPicUrlArr.length > 0) {
				StaticGridView gridview = (StaticGridView) mHeaderView.findViewById(R.id.list_gridView);
				gridview.setVisibility(View.VISIBLE);
				gridview.setFocusable(false);

				// For example, on a 1080 px screen where 130 dp is 390 px, mGridWidth is 690.
				mGridWidth = (this.getWindowManager().getDefaultDisplay().getWidth()) - Utils.dipToPixels(this, 130);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gridview.getLayoutParams();
				// One picture gets a single wrap-content column; four pictures get a 2x2 grid at
				// two thirds of the width (690 / 3 * 2 = 460 px); any other count uses three
				// columns at full width, so five pictures fill a row of three and a row of two.
				if (mNewfeedPicUrlArr.length == 1) {
					mNumColumns = 1;
					lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				} else if (mNewfeedPicUrlArr.length == 4) {
					mNumColumns = 2;
					lp.width = (int) (mGridWidth / 3 * 2f);
				} else {
					mNumColumns = 3;
					lp.width = mGridWidth;
				}
				gridview.setNumColumns(mNumColumns);

				gridview.setAdapter(new ContentAdapter() {
					@Override
					public int getCount() {
						return (NewsfeedDetailsActivity.this.mNewfeedPicUrlArr != null && NewsfeedDetailsActivity.this.mNewfeedPicUrlArr.length > 0) ? NewsfeedDetailsActivity.this.mNewfeedPicUrlArr.length
								: 0;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						convertView = convertView == null ? LayoutInflater.from(NewsfeedDetailsActivity.this).inflate(R.layout.listcell_fresh_gridcell, null) : convertView;

						// A single picture is sized from the resolution that
						// Utils.getPicResolution reads from its URL, width first, then height, in
						// dp before conversion. With no resolution it gets 100x150. A square gets
						// 100x100. Wider than 100 is scaled to width 100: 400x300 gives 100x75.
						// Otherwise the width is kept and the height capped at 150: 80x200 gives
						// 80x150.
						if (NewsfeedDetailsActivity.this.mNumColumns == 1) {
							String[] resolution = Utils.getPicResolution(NewsfeedDetailsActivity.this.mNewfeedPicUrlArr[position]);
							if (resolution == null) {
								convertView.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(NewsfeedDetailsActivity.this, 100), Utils.dipToPixels(NewsfeedDetailsActivity.this, 150)));
							} else {
								int width = Integer.parseInt(resolution[0]);
								int height = Integer.parseInt(resolution[1]);
								if (width != height) {
									int cellWidth = Utils.dipToPixels(NewsfeedDetailsActivity.this, width > 100 ? 100 : width);
									int cellHeight = Utils.dipToPixels(NewsfeedDetailsActivity.this, width > 100 ? (int) (100f / width * height) : (height > 150 ? 150 : height));
									convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
								} else {
									convertView.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(NewsfeedDetailsActivity.this, 100), Utils.dipToPixels(NewsfeedDetailsActivity.this, 100)));
								}
							}
						} else {
							// In a multi-column grid, cells fill their column and are a third of
							// the grid width tall, e.g. 690 / 3 = 230 px.
							convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, NewsfeedDetailsActivity.this.mGridWidth / 3));
						}

						ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(NewsfeedDetailsActivity.this.mNewfeedPicUrlArr[position]), ((ImageView) convertView.findViewById(R.id.listcell_imageview)),
								ImageLoaderConfigs.displayImageOptionsBg);
						return convertView;
					}
				});

				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						parent.postInvalidate();
						// The viewer is opened at the tapped position with the whole URL array, so
						// the user can move between the post's pictures.
						PhotoViewer viewer = new PhotoViewer(NewsfeedDetailsActivity.this, null, position);
						viewer.setNewfeedPicArr(mNewfeedPicUrlArr);
						viewer.showPhotoViewer(view);
					}
				});
			} else {
				mHeaderView.findViewById(R.id.list_gridView).setVisibility(View.GONE);
			}

			// 赞ico
			mHeaderView.findViewById(R.id.list_like_ico).setBackgroundResource(mNewsfeedObj.optString("isThumbup").equalsIgnoreCase("1") ? R.drawable.btn_like_icon_p : R.drawable.btn_like_icon);

			// 赞事件
			mHeaderView.findViewById(R.id.list_like).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The count is read before the flag flips. For example, isThumbup "0" with
						// count 5 sets the flag to 1, and the second put then writes "6". From "1"
						// with 5 it writes "4".
						int count = mNewsfeedObj.optInt("thumbupCount");
						mNewsfeedObj.put("isThumbup", mNewsfeedObj.optString("isThumbup").equalsIgnoreCase("0") ? 1 : 0);
						mNewsfeedObj.put("thumbupCount", mNewsfeedObj.optString("isThumbup").equalsIgnoreCase("1") ? String.valueOf(count + 1) : String.valueOf(count - 1));

						// v is the clicked list_like view, so the icon and count are looked up
						// inside it.
						v.findViewById(R.id.list_like_ico).setBackgroundResource(mNewsfeedObj.optString("isThumbup").equalsIgnoreCase("1") ? R.drawable.btn_like_icon_p : R.drawable.btn_like_icon);
						((TextView) v.findViewById(R.id.list_like_count)).setText(String.valueOf(mNewsfeedObj.optInt("thumbupCount")));

						// 保存修改后的动态数据
						DBManager.getInstance().saveNewsfeeds(mNewsfeedObj);
						// The changed post is saved through DBManager and sent as message 7, so
						// other listeners can pick up the new like state.
						EventManager.getInstance().sendMessage(7, mNewsfeedObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	// The order matters: the header must exist before the adapter is set, and startGetCommentList
	// uses the header's spinner, so it runs last.
	private void initListView() {
		mListView = (ListView) this.findViewById(R.id.listview);

		this.initHeaderView();

		mListView.setAdapter(mAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				return (mCommentListArr != null && mCommentListArr.length() > 0) ? mCommentListArr.length() : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Binding the last comment while the footer is visible requests the next page, once
				// until its answer comes. The footer then acts as the load-more trigger.
				if (mFooterView.getVisibility() == View.VISIBLE && position == mCommentListArr.length() - 1 && !mIsReadMore) {
					loadMoreComment();
				}

				// New rows are built by ReusableCell; a reused row keeps that cell in its tag and
				// is simply rebound to the comment at this position.
				if (convertView == null) {
					convertView = new ReusableCell(NewsfeedDetailsActivity.this, ReusableCell.PAGE_FRESH_COMMENT).getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				}
				((ReusableCell) convertView.getTag()).setData(mCommentListArr.optJSONObject(position), position);
				return convertView;
			}
		});

		this.addFooterView();
		this.initializeEmojiView();
		this.startGetCommentList();
	}

	// Returns the editor to its default hint and empty text, clears the reply target and hides the
	// keyboard; it does nothing until the editor exists.
	private void resetCustomEditview() {
		if (mCustomEditview != null) {
			mCustomEditview.setNormalHint(NewsfeedDetailsActivity.this.getResources().getString(R.string.custom_edit_hint2));
			mCustomEditview.setNormalText("");
			mCommentId = null;
			mCustomEditview.hideKeyBoard(NewsfeedDetailsActivity.this);
		}
	}

	private void initializeEmojiView() {
		mCustomEditview = (CustomEditview) this.findViewById(R.id.custom_editview);
		mCustomEditview.setType(this, EntryType.Type_PropertyGuide);
	}

	public void onSendClick(View v) {
		String comment = mCustomEditview.getEditTextNormal().getText().toString();
		// Text longer than 300 characters is refused with a toast and nothing is sent; the count
		// is taken before emoji conversion.
		if (comment.length() > 300) {
			Toast.makeText(this, getResources().getString(R.string.publish_content_up), Toast.LENGTH_SHORT).show();
		} else {
			this.showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("newsfeedId", this.getIntent().getStringExtra("newsfeedId"));
			params.put("comment", EmojiUtils.convertToUnicode(comment));
			// Only a reply carries "commentedId"; an empty or null mCommentId sends a top-level
			// comment.
			if (mCommentId != null && mCommentId.length() > 0) {
				params.put("commentedId", mCommentId);
			}
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedCommentAdd, params, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the handler set in initEvent, so EventManager no longer delivers messages to
		// this finished activity.
		EventManager.getInstance().removeHandlerListenner(mHandler);
		((LLSHApplication) this.getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// The loading dialog and header spinner are cleared for every task type, including errors,
		// before the result is looked at.
		this.removeDialogCustom();

		if (mHeaderView != null) {
			mHeaderView.findViewById(R.id.group_progressbar).setVisibility(View.GONE);
		}

		if (result != null) {
			if (result instanceof Error) {
				if (type == TaskType.TaskOrMethod_NewsfeedCommentList) {
					// a failed page may be asked for again
					mIsReadMore = false;
				}
				Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj;
				switch (type) {
					case TaskOrMethod_NewsfeedGet:
						if (result instanceof JSONObject) {
							if (((JSONObject) result).has("item")) {
								mNewsfeedObj = ((JSONObject) result).optJSONObject("item");
								try {
									// The fetched post holds isThumbup as a boolean; it is stored
									// as 1 or 0 here, which is the form the like button compares
									// against "0" and "1".
									mNewsfeedObj.put("isThumbup", mNewsfeedObj.optBoolean("isThumbup") ? 1 : 0);
								} catch (Exception err) {
								}
								// initListView requests the first comment page itself.
								this.initListView();
							}
						}
						break;
					case TaskOrMethod_NewsfeedCommentAdd:
						if (result instanceof JSONObject) {
							obj = (JSONObject) result;
							if (obj != null && obj.has("item")) {
								try {
									// The first comment on an empty list creates the array and
									// puts the new comment at index 0; otherwise
									// DataLoader.insertStacktop merges it into the existing array.
									if (mCommentListArr == null) {
										mCommentListArr = new JSONArray();
									}
									JSONObject tmp = obj.optJSONObject("item").optJSONObject("newsfeedComment");
									EmojiUtils.replaceEmojiComment(tmp);
									if (mCommentListArr.length() == 0) {
										mCommentListArr.put(0, tmp);
									} else {
										mCommentListArr = DataLoader.getInstance().insertStacktop(mCommentListArr, tmp);
									}
									mCommentListArr = Utils.getFiltrData(mCommentListArr, "isDelete");
									if (mListView != null) {
										// Setting stackFromBottom to true and then back to false
										// leaves the list stacked from the top as before, while
										// each change of the flag asks it to lay out again.
										if (!mListView.isStackFromBottom()) {
											mListView.setStackFromBottom(true);
										}
										mListView.setStackFromBottom(false);
									}
									if (mAdapter != null) {
										mAdapter.notifyDataSetChanged();
									}
								} catch (Exception err) {
									err.printStackTrace();
								}
								// After a successful send, the editor is reset to top-level mode,
								// and the post from the reply's "item" is sent as message 5.
								this.resetCustomEditview();
								EventManager.getInstance().sendMessage(5, obj.optJSONObject("item").optJSONObject("newsfeed"));
							}
						}
						break;
					case TaskOrMethod_NewsfeedCommentList:
						// Any comment-list answer, first page or more, also resets the editor and
						// clears a pending reply target.
						this.resetCustomEditview();
						if (result instanceof JSONObject) {
							obj = (JSONObject) result;
							if (obj != null && obj.has("items")) {
								// A next-page answer is appended to the current comments. An empty
								// page hides the footer, shows a toast and breaks out before
								// notifying the adapter, so loading stops until a fresh first page
								// shows the footer again.
								if (mIsReadMore) {
									mIsReadMore = false;
									JSONArray tempArr = obj.optJSONArray("items");
									if (tempArr == null || tempArr.length() == 0) {
										this.hideFooterView();
										Toast.makeText(this, getResources().getString(R.string.data_null), Toast.LENGTH_SHORT).show();
										break;
									} else {
										EmojiUtils.replaceEmojiComment(tempArr);
										tempArr = Utils.getFiltrData(tempArr, "isDelete");
										// The footer, and with it automatic paging, stays on only
										// when more than 3 comments remain after filtering; for
										// example, a page of 20 with 18 left keeps it, while 3
										// left hides it.
										if (tempArr != null && tempArr.length() > 3) {
											this.showFooterView();
										} else {
											this.hideFooterView();
										}
										mCommentListArr = DataLoader.getInstance().joinJSONArray(mCommentListArr, tempArr);
									}
								} else {
									// A first-page answer replaces the whole array instead of
									// appending.
									mCommentListArr = obj.optJSONArray("items");
									EmojiUtils.replaceEmojiComment(mCommentListArr);
									mCommentListArr = Utils.getFiltrData(mCommentListArr, "isDelete");
									if (mCommentListArr != null && mCommentListArr.length() > 3) {
										this.showFooterView();
									} else {
										this.hideFooterView();
									}
								}
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case TaskOrMethod_NewsfeedCommentDelete:
						// The index comes from message 2 when the delete dialog was opened; the
						// post id is then sent as message 6.
						Utils.removeIndex(mCommentListArr, mCommentDeleteIndex);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						EventManager.getInstance().sendMessage(6, this.getIntent().getStringExtra("newsfeedId"));
						break;
				}
			}
		}
	}
}
