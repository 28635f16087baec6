/*
 * Builds and rebinds reusable list and header cells for several screens. The constructor picks a
 * layout by a style code and inflates it once, and setData fills that same view from a JSONObject
 * or a string each time the cell is reused. The style fixed at construction drives both switches,
 * so a cell never changes layout. For news rows, setData also shows one of four sub-layouts by
 * category, sizes a picture grid, and wires click listeners. These open detail screens, toggle ids
 * in a caller-supplied selection list, or record likes through DBManager and EventManager. Comment
 * rows build spannable text whose names are TouchableSpans opening that user's newsfeed, and
 * fields such as mJSObj and mNewfeedPicUrlArr hold the last bound row for listeners to read when
 * clicked.
 */
package com.ralrerio.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerio.android.HelpLLyDetailsActivity;
import com.ralrerio.android.ImageLoaderConfigs;
import com.ralrerio.android.NewsfeedDetailsActivity;
import com.ralrerio.android.PublishFmarketEditActivity;
import com.ralrerio.android.R;
import com.ralrerio.android.UserNewsfeedActivity;
import com.ralrerio.db.DBManager;
import com.ralrerio.handler.DefineHandler;
import com.ralrerio.layout.emoji.EmojiTextView;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.layout.photoview.PhotoViewer;
import com.ralrerio.model.CommentType;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * comments、listcell_news(fresh、invite..)...
 */
@SuppressLint("InflateParams")
public class ReusableCell {

	/**
	 * 底部弹出窗口
	 */
	public static final int PAGE_POPUPWIN_MAINNAVBAR = 10000;
	
	/**
	 * 首页Header
	 */
	public static final int PAGE_HOMEPAGE_HEADER_GALLERYCELL = 10001;
	
	/**
	 * 现时、联联有，邻里无
	 */
	public static final int PAGE_LISTCELL_NEWS = 10002;
	
	/**
	 * 现时评论、邻里无
	 */
	public static final int PAGE_FRESH_COMMENT = 10003;
	/**
	 * Comment rows on a details screen; inflated and bound exactly like PAGE_FRESH_COMMENT,
	 * sharing its layout and its setData branch.
	 */
	public static final int PAGE_DETAILS_COMMENT = 10004;

	/**
	 * 楼盘指南列表
	 */
	public static final int PAGE_PropertyGuide = 10005;
	
	/**
	 * 楼盘列表
	 */
	public static final int PAGE_HouseProperty = 10006;
	
	/**
	 * 添加楼盘列表
	 */
	public static final int PAGE_HousePropertyAdd = 10007;
	
	/**
	 * Used for inflating, resources and starting activities; for PAGE_LISTCELL_NEWS the
	 * constructor casts it to Activity, so that style needs an Activity context.
	 */
	private Context mContext;
	/**
	 * Root view inflated once in the constructor and reused by every setData call; all
	 * findViewById lookups search under it.
	 */
	private View mViewGroup;
	/**
	 * Must be one of the PAGE_ constants: any other value leaves mViewGroup unassigned, and the
	 * constructor's setTag call then throws a NullPointerException.
	 */
	private int mCurrentStyle;
		
	/**
	 * Width in pixels available to the news picture grid, computed in the constructor for
	 * PAGE_LISTCELL_NEWS and left at 0 for other styles; grid widths and multi-column cell heights
	 * derive from it.
	 */
	private int mGridWidth = 0;
	/**
	 * Column count of the news picture grid, rewritten on each bind; the grid adapter's getView
	 * reads it while sizing cells, so it is set before setAdapter.
	 */
	private int mNumColumns = 3;
	/**
	 * Row data from the latest setData call; anonymous click listeners read this field when
	 * clicked, so they act on whatever row is bound at that moment.
	 */
	private JSONObject mJSObj;
	
	public ReusableCell(Context context, int currentStyle) {
		this.mContext = context;
		this.mCurrentStyle = currentStyle;
		
		switch (this.mCurrentStyle) {
		case PAGE_POPUPWIN_MAINNAVBAR:
			mViewGroup = ViewGroup.inflate(context, R.layout.popupwin_main_navbar_cell, null);
			break;
		case PAGE_HOMEPAGE_HEADER_GALLERYCELL:
			mViewGroup = ViewGroup.inflate(context, R.layout.header_homepage_cell, null);
			break;
		case PAGE_LISTCELL_NEWS: {
			mViewGroup = ViewGroup.inflate(context, R.layout.listcell_news, null);
			
			// Screen width minus Utils.dipToPixels(130): for a 1080 pixel display where that call
			// returns 390, mGridWidth is 690.
			if (mGridWidth == 0) mGridWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() - Utils.dipToPixels(mContext, 130);
		}
			break;
		case PAGE_FRESH_COMMENT:
		case PAGE_DETAILS_COMMENT:
			mViewGroup = ViewGroup.inflate(context, R.layout.listcell_freshcomment, null);
			break;
		case PAGE_PropertyGuide:
			mViewGroup = ViewGroup.inflate(context, R.layout.listcell_propertyguide, null);
			break;
		case PAGE_HouseProperty:
			mViewGroup = ViewGroup.inflate(context, R.layout.listcell_houseproperty, null);
			break;
		case PAGE_HousePropertyAdd:
			mViewGroup = ViewGroup.inflate(context, R.layout.listcell_propertyadd, null);
			break;
		}
		
		// Stores the cell on its own view, so code holding only a recycled view can get the cell
		// back with getTag and call setData again.
		this.mViewGroup.setTag(this);
	}
	
