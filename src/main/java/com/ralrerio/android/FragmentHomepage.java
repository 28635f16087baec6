/*
 * Shows a pull-to-refresh list of newsfeed rows, with a looping banner gallery and an expandable
 * icon grid as a list header when the per-user mode set by setIsUserNewsfeed is off. Tasks started
 * through DataLoader report back in taskFinished, which checks the result only for null or Error
 * and then rereads the page from DBManager, so the local database feeds the list. mNewFeedListArr
 * is the array behind the adapter: the event handler cases and the load paths edit or replace it
 * and then notify the adapter. Paging keys on mEndTime, the createTime of the last shown row, and
 * mIsReadMore tells taskFinished whether to append or replace. setIsUserNewsfeed must be called
 * before onCreate, because initListView reads the flag once to decide whether the header is built.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrerio.db.DBManager;
import com.ralrerio.layout.ExpandView;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.AutoGallery;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.PageGuide;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社区首页
 * 
 */
@SuppressLint({ "InflateParams", "HandlerLeak", "DefaultLocale" })
public class FragmentHomepage extends FragmentBase {

	// bannner数据
	private JSONArray mBannerArr;

	// 筛选后的数据
	private JSONArray mNewFeedListArr;
	// 本地数据
	private JSONArray mTemptArr;
	// 适配器
	private ContentAdapter mListViewAdapter;

	// 事件处理
	private Handler mHandler;
	// 本地历史数据处理
	private Handler mHistoryHandler;

	// 是否需要重新加载
	private boolean mIsNeedReLoad = false;
	// 是否是加载更多
	private boolean mIsReadMore = false;
	// 是否显示社区按钮
	private boolean mIsShowTag = true;
	// 是否可以删除
	private boolean mIsDelete = false;
	// 是否是我的资讯
	private boolean mIsUserNewsfeed = false;
	
	// 指示器
	private PageGuide mPageGuide;
	// 自动轮播图控件
	private AutoGallery mAutoGallery;
	// gridview
	private ExpandView mExpandView;

	// 列表控件
	private PullToRefreshListView mPullToRefreshListView;

	// 首页gallery颜色头
	private LinearLayout mHeaderLayout;

