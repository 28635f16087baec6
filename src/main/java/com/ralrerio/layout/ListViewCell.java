/*
 * Builds list row views for many screen styles and fills each one from JSON or plain values. The
 * constructor inflates a layout chosen by a style id and tags the root view with the cell. setData
 * later binds one item into that same view, branching again on the style, so each style expects
 * its own argument order in the varargs. Click handlers attached during binding read the mJSObj
 * field when clicked and call back into the hosting activity, DataLoader or an optional
 * TickSelectListener. A cell can be bound many times, and each bind rewrites the same child views
 * in place.
 */
package com.ralrerio.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerio.android.HouseholdsActivity;
import com.ralrerio.android.ImageLoaderConfigs;
import com.ralrerio.android.R;
import com.ralrerio.android.RepairActivity;
import com.ralrerio.handler.DefineHandler;
import com.ralrerio.layout.emoji.EmojiTextView;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one inflated row and its style; the row view and the cell point to each other through the
 * view tag.
 */
public class ListViewCell {

	/**
	 * Style ids. The value given to the constructor selects the layout, and the same value selects
	 * the binding branch in setData. Some styles share a layout: the three households group styles
	 * use listviewcell_households_item1, and the two households item styles use
	 * item_customer_list_.
	 */
	public static final int REPAIR = 20000;
	public static final int BULLETIN = 20001;
	public static final int NEIGHBORHOODAPPOINTMENT = 20002;
	public static final int GET_HELP = 20003;
	public static final int MY_COMMUNITY = 20004;
	public static final int MY_MESSAGE = 20005;
	public static final int STEWARD = 20006;
	public static final int NEAR_SHOP_LIST = 20007;
	public static final int PROPERTY_NO_PAY_CATEGORY = 20008;
	public static final int PROPERTY_NO_PAY_HEADER_ITEM = 200091;
	public static final int PROPERTY_NO_PAY_ITEM = 20009;
	public static final int PROPERTY_PAY_HISTORY = 20010;
	public static final int NEAR_SERVICE = 20011;
	public static final int MY_INTEGRAL = 20014;
	public static final int REGISTER_OPTIONS = 20015;
	public static final int HOUSEHOLDS_CUSTOMER_CATEGORY = 20016;
	public static final int HOUSEHOLDS_INVITE_ITEM = 20017;
	public static final int HOUSEHOLDS_VERIFY_CATEGORY = 20018;
	public static final int HOUSEHOLDS_CUSTOMER_ITEM = 200161;
	public static final int HOUSEHOLDS_VERIFY_ITEM = 200181;
	
	/**
	 * Used to inflate layouts, read strings and show dialogs. Some click handlers cast it to
	 * RepairActivity or HouseholdsActivity, so cells of those styles must be built with that
	 * activity as context, or the cast throws ClassCastException on click.
	 */
	private Context mContext;
	/**
	 * Root of the inflated layout. It is typed View, but STEWARD binding casts it to ViewGroup to
	 * reach its child slots.
	 */
	private View mViewGroup;
	/**
	 * Value kept only for callers. Nothing in this class reads it, and setData dispatches on
	 * mCurrentStyle instead.
	 */
	private int mCellType;
	/**
	 * Style id fixed at construction; it decides both the layout and which setData branch runs.
	 */
	private int mCurrentStyle;

	/**
	 * Item of the latest bind. Listeners read this field when clicked rather than a copy, so they
	 * act on the object bound last. The households item handlers also write extra keys into it.
	 */
	private JSONObject mJSObj;
	/**
	 * Array passed to the latest STEWARD bind.
	 */
	private JSONArray mJSArr;
	/**
	 * Optional callback for the tick toggle in PROPERTY_NO_PAY_ITEM rows. It may stay null, and
	 * the tick still flips the selection list.
	 */
	public TickSelectListener mTickSelectListener;