	/**
	 * 获取视图，对内部控件进行事件等
	 */
	public View getView() {
		// Returns the same root on every call; setData changes this view in place.
		return this.mViewGroup;
	}

	/**
	 * 重用视图，构造视图上面的数据
	 */
	public void setData(final Object... args) {
		// Expected args per style: MAINNAVBAR takes a String. The header, property guide, house
		// property and property-add styles take a JSONObject. News takes a JSONObject, a Boolean
		// for the right icon, a Boolean for delete mode and an ArrayList of selected ids. Comment
		// styles take a JSONObject plus a second value that is forwarded on right-layout clicks.
		// Other types throw ClassCastException.
		switch (this.mCurrentStyle) {
		case PAGE_POPUPWIN_MAINNAVBAR:
			((TextView) this.mViewGroup.findViewById(R.id.text)).setText((String) args[0]);
			break;
		case PAGE_HOMEPAGE_HEADER_GALLERYCELL: {
			// A null object, or one without a category key, skips this block and falls through to
			// the shared code after it, since the break is only reached inside the block.
			mJSObj = (JSONObject) args[0];
			if (mJSObj != null && mJSObj.has("category")) {
				String type = mJSObj.optString("category");
				// An empty category still reaches the break below, so neither visibility nor image
				// is touched and the views keep what an earlier bind left.
				if (type != null && type.length() != 0) {
					// ADVERTISE shows only the background picture; NOTICE also fills and shows
					// title and content. Any other non-empty category leaves both text views as
					// they were but still loads the picture.
					if (type.equalsIgnoreCase("ADVERTISE")) {
						this.mViewGroup.findViewById(R.id.headercell_contextview).setVisibility(View.GONE);
						this.mViewGroup.findViewById(R.id.headercell_noticeview).setVisibility(View.GONE);
					} else if (type.equalsIgnoreCase("NOTICE")) {
						this.mViewGroup.findViewById(R.id.headercell_contextview).setVisibility(View.VISIBLE);
						this.mViewGroup.findViewById(R.id.headercell_noticeview).setVisibility(View.VISIBLE);
						
						((TextView) this.mViewGroup.findViewById(R.id.headercell_noticeview)).setText(mJSObj.optString("title"));
						((TextView) this.mViewGroup.findViewById(R.id.headercell_contextview)).setText(mJSObj.optString("content"));
					}
					
					ImageLoader.getInstance().displayImage(mJSObj.optString("picUrl"), 
						(ImageView) this.mViewGroup.findViewById(R.id.headercell_bgview), ImageLoaderConfigs.displayImageOptions);
				}
				break;
			}
		}
			// Fallback for a missing object or category: both text views are hidden, and a null
			// URL goes to the image loader when there is no object.
			this.mViewGroup.findViewById(R.id.headercell_contextview).setVisibility(View.GONE);
			this.mViewGroup.findViewById(R.id.headercell_noticeview).setVisibility(View.GONE);
			
			ImageLoader.getInstance().displayImage(mJSObj != null ? mJSObj.optString("picUrl") : null, 
					(ImageView) this.mViewGroup.findViewById(R.id.headercell_bgview), ImageLoaderConfigs.displayImageOptions);

			break;
		case PAGE_LISTCELL_NEWS: {
			mJSObj = (JSONObject) args[0];
			Boolean isVisibil = (Boolean) args[1];
			Boolean isDelete = (Boolean) args[2];
			// Keeps the caller's list itself, not a copy, so toggles made by OnDeletelListener are
			// seen by the caller and by every cell given the same list.
			mDeleteArray = (ArrayList<String>) args[3];
			
			// Right padding of minus 50 dip in delete mode, reset to zero otherwise; both branches
			// are needed because a reused cell may have been in either mode.
			if (isDelete) mViewGroup.setPadding(0, 0, -Utils.dipToPixels(mContext, 50), 0);
			else mViewGroup.setPadding(0, 0, 0, 0);
			
			// The category decides which of the four sub-layouts is shown. Categories mapped to
			// Type_Unknown are shown as market entries keyed by itemId instead of newsfeedId, and
			// anything reaching default leaves the cell as its last bind set it.
			switch(DefineHandler.getEntryType(mJSObj.optString("category"))) {
			case Type_Newfeed:{				
				// Tick or empty marker depending on whether the row's newsfeedId is in the
				// selection list; a null list always shows the empty marker.
				if (mDeleteArray != null && mDeleteArray.contains(mJSObj.optString("newsfeedId"))) {
					this.mViewGroup.findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_tick);
				} else {
					this.mViewGroup.findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_no);
				}
				
				this.mViewGroup.findViewById(R.id.list_right_ico).setVisibility(isVisibil ? View.VISIBLE : View.GONE);
				this.mViewGroup.findViewById(R.id.listleftfresh_iconlayout).setVisibility(isDelete ? View.VISIBLE : View.GONE);
				// Exactly one sub-layout is made visible and the other three are hidden, because
				// the same cell can be rebound to a row of a different category.
				this.mViewGroup.findViewById(R.id.listcell_news_fresh).setVisibility(View.VISIBLE);
				this.mViewGroup.findViewById(R.id.listcell_news_invite).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_help).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_market).setVisibility(View.GONE);
				
				// Listeners are recreated on each bind with the current object, so a recycled cell
				// never acts on its previous row.
				this.mViewGroup.findViewById(R.id.listleftfresh_iconlayout).setOnClickListener(new OnDeletelListener(mJSObj));
				this.mViewGroup.findViewById(R.id.list_right_ico).setOnClickListener(new OnLabelListener(mJSObj));
				this.mViewGroup.findViewById(R.id.list_left_layout_imageview).setOnClickListener(new OnHeaderImgListener(mJSObj));
				this.mViewGroup.findViewById(R.id.list_titleview).setOnClickListener(new OnHeaderImgListener(mJSObj));
				
				((TextView) this.mViewGroup.findViewById(R.id.list_titleview)).setText(mJSObj.optString("publishNickName"));
				((TextView) this.mViewGroup.findViewById(R.id.list_like_count)).setText(mJSObj.optString("thumbupCount"));
				((TextView) this.mViewGroup.findViewById(R.id.list_comment_count)).setText(mJSObj.optString("commentCount"));
				((TextView) this.mViewGroup.findViewById(R.id.list_date)).setText(Utils.friendlyTime(mContext, mJSObj.optString("createTime")));
				
				ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("avator")), 
						(ImageView) this.mViewGroup.findViewById(R.id.list_left_imageview), ImageLoaderConfigs.displayImageOptionsLoading);
				
				// The layout-change callback only prints the new collapse state to standard
				// output.
				final CollapsibleTextView collapsibleTextView = (CollapsibleTextView) this.mViewGroup.findViewById(R.id.list_contentview);
				collapsibleTextView.setText(mJSObj.optString("content"), TextView.BufferType.NORMAL);
				collapsibleTextView.setOnLayoutChange(new CollapsibleTextView.OnLayoutChange() {
					@Override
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
				
				String picUrl;
				// Cleared first so that a row without pictures does not keep the previous row's
				// array, which the adapter and the photo viewer read through this field.
				mNewfeedPicUrlArr = null;
				picUrl = mJSObj.optString("picUrl");
				if (picUrl != null && picUrl.length() > 0) {
					// "a,b,c" gives three URLs, and String.split drops trailing empty strings, so
					// "a," gives one. A value with no comma becomes a one-element array.
					if (picUrl.contains(",")) mNewfeedPicUrlArr = picUrl.split(",");
					else { mNewfeedPicUrlArr = new String[1]; mNewfeedPicUrlArr[0] = picUrl; }
				}
				if (mNewfeedPicUrlArr != null && mNewfeedPicUrlArr.length > 0) {
					StaticGridView gridview = (StaticGridView) this.mViewGroup.findViewById(R.id.list_gridView);
					gridview.setVisibility(View.VISIBLE);
					// Keeps the grid from taking focus, which inside a list row can stop the row
					// from receiving its own clicks.
					gridview.setFocusable(false);
					
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gridview.getLayoutParams();
					// One picture gives a single wrap-content column sized from the picture's
					// resolution. Four give two columns over two thirds of mGridWidth, a 2x2
					// block, and any other count gives three columns over the full width. With
					// mGridWidth 690 the three-column grid is 690 wide and the four-picture grid
					// 690 / 3 * 2 = 460.
					if (mNewfeedPicUrlArr.length == 1) {
						mNumColumns = 1;
						lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
						lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					} else if (mNewfeedPicUrlArr.length == 4) {
						mNumColumns = 2;
						lp.width = mGridWidth / 3 * 2;
					} else {
						mNumColumns = 3;
						lp.width = mGridWidth;
					}
					gridview.setNumColumns(mNumColumns);
					
					// A new adapter is set on every bind; getCount reads the current array, so the
					// grid always matches the bound row.
					gridview.setAdapter(new ContentAdapter(){
						@Override
						public int getCount() {
							return mNewfeedPicUrlArr != null && mNewfeedPicUrlArr.length > 0 ? mNewfeedPicUrlArr.length : 0;
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null) convertView = LayoutInflater.from(mContext).inflate(R.layout.listcell_fresh_gridcell, null);
							
							int picWidth, picHeight;
							// Single picture: its size comes from Utils.getPicResolution on the
							// URL, and a null result falls back to 100 by 150 passed through
							// Utils.dipToPixels. A non-numeric width or height makes
							// Integer.parseInt throw NumberFormatException.
							if (mNumColumns == 1) {
								String[] resolutionArr = Utils.getPicResolution(mNewfeedPicUrlArr[position]);
								if (resolutionArr == null) {
									convertView.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(mContext, 100), Utils.dipToPixels(mContext, 150)));
								} else {
									picWidth = Integer.parseInt(resolutionArr[0]);
									picHeight = Integer.parseInt(resolutionArr[1]);
									
									// Square pictures get 100 by 100. Otherwise width is capped at
									// 100 and, when capped, height keeps the ratio: 200x300 gives
									// 100 by 100 / 200 * 300 = 150. An uncapped width keeps the
									// height, capped at 150: 80x200 gives 80 by 150.
									if (picWidth == picHeight) {
										convertView.setLayoutParams(new AbsListView.LayoutParams(Utils.dipToPixels(mContext, 100), Utils.dipToPixels(mContext, 100)));
									} else {
										convertView.setLayoutParams(new AbsListView.LayoutParams(
												Utils.dipToPixels(mContext, picWidth > 100 ? 100 : picWidth), 
												Utils.dipToPixels(mContext, picWidth > 100 ? (int) (100.0f / picWidth * picHeight) : (picHeight > 150 ? 150 : picHeight))));
									}
								}
							} else {
								// Multi-column cells fill their column and are mGridWidth / 3
								// tall, one third of the full grid width whatever the column
								// count: 230 for a width of 690.
								convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mGridWidth / 3));
							}
							 
							ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mNewfeedPicUrlArr[position]), (ImageView) convertView
									.findViewById(R.id.listcell_imageview), ImageLoaderConfigs.displayImageOptionsBg);
							
							return convertView;
						}
					});
					
					gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							parent.postInvalidate();
							// The viewer opens at the tapped position within the row's whole URL
							// array.
							PhotoViewer viewer = new PhotoViewer(mContext, null, position);
							viewer.setNewfeedPicArr(mNewfeedPicUrlArr);
							viewer.showPhotoViewer(view);
						}
					});
				} else {
					this.mViewGroup.findViewById(R.id.list_gridView).setVisibility(View.GONE);
				}
				
				// Pressed icon only when isThumbup is the string "1"; OnThumbupListener updates
				// the same icon after a tap.
				this.mViewGroup.findViewById(R.id.list_like_ico).setBackgroundResource(
						mJSObj.optString("isThumbup").equalsIgnoreCase("1") ? R.drawable.btn_like_icon_p : R.drawable.btn_like_icon);
				this.mViewGroup.findViewById(R.id.list_like).setOnClickListener(new OnThumbupListener(mJSObj));
				
				// Opens the newsfeed details, passing the id and the whole row serialized as JSON
				// text.
				this.mViewGroup.findViewById(R.id.list_comment).setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, NewsfeedDetailsActivity.class);
						intent.putExtra("newsfeedId", mJSObj.optString("newsfeedId"));
						intent.putExtra("data", mJSObj.toString());
						mContext.startActivity(intent);
					}
				});
				}
				break;
			case Type_Lly:{
				if (mDeleteArray != null && mDeleteArray.contains(mJSObj.optString("newsfeedId"))) {
					// list_left_ico is looked up inside this sub-layout's icon layout because each
					// icon layout holds a view with that id; a lookup from the root returns the
					// first match.
					this.mViewGroup.findViewById(R.id.listleftinvite_iconlayout).findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_tick);
				} else {
					this.mViewGroup.findViewById(R.id.listleftinvite_iconlayout).findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_no);
				}
				
				this.mViewGroup.findViewById(R.id.listinvite_right_ico).setVisibility(isVisibil ? View.VISIBLE : View.GONE);
				this.mViewGroup.findViewById(R.id.listleftinvite_iconlayout).setVisibility(isDelete ? View.VISIBLE : View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_fresh).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_invite).setVisibility(View.VISIBLE);
				this.mViewGroup.findViewById(R.id.listcell_news_help).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_market).setVisibility(View.GONE);
				
				this.mViewGroup.findViewById(R.id.listleftinvite_iconlayout).setOnClickListener(new OnDeletelListener(mJSObj));
				this.mViewGroup.findViewById(R.id.listinvite_right_ico).setOnClickListener(new OnLabelListener(mJSObj));
				this.mViewGroup.findViewById(R.id.listinvite_left_layout_imageview).setOnClickListener(new OnHeaderImgListener(mJSObj));
				this.mViewGroup.findViewById(R.id.listinvite_name_titleview).setOnClickListener(new OnHeaderImgListener(mJSObj));
				
				((TextView) this.mViewGroup.findViewById(R.id.listinvite_name_titleview)).setText(mJSObj.optString("publishNickName"));
				((TextView) this.mViewGroup.findViewById(R.id.listinvite_content_titleview)).setText(mJSObj.optString("objVal1"));
				((TextView) this.mViewGroup.findViewById(R.id.listinvite_content_pt)).setText(String.format(mContext.getResources().getString(R.string.invite_content_hint), mJSObj.optString("objVal3"), Utils.getFormatTime(mContext, mJSObj.optString("objVal2"), 0)));
				((TextView) this.mViewGroup.findViewById(R.id.listinvite_date)).setText(Utils.friendlyTime(mContext, mJSObj.optString("createTime")));
				
				ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("avator")), 
						(ImageView) this.mViewGroup.findViewById(R.id.listinvite_left_imageview), ImageLoaderConfigs.displayImageOptionsLoading);
				
				// Tapping the content opens HelpLLyDetailsActivity with type Type_Lly; the help
				// branch opens the same screen with Type_Help.
				this.mViewGroup.findViewById(R.id.listinvite_contentlayout).setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, HelpLLyDetailsActivity.class);
						intent.putExtra("type", CommentType.Type_Lly);
						intent.putExtra("data", mJSObj.toString());
						mContext.startActivity(intent);
					}
				});
				}
				break;
			// Same pattern as the invite branch, except that the content goes through
			// EmojiTextView.setEmojiText and there is no second content line.
			case Type_Help:{
				if (mDeleteArray != null && mDeleteArray.contains(mJSObj.optString("newsfeedId"))) {
					this.mViewGroup.findViewById(R.id.listlefthelp_iconlayout).findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_tick);
				} else {
					this.mViewGroup.findViewById(R.id.listlefthelp_iconlayout).findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_no);
				}
				
				this.mViewGroup.findViewById(R.id.listhelp_right_ico).setVisibility(isVisibil ? View.VISIBLE : View.GONE);
				this.mViewGroup.findViewById(R.id.listlefthelp_iconlayout).setVisibility(isDelete ? View.VISIBLE : View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_fresh).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_invite).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_market).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_help).setVisibility(View.VISIBLE);
				
				this.mViewGroup.findViewById(R.id.listlefthelp_iconlayout).setOnClickListener(new OnDeletelListener(mJSObj));
				this.mViewGroup.findViewById(R.id.listhelp_right_ico).setOnClickListener(new OnLabelListener(mJSObj));
				this.mViewGroup.findViewById(R.id.listhelp_left_layout_imageview).setOnClickListener(new OnHeaderImgListener(mJSObj));
				this.mViewGroup.findViewById(R.id.listhelp_name_titleview).setOnClickListener(new OnHeaderImgListener(mJSObj));
				
				((TextView) this.mViewGroup.findViewById(R.id.listhelp_name_titleview)).setText(mJSObj.optString("publishNickName"));
				((EmojiTextView) this.mViewGroup.findViewById(R.id.listhelp_content_titleview)).setEmojiText(mJSObj.optString("content"));
				((TextView) this.mViewGroup.findViewById(R.id.listhelp_date)).setText(Utils.friendlyTime(mContext, mJSObj.optString("createTime")));
				
				ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("avator")), 
						(ImageView) this.mViewGroup.findViewById(R.id.listhelp_left_imageview), ImageLoaderConfigs.displayImageOptionsLoading);
				
				this.mViewGroup.findViewById(R.id.listhelp_contentlayout).setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, HelpLLyDetailsActivity.class);
						intent.putExtra("type", CommentType.Type_Help);
						intent.putExtra("data", mJSObj.toString());
						mContext.startActivity(intent);
					}
				});
				}
				break;
			case Type_Unknown:{
				// Market entries are selected by itemId, which matches OnDeletelListener, since it
				// prefers itemId whenever the object has that key.
				if (mDeleteArray != null && mDeleteArray.contains(mJSObj.optString("itemId"))) {
					this.mViewGroup.findViewById(R.id.listleftmarket_iconlayout).findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_tick);
				} else {
					this.mViewGroup.findViewById(R.id.listleftmarket_iconlayout).findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_no);
				}
				
				// Market entries set no right icon and no avatar or label listeners; only the
				// delete icon and the edit button react.
				this.mViewGroup.findViewById(R.id.listleftmarket_iconlayout).setVisibility(isDelete ? View.VISIBLE : View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_fresh).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_news_invite).setVisibility(View.GONE);
				this.mViewGroup.findViewById(R.id.listcell_market).setVisibility(View.VISIBLE);
				this.mViewGroup.findViewById(R.id.listcell_news_help).setVisibility(View.GONE);
				
				this.mViewGroup.findViewById(R.id.listleftmarket_iconlayout).setOnClickListener(new OnDeletelListener(mJSObj));
				
				((TextView) this.mViewGroup.findViewById(R.id.listmarket_date)).setText(String.format(mContext.getResources().getString(R.string.publish_time), Utils.getStandardTime(mJSObj.optString("createTime"), Configs.DateFormatYMD)));
				
				((EmojiTextView) this.mViewGroup.findViewById(R.id.listmarket_contenttext)).setEmojiText(mJSObj.optString("itemDesc"));
				
				// Only the first picture is shown: "a,b" gives "a", and a missing key gives the
				// empty string from optString.
				String picUrls = mJSObj.optString("picUrl"), picUrl;
				if (picUrls.contains(",")) picUrl = picUrls.split(",")[0];
				else picUrl = picUrls;
				
				ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(picUrl), 
						(ImageView) this.mViewGroup.findViewById(R.id.listleft_imageview), ImageLoaderConfigs.displayImageOptionsBg);
				
				// The edit button opens PublishFmarketEditActivity with the whole row as JSON
				// text.
				this.mViewGroup.findViewById(R.id.listmarket_compile).setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, PublishFmarketEditActivity.class);
						intent.putExtra("data", mJSObj.toString());
						mContext.startActivity(intent);
					}
				});
				}
				break;
			default:
				break;
			}
			
			break;
		}
		case PAGE_PropertyGuide: {
			mJSObj = (JSONObject) args[0];
			// A null object leaves the title from the previous bind in place; the same holds for
			// the comment and property branches below.
			if (mJSObj != null) {
				((TextView) this.mViewGroup.findViewById(R.id.list_titleview)).setText(mJSObj.optString("title"));
			}
			break;
		}
		case PAGE_FRESH_COMMENT:
		case PAGE_DETAILS_COMMENT: {
			mJSObj = (JSONObject) args[0];
			if (mJSObj != null) {
				ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("avator")),
						(ImageView) this.mViewGroup.findViewById(R.id.listcell_imageview),
						ImageLoaderConfigs.displayImageOptionsLoading);
				
				// Tapping the avatar opens that user's newsfeed. The title is commentNickName,
				// else nickName, else no title; the id is customerId if present, else
				// commentUserId, which optString turns into an empty string when missing.
				this.mViewGroup.findViewById(R.id.listcell_left_layout).setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, UserNewsfeedActivity.class);
						
						if (mJSObj.has("commentNickName")) intent.putExtra("title", mJSObj.optString("commentNickName"));
						else if (mJSObj.has("nickName")) intent.putExtra("title", mJSObj.optString("nickName"));
						
						if (mJSObj.has("customerId")) intent.putExtra("customerId", mJSObj.optString("customerId"));
						else intent.putExtra("customerId", mJSObj.optString("commentUserId"));
						
						intent.putExtra("isUserNewsfeed", true);
						mContext.startActivity(intent);
					}
				});
				
				// The commenter's name falls back from commentNickName to nickName and stays empty
				// when neither exists; commentedNickName stays null without its key, and null or
				// empty selects the direct-comment format.
				String comment = mJSObj.optString("comment");
				String commentNickName = "", commentedNickName = null;
				if (mJSObj.has("commentNickName")) commentNickName = mJSObj.optString("commentNickName");
				else if (mJSObj.has("nickName")) commentNickName = mJSObj.optString("nickName");
				if (mJSObj.has("commentedNickName")) commentedNickName = mJSObj.optString("commentedNickName");
				
				String finalComment;
				SpannableString spanName;
				if (commentedNickName != null && commentedNickName.length() > 0) {// 回复他人的评论
					finalComment = String.format(mContext.getResources().getString(R.string.comment_reply_more), commentNickName, commentedNickName , comment);
					spanName = new SpannableString(EmojiUtils.getEmojiCharSequence(finalComment));
					
					// Normal and pressed text share one blue-grey colour; only the background
					// changes while a name is pressed.
					TouchableSpan span = new TouchableSpan(Color.argb(255, 82, 107, 146), Color.argb(255, 82, 107, 146), Color.argb(90, 0, 0, 0));
					// Each span keeps its own user id, so two commenters with the same name each
					// open their own feed.
					span.setPressString(commentNickName);
					span.setPressUserId(mJSObj.optString("commentUserId"));
					// The commenter's span starts at the first place the commenter's name occurs
					// in the formatted text.
					spanName.setSpan(span, finalComment.toString().indexOf(commentNickName), commentNickName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					TouchableSpan span2 = new TouchableSpan(Color.argb(255, 82, 107, 146), Color.argb(255, 82, 107, 146), Color.argb(90, 0, 0, 0));
					span2.setPressString(commentedNickName);
					span2.setPressUserId(mJSObj.optString("commentedUserId"));
					// The replied-to name is searched from index commentNickName.length() on: with
					// both names "Li", the search starts at index 2 and can land on a later
					// occurrence than the commenter's.
					spanName.setSpan(span2, finalComment.toString().indexOf(commentedNickName, commentNickName.length()), finalComment.toString().indexOf(commentedNickName, commentNickName.length()) + commentedNickName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {// 直接评论
					finalComment = String.format(mContext.getResources().getString(R.string.comment_reply), commentNickName , comment);
					spanName = new SpannableString(EmojiUtils.getEmojiCharSequence(finalComment));
					
					TouchableSpan span = new TouchableSpan(Color.argb(255, 82, 107, 146), Color.argb(255, 82, 107, 146), Color.argb(90, 0, 0, 0));
					span.setPressString(commentNickName);
					// For a direct comment the span's id prefers customerId over commentUserId,
					// the same choice as the avatar tap.
					if (mJSObj.has("customerId")) span.setPressUserId(mJSObj.optString("customerId"));
					else span.setPressUserId(mJSObj.optString("commentUserId"));
					spanName.setSpan(span, finalComment.toString().indexOf(commentNickName), commentNickName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				((ConsumeTextView) this.mViewGroup.findViewById(R.id.listcell_titleview)).setText(spanName, TextView.BufferType.SPANNABLE);
				((ConsumeTextView) this.mViewGroup.findViewById(R.id.listcell_titleview)).setMovementMethod(ConsumeTextView.LocalLinkMovementMethod.getInstance());
			
				((TextView) this.mViewGroup.findViewById(R.id.listcell_date)).setText(Utils.friendlyTime(mContext, mJSObj.optString("createTime")));
				
				// The comment picture is shown only when picUrl is present and non-empty; its box
				// is sized by the same rules as a single news picture.
				if (mJSObj.has("picUrl") && mJSObj.optString("picUrl").length() > 0) {
					this.mViewGroup.findViewById(R.id.listcell_piclayout).setVisibility(View.VISIBLE);
					
					String[] resolutionArr = Utils.getPicResolution(mJSObj.optString("picUrl"));
					if (resolutionArr == null) {
						this.mViewGroup.findViewById(R.id.listcell_piclayout).setLayoutParams(
								new RelativeLayout.LayoutParams(Utils.dipToPixels(mContext, 100), Utils.dipToPixels(mContext, 150)));
					} else {
						int picWidth = Integer.parseInt(resolutionArr[0]);
						int picHeight = Integer.parseInt(resolutionArr[1]);
						
						if (picWidth == picHeight) {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dipToPixels(mContext, 100), Utils.dipToPixels(mContext, 100));
							// New params replace those from the layout, so the BELOW rule that
							// keeps the picture under the comment text is added again here.
							lp.addRule(RelativeLayout.BELOW, R.id.listcell_titleview);
							this.mViewGroup.findViewById(R.id.listcell_piclayout).setLayoutParams(lp);
						} else {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									Utils.dipToPixels(mContext, picWidth > 100 ? 100 : picWidth), 
									Utils.dipToPixels(mContext, picWidth > 100 ? (int) (100.0f / picWidth * picHeight) : (picHeight > 150 ? 150 : picHeight)));
							lp.addRule(RelativeLayout.BELOW, R.id.listcell_titleview);
							this.mViewGroup.findViewById(R.id.listcell_piclayout).setLayoutParams(lp);
						}
					}
					
					ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("picUrl")), 
							(ImageView) this.mViewGroup.findViewById(R.id.listcell_pic), ImageLoaderConfigs.displayImageOptionsLoading);
					
					this.mViewGroup.findViewById(R.id.listcell_pic).setOnClickListener(new View.OnClickListener() {@Override
						public void onClick(View v) {
							// The viewer gets a one-element array and opens at index 0.
							String[] sArray = new String[] {mJSObj.optString("picUrl")};
							PhotoViewer viewer = new PhotoViewer(mContext, null, 0);
							viewer.setNewfeedPicArr(sArray);
							viewer.showPhotoViewer(v);
						}
					});
				} else {
					this.mViewGroup.findViewById(R.id.listcell_piclayout).setVisibility(View.GONE);
				}
				
				this.mViewGroup.findViewById(R.id.listcell_right_layout).setOnClickListener(new View.OnClickListener() {@Override
					public void onClick(View v) {
						// A tap on the right side posts event code 2 with the row and setData's
						// second argument, read when clicked, so comment cells need at least two
						// args.
						EventManager.getInstance().sendMessage(2, mJSObj, args[1]);
					}
				});
			}
			break;
		}
		case PAGE_HouseProperty: {
			mJSObj = (JSONObject) args[0];
			if (mJSObj != null) {
				((TextView) this.mViewGroup.findViewById(R.id.houseproperty_name)).setText(mJSObj.optString("propertyAlias"));
				((TextView) this.mViewGroup.findViewById(R.id.houseproperty_address)).setText(String.format(mContext.getResources().getString(R.string.address_), mJSObj.optString("propertyDesc")));
				// The current-property marker follows isDefault; optBoolean gives false when the
				// key is missing.
				this.mViewGroup.findViewById(R.id.houseproperty_current).setVisibility(mJSObj.optBoolean("isDefault") ? View.VISIBLE : View.GONE);
			
				ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(mJSObj.optString("commLogo")), 
						(ImageView) this.mViewGroup.findViewById(R.id.image), ImageLoaderConfigs.displayImageOptionsBg);
			}
			
			break;
		}
		case PAGE_HousePropertyAdd:
			mJSObj = (JSONObject) args[0];
			
			if (mJSObj != null) {
				// propertyName wins over cityName; with neither key the text keeps its previous
				// value.
				if (mJSObj.has("propertyName")) {
					((TextView) this.mViewGroup.findViewById(R.id.text)).setText(mJSObj.optString("propertyName"));
				} else if (mJSObj.has("cityName")) {
					((TextView) this.mViewGroup.findViewById(R.id.text)).setText(mJSObj.optString("cityName"));
				}
				// The arrow is hidden only when isEnd is present and true; missing or false shows
				// it.
				if (mJSObj.has("isEnd") && mJSObj.optBoolean("isEnd")) {
					this.mViewGroup.findViewById(R.id.right_ico).setVisibility(View.GONE);
				} else {
					this.mViewGroup.findViewById(R.id.right_ico).setVisibility(View.VISIBLE);
				}
			}
			
			break;
		}
	}
	
	/**
	 * 现时图片列表
	 */
	private String[] mNewfeedPicUrlArr = null;
	
	/**
	 * Renders HTML whose img sources are drawable resource names, turning each into an inline
	 * image through emojiGetter2.
	 */
	private void setMarketEmojiText(EmojiTextView textView, String string) {
		Spanned span = Html.fromHtml(string, emojiGetter2, null);
		textView.setText(span);
	}
				
	/**
	 * 根据Html显示表情
	 */
	private Html.ImageGetter emojiGetter2 = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			// The source is resolved as a drawable name in the app's own package, and the bounds
			// are 70% of its intrinsic size: a 60x60 drawable is drawn at 42x42.
			int id = mContext.getResources().getIdentifier(source, "drawable", mContext.getPackageName());
			Drawable d = mContext.getResources().getDrawable(id);
			d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * 0.7), (int)(d.getIntrinsicHeight() * 0.7));
			return d;
		}
	};
		
	/**
	 * 列表编辑状态(删除)
	 */
	private ArrayList<String> mDeleteArray;
    /**
     * Toggles the row's id in this cell's selection list and flips the tick marker found inside
     * the clicked icon layout. It uses itemId when the object has it, otherwise newsfeedId, and
     * does nothing when the list is null. Because the list is the caller's, toggles survive
     * rebinding and setData shows them again.
     */
    class OnDeletelListener implements View.OnClickListener {
    	JSONObject obj;
    	public OnDeletelListener(JSONObject obj) { this.obj = obj; }
		@Override
		public void onClick(View v) {
			if (mDeleteArray != null) {
				if (obj.has("itemId")) {
					if (mDeleteArray.contains(obj.optString("itemId"))) {
						mDeleteArray.remove(obj.optString("itemId"));
						v.findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_no);
					} else {
						mDeleteArray.add(obj.optString("itemId"));
						v.findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_tick);
					}
				} else {
					if (mDeleteArray.contains(obj.optString("newsfeedId"))) {
						mDeleteArray.remove(obj.optString("newsfeedId"));
						v.findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_no);
					} else {
						mDeleteArray.add(obj.optString("newsfeedId"));
						v.findViewById(R.id.list_left_ico).setBackgroundResource(R.drawable.list_option_tick);
					}
				}
			}
		}
    }
	
    /**
     * Passes the row and this cell's context to DataLoader.onLabelType.
     */
    class OnLabelListener implements View.OnClickListener {
    	JSONObject obj;
    	public OnLabelListener(JSONObject obj) { this.obj = obj; }
		@Override
		public void onClick(View v) {
			DataLoader.getInstance().onLabelType(mContext, obj);
		}
    }
    
    /**
     * Toggles the like on the row object itself, so the caller's data holds the new values when
     * the row is rebound.
     */
    class OnThumbupListener implements View.OnClickListener {
    	JSONObject obj;
    	public OnThumbupListener(JSONObject obj) { this.obj = obj; }
		@Override
		public void onClick(View v) {
			try {
				// The old count is read before toggling. isThumbup "0" becomes 1, and any other
				// value, missing included, becomes 0; a count of 5 then becomes "6" or "4", stored
				// as a string.
				int val = obj.optInt("thumbupCount");
				obj.put("isThumbup", obj.optString("isThumbup").equalsIgnoreCase("0") ? 1 : 0);
				obj.put("thumbupCount", obj.optString("isThumbup").equalsIgnoreCase("1") ? (val + 1) + "" : (val - 1) + "");
				// v is the list_like view the listener is set on, so the icon and count must be
				// its children to be found here.
				v.findViewById(R.id.list_like_ico).setBackgroundResource(obj.optString("isThumbup").equalsIgnoreCase("1") ? R.drawable.btn_like_icon_p : R.drawable.btn_like_icon);
				((TextView) v.findViewById(R.id.list_like_count)).setText(obj.optInt("thumbupCount") + "");
				// Saves to the newsfeed store, also passes the row to saveMypublish only when this
				// cell has a selection list, and then sends event 7 with the changed object.
				DBManager.getInstance().saveNewsfeeds(obj);
				if (mDeleteArray != null) DBManager.getInstance().saveMypublish(obj);
				EventManager.getInstance().sendMessage(7, obj);
			} catch (JSONException e) { e.printStackTrace(); }
		}
    }
        
	/**
	 * Passes the row and this cell's context to DataLoader.onHeaderImgType.
	 */
	class OnHeaderImgListener implements View.OnClickListener {
    	JSONObject obj;
    	public OnHeaderImgListener(JSONObject obj) { this.obj = obj; }
		@Override
		public void onClick(View v) {
			DataLoader.getInstance().onHeaderImgType(mContext, obj);
		}
    }
    
    /**
     * Clickable name inside a comment line. It is drawn without underline, recoloured while
     * pressed, and opens the newsfeed of the user id given with its name.
     */
    public class TouchableSpan extends ClickableSpan {
        /**
         * The name and user id are set after construction; onClick uses both.
         */
        private String mPressString, mPressUserId;
        private int mNormalTextColor, mPressedTextColor, mPressedBackgroundColor;
        /**
         * Read by updateDrawState and changed only through setPressed, which nothing in this class
         * calls.
         */
        private boolean mIsPressed;
        public TouchableSpan(int normalTextColor, int pressedTextColor, int pressedBackgroundColor) {
        	mNormalTextColor = normalTextColor; mPressedTextColor = pressedTextColor; mPressedBackgroundColor = pressedBackgroundColor;
        }
        /** 回复的名字 */
        public void setPressString(String pressString) { mPressString = pressString; }
        /** 回复用户的id */
        public void setPressUserId(String pressUserId) { mPressUserId = pressUserId; }
        public void setPressed(boolean isSelected) { mIsPressed = isSelected; }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link styling first; colour, background and underline are
            // then overridden.
            super.updateDrawState(ds);
            ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
            ds.bgColor = mIsPressed ? mPressedBackgroundColor : 0xeeeeee;
            ds.setUnderlineText(false);
        }

		@Override
		public CharacterStyle getUnderlying() {
			return super.getUnderlying();
		}

		@Override
		public void onClick(View widget) {
			System.out.println("====99999==222===" + mPressString + "==" + mPressUserId);
			
			// Same extras as the avatar tap in comment rows: a title, a customerId, and
			// isUserNewsfeed set to true.
			Intent intent = new Intent(mContext, UserNewsfeedActivity.class);
			intent.putExtra("title", mPressString);
			intent.putExtra("customerId", mPressUserId);
			intent.putExtra("isUserNewsfeed", true);
			mContext.startActivity(intent);
		}
    }
}
