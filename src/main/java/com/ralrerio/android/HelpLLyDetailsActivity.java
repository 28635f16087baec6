/*
 * Shows one Help or Lly item, chosen by the CommentType in the "type" extra, as a list header
 * above a paged list of its comments. From this screen the user can add comments, delete their
 * own, attach one picture to a Help comment, and join, leave or finish an activity. The item comes
 * either from a server fetch keyed by the "objectId" extra or from the JSON in the "data" extra;
 * both paths run initListView and then loadCommentData, in that order, because the comment request
 * and its result use the header built there. Every server call goes through
 * DataLoader.startTaskForResult with this activity as callback, and taskFinished dispatches each
 * result by TaskType, updating mCommentListArr, the header and the adapter. Picture state lives in
 * static Bimp lists, which clearImg resets, and other screens hear of changes through EventManager
 * messages.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.handler.CacheHandler;
import com.ralrerio.layout.CustomEditview;
import com.ralrerio.layout.EmojiView;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.layout.RoundProgressBar;
import com.ralrerio.layout.emoji.EmojiTextView;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.layout.libspic.FileUtils;
import com.ralrerio.layout.libspic.PhotoAlbumActivity;
import com.ralrerio.model.ActivityAttend;
import com.ralrerio.model.CommentType;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EntryType;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reusable Activity
 * 
 * 
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility", "HandlerLeak" })
public class HelpLLyDetailsActivity extends BaseActivity {

	/**
	 * View According
	 */
	private ListView mListView;// Show Content
	// Inflated by initHeaderView; loadCommentData and the comment-list branch of taskFinished use
	// it without a null check, so it must exist before a comment page is requested.
	private LinearLayout mHeaderView;// The header of description
	private FrameLayout mFooterView;// For PullTo animation
	// Taken from the background of the footer image; showFooterView starts it and hideFooterView
	// stops it, so it runs only while the footer is visible.
	private AnimationDrawable mFooterViewAnimation;// Loading animation of footview

	// True while a load-more request is outstanding: getView then sends no second request, and
	// taskFinished appends the page instead of replacing the list.
	private boolean mIsReadMore = false;
	private ContentAdapter mListAdapter;
	// The item shown in the header; it may carry either key set (objVal1..objVal8 with
	// publishUserId, or title, customerId, activityStatus and so on), so each header field checks
	// with has() which key is present.
	private JSONObject mDataObj;
	// Comment rows bound by the adapter; new comments are put at index 0, and the commentId of the
	// last element anchors the next page request.
	private JSONArray mCommentListArr;

	/**
	 * Comment Part
	 */
	private String mCommentId;
	// A new PopupWindow is built on every onHintTextClick call, while mHelpPopView is inflated
	// once and reused.
	private PopupWindow mHelpPopWin;
	private View mHelpPopView;
	// When true, the global layout listener in initListView dismisses the popup as soon as the
	// keyboard looks closed; it is cleared before opening the camera, gallery or emoji panel so
	// hiding the keyboard for those does not close the popup.
	private boolean mIsPopShown = false;
	private CustomEditview mCustomEditview;

	// Toggled by the private option in the popup and sent as "isPrivate" with a Help comment.
	private boolean mIsPillowTalk = false;
	// Registered with EventManager in onCreate and removed in onDestroy.
	private Handler mEventHandler;
	// Replaced on each setHelpImg call; receives message 1 from the decode thread.
	private Handler mHandler;
	// The favourId or activityId of the shown item; stays empty until onCreate or a fetch result
	// sets it, and every list, comment and participate request sends it.
	private String mId = "";
	// Position in mCommentListArr of the comment awaiting deletion; set by the event handler and
	// used when the delete result arrives.
	private int mDeleteIndex = 0;
	// Participant count shown in the header; onParticipateClick compares it with the participant
	// limit.
	private int mJoinNum = 0;

	// Set in the Type_Lly branch of initCommentType and updated by resetHeaderData;
	// initActivityAttend and onParticipateClick both switch on it.
	private ActivityAttend mActivityAttend;
	// Set just before a participate, leave or finish request; taskFinished clears it on any
	// result, so in onDestroy it is true only while such a request has had no result yet.
	private boolean mIsAttendActivity = false;
	// Absolute path of the file the camera writes to; setHelpImg compares each picked path with it
	// to pass the flag to Bimp.revitionImageSize.
	private String mCameraPath;
	// The fileUrl returned by an upload; startFavourCommentAdd sends it as "picUrl" and then
	// clears it.
	private String mUploadPicUrl;

	// Toggle between the emoji panel and the keyboard; its background swaps between btn_expression
	// and btn_keyboard.
	private View mEmojiView;
	private EmojiView mEmojiFragment;
	private LinearLayout mEmojiLayout;

	// Registers the event handler, then either fetches the item by "objectId" (the list is built
	// later in taskFinished) or parses the "data" extra and builds at once; both branches cast the
	// "type" extra to CommentType.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);
		setContentView(R.layout.activity_detailscomment);
		// Handles message 2 from EventManager, where objs[0] is the comment JSON and objs[1] its
		// list position.
		EventManager.getInstance().setHandlerListenner(mEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// msg.obj is cast to Object[] before msg.what is checked, so every message sent to
				// this handler must carry an Object[].
				Object[] objs = (Object[]) msg.obj;
				switch (msg.what) {
				case 2:// Delete comment
					JSONObject obj = (JSONObject) objs[0];
					mDeleteIndex = (Integer) objs[1];
					mCommentId = obj.optString("commentId");
					// Only comments whose customerId matches the signed-in user's, ignoring case,
					// open the delete dialog; taps on other comments do nothing.
					if (obj.optString("customerId").equalsIgnoreCase(DataLoader.getInstance().getUsetInfoKey("customerId"))) {
						try {
							new AlertDialog.Builder(HelpLLyDetailsActivity.this).setTitle(R.string.notify).setMessage(R.string.comment_detele).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// The loading dialog stays up until the delete result reaches
									// taskFinished, which removes it.
									showDialogCustom(DIALOG_LOADING);
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("commentId", mCommentId);
									// The delete task follows the screen's type: favour comments
									// for Type_Help, activity comments for Type_Lly.
									switch ((CommentType) getIntent().getSerializableExtra("type")) {
									case Type_Help:
										DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FavourCommentDelete, params, HelpLLyDetailsActivity.this);
										break;
									case Type_Lly:
										DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityCommentDelete, params, HelpLLyDetailsActivity.this);
										break;
									default:
										break;
									}
								}
							}).setNegativeButton(R.string.cancel, null).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Hide Keyboard
						if (mCustomEditview != null) {
							mCustomEditview.hideKeyBoard(HelpLLyDetailsActivity.this);
						}
					}
					break;
				default:
					break;
				}
			}
		});
		Intent intent = getIntent();
		// With an "objectId" the item is fetched first; the FavourGet or ActivityGet branch of
		// taskFinished then builds the list and loads comments.
		if (intent != null && intent.getStringExtra("objectId") != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			switch ((CommentType) getIntent().getSerializableExtra("type")) {
			case Type_Help:
				((TextView) findViewById(R.id.navbar_top_titleview)).setText(getResources().getString(R.string.details_comment_title));
				showDialogCustom(DIALOG_LOADING);
				mId = getIntent().getStringExtra("objectId");
				params.put("favourId", getIntent().getStringExtra("objectId"));
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FavourGet, params, this);
				break;
			case Type_Lly:
				showDialogCustom(DIALOG_LOADING);
				((TextView) findViewById(R.id.navbar_top_titleview)).setText(getResources().getString(R.string.details_comment_com_title));
				mId = getIntent().getStringExtra("objectId");
				params.put("activityId", getIntent().getStringExtra("objectId"));
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityGet, params, this);
				break;
			default:
				break;
			}

		} else {
			// A missing or malformed "data" extra leaves mDataObj null, so no list is built and
			// the screen stays empty.
			try {
				mDataObj = new JSONObject(getIntent().getStringExtra("data"));
			} catch (Exception e1) {
			}
			if (mDataObj != null) {
				initListView();
				// The id comes from the first key present in the order objId, favourId,
				// activityId; for {"favourId":"7"} mId becomes "7".
				if (mDataObj.has("objId")) {
					mId = mDataObj.optString("objId");
				} else if (mDataObj.has("favourId")) {
					mId = mDataObj.optString("favourId");
				} else if (mDataObj.has("activityId")) {
					mId = mDataObj.optString("activityId");
				} else {
					// With none of the three keys the header and list are built but no comments
					// are requested.
					return;
				}
				loadCommentData();
			}
		}
	}

	/**
	 * User click
	 * 
	 * @param view
	 */
	public void onUserClick(View view) {
		// Opens the newsfeed of the item's publisher, titled with the nickname shown in the
		// header.
		Intent intent = new Intent(HelpLLyDetailsActivity.this, UserNewsfeedActivity.class);

		// The current user's nickname
		intent.putExtra("title", ((TextView) mHeaderView.findViewById(R.id.header_titleview)).getText().toString());

		// pass to current userId
		if (mDataObj.has("publishUserId")) {
			// publishUserId wins over customerId; when neither is present the intent carries no
			// customerId.
			intent.putExtra("customerId", mDataObj.optString("publishUserId"));
		}

		else if (mDataObj.has("customerId")) {
			intent.putExtra("customerId", mDataObj.optString("customerId"));
		}

		// The flag to individual user's Newsfeed
		intent.putExtra("isUserNewsfeed", true);
		startActivity(intent);

	}

	// Loading the latest comment data
	private void loadCommentData() {
		// The header spinner is hidden again in taskFinished by the comment-list result or by any
		// null or Error result.
		mHeaderView.findViewById(R.id.header_comment_progressbar_layout).setVisibility(View.VISIBLE);
		HashMap<String, Object> params = new HashMap<String, Object>();
		// First page: direction "1" with empty anchors; loadMoreComment instead sends direction
		// "-1" anchored on the last loaded commentId.
		params.put("direction", "1");
		params.put("startId", "");
		params.put("endId", "");
		params.put("updateTime", "");
		// Page size 20; taskFinished shows the footer only when a page holds more than 3 items.
		params.put("pageSize", 20);
		params.put("localCount", "");
		switch ((CommentType) getIntent().getSerializableExtra("type")) {
		case Type_Help:
			params.put("favourId", mId);
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FavourCommentList, params, this);
			break;
		case Type_Lly:
			params.put("activityId", mId);
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityCommentList, params, this);
			break;
		default:
			break;
		}
	}

	// Fills the header for the item's type and, for Type_Lly, derives mActivityAttend from the
	// item; needs mHeaderView and mCustomEditview to be set first.
	private void initCommentType() {
		switch ((CommentType) getIntent().getSerializableExtra("type")) {
		case Type_Help:
			((TextView) findViewById(R.id.navbar_top_titleview)).setText(getResources().getString(R.string.details_comment_title));
			// A Help header shows its own block and hides the participate button and participant
			// count.
			mHeaderView.findViewById(R.id.header_help).setVisibility(View.VISIBLE);
			mHeaderView.findViewById(R.id.header_rightview).setVisibility(View.GONE);
			mHeaderView.findViewById(R.id.header_num).setVisibility(View.GONE);
			((TextView) mHeaderView.findViewById(R.id.header_date)).setText(Utils.getFormatTime(HelpLLyDetailsActivity.this, mDataObj.optString("createTime"), 0));
			((EmojiTextView) mHeaderView.findViewById(R.id.header_help_content)).setEmojiText(mDataObj.optString("content"));
			// Tells the bottom editor which entry type it serves.
			mCustomEditview.setType(HelpLLyDetailsActivity.this, EntryType.Type_Help);
			// picUrl is a comma-separated list; "a,b" gives two image cells and "a" gives one,
			// each with its own progress ring.
			String picUrls = mDataObj.optString("picUrl");

			// Set the Layout of Help
			if (picUrls != null && picUrls.length() > 0) {
				LinearLayout imageListLayout = (LinearLayout) mHeaderView.findViewById(R.id.header_help_img);
				imageListLayout.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// One LayoutParams object with a 5 dp top margin is shared by all image cells.
				lp.setMargins(0, Utils.dipToPixels(this, 5.0F), 0, 0);
				if (picUrls.contains(",")) {
					String[] picArr = picUrls.split(",");
					int length = picArr.length;
					for (int i = 0; i < length; i++) {
						String s = picArr[i];
						FrameLayout layout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.roundprogress_imglayout, null);
						ImageLoaderConfigs.loadImgProgress(s, (ImageView) layout.findViewById(R.id.imageview), ImageLoaderConfigs.displayImageOptionsBg, (RoundProgressBar) layout.findViewById(R.id.roundprogressbar));
						imageListLayout.addView(layout, lp);
					}
				} else {
					FrameLayout layout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.roundprogress_imglayout, null);
					ImageLoaderConfigs.loadImgProgress(picUrls, (ImageView) layout.findViewById(R.id.imageview), ImageLoaderConfigs.displayImageOptionsBg, (RoundProgressBar) layout.findViewById(R.id.roundprogressbar));
					imageListLayout.addView(layout, lp);
				}
			}
			break;
		case Type_Lly:
			((TextView) findViewById(R.id.navbar_top_titleview)).setText(getResources().getString(R.string.details_comment_com_title));
			mHeaderView.findViewById(R.id.header_invite).setVisibility(View.VISIBLE);
			mHeaderView.findViewById(R.id.header_rightview).setVisibility(View.VISIBLE);
			mHeaderView.findViewById(R.id.header_num).setVisibility(View.VISIBLE);
			// partictCount is preferred, then objVal4, with 0 when neither is present.
			mJoinNum = mDataObj.has("partictCount") ? mDataObj.optInt("partictCount", 0) : mDataObj.optInt("objVal4", 0);
			((TextView) mHeaderView.findViewById(R.id.header_invite_title)).setText(mDataObj.has("objVal1") ? mDataObj.optString("objVal1") : mDataObj.optString("title"));
			((TextView) mHeaderView.findViewById(R.id.header_date)).setText(Utils.getFormatTime(HelpLLyDetailsActivity.this, mDataObj.optString("createTime"), 1));
			((TextView) mHeaderView.findViewById(R.id.header_num)).setText(String.format(getResources().getString(R.string.details_comment_join_num), mJoinNum + ""));
			((TextView) mHeaderView.findViewById(R.id.header_invite_pt)).setText(String.format(getResources().getString(R.string.invite_content_hint), mDataObj.has("objVal3") ? mDataObj.optString("objVal3") : mDataObj.optString("address"), mDataObj.has("objVal2") ? Utils.getFormatTime(HelpLLyDetailsActivity.this, mDataObj.optString("objVal2"), 0) : Utils.getFormatTime(HelpLLyDetailsActivity.this, mDataObj.optString("activityTime"), 0)));
			((EmojiTextView) mHeaderView.findViewById(R.id.header_invite_introduce)).setEmojiText(mDataObj.optString("content"));
			mCustomEditview.setType(HelpLLyDetailsActivity.this, EntryType.Type_Lly);
			// State precedence for this key set: objVal8 "1" gives Invalid, then objVal6 "2" gives
			// Finished, then the publisher gets UnFinish, and others get Attended when objVal5 is
			// "1", otherwise UnAttend.
			if (mDataObj.has("publishUserId")) {
				if (mDataObj.has("objVal8") && mDataObj.optString("objVal8").equalsIgnoreCase("1")) {
					mActivityAttend = ActivityAttend.Activity_Invalid;
					initActivityAttend();
					// break leaves the whole switch, so the later checks and the final
					// initActivityAttend call are skipped.
					break;
				}

				/**
				 * End
				 */
				if (mDataObj.has("objVal6") && mDataObj.optString("objVal6").equalsIgnoreCase("2")) {

					mActivityAttend = ActivityAttend.Activity_Finished;
					initActivityAttend();
					break;
				}
				if (mDataObj.optString("publishUserId").equalsIgnoreCase(DataLoader.getInstance().getCustomerId(this))) {
					// Reaching this line means objVal6 is not "2", so the publisher ends up with
					// Activity_UnFinish.
					if (mDataObj.has("objVal6") && mDataObj.optString("objVal6").equalsIgnoreCase("2")) {
						mActivityAttend = ActivityAttend.Activity_Finished;
					} else {
						mActivityAttend = ActivityAttend.Activity_UnFinish;
					}
				} else {
					// A viewer who is not the publisher; for example objVal5 "1" shows the
					// attended label.
					if (mDataObj.has("objVal5") && mDataObj.optString("objVal5").equalsIgnoreCase("1")) {
						mActivityAttend = ActivityAttend.Activity_Attended;
					} else {
						mActivityAttend = ActivityAttend.Activity_UnAttend;
					}
				}
			} else if (mDataObj.has("customerId")) {
				// Same precedence for the server key set: isExpired, then activityStatus "2", then
				// ownership by customerId, then isPartict.
				if (mDataObj.has("isExpired") && mDataObj.optBoolean("isExpired")) {
					mActivityAttend = ActivityAttend.Activity_Invalid;
					initActivityAttend();
					break;
				}

				/**
				 * End
				 */
				if (mDataObj.has("activityStatus") && mDataObj.optString("activityStatus").equalsIgnoreCase("2")) {

					mActivityAttend = ActivityAttend.Activity_Finished;
					initActivityAttend();
					break;
				}
				// The signed-in user is compared with customerId ignoring case, as with
				// publishUserId above.
				if (mDataObj.optString("customerId").equalsIgnoreCase(DataLoader.getInstance().getCustomerId(this))) {
					if (mDataObj.has("activityStatus") && mDataObj.optString("activityStatus").equalsIgnoreCase("2")) {
						mActivityAttend = ActivityAttend.Activity_Finished;
					} else {
						mActivityAttend = ActivityAttend.Activity_UnFinish;
					}
				} else {
					// isPartict true marks the viewer as already taking part.
					if (mDataObj.has("isPartict") && mDataObj.optBoolean("isPartict")) {
						mActivityAttend = ActivityAttend.Activity_Attended;
					} else {
						mActivityAttend = ActivityAttend.Activity_UnAttend;
					}
				}
			}
			// Applies the state chosen by the branches that did not break out early.
			initActivityAttend();
			break;
		default:
			break;
		}
	}

	/**
	 * Set UI
	 * 
	 * Activity_Invalid, Activity_Finished, Activity_Attended, Activity_UnAttend,
	 * Activity_UnFinish
	 */
	private void initActivityAttend() {
		// Maps mActivityAttend to the participate button's background, label and enabled flag;
		// Invalid and Finished disable it, and the other three leave it clickable for
		// onParticipateClick.
		switch (mActivityAttend) {
		case Activity_Invalid:
			mHeaderView.findViewById(R.id.header_rightview).setBackgroundResource(R.drawable.invite_participate_statu2_bg);
			((TextView) mHeaderView.findViewById(R.id.header_rightview)).setText(getResources().getString(R.string.invite_participate_statu5));
			mHeaderView.findViewById(R.id.header_rightview).setEnabled(false);
			break;
		case Activity_Finished:
			mHeaderView.findViewById(R.id.header_rightview).setBackgroundResource(R.drawable.invite_participate_statu2_bg);
			((TextView) mHeaderView.findViewById(R.id.header_rightview)).setText(getResources().getString(R.string.invite_participate_statu3));
			mHeaderView.findViewById(R.id.header_rightview).setEnabled(false);
			break;
		case Activity_UnFinish:
			mHeaderView.findViewById(R.id.header_rightview).setBackgroundResource(R.drawable.invite_participate_statu2_bg);
			((TextView) mHeaderView.findViewById(R.id.header_rightview)).setText(getResources().getString(R.string.invite_participate_statu4));
			mHeaderView.findViewById(R.id.header_rightview).setEnabled(true);
			break;
		case Activity_Attended:
			mHeaderView.findViewById(R.id.header_rightview).setBackgroundResource(R.drawable.invite_participate_statu2_bg);
			((TextView) mHeaderView.findViewById(R.id.header_rightview)).setText(getResources().getString(R.string.invite_participate_statu2));
			mHeaderView.findViewById(R.id.header_rightview).setEnabled(true);
			break;
		case Activity_UnAttend:
			mHeaderView.findViewById(R.id.header_rightview).setBackgroundResource(R.drawable.invite_participate_statu1_bg);
			((TextView) mHeaderView.findViewById(R.id.header_rightview)).setText(getResources().getString(R.string.invite_participate_statu1));
			mHeaderView.findViewById(R.id.header_rightview).setEnabled(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Init HeaderView
	 */
	private void initHeaderView() {
		// The name comes from nickName when present, else publishNickName.
		mHeaderView = (LinearLayout) LayoutInflater.from(HelpLLyDetailsActivity.this).inflate(R.layout.listcell_detailscomment_header, null);
		((TextView) mHeaderView.findViewById(R.id.header_titleview)).setText(mDataObj.has("nickName") ? mDataObj.optString("nickName") : mDataObj.optString("publishNickName"));
		// The avatar URL is passed through Utils.getResolutionUrl before loading.
		ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mDataObj.optString("avator")), (ImageView) mHeaderView.findViewById(R.id.header_imageview), ImageLoaderConfigs.displayImageOptionsLoading);

		// Add the customEdit view
		mCustomEditview = (CustomEditview) findViewById(R.id.custom_editview);
		// HeaderView custom information
		initCommentType();

	}

	/**
	 * Add FooterView
	 */
	private void addFooterView() {
		// Built once per list; addFooterView passes false so the footer cannot be selected.
		mFooterView = (FrameLayout) LayoutInflater.from(HelpLLyDetailsActivity.this).inflate(R.layout.pullto_footer, null);
		// The animation is the image's background drawable, so the layout must give that image an
		// AnimationDrawable background or this cast fails.
		mFooterViewAnimation = (AnimationDrawable) ((ImageView) mFooterView.findViewById(R.id.pullto_footer_img)).getBackground();
		mListView.addFooterView(mFooterView, null, false);
		// The footer starts hidden, so getView requests no more pages until a first page larger
		// than 3 items arrives.
		hideFooterView();
	}

	/**
	 * Show FooterView and add the animation
	 */
	private void showFooterView() {
		// Showing the footer also means more pages may exist: getView loads the next page only
		// while the footer is visible.
		if (mFooterView != null) {
			for (int i = 0; i < mFooterView.getChildCount(); i++) {
				View view = mFooterView.getChildAt(i);
				view.setVisibility(View.VISIBLE);
			}
			mFooterView.setVisibility(View.VISIBLE);
			// The loading animation runs only while the footer is shown.
			mFooterViewAnimation.start();
		}
	}

	/**
	 * Hide FooterView and add the animation
	 */
	private void hideFooterView() {
		// Children are hidden one by one as well as the footer itself.
		if (mFooterView != null) {
			for (int i = 0; i < mFooterView.getChildCount(); i++) {
				View view = mFooterView.getChildAt(i);
				view.setVisibility(View.GONE);
			}
			mFooterView.setVisibility(View.GONE);
			mFooterViewAnimation.stop();
		}
	}

	/**
	 * To load more comment list
	 */
	private void loadMoreComment() {
		// Set before the request so further binds of the last row do not send it again;
		// taskFinished clears it on success or failure.
		mIsReadMore = true;
		// Only reached from getView on the last row, so the list holds at least one comment here.
		String id = mCommentListArr.optJSONObject(mCommentListArr.length() - 1).optString("commentId");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("direction", "-1");
		// Both anchors are the last loaded commentId; for a last row with commentId "c40" the
		// request asks for comments beyond "c40".
		params.put("startId", id);
		params.put("endId", id);
		params.put("updateTime", "");
		params.put("pageSize", 20);
		params.put("localCount", "");
		switch ((CommentType) getIntent().getSerializableExtra("type")) {
		case Type_Help:
			params.put("favourId", mId);
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FavourCommentList, params, this);
			break;
		case Type_Lly:
			params.put("activityId", mId);
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityCommentList, params, this);
			break;
		default:
			break;
		}
	}

	/**
	 * Set List
	 */
	private void initListView() {
		// The header must exist before addHeaderView and before initCommentType uses
		// mCustomEditview.
		initHeaderView();
		mListView = (ListView) findViewById(R.id.listview);
		// Passing false makes the header unselectable; adapter positions start after it, so
		// getView's position indexes mCommentListArr directly.
		mListView.addHeaderView(mHeaderView, null, false);
		mListView.setAdapter(mListAdapter = new ContentAdapter() {

			@Override
			public int getCount() {
				// A null or empty list gives 0 rows, so only the header shows.
				return (mCommentListArr != null && mCommentListArr.length() > 0) ? mCommentListArr.length() : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Binding the last comment row while the footer is visible starts the next page,
				// unless that page is still on its way. The footer is shown only after a page of
				// more than 3 items, so a short page ends paging.
				if (!mIsReadMore && mFooterView.getVisibility() == View.VISIBLE && position == mCommentListArr.length() - 1) {
					loadMoreComment();
				}
				// A new ReusableCell sets itself as the tag of its view, and the getTag cast below
				// depends on that.
				if (convertView == null) {
					convertView = new ReusableCell(HelpLLyDetailsActivity.this, ReusableCell.PAGE_DETAILS_COMMENT).getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				}
				ReusableCell holder = (ReusableCell) convertView.getTag();
				// Binds the comment and its position; the position is what message 2 later returns
				// as the delete index.
				holder.setData(mCommentListArr.optJSONObject(position), position);
				return convertView;
			}

		});
		addFooterView();
		// Row taps do nothing.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// Dismisses the comment popup when the keyboard closes while mIsPopShown is set.
		mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Root height minus content height; a difference under 100 px counts as keyboard
				// closed, e.g. 1920 - 1900 = 20 closes the popup while 1920 - 1100 = 820 keeps it.
				int heightDiff = mMainLayout.getRootView().getHeight() - mMainLayout.getHeight();
				if (mIsPopShown && (heightDiff < 100)) {
					mIsPopShown = false;
					if (mHelpPopWin != null && mHelpPopWin.isShowing()) {
						mHelpPopWin.dismiss();
					}
				}
			}
		});
	}

	/**
	 * reset the header information (partictCount, activityStatus, isAttend)
	 * 
	 * @param obj
	 */
	private void resetHeaderData(JSONObject obj) {
		// Only results carrying activityId are applied; others leave the header unchanged.
		if (obj != null && obj.has("activityId")) {
			mJoinNum = obj.optInt("partictCount");
			((TextView) mHeaderView.findViewById(R.id.header_num)).setText(String.format(getResources().getString(R.string.details_comment_join_num), mJoinNum + ""));
			// Invalid and Finished states are not re-derived; UnFinish may become Finished, and
			// Attended and UnAttend follow isAttend, e.g. Attended with isAttend false becomes
			// UnAttend.
			switch (mActivityAttend) {
			case Activity_UnFinish:
				mActivityAttend = obj.optString("activityStatus").equalsIgnoreCase("2") ? ActivityAttend.Activity_Finished : ActivityAttend.Activity_UnFinish;
				break;
			case Activity_Attended:
				mActivityAttend = obj.optBoolean("isAttend") ? ActivityAttend.Activity_Attended : ActivityAttend.Activity_UnAttend;
				break;
			case Activity_UnAttend:
				mActivityAttend = obj.optBoolean("isAttend") ? ActivityAttend.Activity_Attended : ActivityAttend.Activity_UnAttend;
				break;
			default:
				break;
			}
			initActivityAttend();
		}
	}

	/**
	 * Participate or unparticipate activity
	 * 
	 * @param v
	 */
	public void onParticipateClick(View v) {
		// Without a connection only a toast is shown and no request starts.
		if (!Utils.isInternetAvaiable(HelpLLyDetailsActivity.this)) {
			Toast.makeText(HelpLLyDetailsActivity.this, getResources().getString(R.string.internet_avaiable_false), Toast.LENGTH_SHORT).show();
		} else {
			// The loading dialog is removed in taskFinished when the participate result arrives.
			showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("activityId", mId);
			switch (mActivityAttend) {
			case Activity_UnFinish:
				mIsAttendActivity = true;
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityDone, params, this);
				break;
			case Activity_Attended:
				mIsAttendActivity = true;
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityAttendDelete, params, this);
				break;
			case Activity_UnAttend:
				boolean isParticLimit = false;
				// A full activity is detected only by equality: with particLimit 10 and 10 joined
				// the toast appears and no request is sent.
				if (mDataObj.has("particLimit") && mDataObj.optInt("particLimit") == mJoinNum) {
					isParticLimit = true;
				} else if (mDataObj.has("objVal7") && mDataObj.optInt("objVal7") == mJoinNum) {
					isParticLimit = true;
				}

				if (isParticLimit) {
					removeDialogCustom();
					Toast.makeText(HelpLLyDetailsActivity.this, getResources().getString(R.string.invite_participate_full), Toast.LENGTH_SHORT).show();
				} else {
					// Flag set so onDestroy can tell listeners about a participate request still
					// in flight.
					mIsAttendActivity = true;
					DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityAttendAdd, params, this);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Add (Favour or Activity) comment interface
	 * 
	 * @param v
	 */
	public void onSendClick(View v) {
		if (!Utils.isInternetAvaiable(HelpLLyDetailsActivity.this)) {
			Toast.makeText(HelpLLyDetailsActivity.this, getResources().getString(R.string.internet_avaiable_false), Toast.LENGTH_SHORT).show();
		} else {
			// The text length check happens before the type is known; more than 300 characters
			// only shows a toast.
			String comment = mCustomEditview.getEditTextNormal().getText().toString();
			if (comment.length() > 300) {
				Toast.makeText(HelpLLyDetailsActivity.this, getResources().getString(R.string.publish_content_up), Toast.LENGTH_SHORT).show();
			} else {
				showDialogCustom(DIALOG_LOADING);
				switch ((CommentType) getIntent().getSerializableExtra("type")) {
				case Type_Help:
					// With a picture chosen the upload runs first and its result triggers the
					// comment add; without one the comment is added directly.
					if (Bimp.drr.size() == 0) {
						startFavourCommentAdd();
					} else {
						startUpload();
					}
					break;
				case Type_Lly:
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("activityId", mId);
					// Lly comments take the bottom editor's text, converted with
					// EmojiUtils.convertToUnicode.
					params.put("comment", EmojiUtils.convertToUnicode(mCustomEditview.getEditTextNormal().getText().toString()));
					DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ActivityCommentAdd, params, this);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Start the first to upload image
	 */
	private void startUpload() {
		// Uploads only the first picked path; the gallery picker is limited to one image.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("imgPath", Bimp.drr.get(0));
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FileUpload, params, this);
	}

	/**
	 * Start to add (Help)
	 */
	private void startFavourCommentAdd() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("favourId", mId);
		// Help comments take their text from the popup editor, so the popup view must already be
		// inflated.
		params.put("comment", EmojiUtils.convertToUnicode(((EditText) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).getText().toString()));
		params.put("isPrivate", mIsPillowTalk);
		// picUrl is null when no picture was uploaded.
		params.put("picUrl", mUploadPicUrl);
		// The uploaded picture goes with this comment only.
		mUploadPicUrl = null;
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FavourCommentAdd, params, this);
	}

	/**
	 * Show Help Send View Comment
	 * 
	 * @param v
	 */

	public void onHintTextClick(final View v) {
		// The hint is disabled for 300 ms so a double tap cannot open two popups.
		v.setEnabled(false);
		// The popup view and all its listeners are set up only on the first call.
		if (mHelpPopView == null) {
			mHelpPopView = ViewGroup.inflate(HelpLLyDetailsActivity.this, R.layout.popupwin_helpdetails, null);
			// A tap on the dimmed area closes the popup and hides the keyboard; the inner main
			// layout swallows its own taps.
			mHelpPopView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Hide Keyboard
					mIsPopShown = false;
					if (mHelpPopWin != null && mHelpPopWin.isShowing()) {
						mHelpPopWin.dismiss();
					}

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow((mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).getWindowToken(), 0);
				}
			});

			// Prevent from responding to other events by accident
			mHelpPopView.findViewById(R.id.popup_helpdetails_main).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}

			});

			// Toggle private comment
			mHelpPopView.findViewById(R.id.popup_helpdetails_oplayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tick icon follows the new value of mIsPillowTalk.
					if (mIsPillowTalk) {
						mHelpPopView.findViewById(R.id.popup_helpdetails_opview).setBackgroundResource(R.drawable.help_option_no);
					} else {
						mHelpPopView.findViewById(R.id.popup_helpdetails_opview).setBackgroundResource(R.drawable.help_option_tick);
					}
					mIsPillowTalk = !mIsPillowTalk;
				}
			});

			// Called the camera
			mHelpPopView.findViewById(R.id.popup_helpdetails_opcamera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// No capture starts once the picture limit is reached.
					if (imgMaxSize()) {
						return;
					}
					mIsPopShown = false;
					// The camera writes straight to this file; the path is kept for
					// onActivityResult and setHelpImg.
					File file = CacheHandler.getCameraImgPath(HelpLLyDetailsActivity.this);
					mCameraPath = file.getAbsolutePath();
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intentFromCapture, Configs.REQUESTCODE_CAMERA);
				}
			});

			// Gallery
			mHelpPopView.findViewById(R.id.popup_helpdetails_opimg).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (imgMaxSize()) {
						return;
					}
					mIsPopShown = false;
					// The gallery may return one image; clearImg resets the limit to 9.
					Bimp.imgMaxSize = 1;
					Intent intent = new Intent(HelpLLyDetailsActivity.this, PhotoAlbumActivity.class);
					startActivityForResult(intent, Configs.REQUESTCODE_IMAGE);
				}
			});

			// Delete pic
			mHelpPopView.findViewById(R.id.popup_helpdetails_imageviewx).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides the preview and clears every picked picture and saved file.
					mHelpPopView.findViewById(R.id.popup_helpdetails_imageviewlayout).setVisibility(View.GONE);
					clearImg();
				}
			});

			mHelpPopView.findViewById(R.id.popup_helpdetails_sendview).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Same checks and order as the Help branch of onSendClick, reading the popup's
					// own editor.
					if (!Utils.isInternetAvaiable(HelpLLyDetailsActivity.this)) {
						Toast.makeText(HelpLLyDetailsActivity.this, getResources().getString(R.string.internet_avaiable_false), Toast.LENGTH_SHORT).show();
					} else {
						String comment = ((EditText) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).getText().toString();
						if (comment.length() > 300) {
							Toast.makeText(HelpLLyDetailsActivity.this, getResources().getString(R.string.publish_content_up), Toast.LENGTH_SHORT).show();
						} else {
							showDialogCustom(DIALOG_LOADING);
							// Bimp.drr holds the picked paths; an empty list means a text-only
							// comment.
							if (Bimp.drr.size() == 0) {
								startFavourCommentAdd();
							} else {
								startUpload();
							}
						}
					}
				}
			});

			// The input EmojiView
			mEmojiView = mHelpPopView.findViewById(R.id.popup_helpdetails_emojiview);

			mEmojiLayout = (LinearLayout) mHelpPopView.findViewById(R.id.custom_emoji_layout);
			mEmojiView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the emoji panel is up, it is hidden and the keyboard shown; otherwise
					// the panel is shown and the keyboard hidden 50 ms later.
					if (mEmojiLayout.isShown()) {
						mEmojiView.setBackgroundResource(R.drawable.btn_expression);
						mEmojiLayout.setVisibility(View.GONE);
						InputMethodManager inputManager = (InputMethodManager) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(mHelpPopView.findViewById(R.id.popup_helpdetails_edittext), 0);
					} else {
						// Cleared so the keyboard closing for the emoji panel does not dismiss the
						// popup.
						mIsPopShown = false;
						mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).requestFocus();
						mEmojiView.setBackgroundResource(R.drawable.btn_keyboard);
						mEmojiLayout.setVisibility(View.VISIBLE);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow((mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).getWindowToken(), 0);
							}
						}, 50);
					}
				}
			});

			mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the editor while the panel is up swaps back to the keyboard and
					// re-arms dismissal after 400 ms.
					if (mEmojiLayout.isShown()) {
						initPopShown();
						mEmojiLayout.setVisibility(View.GONE);
						mEmojiView.setBackgroundResource(R.drawable.btn_expression);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						InputMethodManager inputManager = (InputMethodManager) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Returns false so the editor still handles the touch itself.
					return false;
				}
			});

			mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus hides the emoji panel and re-arms dismissal.
					if (hasFocus) {
						initPopShown();
						mEmojiLayout.setVisibility(View.GONE);
						mEmojiView.setBackgroundResource(R.drawable.btn_expression);
					}
				}
			});

			// Add the TextWatcher to the editText
			((EditText) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Re-evaluates the send button on every text change.
					resetPublicBtn();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// Send starts disabled; resetPublicBtn enables it once there is non-blank text.
			mHelpPopView.findViewById(R.id.popup_helpdetails_sendview).setEnabled(false);
			// Emoji picks are inserted into the popup editor.
			mEmojiFragment = (EmojiView) mHelpPopView.findViewById(R.id.emoji_fragment);
			mEmojiFragment.setEditTextHolder(this, (EditText) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext));
		}
		// Full-screen popup whose background is the dimmed area that closes it.
		mHelpPopWin = new PopupWindow(mHelpPopView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mHelpPopWin.setFocusable(true);
		mHelpPopWin.setOutsideTouchable(true);
		// Black at alpha 130 of 255 dims the screen behind the popup.
		mHelpPopWin.setBackgroundDrawable(new ColorDrawable(Color.argb(130, 0, 0, 0)));
		mHelpPopWin.setAnimationStyle(R.style.FadeShowAnimation);
		// The popup resizes for the keyboard so the editor stays visible.
		mHelpPopWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The keyboard is shown from here and the dismissal flag is armed later.
		mHelpPopWin.showAtLocation(v, Gravity.BOTTOM, 0, 0);

		mHelpPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mIsPopShown = false;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow((mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).getWindowToken(), 0);
			}
		});

		// Reopening always starts with the keyboard, not the emoji panel.
		if (mEmojiLayout != null && mEmojiLayout.isShown()) {
			mEmojiLayout.setVisibility(View.GONE);
			mEmojiView.setBackgroundResource(R.drawable.btn_expression);
		}
		// The activity window pans while the popup window resizes; toggleSoftInput then raises the
		// keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		InputMethodManager inputManager = (InputMethodManager) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// Dismissal on keyboard close is armed only after 400 ms, so layout passes while the
		// keyboard is still opening do not close the popup.
		initPopShown();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * To reset the publish button, compared to the status of input
	 */
	private void resetPublicBtn() {
		// Acts only while the popup is showing.
		if (mHelpPopWin != null && mHelpPopWin.isShowing()) {
			// Only spaces are stripped, so "  " disables send while " a " enables it.
			String temp = ((EditText) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).getText().toString().replaceAll(" ", "");
			if (temp == null || temp.length() == 0) {
				((TextView) mHelpPopView.findViewById(R.id.popup_helpdetails_sendview)).setTextColor(Color.argb(255, 54, 54, 54));
				mHelpPopView.findViewById(R.id.popup_helpdetails_sendview).setBackgroundResource(R.drawable.send_bg_gray);
				mHelpPopView.findViewById(R.id.popup_helpdetails_sendview).setEnabled(false);
			} else {
				((TextView) mHelpPopView.findViewById(R.id.popup_helpdetails_sendview)).setTextColor(Color.argb(255, 241, 241, 241));
				mHelpPopView.findViewById(R.id.popup_helpdetails_sendview).setBackgroundResource(R.drawable.send_bg);
				mHelpPopView.findViewById(R.id.popup_helpdetails_sendview).setEnabled(true);
			}

		}
	}

	/**
	 * Token pic and to limit size
	 * 
	 * @return
	 */
	private boolean imgMaxSize() {
		// True when the bitmap count equals the limit; with limit 1 and one bitmap a toast shows
		// and no picker opens.
		if (Bimp.bmp.size() == Bimp.imgMaxSize) {
			Toast.makeText(HelpLLyDetailsActivity.this, String.format(getResources().getString(R.string.public_posts_pic_9), Bimp.imgMaxSize + ""), Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	private void initPopShown() {
		// Arms mIsPopShown after 400 ms; the camera, gallery and emoji handlers clear it in the
		// meantime.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsPopShown = true;
			}
		}, 400);
	}

	/**
	 * 
	 * Bring up the keyboard
	 */
	private void showSoftKeyBoard() {

		// Reopens the keyboard 200 ms later, but only if the popup is still showing and the emoji
		// panel is hidden.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mHelpPopWin != null && mHelpPopWin.isShowing() && mEmojiLayout != null && !mEmojiLayout.isShown()) {
					mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).requestFocus();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					InputMethodManager inputManager = (InputMethodManager) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}
		}, 200);
	}

	/**
	 * Add the image
	 */
	private void setHelpImg() {
		// A new handler each call; message 1 shows the first decoded bitmap if the popup is still
		// open.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// setBitmap
					// Bimp.bmp.get(0) is shown, so the preview is always the first picked picture.
					if (mHelpPopWin != null && mHelpPopWin.isShowing() && Bimp.bmp.size() > 0) {
						mHelpPopView.findViewById(R.id.popup_helpdetails_imageviewlayout).setVisibility(View.VISIBLE);
						((ImageView) mHelpPopView.findViewById(R.id.popup_helpdetails_imageview)).setImageBitmap(Bimp.bmp.get(0));
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Decoding and saving run off the main thread; only the handler touches views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Bimp.max counts decoded paths and points at the next one, so each call
					// decodes one new path.
					String path = Bimp.drr.get(Bimp.max);
					// The flag is true when the path is this activity's camera file.
					Bitmap bm = Bimp.revitionImageSize(path, (path.equalsIgnoreCase(mCameraPath)));
					Bimp.bmp.add(bm);
					// The saved copy is named by the file's base name, e.g. "/dir/IMG_1.jpg" gives
					// "IMG_1"; a path without "." throws, is printed, and no message is sent.
					String newStr = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
					FileUtils.saveBitmap(bm, "" + newStr);
					// Incremented only after a successful decode and save.
					Bimp.max += 1;
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * delete path
	 */
	private void clearImg() {
		// Resets all static picture state; each list is cleared and also replaced with a new one.
		if (Bimp.drr.size() != 0) {
			Bimp.drr.clear();
			Bimp.drr = new ArrayList<String>();
		}
		if (Bimp.bmp.size() != 0) {
			Bimp.bmp.clear();
			Bimp.bmp = new ArrayList<Bitmap>();
		}

		if (Bimp.base64Arr.size() != 0) {
			Bimp.base64Arr.clear();
			Bimp.base64Arr = new ArrayList<String>();
		}
		// Decoding restarts at index 0 and the limit returns to 9.
		Bimp.max = 0;
		Bimp.imgMaxSize = 9;
		// Also removes the files saved by setHelpImg.
		FileUtils.deleteDir();
	}

	// The Activity result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every return, including a cancel, reopens the keyboard and re-arms dismissal.
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after 200 ms, while mIsPopShown is re-armed only after 600 ms.
		showSoftKeyBoard();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsPopShown = true;
			}
		}, 600);
		switch (requestCode) {
		case Configs.REQUESTCODE_IMAGE:// Album image
			// The album branch adds no path here; setHelpImg decodes Bimp.drr at Bimp.max.
			if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
				setHelpImg();
			}
			break;
		case Configs.REQUESTCODE_CAMERA:// Camera image
			if (resultCode == RESULT_OK) {
				// The camera file is added only while fewer than 9 paths are stored, but decoding
				// runs either way.
				if (Bimp.drr.size() < 9) {
					Bimp.drr.add(mCameraPath);
				}
				setHelpImg();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Tells listeners with message 14 when a participate request had no result yet.
		if (mIsAttendActivity) {
			mIsAttendActivity = false;
			EventManager.getInstance().sendMessage(14, new Object());
		}
		super.onDestroy();
		// Picked pictures do not outlive the screen.
		clearImg();
		// Stops this activity from receiving EventManager messages after it is gone.
		EventManager.getInstance().removeHandlerListenner(mEventHandler);
		((LLSHApplication) getApplication()).removeActivity(this);
	}

	@Override
	public void onCancelMethod() {
		// Cancelling the loading dialog stops only the item fetches.
		super.onCancelMethod();
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_FavourGet);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_ActivityGet);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// Cleared for every task type, not only participate tasks.
		mIsAttendActivity = false;
		// A failed page ends the load-more, so that binding the last row asks for it again.
		if ((type == TaskType.TaskOrMethod_FavourCommentList || type == TaskType.TaskOrMethod_ActivityCommentList)
				&& (result == null || result instanceof Error)) {
			mIsReadMore = false;
		}
		// A null result and an Error both remove the dialog and the header spinner; only an Error
		// also shows its message.
		if (result == null) {
			removeDialogCustom();
			if (mHeaderView != null) {
				mHeaderView.findViewById(R.id.header_comment_progressbar_layout).setVisibility(View.GONE);
			}
		} else if (result instanceof Error) {
			// mHeaderView is still null here when an item fetch fails.
			removeDialogCustom();
			if (mHeaderView != null) {
				mHeaderView.findViewById(R.id.header_comment_progressbar_layout).setVisibility(View.GONE);
			}
			Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			JSONObject obj;
			switch (type) {
			case TaskOrMethod_FileUpload:// Get upload file url
				// The upload result chains into the Help comment add, and the loading dialog stays
				// up until that finishes.
				if (result instanceof JSONObject) {
					obj = (JSONObject) result;
					if (obj != null && obj.has("item")) {
						// item.fileUrl becomes the picture URL of the next Help comment.
						mUploadPicUrl = obj.optJSONObject("item").optString("fileUrl");
						startFavourCommentAdd();
					}
				}
				break;
			case TaskOrMethod_ActivityGet:
				// Both fetch types build the list and then request the first page.
				removeDialogCustom();
				if (result instanceof JSONObject) {
					obj = (JSONObject) result;
					if (obj != null && obj.has("item")) {
						// The fetched item replaces any earlier item data.
						mDataObj = obj.optJSONObject("item");
						initListView();
						loadCommentData();
					}
				}
				break;

			case TaskOrMethod_FavourGet:
				removeDialogCustom();
				if (result instanceof JSONObject) {
					obj = (JSONObject) result;
					if (obj != null && obj.has("item")) {
						mDataObj = obj.optJSONObject("item");
						initListView();
						loadCommentData();
					}
				}
				break;
			case TaskOrMethod_ActivityCommentList:
			case TaskOrMethod_FavourCommentList:
				// The spinner is hidden for any successful comment-list result, even one without
				// "items".
				mHeaderView.findViewById(R.id.header_comment_progressbar_layout).setVisibility(View.GONE);
				if (result instanceof JSONObject) {
					obj = (JSONObject) result;
					if (obj != null && obj.has("items")) {
						JSONArray tmp = obj.optJSONArray("items");
						// A load-more page is appended; a first page replaces the list.
						if (mIsReadMore) {
							mIsReadMore = false;
							// More than 3 items keeps paging open; a page of 3 or fewer hides the
							// footer and stops it.
							if (tmp != null && tmp.length() > 3) {
								showFooterView();
							} else {
								hideFooterView();
							}
							EmojiUtils.replaceEmojiComment(tmp);
							// Emoji are replaced on the new page before it is joined to the list.
							mCommentListArr = DataLoader.getInstance().joinJSONArray(mCommentListArr, tmp);
						} else {
							// A first page always replaces the list, dropping any rows already
							// loaded.
							mCommentListArr = obj.optJSONArray("items");
							EmojiUtils.replaceEmojiComment(mCommentListArr);
							if (mCommentListArr != null && mCommentListArr.length() > 3) {
								showFooterView();
							} else {
								hideFooterView();
							}
						}
						// Rows are filtered on "isDelete" after each page.
						mCommentListArr = Utils.getFiltrData(mCommentListArr, "isDelete");
						if (mListAdapter != null) {
							mListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case TaskOrMethod_ActivityCommentAdd: // After the success of
													// comment (Lly)
			case TaskOrMethod_FavourCommentAdd:// After the success of comment
												// (Help)
				removeDialogCustom();
				// After a successful add the emoji panel is closed and the bottom editor reset,
				// for both types.
				if (mEmojiLayout != null && mEmojiLayout.isShown()) {
					mEmojiLayout.setVisibility(View.GONE);
					mEmojiView.setBackgroundResource(R.drawable.btn_expression);
				}
				// Resets the bottom editor even for Help comments sent from the popup.
				mCustomEditview.resetCustomEditview(HelpLLyDetailsActivity.this);
				if (result instanceof JSONObject) {
					obj = (JSONObject) result;
					if (obj != null && obj.has("item")) {
						try {
							JSONObject tmp;
							// The response's key decides the branch: activityComment sends message
							// 12 with the activity, favourComment sends message 13 with the
							// favour.
							if (obj.optJSONObject("item").has("activityComment")) {
								tmp = obj.optJSONObject("item").optJSONObject("activityComment");
								// Replace emoji
								EmojiUtils.replaceEmojiComment(tmp);
								// An empty list takes the comment at index 0; otherwise
								// insertStacktop builds a list with it on top.
								if (mCommentListArr.length() == 0) {
									mCommentListArr.put(0, tmp);
								} else {
									mCommentListArr = DataLoader.getInstance().insertStacktop(mCommentListArr, tmp);
								}
								// Sends the updated activity to listeners.
								EventManager.getInstance().sendMessage(12, obj.optJSONObject("item").optJSONObject("activity"));
							} else if (obj.optJSONObject("item").has("favourComment")) {
								tmp = obj.optJSONObject("item").optJSONObject("favourComment");
								// Replace emoji
								EmojiUtils.replaceEmojiComment(tmp);
								if (mCommentListArr.length() == 0) {
									mCommentListArr.put(0, tmp);
								} else {
									mCommentListArr = DataLoader.getInstance().insertStacktop(mCommentListArr, tmp);
								}
								EventManager.getInstance().sendMessage(13, obj.optJSONObject("item").optJSONObject("favour"));
								// A Help comment also closes the popup, empties its editor and
								// hides the keyboard.
								if (mHelpPopWin != null && mHelpPopWin.isShowing()) {
									mHelpPopWin.dismiss();
								}
								((EditText) mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).setText("");
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow((mHelpPopView.findViewById(R.id.popup_helpdetails_edittext)).getWindowToken(), 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The whole list is filtered again on "isDelete".
						mCommentListArr = Utils.getFiltrData(mCommentListArr, "isDelete");
						if (mListAdapter != null) {
							mListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case TaskOrMethod_ActivityCommentDelete:// Active delete comment
			case TaskOrMethod_FavourCommentDelete:// After delete comment
				// Intercept data for processing
				removeDialogCustom();
				// Cast without a type check, unlike the other branches.
				JSONObject objDelete = (JSONObject) result;
				if (objDelete != null && objDelete.has("item")) {
					if (mCommentListArr != null) {
						// Removes the row recorded when the delete was offered; the list must not
						// have changed since.
						Utils.removeIndex(mCommentListArr, mDeleteIndex);
						if (mListAdapter != null) {
							mListAdapter.notifyDataSetChanged();
						}
					}
					// Registration Event
					if (objDelete.optJSONObject("item").has("activityComment")) {
						// The deletion is announced with the same message codes as an add.
						EventManager.getInstance().sendMessage(12, objDelete.optJSONObject("item").optJSONObject("activity"));
					} else if (objDelete.optJSONObject("item").has("favourComment")) {
						EventManager.getInstance().sendMessage(13, objDelete.optJSONObject("item").optJSONObject("favour"));
					}
				}
				break;

			// add participants in an activity,
			// Delete participating in the activity,
			// End activity
			case TaskOrMethod_ActivityDone:
			// Finish, join and leave all refresh the header from the returned item and announce it
			// with message 14.
			case TaskOrMethod_ActivityAttendAdd:
			case TaskOrMethod_ActivityAttendDelete:
				removeDialogCustom();
				// Results without "item" only remove the dialog.
				if (result instanceof JSONObject && ((JSONObject) result).has("item")) {
					obj = ((JSONObject) result).optJSONObject("item");
					// resetHeaderData ignores items that carry no activityId.
					resetHeaderData(obj);
					EventManager.getInstance().sendMessage(14, obj);
				}
				break;
			default:
				break;
			}
		}
	}
}