	// 已加载的最后一条资讯的创建时间
	private long mEndTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with a null parent, so the root layout params are not applied; the list and
		// header views are looked up from this view in initListView.
		mMainLayout = (ViewGroup) LayoutInflater.from(mActivity).inflate(
				R.layout.fragment_homepage, null);
		mMainLayout.setBackgroundColor(Color.GRAY);
		// Registered with EventManager so that events raised elsewhere patch rows of the shown
		// list in place; cases look rows up by id with a case-insensitive compare. msg.obj is cast
		// to an Object[] whose first element carries the payload.
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object[] objs = (Object[])msg.obj;
				// Any exception thrown by a case, including a failed cast of the payload, is
				// caught at the end and ignored.
				try {
					switch (msg.what) {
					// Cases 12 and 14 match the event's activityId against each row's objId and
					// copy the attendance state and count onto that row.
					case 12:
					case 14:
						// 点击报名成功，修改数据
						JSONObject obj = null;
						JSONObject activity = null;
						obj = (JSONObject) objs[0];
						if (obj != null && obj.has("activityId")) {
							for (int i = 0; i < mNewFeedListArr.length(); i++) {
								activity = mNewFeedListArr.optJSONObject(i);
								if (activity != null
										&& activity.has("objId")
										&& activity
												.optString("objId")
												.equalsIgnoreCase(
														obj.optString("activityId"))) {
									// isAttend is stored as 1 or 0, and the patched row is saved
									// so that a later read from the database shows the same
									// values.
									activity.put("objVal5",
											obj.optBoolean("isAttend") ? 1 : 0);
									// 人数
									activity.put("objVal4",
											obj.optInt("partictCount"));
									activity.put("updateTime",
											obj.optString("updateTime"));
									DBManager.getInstance().saveNewsfeeds(
											activity);
									// 通知更新list
									if (mListViewAdapter != null) {
										mListViewAdapter.notifyDataSetChanged();
									}
									// Only the first row with a matching objId is updated.
									break;
								}
							}
						}
						break;

					case 3:
						// 修改户型
						mIsNeedReLoad = true;
						try {
							// The reload runs now only when this fragment is the one on screen;
							// otherwise mIsNeedReLoad stays true and onResume performs it later.
							if (((MainActivity) mActivity).mCurrentFragment instanceof FragmentHomepage) {
								// 切换户型
								reloadByturnHouse();
							}
						} catch (Exception e) {

						}
						break;

					case 5:
						// 评论数
						JSONObject newfeedObj = (JSONObject) objs[0];
						try {
							// Read as (null) or (non-null and empty), so the case ends at once for
							// a missing or empty list; the break leaves the switch, not just the
							// try.
							if (mNewFeedListArr == null || mNewFeedListArr != null
									&& mNewFeedListArr.length() == 0) break;
							if (newfeedObj != null && newfeedObj.has("newsfeedId")) {
								for (int i = 0; i < mNewFeedListArr.length(); i++) {
									JSONObject tmp = mNewFeedListArr.optJSONObject(i);
									if (tmp != null && tmp.has("newsfeedId")
											&& tmp.optString("newsfeedId").equalsIgnoreCase(
													newfeedObj.optString("newsfeedId"))) {
										// The event's count replaces the row's count rather than
										// being added to it.
										tmp.put("commentCount", newfeedObj.optInt("commentCount"));
										DBManager.getInstance().saveNewsfeeds(tmp);
										// 通知更新list
										if (mListViewAdapter != null) {
											mListViewAdapter.notifyDataSetChanged();
										}

										break;
									}
								}
							}
						} catch (Exception e) {
						}
						break;

					case 6:
						// 删除评论，评论数减少1
						try {
							if (mNewFeedListArr == null || mNewFeedListArr != null
									&& mNewFeedListArr.length() == 0) break;
							JSONObject obj1;
							for (int i = 0; i < mNewFeedListArr.length(); i++) {
								obj1 = mNewFeedListArr.optJSONObject(i);
								if (obj1 != null && obj1.has("newsfeedId")
										&& obj1.optString("newsfeedId").equalsIgnoreCase((String) objs[0])) {
									// The event carries only the newsfeedId string, so the new
									// count is derived from the row's own value, e.g. 4 becomes 3.
									obj1.put("commentCount", obj1.optInt("commentCount") - 1);
									DBManager.getInstance().saveNewsfeeds(obj1);
									// 通知更新list
									if (mListViewAdapter != null) {
										mListViewAdapter.notifyDataSetChanged();
									}

									break;
								}
							}
						} catch (Exception e) {
						}
						break;
					case 7:
						// 点赞
						try {
							if (mNewFeedListArr == null || mNewFeedListArr != null
									&& mNewFeedListArr.length() == 0) break;
							JSONObject thumbupObj = (JSONObject) objs[0];
							JSONObject tmp = null;
							for (int i = 0; i < mNewFeedListArr.length(); i++) {
								tmp = mNewFeedListArr.optJSONObject(i);
								if (tmp != null && tmp.has("newsfeedId") && tmp.optString("newsfeedId")
										.equalsIgnoreCase(thumbupObj.optString("newsfeedId"))) {
									// Both values are copied as strings, and unlike the other
									// cases the row is not saved to the database here.
									tmp.put("isThumbup", thumbupObj.optString("isThumbup"));
									tmp.put("thumbupCount", thumbupObj.optString("thumbupCount"));

									if (mListViewAdapter != null) {
										mListViewAdapter.notifyDataSetChanged();
									}
									break;
								}
							}

							// 发送给后台
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("newsfeedId", thumbupObj.optString("newsfeedId"));
							params.put("status", thumbupObj.optString("isThumbup").equalsIgnoreCase("1"));
							DataLoader.getInstance().startTaskForResult(
									TaskType.TaskOrMethod_NewsfeedThumbupSetStatus, params,
									FragmentHomepage.this);
						} catch (Exception e) {
						}
						break;
					case 8:
						// 发布成功刷新首页
						obj = (JSONObject) objs[0];
						if (obj != null && obj.has("item")) {

							if (mNewFeedListArr == null) {
								mNewFeedListArr = new JSONArray();
							}
							JSONObject newObj = obj.optJSONObject("item");
							// The event's boolean flag is stored as 1 or 0 on the item before it
							// joins the list.
							newObj.put("isThumbup", obj.optBoolean("isThumbup") ? 1
									: 0);
							EmojiUtils.replaceEmoji(newObj);
							// An empty array takes the item by a direct put at index 0; otherwise
							// the array returned by insertStacktop replaces the list.
							if (mNewFeedListArr.length() == 0) {
								mNewFeedListArr.put(0, newObj);
							} else {
								// 插在最前面
								mNewFeedListArr = DataLoader.getInstance()
										.insertStacktop(mNewFeedListArr, newObj);
							}
							// The whole list is written back, not only the new item.
							DBManager.getInstance().saveNewsfeeds(
									mNewFeedListArr);
							// 通知更新list
							if (mListViewAdapter != null) {
								mListViewAdapter.notifyDataSetChanged();
							}

						}
						break;
					case 15:
						// 删除
						try {
							// objs[0] is an array here; only items with isDelete true are
							// processed, the others are skipped.
							JSONArray arr = (JSONArray)objs[0];
							for (int i = 0; i < arr.length(); i++) {
								JSONObject tmp = arr.optJSONObject(i);
								if (tmp != null && tmp.has("newsfeedId") && tmp.has("isDelete") && tmp
										.optBoolean("isDelete")) {
									// 从列表中移除，再更新本地数据
									for (int j = 0; mNewFeedListArr != null && j < mNewFeedListArr.length(); j++) {
										JSONObject temp = mNewFeedListArr.optJSONObject(j);
										if (temp != null && temp.has("newsfeedId") && temp.optString(
												"newsfeedId").equalsIgnoreCase(tmp.optString("newsfeedId"))) {
											try {
												// The matching row is marked deleted and given the
												// event's updateTime before it is removed from the
												// shown list.
												temp.put("isDelete", 1);
												temp.put("updateTime", tmp.optString("updateTime"));
												
												Utils.removeFromJSONArry(j, mNewFeedListArr);
											} catch (Exception e) {
												e.printStackTrace();
											}
											break;
										} else {
											continue;
										}
									}
									// The database is updated from the event item whether or not a
									// shown row matched it.
									DBManager.getInstance().updateMypublish(tmp);
								} else {
									continue;
								}
							}
							// 通知更新list
							if (mListViewAdapter != null) {
								mListViewAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
						}
						
						break;
					case 10:
					case 11:
						obj = (JSONObject) objs[0];
						if (obj != null && obj.has("item")) {
							// Only items carrying a nested newsfeed object are used; that object
							// is emoji-processed and put at the top as in case 8.
							if (obj.optJSONObject("item").has("newsfeed")) {

								if (mNewFeedListArr == null) {
									mNewFeedListArr = new JSONArray();
								}
								JSONObject tmp = obj.optJSONObject("item")
										.optJSONObject("newsfeed");
								EmojiUtils.replaceEmoji(tmp);
								if (mNewFeedListArr.length() == 0) {
									mNewFeedListArr.put(0, tmp);
								} else {
									// 插在最前面
									mNewFeedListArr = DataLoader.getInstance()
											.insertStacktop(mNewFeedListArr,
													tmp);
								}
								DBManager.getInstance().saveNewsfeeds(
										mNewFeedListArr);
								// 通知更新list
								if (mListViewAdapter != null) {
									mListViewAdapter.notifyDataSetChanged();
								}
							}
						}
						break;
					default:
						break;
					}

				} catch (Exception e) {
				}

			}
		});

		// Shows cached data; taskFinished posts message 0 here when a task reports history data in
		// community mode.
		mHistoryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// 读取bannerls历史
					String homePreferences = DBManager.getInstance()
							.readConfig("HomePreferences");
					JSONObject obj = null;
					try {
						// When the cached config is missing or not valid JSON, obj stays null and
						// setHomePreferences leaves the header unchanged.
						obj = new JSONObject(homePreferences);
					} catch (Exception e) {
						e.printStackTrace();
					}
					setHomePreferences(obj);

					// The intent extras pick the source: isFromMsg reads by customer and category,
					// isLabel by category, otherwise by customer; 0 asks for the first page.
					if (mIsUserNewsfeed) {
						// 我-我的资讯列表
						try {
							if (mActivity.getIntent().getBooleanExtra(
									"isFromMsg", false)) {

								mTemptArr = DBManager.getInstance()
										.readUserCategotyNewsfeed(
												mActivity.getIntent()
														.getStringExtra(
																"customerId"),
												mActivity.getIntent()
														.getStringExtra(
																"category"), 0);
							} else if (mActivity.getIntent().getBooleanExtra(
									"isLabel", false)) {
								mTemptArr = DBManager
										.getInstance()
										.readLabelNewsfeeds(
												mActivity.getIntent()
														.getStringExtra(
																"category"), 0);

							} else {
								mTemptArr = DBManager.getInstance()
										.readUserNewsfeeds(
												mActivity.getIntent()
														.getStringExtra(
																"customerId"),
												0);
							}
						} catch (Exception e) {
						}

					} else {
						// 社区资讯列表
						mTemptArr = DBManager.getInstance().readNewsfeeds(0);
					}

					EmojiUtils.replaceEmoji(mTemptArr);
					// The shown list and mTemptArr now refer to the same array until either is
					// reassigned.
					mNewFeedListArr = mTemptArr;
					if (mListViewAdapter != null) {
						mListViewAdapter.notifyDataSetChanged();
					}

					// mEndTime becomes the createTime of the last cached row, the key the
					// load-more path pages from; with no cached rows it keeps its old value.
					if (mTemptArr != null && mTemptArr.length() > 0) {
						mEndTime = mTemptArr.optJSONObject(
								mTemptArr.length() - 1).optLong("createTime");
					}

					break;
				default:
					break;
				}

			}
		};

		initListView();
	}

	/**
	 * 设置是否是我的动态
	 * 
	 * @param isUserNewsfeed
	 */
	public void setIsUserNewsfeed(boolean isUserNewsfeed) {
		// The header is built only in initListView, so setting this after onCreate still switches
		// the data sources and cell flag but not the header.
		mIsUserNewsfeed = isUserNewsfeed;
	}

	/**
	 * 初始化控件
	 */
	private void initHeaderGallery() {

		// The header holds the banner gallery, its page indicator and the icon grid.
		mHeaderLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(
				R.layout.header_homepage, null);
		mPageGuide = (PageGuide) mHeaderLayout.findViewById(R.id.pageguide);
		mAutoGallery = (AutoGallery) mHeaderLayout.findViewById(R.id.gallery);
		mAutoGallery.setAdapter(new ContentAdapter() {

			@Override
			public int getCount() {
				// Integer.MAX_VALUE items are reported while banners exist so the gallery scrolls
				// without end; getView and both listeners fold positions back with a modulo. With
				// 3 banners, position 3000001 gives 3000001 % 3 = 1, the second banner.
				return mBannerArr != null && mBannerArr.length() != 0 ? Integer.MAX_VALUE
						: 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				position = position >= mBannerArr.length() ? position
						% mBannerArr.length() : position;
				JSONObject obj = mBannerArr.optJSONObject(position);

				if (convertView == null) {
					convertView = new ReusableCell(mActivity,
							ReusableCell.PAGE_HOMEPAGE_HEADER_GALLERYCELL).getView();
					// Each banner cell is fixed at 120 dp high.
					convertView
							.setLayoutParams(new Gallery.LayoutParams(
									android.view.ViewGroup.LayoutParams.MATCH_PARENT,
									Utils.dipToPixels(mActivity, 120)));
				}
				ReusableCell tag = (ReusableCell) convertView.getTag();
				tag.setData(obj);
				return convertView;
			}

		});
		mAutoGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						position = position >= mBannerArr.length() ? position
								% mBannerArr.length() : position;
						// Keeps the page indicator in step with the banner on screen.
						mPageGuide.setSelect(position);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		mAutoGallery
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						position = position >= mBannerArr.length() ? position
								% mBannerArr.length() : position;

						// The user's token is added as a query parameter: a URL without '?' gets
						// "?token=…", one that already has a query gets "&token=…".
						String token = "token="
								+ DataLoader.getInstance().getUsetInfoKey("token");
						JSONObject obj = mBannerArr.optJSONObject(position);
						String openUrl = obj.optString("openUrl");
						openUrl = openUrl.contains("?") ? (openUrl + "&" + token)
								: (openUrl + "?" + token);
						Intent intent = new Intent(mActivity,
								WebViewActivity.class);
						intent.putExtra("url", openUrl);
						intent.putExtra("title", obj.optString("title"));
						startActivity(intent);
					}

				});
		mExpandView = (ExpandView) mHeaderLayout.findViewById(R.id.expandview);
		mExpandView
				.setOnExpandListener(new ExpandView.OnExpandListener() {

					@Override
					public void onExpand() {
						// Refreshes the list after the icon grid expands.
						if (mListViewAdapter != null) {
							mListViewAdapter.notifyDataSetChanged();
						}

					}
				});
	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		// The header is built only for the community list; the item click offset below depends on
		// this.
		if (!mIsUserNewsfeed) {
			initHeaderGallery();
		}

		mPullToRefreshListView = (PullToRefreshListView) mMainLayout
				.findViewById(R.id.pullto_listview);
		if (!mIsUserNewsfeed) {
			mPullToRefreshListView.addHeaderView(mHeaderLayout);
		}
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("commId", DataLoader
								.getInstance().getPropertyKey("commId"));
						// Community mode first requests the home preferences; taskFinished then
						// starts the list request itself, so the header is set before the first
						// page is read.
						if (!mIsUserNewsfeed) {
							// 社区资讯
							DataLoader.getInstance().startTaskForResult(
									TaskType.TaskOrMethod_HomePreferences,
									params, FragmentHomepage.this);
						} else {
							// 我的资讯、用户、标签首页
							mEndTime = 0;
							// 取第一页资讯
							try {
								if (mActivity.getIntent().getBooleanExtra(
										"isFromMsg", false)) {
									mTemptArr = DBManager
											.getInstance()
											.readUserCategotyNewsfeed(
													mActivity.getIntent()
															.getStringExtra(
																	"customerId"),
													mActivity.getIntent()
															.getStringExtra(
																	"category"),
													0);
								} else if (mActivity.getIntent().getBooleanExtra(
										"isLabel", false)) {
									mTemptArr = DBManager.getInstance().readLabelNewsfeeds(
													mActivity.getIntent().getStringExtra("category"),
													0);
								} else {
									mTemptArr = DBManager
											.getInstance()
											.readUserNewsfeeds(
													mActivity.getIntent()
															.getStringExtra(
																	"customerId"),
													0);
								}
							} catch (Exception e) {
							}
							// A refresh sends direction 1 with empty start and end ids, while
							// load-more sends -1 with the ids of its local page.
							params.put("direction", 1);
							params.put("startId", "");
							params.put("endId", "");
							// The largest updateTime and a digest of all updateTimes summarise the
							// cached first page; both are "" when it is empty.
							params.put("updateTime", getLargeUpdateTime(mTemptArr));
							params.put("updateTimesMd5", 
									getUpdateTimeMD5(mTemptArr));
							params.put("pageSize", 20);
							params.put("localCount", "");
							// 用户id
							try {
								// The same extras that picked the local source pick the filter:
								// customer and category, category only, or customer only.
								if (mActivity.getIntent().getBooleanExtra(
										"isFromMsg", false)) {
									params.put("category", mActivity.getIntent().getStringExtra("category"));
									params.put("customerId", mActivity.getIntent().getStringExtra("customerId"));
								} else if (mActivity.getIntent().getBooleanExtra("isLabel", false)) {
									params.put("category", mActivity.getIntent().getStringExtra("category"));
								} else {
									params.put("customerId", mActivity.getIntent().getStringExtra("customerId"));
								}
							} catch (Exception e) {
							}
							
							DataLoader.getInstance().startTaskForResult(
									TaskType.TaskOrMethod_NewsfeedList, params,
									FragmentHomepage.this);
						}
					}

				});

		mPullToRefreshListView
				.setAdapter(mListViewAdapter = new ContentAdapter() {

					@Override
					public int getCount() {
						// The row count is 0 for a null or empty list, so getView is not called
						// before data arrives.
						return mNewFeedListArr != null
								&& mNewFeedListArr.length() > 0 ? mNewFeedListArr
								.length() : 0;
					}

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						JSONObject obj = mNewFeedListArr.optJSONObject(position);
						if (convertView == null) {
							convertView = new ReusableCell(mActivity,
									ReusableCell.PAGE_LISTCELL_NEWS)
									.getView();
							convertView.setLayoutParams(new AbsListView.LayoutParams(
									AbsListView.LayoutParams.MATCH_PARENT,
									AbsListView.LayoutParams.WRAP_CONTENT));
						}
						ReusableCell tag = (ReusableCell) convertView.getTag();
						// Cells get the row, a tag flag, the delete flag and null; mIsShowTag is
						// never changed in this class, so the tag flag is false in user mode and
						// true in community mode.
						tag.setData(new Object[] { obj, mIsUserNewsfeed ? !mIsShowTag
								: mIsShowTag, mIsDelete, null });
						return convertView;
					}

				});
		mPullToRefreshListView.setRemoreable(true);
		mPullToRefreshListView
		.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {
			@Override
			public void onRemore() {
				// With nothing to page from, the footer is closed at once and no request is sent.
				if (mNewFeedListArr == null || mNewFeedListArr != null
						&& mNewFeedListArr.length() == 0) {
					mPullToRefreshListView.complete();
				} else {
					/**
					 * 上拉加载更多
					 */
					if (mIsUserNewsfeed) {
						// 我-我的资讯列表
						try {
							// Reads the local page after mEndTime from the same source the refresh
							// used.
							if (mActivity.getIntent().getBooleanExtra(
									"isFromMsg", false)) {
								mTemptArr = DBManager
										.getInstance()
										.readUserCategotyNewsfeed(
												mActivity.getIntent()
														.getStringExtra(
																"customerId"),
												mActivity.getIntent()
														.getStringExtra(
																"category"),
												mEndTime);
							} else if (mActivity.getIntent().getBooleanExtra("isLabel", false)) {
								mTemptArr = DBManager
										.getInstance()
										.readLabelNewsfeeds(
												mActivity.getIntent()
														.getStringExtra(
																"category"),
												mEndTime);
							} else {
								mTemptArr = DBManager
										.getInstance()
										.readUserNewsfeeds(
												mActivity.getIntent()
														.getStringExtra(
																"customerId"),
												mEndTime);
							}
						} catch (Exception e) {
						}
					} else {
						// 社区资讯列表
						mTemptArr = DBManager.getInstance().readNewsfeeds(mEndTime);
					}
					String startId = null;
					String endId = null;
					String updateTimesMd5 = null;
					String updateTime = null;
					// Ids and digest come from the local page when it has rows, otherwise from the
					// whole shown list, which is non-empty because the empty case was handled
					// above.
					if (mTemptArr != null && mTemptArr.length() > 0) {
						startId = mTemptArr.optJSONObject(0).optString("newsfeedId");
						endId = mTemptArr.optJSONObject(mTemptArr.length() - 1).optString("newsfeedId");
						updateTimesMd5 = getUpdateTimeMD5(mTemptArr);
						updateTime = getLargeUpdateTime(mTemptArr);
					} else {
						startId = mNewFeedListArr.optJSONObject(0).optString("newsfeedId");
						endId = mNewFeedListArr.optJSONObject(mNewFeedListArr.length() - 1).optString("newsfeedId");
						updateTimesMd5 = getUpdateTimeMD5(mNewFeedListArr);
						updateTime = getLargeUpdateTime(mNewFeedListArr);
					}
					// Set before the request so that taskFinished appends the result instead of
					// clearing the list; taskFinished clears it again.
					mIsReadMore = true;
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("commId", DataLoader
							.getInstance().getPropertyKey("commId"));
					params.put("direction", -1);
					params.put("startId", startId);
					params.put("endId", endId);
					params.put("updateTime", updateTime);
					params.put("updateTimesMd5", updateTimesMd5);
					params.put("pageSize", 20);
					params.put("localCount", "");
					// 用户id
					try {
						// isLabel is tested first and sends only category; a user list sends
						// customerId, plus category when opened from a message; the community list
						// sends neither.
						if (mActivity.getIntent().getBooleanExtra("isLabel", false)) {
							params.put("category", mActivity.getIntent().getStringExtra("category"));
						} else if (mIsUserNewsfeed) {
							if (mActivity.getIntent().getBooleanExtra(
									"isFromMsg", false)) {
								params.put("category", mActivity.getIntent().getStringExtra("category"));
							}
							params.put("customerId", mActivity.getIntent().getStringExtra("customerId"));
						} 
					} catch (Exception e) {
					}
					
					DataLoader.getInstance().startTaskForResult(
							TaskType.TaskOrMethod_NewsfeedList, params,
							FragmentHomepage.this);
				}
			}
		});

		// Called after the refresh and load-more listeners and the adapter are attached.
		mPullToRefreshListView.startRefresh();
		mPullToRefreshListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mNewFeedListArr == null || mNewFeedListArr != null
						&& mNewFeedListArr.length() == 0) return;
				// Positions count the list's headers before the rows: one in user mode, two in
				// community mode where the gallery header was added. Tapping the first community
				// row gives position 2 and index 0.
				JSONObject obj = mNewFeedListArr.optJSONObject(mIsUserNewsfeed? --position : (position - 2));
				// Only rows whose category is "1" open the detail screen; the row is passed as
				// JSON text with its id.
				if (obj != null && obj.has("category") && obj.optString("category").equalsIgnoreCase("1")) {
					Intent intent = new Intent(mActivity, NewsfeedDetailsActivity.class);
					intent.putExtra("data", obj.toString());
					intent.putExtra("newsfeedId", obj.optString("newsfeedId"));
					startActivity(intent);
				}
					
			}
		});
	}

	/**
	 * 对数据进行md5加密
	 * 
	 * @param arr
	 * @return
	 */
	private String getUpdateTimeMD5(JSONArray arr) {
		// Concatenates each row's updateTime in list order and hashes the string; null or empty
		// input and a hashing failure give "". Rows with updateTime 10 and 12 hash the string
		// "1012".
		if (arr != null && arr.length() != 0) {
			JSONObject obj = null;
			String md5 = "";
			for (int i = 0; i < arr.length(); i++) {
				obj = arr.optJSONObject(i);
				md5 += obj.optString("updateTime");
			}
			try {
				md5 = MD5.getStringMD5String(md5);
			} catch (Exception e) {
				e.printStackTrace();
				md5 = "";
			}
			return md5;
		}
		return "";
	}

	/**
	 * 获取加载更多时updateTime的最大值
	 * 
	 * @param arr
	 * @return
	 */
	private String getLargeUpdateTime(JSONArray arr) {
		if (arr != null && arr.length() != 0) {
			long largeTime = 0;
			long temp;
			// A missing or non-numeric updateTime reads as 0 through optLong. Rows with 10, 15 and
			// 12 give "15".
			for (int i = 0; i < arr.length(); i++) {
				temp = arr.optJSONObject(i).optLong("updateTime");
				if (largeTime <= temp) {
					largeTime = temp;
				}

			}
			// A maximum of 0 is reported as "" like an empty array.
			return largeTime == 0 ? "" : (largeTime + "");
		}
		return "";
	}

	/**
	 * 切换户型后重新加载
	 */
	private void reloadByturnHouse() {
		// The flag is cleared before refreshing, so repeated calls from onResume and the event
		// handler reload only once per change event.
		if (mIsNeedReLoad) {
			mIsNeedReLoad = false;
			if (mPullToRefreshListView != null) {
				if (!mPullToRefreshListView.isStackFromBottom()) {
					mPullToRefreshListView.setStackFromBottom(true);
				}
				mPullToRefreshListView.setStackFromBottom(false);
				mPullToRefreshListView.startRefresh();
			}
		}
	}

	/**
	 * 设置首页数据
	 * 
	 * @param obj
	 */
	private void setHomePreferences(JSONObject obj) {
		// A null object, as from an unreadable cache, leaves the header unchanged.
		if (obj != null) {
			// 设置bannner及icons
			if (obj.has("banners") && mAutoGallery != null) {
				// 设置banners
				mBannerArr = obj.optJSONArray("banners");
				// The adapter is notified first so its count picks up the new banner array, even
				// an empty one.
				if (mAutoGallery.getAdapter() != null) {
				((ContentAdapter) mAutoGallery.getAdapter())
						.notifyDataSetChanged();
				}
				if (mBannerArr != null && mBannerArr.length() > 0) {
					mPageGuide.setParams(mBannerArr.length(), Utils
							.dipToPixels(mActivity, 8), Utils.dipToPixels(
							mActivity, 8));
					// Starts at a large multiple of the banner count so the first banner shows and
					// backward scrolling has room; with 3 banners the start is 3000000, which
					// folds to index 0.
					mAutoGallery.setSelection(mBannerArr.length() * 1000000);
					mAutoGallery.setLength(mBannerArr.length());
					mAutoGallery.setDuration(4000);
					mAutoGallery.setAutoScroll();
				}
			}
			// 设置icons
			if (obj.has("icons") && mExpandView != null) {
				// Reached only in community mode, since mExpandView is built with the header; the
				// three divider lines are shown once icons are present.
				mExpandView.setData(mActivity, obj.optJSONArray("icons"));
				mHeaderLayout.findViewById(R.id.headerline1).setVisibility(
						View.VISIBLE);
				mHeaderLayout.findViewById(R.id.headerline2).setVisibility(
						View.VISIBLE);
				mHeaderLayout.findViewById(R.id.headerline3).setVisibility(
						View.VISIBLE);
			}
		}

	}

	@Override
	public void onResume() {
		// 检查是否需要重新加载
		super.onResume();
		// Performs a reload deferred by a change event that arrived while this fragment was not
		// shown.
		reloadByturnHouse();
		if (mExpandView != null) {
			mExpandView.notifyDateChange();
		}

	}

	@Override
	public void taskFinished(TaskType type, Object result,
			boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// History results only trigger the cached display in community mode; user mode returns
		// without showing anything here.
		if (isHistory) {
			// 读取本地数据来加载
			if (!mIsUserNewsfeed) {
				Message msg = new Message();
				msg.what = 0;
				mHistoryHandler.sendMessage(msg);
			}
			return;
		}
		try {
			// A failed page also ends the load-more, so that the next refresh replaces the list.
			if (type == TaskType.TaskOrMethod_NewsfeedList && (result == null || result instanceof Error)
					&& Utils.isInternetAvaiable(mActivity)) {
				mIsReadMore = false;
			}
			if (result == null && Utils.isInternetAvaiable(mActivity)) {
				mPullToRefreshListView.complete();
				return;
			}
			if (result instanceof Error && Utils.isInternetAvaiable(mActivity)) {

				mPullToRefreshListView.complete();
				// Thumb-up failures only close the indicator; other task errors also show their
				// message.
				if (type != TaskType.TaskOrMethod_NewsfeedThumbupSetStatus) {
					Toast.makeText(mActivity, ((Error) result).getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (type) {
		// The banner config is reread from the database rather than taken from result, and
		// mEndTime is reset so that the list result reads the first local page.
		case TaskOrMethod_HomePreferences:
			// 读取bannerls历史
			String homePreferences = DBManager.getInstance().readConfig(
					"HomePreferences");
			JSONObject homeObj = null;
			try {
				homeObj = new JSONObject(homePreferences);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setHomePreferences(homeObj);
			mEndTime = 0;
			// 取第一页资讯
			if (mIsUserNewsfeed) {
				try {
					if (mActivity.getIntent().getBooleanExtra("isLabel", false)) {
						mTemptArr = DBManager.getInstance().readLabelNewsfeeds(
								mActivity.getIntent().getStringExtra("category"),
								0);
					} else {
						mTemptArr = DBManager
								.getInstance()
								.readUserNewsfeeds(
										mActivity.getIntent().getStringExtra(
												"customerId"), 0);
					}
				} catch (Exception e) {
				}
			} else {
				mTemptArr = DBManager.getInstance().readNewsfeeds(0);
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("commId", DataLoader
					.getInstance().getPropertyKey("commId"));
			// The same summary parameters as the user-mode refresh, but with no customer or
			// category filter.
			params.put("direction", 1);
			params.put("startId", "");
			params.put("endId", "");
			params.put("updateTime", getLargeUpdateTime(mTemptArr));
			params.put("pageSize", 20);
			params.put("localCount", "");
			params.put("updateTimesMd5", getUpdateTimeMD5(mTemptArr));
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_NewsfeedList, params,
					FragmentHomepage.this);

			break;

		case TaskOrMethod_NewsfeedList:
			// Closes the refresh or load-more indicator before the list is rebuilt.
			mPullToRefreshListView.complete();
			boolean isUpdate = result != null
					&& result instanceof JSONObject;
			// A refresh drops the shown list so that joinJSONArray below starts from the local
			// page; a load-more keeps it and appends.
			if (!mIsReadMore) {
				mNewFeedListArr = null;
			}
			JSONArray arr = null;
			if (mIsUserNewsfeed) {
				try {
					if (mActivity.getIntent().getBooleanExtra("isFromMsg",
							false)) {
						arr = DBManager
								.getInstance()
								.readUserCategotyNewsfeed(
										mActivity.getIntent().getStringExtra(
												"customerId"),
										mActivity.getIntent().getStringExtra(
												"category"), mEndTime);
					} else if (mActivity.getIntent().getBooleanExtra("isLabel",
							false)) {
						arr = DBManager.getInstance().readLabelNewsfeeds(
								mActivity.getIntent().getStringExtra("category"),
								mEndTime);
					} else {
						arr = DBManager
								.getInstance()
								.readUserNewsfeeds(
										mActivity.getIntent().getStringExtra(
												"customerId"), mEndTime);
					}
				} catch (Exception e) {
				}
			} else {
				arr = DBManager.getInstance().readNewsfeeds(mEndTime);
			}
			
			// Load-more stays enabled only while the local page just read has rows.
			if (arr != null && arr.length() > 0) {
				mPullToRefreshListView.setRemoreable(true);
			} else {
				mPullToRefreshListView.setRemoreable(false);
			}
			
			// On load-more only the new page is emoji-processed, since shown rows were processed
			// earlier; on refresh the whole list is processed after filtering.
			if (mIsReadMore) {
				EmojiUtils.replaceEmoji(arr);
			}
			mNewFeedListArr = DataLoader.getInstance().joinJSONArray(mNewFeedListArr, arr);
			if (mNewFeedListArr != null && mNewFeedListArr.length() > 0) {
				// mEndTime moves to the createTime of the last joined row, read before rows
				// flagged isDelete are filtered out.
				mEndTime = mNewFeedListArr.optJSONObject(mNewFeedListArr.length() - 1).optLong("createTime");
			}
			
			
            // 过滤数据
			mNewFeedListArr = Utils.getFiltrDataNewsfeed(mNewFeedListArr, "isDelete");
			// 如果不是上啦加载更多，替换emoji字符
			if (!mIsReadMore) {
				EmojiUtils.replaceEmoji(mNewFeedListArr);
			} else {
				// Cleared here so that the next list result, such as from a pull-to-refresh,
				// replaces the list again.
				mIsReadMore = false;
			}
			
			
			
			if (mListViewAdapter != null) {
				mListViewAdapter.notifyDataSetChanged();
			}
			
			break;
			
		default:
			break;
		}

	}

}