	/**
	 * Layouts are inflated with a null parent, so the root gets no layout params from a container
	 * until something attaches it.
	 */
	public ListViewCell(Context context, int style) {
		mContext = context;
		mCurrentStyle = style;
		switch (style) {
		case REPAIR:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_repair, null);
			break;
		case BULLETIN:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_bulletin, null);
			break;
		case NEIGHBORHOODAPPOINTMENT:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_neighborhood_appointment, null);
			break;
		case GET_HELP:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_get_help, null);
			break;
		case MY_COMMUNITY:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_my_community, null);
			break;
		case MY_MESSAGE:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_my_message, null);
			break;

		case STEWARD:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_steward, null);
			break;

		case NEAR_SHOP_LIST:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_near_shop, null);
			break;
		case PROPERTY_NO_PAY_CATEGORY:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_property_item_header, null);
			break;
		case PROPERTY_NO_PAY_ITEM:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_property_pay, null);
			break;
		case PROPERTY_PAY_HISTORY:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_property_pay_history, null);
			break;
		case NEAR_SERVICE:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_near_service, null);
			break;
		case MY_INTEGRAL:
			mViewGroup = ViewGroup.inflate(mContext, R.layout.listviewcell_my_integral, null);
			break;
		case REGISTER_OPTIONS:
			mViewGroup = ViewGroup.inflate(mContext, R.layout.listviewcell_register_options, null);
			break;
		case HOUSEHOLDS_CUSTOMER_CATEGORY:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_households_item1, null);
			break;
		case HOUSEHOLDS_INVITE_ITEM:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_households_item1, null);
			break;
		case HOUSEHOLDS_VERIFY_CATEGORY:
			mViewGroup = ViewGroup.inflate(context, R.layout.listviewcell_households_item1, null);
			break;
		case HOUSEHOLDS_CUSTOMER_ITEM:
			mViewGroup = ViewGroup.inflate(context, R.layout.item_customer_list_, null);
			break;
		case HOUSEHOLDS_VERIFY_ITEM:
			mViewGroup = ViewGroup.inflate(context, R.layout.item_customer_list_, null);
			break;
		default:
			break;
		}

		// Stores this cell as the view's tag, so code that holds only the view, such as a recycled
		// row, can get the cell back with getTag and bind it again.
		mViewGroup.setTag(this);
	}

	/**
	 * Returns the same view on every call; binding never replaces it.
	 */
	public View getView() {
		return mViewGroup;
	}

	public void setCellType(int type) {
		mCellType = type;
	}

	public int getCellType() {
		return mCellType;
	}

	/**
	 * Binds one item into the row, and the argument shape depends on the style. Most styles take
	 * (position, JSONObject). PROPERTY_NO_PAY_ITEM takes (position, Boolean edit mode, JSONObject,
	 * ArrayList<Boolean> selection). The households styles read the JSONObject at index 2 and
	 * ignore index 1. REGISTER_OPTIONS takes (position, label, optional Boolean). STEWARD takes
	 * (item index, child index, JSONArray, Integer icon size in pixels). PROPERTY_NO_PAY_CATEGORY
	 * takes (position, header value).
	 */
	public void setData(Object... object) {

		// Every style must pass an Integer first, because this cast runs before the switch. The
		// final copy is captured by the click handlers below.
		final int position = (Integer) object[0];

		switch (mCurrentStyle) {
		case REPAIR:
			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {
				// Only the first URL of a comma-separated list is shown, so "a.jpg,b.jpg" gives
				// "a.jpg". A missing picUrl yields "", which splits to a single "" and falls
				// through to the placeholder image.
				String imageUrl = mJSObj.optString("picUrl").split(",")[0];
				if (imageUrl != null && imageUrl.length() != 0) {
					ImageLoader.getInstance().displayImage(imageUrl, (ImageView) mViewGroup.findViewById(R.id.image), ImageLoaderConfigs.displayImageOptions);
				} else {
					((ImageView) mViewGroup.findViewById(R.id.image)).setImageResource(R.drawable.help_add_picture);
				}
				// Looked up once here because both the category block and the status block below
				// set them.
				TextView repairType = (TextView) mViewGroup.findViewById(R.id.repair_type);
				TextView operation = (TextView) mViewGroup.findViewById(R.id.btn_operation);
				
				if (mJSObj.optString("category").equals("1")) {
					// 公共报修
					repairType.setText(mContext.getString(R.string.public_repair));
					repairType.setBackgroundResource(R.drawable.bg_green);
				} else if (mJSObj.optString("category").equals("2")) {
					// 家庭报修
					repairType.setText(mContext.getString(R.string.family_repair));
					repairType.setBackgroundResource(R.drawable.bg_orange);
				} else if(mJSObj.optString("category").equals("3")){
					// 投诉
					repairType.setText(mContext.getString(R.string.repair_feedback));
					repairType.setBackgroundResource(R.drawable.bg_feedback);
				}
				
				// 表情的处理
				((EmojiTextView) mViewGroup.findViewById(R.id.context)).setEmojiText(mJSObj.optString("content"));

				// 获取报修时间
				if (mJSObj.has("createTime") && mJSObj.optString("createTime") != null) {
					// Converted with Configs.DateFormatYMD. When createTime is absent the date
					// view is left as it was.
					String repairTime = Utils.getStandardTime(mJSObj.optString("createTime"), Configs.DateFormatYMD);
					((TextView) mViewGroup.findViewById(R.id.repair_data)).setText(repairTime);
				}
				
				// 显示报修状态
				TextView repairStatus = ((TextView) mViewGroup.findViewById(R.id.repair_status));
				// Codes "1" to "5" map to repair_status1 to repair_status5; any other code leaves
				// the status text unchanged.
				String status = mJSObj.optString("status");
				if (status.equals("1")) {
					repairStatus.setText(mContext.getString(R.string.repair_status1));
				} else if (status.equals("2")) {
					repairStatus.setText(mContext.getString(R.string.repair_status2));
				} else if (status.equals("3")) {
					repairStatus.setText(mContext.getString(R.string.repair_status3));
				} else if (status.equals("4")) {
					repairStatus.setText(mContext.getString(R.string.repair_status4));
				} else if (status.equals("5")) {
					repairStatus.setText(mContext.getString(R.string.repair_status5));
				}
				
				// Open requests ("1", "2", "3") get an active grey cancel button, whose label uses
				// the feedback wording when category is "3". Statuses "4" and "5" show their
				// status text in a lighter color on a framed background.
				if (status.equals("1") || status.equals("2") || status.equals("3")) {
					if (mJSObj.optString("category").equals("3")) {
						operation.setText(mContext.getString(R.string.cancel_feedback));
					} else {
						operation.setText(mContext.getString(R.string.cancel_repair));
					}
					operation.setTextColor(Color.rgb(95, 95, 95));
					operation.setBackgroundResource(R.drawable.grey_btn_selector);
				} else if (status.equals("4")) {
					operation.setText(mContext.getString(R.string.repair_status4));
					operation.setTextColor(Color.rgb(195, 195, 195));
					operation.setBackgroundResource(R.drawable.frame_black);
				} else if (status.equals("5")){
					operation.setText(mContext.getString(R.string.repair_status5));
					operation.setTextColor(Color.rgb(195, 195, 195));
					operation.setBackgroundResource(R.drawable.frame_black);
				}
				// Statuses "4" and "5" remove the listener. Every other value, including unknown
				// values, keeps the cancel dialog attached.
				if (status.equals("4") || status.equals("5")) {
					operation.setOnClickListener(null);
				} else {
					operation.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Both branches open a confirm dialog that calls RepairActivity.cancel
							// with the same serviceId; only the message differs. The negative
							// button has a null listener, so it just closes the dialog.
							if (mJSObj.optString("category").equals("3")) {
								// 取消投诉
								new AlertDialog.Builder(mContext)
							    .setMessage(R.string.feedback_confirm_cancel)
							    .setNegativeButton(R.string.repair_no, null)
							    .setPositiveButton(R.string.repair_yes, new DialogInterface.OnClickListener() {        
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	((RepairActivity)mContext).cancel(mJSObj.optString("serviceId"));
							        }
							    }).show();
							} else {
								// 取消报修
								new AlertDialog.Builder(mContext)
							    .setMessage(R.string.repair_confirm_cancel)
							    .setNegativeButton(R.string.repair_no, null)
							    .setPositiveButton(R.string.repair_yes, new DialogInterface.OnClickListener() {        
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	((RepairActivity)mContext).cancel(mJSObj.optString("serviceId"));
							        }
							    }).show();
							}
						}
					});
				}
				
				// The status button is rebound on every bind whatever the status, always with the
				// same label.
				TextView statusBtn = (TextView) mViewGroup.findViewById(R.id.btn_status);
				statusBtn.setText(mContext.getString(R.string.check_status));
				statusBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flag is set when category is "3". It goes to
						// RepairActivity.startDetailActivity with the captured position and a
						// fixed 1.
						boolean isFeedBack = false;
						if (mJSObj.optString("category").equalsIgnoreCase("3")) {
							isFeedBack = true;
						}
						((RepairActivity) mContext).startDetailActivity(position, 1, isFeedBack);
					}
				});
			}
			break;
		
		case BULLETIN:

			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {
				TextView title = (TextView) mViewGroup.findViewById(R.id.new_title);
				title.setText(mJSObj.optString("title"));
				TextView readPoint = (TextView) mViewGroup.findViewById(R.id.new_point);
				// A missing isRead counts as read, so items without the key show no dot.
				boolean bulletinIsRead = true;
				if (mJSObj.has("isRead")) {
					bulletinIsRead = mJSObj.optBoolean("isRead");
				}

				// Read items get the darker title (39,39,39) and an INVISIBLE dot, which still
				// takes its layout space. Unread items get the lighter title (141,141,141) and a
				// visible dot.
				if (bulletinIsRead) {
					title.setTextColor(Color.rgb(39, 39, 39));
					readPoint.setVisibility(View.INVISIBLE);
				} else {
					title.setTextColor(Color.rgb(141, 141, 141));
					readPoint.setVisibility(View.VISIBLE);
				}

				// Categories "1" and "2" pick the two notice icons; other values leave the
				// previous background.
				String bulletinType = mJSObj.optString("category");

				TextView typeView = (TextView) mViewGroup.findViewById(R.id.new_type);
				if (bulletinType.equals("1")) {
					// 一般通知
					typeView.setBackgroundResource(R.drawable.icon_propertynotice);
				} else if (bulletinType.equals("2")) {
					// 活动
					typeView.setBackgroundResource(R.drawable.icon_actnotice);
				}
				TextView content = (TextView) mViewGroup.findViewById(R.id.new_content);
				// The content view shows the publish time, formatted with
				// Configs.DateFormatYMDHMS, rather than body text.
				content.setText(Utils.getStandardTime(mJSObj.optString("publishTime"), Configs.DateFormatYMDHMS));
			}

			break;
		case NEIGHBORHOODAPPOINTMENT:

			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {
				((TextView) mViewGroup.findViewById(R.id.appointment_title)).setText(mJSObj.optString("title"));
				TextView address = (TextView) mViewGroup.findViewById(R.id.appointment_address);
				// Each format string here takes one argument. Values are passed as the strings
				// received, so a missing key formats as an empty string.
				address.setText(String.format(mContext.getString(R.string.neighborhood_address), mJSObj.optString("address")));
				((TextView) mViewGroup.findViewById(R.id.appointment_date)).setText(String.format(mContext.getString(R.string.neighborhood_date),
						Utils.getStandardTime(mJSObj.optString("activityTime"), Configs.DateFormatYMDHM)));

				TextView num = (TextView) mViewGroup.findViewById(R.id.appointment_num);
				num.setText(String.format(mContext.getString(R.string.neighborhood_involved), mJSObj.optString("partictCount")));

				TextView comments = (TextView) mViewGroup.findViewById(R.id.appointment_comments);
				comments.setText(String.format(mContext.getString(R.string.neighborhood_comments), mJSObj.optString("commentCount")));

				// optBoolean yields false for a missing or non-boolean isHot, which hides the
				// badge.
				mViewGroup.findViewById(R.id.is_hot).setVisibility(mJSObj.optBoolean("isHot")? View.VISIBLE : View.GONE);
			}
			break;
		case GET_HELP: {
			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {

				((TextView) mViewGroup.findViewById(R.id.user_name)).setText(mJSObj.optString("nickName"));

				((EmojiTextView) mViewGroup.findViewById(R.id.content)).setEmojiText(mJSObj.optString("content"));

				((TextView) mViewGroup.findViewById(R.id.update_time)).setText(Utils.friendlyTime(mContext, mJSObj.optString("createTime")));

				((TextView) mViewGroup.findViewById(R.id.reply_count)).setText(String.format(mContext.getString(R.string.num_of_reply), mJSObj.optString("commentCount")));
				
				// The name and the head area both open the same user newsfeed lookup, keyed by
				// nickName and customerId read at click time.
				mViewGroup.findViewById(R.id.user_name).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DataLoader.getInstance().getUserNewsfeedList(mContext, mJSObj.optString("nickName"), mJSObj.optString("customerId"));
					}
				});
				mViewGroup.findViewById(R.id.layout_head).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DataLoader.getInstance().getUserNewsfeedList(mContext, mJSObj.optString("nickName"), mJSObj.optString("customerId"));
					}
				});
				// The avatar URL goes through Utils.getResolutionUrl before loading, with the Bg
				// display options rather than the default ones.
				ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("avator")), (ImageView) mViewGroup.findViewById(R.id.user_head), ImageLoaderConfigs.displayImageOptionsBg);
			}
			break;
		}
		case MY_MESSAGE: {
			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {

				ImageView userImage = (ImageView) mViewGroup.findViewById(R.id.user_image);
				RelativeLayout interactionLayout = (RelativeLayout) mViewGroup.findViewById(R.id.interaction_layout);
				TextView user = (TextView)mViewGroup.findViewById(R.id.user);
				TextView oprationType = (TextView) mViewGroup.findViewById(R.id.opration_type);
				
				// The sender row and the summary title are hidden first, and only the notifyType
				// branches below turn them back on. A type without a branch shows just the date
				// and the read dot.
				interactionLayout.setVisibility(View.GONE);
				
				mViewGroup.findViewById(R.id.title).setVisibility(View.GONE);
				
				// The dot shows unless isRead is true; a missing key counts as unread.
				mViewGroup.findViewById(R.id.red_point).setVisibility(mJSObj.optBoolean("isRead")? View.GONE : View.VISIBLE);
				((TextView) mViewGroup.findViewById(R.id.date)).setText(Utils.friendlyTime(mContext, mJSObj.optString("createTime")));
				
				// notifyType must hold a decimal integer. Integer.parseInt throws
				// NumberFormatException on "" or other text, and the rest of this bind then does
				// not run. The value is final so both click handlers can capture it.
				final int msgType = Integer.parseInt(mJSObj.optString("notifyType"));
				
				// Tapping the name or the head opens the sender's newsfeed only for types 3, 4,
				// 11, 12, 13, 21, 22, 51, 52 and 53. For every other type, 23 included, the tap
				// does nothing. Both handlers hold the same list and must be changed together.
				user.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switch (msgType) {
							case 3:
							case 4:
							case 11:
							case 12:
							case 13:
							case 21:
							case 22:
							case 51:
							case 52:
							case 53:
								DataLoader.getInstance().getUserNewsfeedList(mContext, mJSObj.optString("fromNickName"), mJSObj.optString("fromCustomerId"));
								break;
							default:
								break;
						}
					}
				});
				mViewGroup.findViewById(R.id.layout_head).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switch (msgType) {
							case 3:
							case 4:
							case 11:
							case 12:
							case 13:
							case 21:
							case 22:
							case 51:
							case 52:
							case 53:
								DataLoader.getInstance().getUserNewsfeedList(mContext, mJSObj.optString("fromNickName"), mJSObj.optString("fromCustomerId"));
								break;
							default:
								break;
						}
					}
				});
				
				// Types 3, 4, 11, 12, 13, 21, 22 and 23 show the sender's avatar, name and an
				// action label. Type 6 shows the property notice icon. Types 7, 51, 52, 53, 81, 82
				// and 83 show the information icon with the sender row hidden. Summary text goes
				// through EmojiUtils.convertToTag before display.
				switch (msgType) {
				case 3:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.commented_you));
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 4:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.replied_yout));
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 6:
					userImage.setImageResource(R.drawable.icon_propertynotice);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 7:
					userImage.setImageResource(R.drawable.information_inform);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 11:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.commented_you));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					break;
					
				case 12:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.praised_yout));
					
					// Type 12 is the only sender type that keeps the summary title hidden.
					mViewGroup.findViewById(R.id.title).setVisibility(View.GONE);
					break;
					
				case 13:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.replied_yout));
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 21:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.my_msg_notify_type21));
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 22:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.replied_yout));
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 23:
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("fromAvator")), userImage, ImageLoaderConfigs.displayImageOptionsBg);
					interactionLayout.setVisibility(View.VISIBLE);
					user.setText(mJSObj.optString("fromNickName"));
					oprationType.setText(mContext.getString(R.string.activity_cancel));
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 51:
					userImage.setImageResource(R.drawable.information_inform);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 52:
					userImage.setImageResource(R.drawable.information_inform);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 53:
					userImage.setImageResource(R.drawable.information_inform);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 81:
					userImage.setImageResource(R.drawable.information_inform);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 82:
					userImage.setImageResource(R.drawable.information_inform);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
					
				case 83:
					userImage.setImageResource(R.drawable.information_inform);
					interactionLayout.setVisibility(View.GONE);
					
					((EmojiTextView) mViewGroup.findViewById(R.id.title)).setEmojiText(EmojiUtils.convertToTag(mJSObj.optString("notifySummary")));
					mViewGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
					break;
				}
			}
			break;
		}
		case STEWARD:

			// Here object[0] is the index into the array and object[1] the child slot inside the
			// root, so one root can hold several items bound by separate calls.
			final int index = (Integer) object[0];
			int positions = (Integer) object[1];
			mJSArr = (JSONArray) object[2];

			// optJSONObject returns null for an index past the end of the array, which leaves the
			// slot blank.
			final JSONObject obj = mJSArr.optJSONObject(index);
			// The child slot must exist, because getChildAt returns null for an index outside the
			// root's children.
			View v = ((ViewGroup) mViewGroup).getChildAt(positions);

			// The slot is hidden and disabled first, so an empty slot stays blank and cannot be
			// clicked. A present item enables and shows it again below.
			v.findViewById(R.id.image).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.title).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.msg_view).setVisibility(View.INVISIBLE);
			v.setEnabled(false);

			if (obj != null) {
				v.setEnabled(true);
				v.findViewById(R.id.title).setVisibility(View.VISIBLE);
				v.findViewById(R.id.image).setVisibility(View.VISIBLE);
				v.findViewById(R.id.msg_view).setVisibility(View.VISIBLE);
				// Each bind attaches a new listener capturing this item, so the slot opens the
				// item it currently shows through DataLoader.onEntryType.
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DataLoader.getInstance().onEntryType(mContext, obj);
					}

				});
				
				// The message marker is shown unless DefineHandler reports 0 for the item's
				// iconId.
				if (DefineHandler.getMsgNotifyType(mContext, obj.optString("iconId")) == 0) {
					v.findViewById(R.id.msg_view).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.msg_view).setVisibility(View.VISIBLE);
				}

				// The existing layout params object is edited in place. object[3] gives one pixel
				// size for both width and height, so the icon is square.
				ViewGroup.LayoutParams mLayoutParams = v.findViewById(R.id.image).getLayoutParams();
				mLayoutParams.width = (Integer) object[3];
				mLayoutParams.height = (Integer) object[3];

				ImageLoader.getInstance().displayImage(obj.optString("iconUrl"), (ImageView) v.findViewById(R.id.image),
						ImageLoaderConfigs.displayImageOptions);
				((TextView) v.findViewById(R.id.title)).setText(obj.optString("title"));
			}
			break;
		
		case NEAR_SHOP_LIST:
			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {
				// The call button passes the telephone value, read at click time, to
				// Utils.showConfirmCallDialog.
				mViewGroup.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.showConfirmCallDialog(mContext, mJSObj.optString("telephone"));
					}
				});
				String shopImageUrl = mJSObj.optString("picUrl");
				// An empty picUrl uses the placeholder drawable instead of loading.
				if (shopImageUrl != null && shopImageUrl.length() != 0) {
					ImageLoader.getInstance().displayImage(mJSObj.optString("picUrl"), (ImageView) mViewGroup.findViewById(R.id.image),
						ImageLoaderConfigs.displayImageOptions);
				} else {
					((ImageView) mViewGroup.findViewById(R.id.image)).setImageResource(R.drawable.help_add_picture);
				}
				
				TextView shopName = (TextView)mViewGroup.findViewById(R.id.shop_name);
				shopName.setText(mJSObj.optString("merchantName"));
				
				TextView shopPhone = (TextView)mViewGroup.findViewById(R.id.shop_phone);
				shopPhone.setText(String.format(mContext.getString(R.string.near_phone), mJSObj.optString("telephone")));
				
				TextView shopAddress = (TextView)mViewGroup.findViewById(R.id.shop_address);
				shopAddress.setText(mJSObj.optString("address"));
					
			}
			break;
		case PROPERTY_NO_PAY_CATEGORY:
			// A null value leaves the previous header text.
			if (object[1] != null) {
				// The value is turned into text and needs at least six characters. Characters one
				// to four come before the year label and characters five and six before the month
				// label, so "abcdef" becomes "abcd", year label, "ef", month label. A shorter
				// value makes substring throw StringIndexOutOfBoundsException.
				String headerDateStr = object[1] + "";
				headerDateStr = headerDateStr.substring(0, 4)+
								mContext.getString(R.string.property_year) + 
								headerDateStr.substring(4, 6) + 
								mContext.getString(R.string.property_month);
				((TextView)mViewGroup.findViewById(R.id.header)).setText(headerDateStr);
			}
			break;
		case PROPERTY_NO_PAY_ITEM:
			mJSObj = (JSONObject) object[2];
			if (mJSObj != null) {
				// Edit mode shows the tick column and hides anchor1; outside edit mode it is the
				// other way round.
				boolean isEdit = (Boolean) object[1];
				final FrameLayout tickLayout = (FrameLayout) mViewGroup.findViewById(R.id.option_tick_layout); 
				final TextView payType = (TextView)mViewGroup.findViewById(R.id.pay_style);
				final TextView yuan = (TextView)mViewGroup.findViewById(R.id.pay_count);
				final TextView payCycle = (TextView)mViewGroup.findViewById(R.id.pay_cycle);
				final TextView anchor = (TextView)mViewGroup.findViewById(R.id.anchor2);
				
				mViewGroup.findViewById(R.id.anchor1).setVisibility(isEdit? View.GONE : View.VISIBLE);
				
				final TextView optionTick = (TextView) mViewGroup.findViewById(R.id.option_tick);
				
				// The selection list belongs to the caller and is shared by all rows. It must have
				// an entry at position, and the click below changes it in place.
				final ArrayList<Boolean> select = (ArrayList<Boolean>) object[3];
				
				optionTick.setBackgroundResource(
						select.get(position) ? 
							R.drawable.list_option_tick 
							: R.drawable.list_option_no);
				
				// The tick area is 43 by 48 dp, centred vertically and left-aligned with the tick
				// view. New params are set on each bind.
				RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(Utils.dipToPixels(mContext, 43), Utils.dipToPixels(mContext, 48));
				tickParams.addRule(RelativeLayout.CENTER_VERTICAL);
				tickParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.option_tick);
				tickLayout.setLayoutParams(tickParams);
				tickLayout.setVisibility(isEdit? View.VISIBLE : View.GONE);
				tickLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The drawable is chosen from the negated current value before the list is
						// flipped, so it already shows the new state. The listener then receives
						// the flipped value.
						optionTick.setBackgroundResource(
								!select.get(position) ? 
									R.drawable.list_option_tick 
									: R.drawable.list_option_no);
						select.set(position, !select.get(position));
						if (mTickSelectListener != null) {
							mTickSelectListener.tickSelect(position, select.get(position));
						}
					}
				});
				
				// A zero-width anchor pinned to the right edge. In edit mode its right margin is
				// -33 dp, moving it 33 dp past the edge; otherwise the margin is 0.
				RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams(Utils.dipToPixels(mContext, 0), RelativeLayout.LayoutParams.MATCH_PARENT);
				anchorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				anchorParams.rightMargin = Utils.dipToPixels(mContext, isEdit? -33 : 0);
				anchor.setLayoutParams(anchorParams);
				
				payType.setText(mJSObj.optString("name"));
				// Amount and period are passed to format strings as the strings received.
				yuan.setText(String.format(mContext.getString(R.string.yuan), mJSObj.optString("billingAmount")));
				payCycle.setText(String.format(mContext.getString(R.string.property_pay_cycle), mJSObj.optString("billPeriod")));
			}
			break;
		case PROPERTY_PAY_HISTORY:
			// Payment history uses the same fields as unpaid items, plus updateTime formatted with
			// Configs.DateFormatYMD.
			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {
				((TextView)mViewGroup.findViewById(R.id.pay_style)).setText(mJSObj.optString("name"));
				((TextView)mViewGroup.findViewById(R.id.pay_count)).setText(String.format(mContext.getString(R.string.yuan), mJSObj.optString("billingAmount")));
				((TextView)mViewGroup.findViewById(R.id.pay_cycle)).setText(String.format(mContext.getString(R.string.property_pay_cycle), mJSObj.optString("billPeriod")));
				((TextView)mViewGroup.findViewById(R.id.pay_date)).setText(String.format(mContext.getString(R.string.property_pay_date), Utils.getStandardTime(mJSObj.optString("updateTime"), Configs.DateFormatYMD)));
			}
			break;
		case NEAR_SERVICE:
			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {
				ImageLoader.getInstance().displayImage(mJSObj.optString("picUrl"), (ImageView) mViewGroup.findViewById(R.id.item_image),
						ImageLoaderConfigs.displayImageOptions);
				
				((TextView)mViewGroup.findViewById(R.id.item_title)).setText(mJSObj.optString("categoryName"));
			}
			break;
		case MY_INTEGRAL:
			mJSObj = (JSONObject) object[1];
			if (mJSObj != null) {
				((TextView)mViewGroup.findViewById(R.id.integral_type)).setText(mJSObj.optString("ruleName"));
				((TextView)mViewGroup.findViewById(R.id.integral_date)).setText(Utils.getStandardTime(mJSObj.optString("updateTime"), Configs.DateFormatYMD));
				((TextView)mViewGroup.findViewById(R.id.integral_count)).setText(mJSObj.optString("points"));
				// A points string starting with "-", such as "-20", gets the 0xff023d color.
				// Anything else, such as "15" or an empty string, gets 0x848484. Only the first
				// character is checked.
				if (mJSObj.optString("points").startsWith("-")) {
					((TextView)mViewGroup.findViewById(R.id.integral_count)).setTextColor(Color.rgb(0xff, 0x02, 0x3d));
				}
				else {
					((TextView)mViewGroup.findViewById(R.id.integral_count)).setTextColor(Color.rgb(0x84, 0x84, 0x84));
				}
			}
			break;
		// object[1] must be non-null because toString is called on it.
		case REGISTER_OPTIONS:
			((TextView)mViewGroup.findViewById(R.id.options_name)).setText(object[1].toString());
			
			// The arrow changes only when a non-null third argument is given: true hides it, false
			// shows it. With two arguments it keeps its previous visibility.
			if (object.length > 2 && object[2] != null) {
				boolean isEnd = (Boolean) object[2];
				if (isEnd) {
					mViewGroup.findViewById(R.id.right_arrow).setVisibility(View.GONE);
				}
				else {
					mViewGroup.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
				}
			}
			
			break;
		case HOUSEHOLDS_CUSTOMER_CATEGORY:
			// The three households group styles show only the property description, taken from the
			// object at index 2.
			mJSObj = (JSONObject) object[2];
			if (mJSObj != null) {
				TextView des1 = (TextView) mViewGroup.findViewById(R.id.property_desc);
				des1.setText(mJSObj.optString("propertyDesc"));
				// Setting a null click listener removes any earlier one. On Android this call also
				// marks the view clickable, so taps on the description are taken by it instead of
				// passing to the row.
				des1.setOnClickListener(null);
			}
			break;
		case HOUSEHOLDS_INVITE_ITEM:
			mJSObj = (JSONObject) object[2];
			if (mJSObj != null) {
				
				TextView des2 = (TextView) mViewGroup.findViewById(R.id.property_desc);
				des2.setText(mJSObj.optString("propertyDesc"));
				des2.setOnClickListener(null);
				
				// Holds one object per invite code. optJSONArray returns null when the key is
				// missing or not an array, which gives no rows.
				final JSONArray inviteCodes = mJSObj.optJSONArray("inviteCodes");
				LinearLayout itemsLayout = (LinearLayout) mViewGroup.findViewById(R.id.items_layout);
				// Clear rows from any earlier binding before adding new ones so a rebind does
				// not duplicate them or keep another property's codes.
				itemsLayout.removeAllViews();
				if (inviteCodes != null && inviteCodes.length() > 0) {
					
					// A new row is inflated for each code on each bind. The loop index is copied
					// to a final local so the click handler can capture it.
					for (int i=0; i<inviteCodes.length(); i++) {
						
						final int tempI = i;
						
						RelativeLayout item = (RelativeLayout) ViewGroup.inflate(mContext, R.layout.item_customer_list_, null);
						
						((TextView)item.findViewById(R.id.user_name)).setText(inviteCodes.optJSONObject(i).optString("inviteCode"));
						
						TextView useStatus = (TextView)item.findViewById(R.id.use_status);
						// A useStatus of "1" marks a used code, and the row shows the user's
						// fullName in grey with an arrow. Any other value shows the house_no_use
						// text in a darker color with no arrow.
						if (inviteCodes.optJSONObject(i).optString("useStatus").equalsIgnoreCase("1")) {
							useStatus.setText(inviteCodes.optJSONObject(i).optString("fullName"));
							useStatus.setTextColor(Color.argb(0xFF, 0x84, 0x84, 0x84));
							item.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
						}
						else {
							useStatus.setText(mContext.getString(R.string.house_no_use));
							useStatus.setTextColor(Color.rgb(0x37, 0x37, 0x37));
							item.findViewById(R.id.arrow).setVisibility(View.GONE);
						}
						
						// The click reads the code again at click time and acts only on used
						// codes. It writes propertyDesc into that code object inside the array,
						// then passes it to HouseholdsActivity.oprationInviteCheck. A
						// JSONException from put is printed, and the call still proceeds.
						item.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (inviteCodes.optJSONObject(tempI).optString("useStatus").equalsIgnoreCase("1")) {
									JSONObject inviteObj = inviteCodes.optJSONObject(tempI);
									try {
										inviteObj.put("propertyDesc", mJSObj.optString("propertyDesc"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									((HouseholdsActivity)mContext).oprationInviteCheck(inviteObj);
								}
								
							}
						});
						
						itemsLayout.addView(item);
					}
				}
			}
			break;
		case HOUSEHOLDS_VERIFY_CATEGORY:
			mJSObj = (JSONObject) object[2];
			if (mJSObj != null) {
				TextView des3 = (TextView) mViewGroup.findViewById(R.id.property_desc);
				des3.setText(mJSObj.optString("propertyDesc"));
				des3.setOnClickListener(null);
			}
			break;
		case HOUSEHOLDS_CUSTOMER_ITEM:
			mJSObj = (JSONObject) object[2];
			if (mJSObj != null) {
				((TextView)mViewGroup.findViewById(R.id.user_name)).setText(mJSObj.optString("fullName"));
					
				// The whole row is clickable. On click the property for group 0 at this row's
				// position is fetched from HouseholdsActivity. If found, its propertyDesc and
				// propertyId are written into the bound object, and the object goes to
				// oprationDelete either way.
				mViewGroup.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 点击了删除按钮
						HouseholdsActivity activity = (HouseholdsActivity)mContext;
						JSONObject property = activity.getProperty(0, position);
						if (property != null) {
							try {
								mJSObj.put("propertyDesc", property.optString("propertyDesc"));
								mJSObj.put("propertyId", property.optString("propertyId"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						activity.oprationDelete(mJSObj);
					}
				});
			}
			break;
		case HOUSEHOLDS_VERIFY_ITEM:
			// object[2] must be a non-null JSONObject for this style.
			mJSObj = (JSONObject) object[2];
				((TextView)mViewGroup.findViewById(R.id.user_name)).setText(mJSObj.optString("fullName"));
				
				// On click the property for group 1 at this row's position supplies propertyDesc.
				// That value is copied into the bound object before it goes to
				// HouseholdsActivity.oprationVerify.
				mViewGroup.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 点击了审核按钮
						HouseholdsActivity activity = (HouseholdsActivity)mContext;
						JSONObject property = activity.getProperty(1, position);
						try {
							mJSObj.put("propertyDesc", property.optString("propertyDesc"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						activity.oprationVerify(mJSObj);
					}
				});
			break;
		default:
			break;
		}

	}

	/**
	 * Replaces any earlier listener. Passing null stops notifications, while the tick still
	 * toggles the list.
	 */
	public void setTickSelectListener(TickSelectListener l) {
		mTickSelectListener = l;
	}
	
	/**
	 * Notified after a tick toggle with the row position and its new selection state.
	 */
	public interface TickSelectListener {
		public void tickSelect(int position, boolean isSelected);
	}
}
