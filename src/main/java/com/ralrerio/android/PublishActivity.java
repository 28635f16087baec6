/*
 * Builds the publish page for the PublicType passed in the intent, setting hint texts and visible
 * sections, an image grid and an emoji panel. Selected photo paths live in the static Bimp.drr;
 * GridAdapter.loading decodes them into mPicMixtureObj, which backs the grid. Publishing checks
 * the text, then uploads one image per FileUpload task. Each result comes back in taskFinished,
 * which records the address in mSuccessMap by local path and either uploads the next path or calls
 * onStartAdd. A successful add task reports the result, sets RESULT_OK and finishes; onDestroy
 * closes all tasks and resets the static Bimp state.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.handler.CacheHandler;
import com.ralrerio.layout.ImgDialog;
import com.ralrerio.layout.StaticGridView;
import com.ralrerio.layout.emoji.EmojiEditText;
import com.ralrerio.layout.emoji.EmojiFragment;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.layout.libspic.FileUtils;
import com.ralrerio.layout.libspic.PhotoAlbumActivity;
import com.ralrerio.layout.photoview.PhotoViewer;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.PublicType;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布: 新鲜事(Type_PlainText / Type_Fresh)、小区市场(Type_Market)、报修(Type_Repairs, category "1"/"2")、
 * 投诉(Type_Feedback, category "3")、帮闲(Type_GetHelp)。<br/>
 * 文字(可带表情)加最多 Bimp.imgMaxSize 张图片; 图片逐张上传(FileUpload), 全部上传后发送新增请求,
 * picUrl 为按选图顺序逗号连接的图片地址。
 */
@SuppressLint({ "HandlerLeak", "InflateParams", "ClickableViewAccessibility" })
public class PublishActivity extends BaseActivity {

	/** 发布类型 */
	private PublicType mType;

	/** 报修/投诉类别 "1" 公共报修, "2" 家庭报修, "3" 投诉 */
	private String mCategory;

	/** 底部表情 */
	private LinearLayout mEmojiLayout;

	/** 内容 */
	private EmojiEditText mEditText;

	/** 价格编辑框 */
	private EditText mMarketEdit;

	/** 底部自定义Layout */
	private RelativeLayout mEmojiRelayout;

	/** 表情page */
	private EmojiFragment mEmojiFragment;

	/** 表情按钮 */
	private View mEmojiView;

	/** 市场分类GridView */
	private StaticGridView mMarketCatalogGridView;

	/** 图片Grid */
	private StaticGridView mStaticGridView;

	/** 市场分类 */
	private JSONArray mFmarketTypeListArr;

	/** 选中的市场分类Id */
	private String mMarketTypeId;

	// Adapter of the image grid; its loading thread posts a refresh after each decoded picture.
	private GridAdapter mAdapter;

	/** 拍照的路径 */
	private String mCameraPath;

	/** 已上传图片: 本地路径 -> 图片地址 */
	private HashMap<String, String> mSuccessMap = new HashMap<String, String>();

	/** 已载入的图片, 每项为 [Bitmap, 本地路径] */
	private ArrayList<Object> mPicMixtureObj = new ArrayList<Object>();

	// Kept so onDestroy can unregister this handler from EventManager.
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity creates the content area here, which the setContentView call on the next
		// line fills.
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(PublishActivity.this);
		setContentView(R.layout.activity_publish);

		mType = (PublicType) getIntent().getSerializableExtra("type");
		mCategory = getIntent().getStringExtra("category");
		if (mCategory == null && mType == PublicType.Type_Feedback) {
			// 从"投诉建议"进入时不带category
			mCategory = "3";
		}

		// The navigation bar lives in the base layout, so its views are found in the same window
		// as the page views.
		TextView left = (TextView) findViewById(R.id.navbar_top_textview_left);
		left.setVisibility(View.VISIBLE);
		left.setText(getString(R.string.cancel));
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView right = (TextView) findViewById(R.id.navbar_top_textview_right);
		right.setVisibility(View.VISIBLE);
		right.setText(getString(R.string.publics));
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPublicClick(v);
			}
		});

		mEditText = (EmojiEditText) findViewById(R.id.public_editview);
		mMarketEdit = (EditText) findViewById(R.id.public_market_editview);
		// Runs after mEditText is looked up, because it sets that field's hint.
		initTypeView();

		initStaticGridView();
		initializeEmojiView();

		// Only the market type loads categories; the reply is handled in taskFinished under
		// TaskOrMethod_FmarketTypeList.
		if (mType == PublicType.Type_Market) {
			initMarketCatalogGridView();
			// 加载框在分类列表返回后关闭
			showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FmarketTypeList, params,
					PublishActivity.this);
		}
	}

	/**
	 * 按发布类型设置提示文字和显示的区域
	 */
	private void initTypeView() {
		TextView noticeContent = (TextView) findViewById(R.id.publish_notice_content);
		TextView notice = (TextView) findViewById(R.id.publish_notic);
		// The default notice text, which only the market case replaces with the disclaimer.
		notice.setText(getString(R.string.publish_hint_notice));
		switch (mType) {
		case Type_Market:
			findViewById(R.id.public_type_market).setVisibility(View.VISIBLE);
			mEditText.setHint(getString(R.string.publish_hint_market_edit2));
			noticeContent.setText(getString(R.string.publish_notice_market));
			notice.setText(getString(R.string.publish_hint_notice_disclaimer));
			break;
		case Type_Repairs:
		case Type_Feedback: {
			TextView repairType = (TextView) findViewById(R.id.public_type_repairs);
			repairType.setVisibility(View.VISIBLE);
			// Category "1" and "2" show repair labels; any other value, including "3", shows the
			// feedback label.
			if ("1".equals(mCategory)) {
				repairType.setText(getString(R.string.public_repair));
			} else if ("2".equals(mCategory)) {
				repairType.setText(getString(R.string.family_repair));
			} else {
				repairType.setText(getString(R.string.repair_feedback));
			}
			mEditText.setHint(getString(R.string.public_posts_hint));
			noticeContent.setText(getString(mType == PublicType.Type_Feedback
					? R.string.publish_notice_feedback : R.string.publish_notice_repair));
			break;
		}
		case Type_GetHelp:
			mEditText.setHint(getString(R.string.publish_hint_elaborate_edit));
			noticeContent.setText(getString(R.string.publish_notice_newfeed));
			break;
		case Type_Fresh:
		case Type_PlainText:
		default:
			mEditText.setHint(getString(R.string.publish_hint_fresh_edit));
			noticeContent.setText(getString(R.string.publish_notice_newfeed));
			break;
		}
	}

	private void initStaticGridView() {
		mStaticGridView = (StaticGridView) findViewById(R.id.public_gridView);
		mAdapter = new GridAdapter(this);
		// 载入已选的图片(如从首页拍照/相册进入时 Bimp.drr 已有路径)
		mAdapter.update();
		mStaticGridView.setAdapter(mAdapter);
		mStaticGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The add cell sits at position size and only exists below Bimp.imgMaxSize, so any
				// other position is a picture.
				if (position == mPicMixtureObj.size() && mPicMixtureObj.size() < Bimp.imgMaxSize) {
					showImgDialog();
				} else {
					// 查看大图, 可勾选要删除的图片, 关闭时由 EventManager 消息1 返回
					HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
					// Every picture starts unmarked; the viewer returns this map with the pictures
					// to delete set to true.
					for (int i = 0; i < mPicMixtureObj.size(); i++) {
						map.put(i, false);
					}
					PhotoViewer viewer = new PhotoViewer(PublishActivity.this, mPicMixtureObj, position);
					viewer.setInvertSelectionMap(map);
					viewer.showPhotoViewer(view);
				}
				// The keyboard is hidden whether the image dialog or the viewer opens.
				InputMethodManager inputManager = (InputMethodManager) mEditText.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			}
		});
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Object[] objs = (Object[]) msg.obj;
				switch (msg.what) {
				case 1: {
					if (objs != null && objs.length > 0 && objs[0] instanceof HashMap) {
						@SuppressWarnings("unchecked")
						HashMap<Integer, Boolean> map = (HashMap<Integer, Boolean>) objs[0];
						// Map keys are the positions the pictures had when the viewer opened. The
						// counter keeps counting those positions while the iterator removes
						// entries, so {0: false, 1: true, 2: true} over three pictures keeps only
						// the first.
						if (map.size() != 0) {
							Iterator<Object> iterator = mPicMixtureObj.iterator();
							int i = 0;
							while (iterator.hasNext()) {
								Object obj = iterator.next();
								Boolean remove = map.get(i);
								if (remove != null && remove) {
									ArrayList<?> pic = (ArrayList<?>) obj;
									// The picture leaves the bitmap list, the path list and
									// mSuccessMap, so it is neither shown, uploaded, nor placed in
									// picUrl.
									Bimp.bmp.remove(pic.get(0));
									Bimp.drr.remove(pic.get(1));
									mSuccessMap.remove(pic.get(1));
									iterator.remove();
								}
								i++;
							}
							// Every remaining path is already decoded, so max equals the list size
							// and the next loading call decodes only paths added later.
							Bimp.max = Bimp.drr.size();
							mAdapter.notifyDataSetChanged();
						}
					}
					break;
				}
				default:
					break;
				}
			}
		});
	}

	private void initMarketCatalogGridView() {
		mMarketCatalogGridView = (StaticGridView) findViewById(R.id.public_market_gridView);
		mMarketCatalogGridView.setAdapter(new ContentAdapter() {

			@Override
			public int getCount() {
				// Zero cells until the category list arrives.
				return mFmarketTypeListArr == null ? 0 : mFmarketTypeListArr.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				JSONObject obj = mFmarketTypeListArr.optJSONObject(position);
				if (convertView == null) {
					// The colour and background are set in both branches, so a reused cell never
					// keeps an earlier highlight.
					convertView = LayoutInflater.from(PublishActivity.this).inflate(
							R.layout.public_market_gridcell, null);
				}
				TextView text = (TextView) convertView.findViewById(R.id.public_market_gridcell_text);
				// The selected category, compared by typeId without case, gets white text on
				// classify_p.
				if (obj.optString("typeId").equalsIgnoreCase(mMarketTypeId)) {
					text.setTextColor(Color.argb(255, 255, 255, 255));
					convertView.setBackgroundResource(R.drawable.classify_p);
				} else {
					text.setTextColor(Color.argb(255, 86, 86, 86));
					convertView.setBackgroundResource(R.drawable.classify_n);
				}
				text.setText(obj.optString("typeName"));
				return convertView;
			}
		});
		mMarketCatalogGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject obj = mFmarketTypeListArr.optJSONObject(position);
				// The grid is redrawn only when the selection changes.
				if (!obj.optString("typeId").equalsIgnoreCase(mMarketTypeId)) {
					mMarketTypeId = obj.optString("typeId");
					((ContentAdapter) mMarketCatalogGridView.getAdapter()).notifyDataSetChanged();
				}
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
				// The button image shows the input a tap will open: the keyboard icon while emoji
				// are open, the expression icon otherwise.
				if (mEmojiLayout.isShown()) {
					mEmojiView.setBackgroundResource(R.drawable.btn_expression);
					mEmojiLayout.setVisibility(View.GONE);
					InputMethodManager inputManager = (InputMethodManager) mEditText.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(mEditText, 0);
				} else {
					// Focus is taken first, because the focus listener hides the emoji panel and
					// resets the icon; the icon set on the next line then stays.
					mEditText.requestFocus();
					mEmojiView.setBackgroundResource(R.drawable.btn_keyboard);
					Utils.removeSoftKeyboard(PublishActivity.this);
					// 键盘收起后再显示表情
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mEmojiLayout.setVisibility(View.VISIBLE);
						}
					}, 50);
				}
			}
		});

		mEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mEmojiLayout.isShown()) {
					mEmojiLayout.setVisibility(View.GONE);
					mEmojiView.setBackgroundResource(R.drawable.btn_expression);
				}
				// Returning false lets the text field still handle the touch, placing the cursor
				// and opening the keyboard.
				return false;
			}
		});

		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mEmojiLayout.setVisibility(View.GONE);
					mEmojiView.setBackgroundResource(R.drawable.btn_expression);
				}
			}
		});

		mEmojiFragment = (EmojiFragment) getSupportFragmentManager().findFragmentById(R.id.emoji_fragment);
		// Emoji chosen in the fragment are inserted into the content field.
		mEmojiFragment.setEditTextHolder(mEditText);
		mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// A gap over 100 px between the root view and the page layout is taken as
						// an open keyboard. With a root of 1920 and a layout of 1000 the gap is
						// 920 and the bar shows; with a gap of 60 the bar shows only while the
						// emoji panel does.
						int rootHeight = mMainLayout.getRootView().getHeight();
						int height = mMainLayout.getHeight();
						// 键盘弹出或表情打开时显示表情栏
						if (rootHeight - height > 100) {
							mEmojiRelayout.setVisibility(View.VISIBLE);
						} else {
							if (mEmojiLayout.isShown()) {
								mEmojiRelayout.setVisibility(View.VISIBLE);
							} else {
								mEmojiRelayout.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	public void onPublicClick(View view) {
		// Nothing is checked or sent without a network connection.
		if (!Utils.isInternetAvaiable(PublishActivity.this)) {
			showToast(getString(R.string.internet_avaiable_false));
			return;
		}
		String content = mEditText.getText().toString();
		// Blank means empty or only ASCII spaces; the length checks count every character, spaces
		// included, so "a" with four spaces passes with length 5, while "abc" is too short and
		// 1001 characters too long.
		if (content.length() == 0 || content.replaceAll(" ", "").length() == 0) {
			showToast(getString(R.string.publish_content_null));
		} else if (content.length() < 5) {
			showToast(getString(R.string.publish_content_low));
		} else if (content.length() > 1000) {
			showToast(getString(R.string.publish_content_large));
		} else if (mType == PublicType.Type_Market
				&& mMarketEdit.getText().toString().replaceAll(" ", "").length() == 0) {
			// The market price only has to be non-blank; its format is not checked.
			showToast(getString(R.string.publish_price_null));
		} else {
			// The loading dialog stays up across all uploads and the add request, and taskFinished
			// closes it.
			showDialogCustom(DIALOG_LOADING);
			// 没有图片时直接发布, 否则先逐张上传
			if (getPublishPath() == null) {
				onStartAdd();
			} else {
				startUpload();
			}
		}
	}

	private void showToast(String text) {
		Toast.makeText(PublishActivity.this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 图片全部上传后发送新增请求
	 */
	private void onStartAdd() {
		// The text is converted with EmojiUtils.convertToUnicode only when it is sent; the field
		// keeps what the user typed.
		String content = EmojiUtils.convertToUnicode(mEditText.getText().toString());
		HashMap<String, Object> params = new HashMap<String, Object>();
		TaskType taskType;
		switch (mType) {
		case Type_Market:
			params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
			// An empty typeId is sent when no category was chosen, for example when the list never
			// arrived.
			params.put("typeId", mMarketTypeId == null ? "" : mMarketTypeId);
			params.put("itemDesc", content);
			params.put("itemPrice", mMarketEdit.getText().toString());
			taskType = TaskType.TaskOrMethod_FmarketItemAdd;
			break;
		case Type_Repairs:
		case Type_Feedback:
			// Repairs and feedback share one request and differ only by category.
			params.put("propertyId", DataLoader.getInstance().getPropertyKey("propertyId"));
			params.put("category", mCategory);
			params.put("content", content);
			taskType = TaskType.TaskOrMethod_RepairAdd;
			break;
		case Type_GetHelp:
			params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
			params.put("content", content);
			taskType = TaskType.TaskOrMethod_FavourAdd;
			break;
		case Type_Fresh:
		case Type_PlainText:
		default:
			params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
			params.put("category", "1");
			params.put("content", content);
			taskType = TaskType.TaskOrMethod_NewsfeedAdd;
			break;
		}
		// picUrl is added for every type, even with no pictures.
		params.put("picUrl", getPicUrl());
		DataLoader.getInstance().startTaskForResult(taskType, params, PublishActivity.this);
	}

	// Starts one upload; taskFinished starts the next, so uploads never overlap.
	private void startUpload() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("imgPath", getPublishPath());
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FileUpload, params,
				PublishActivity.this);
	}

	/** 第一个尚未上传的图片路径, 全部已上传时为null */
	private String getPublishPath() {
		// Walks paths in selection order, so uploads follow the grid order.
		for (String path : Bimp.drr) {
			if (!mSuccessMap.containsKey(path)) {
				return path;
			}
		}
		return null;
	}

	/** 按选图顺序连接已上传的图片地址, 没有图片时为"" */
	private String getPicUrl() {
		// With paths [a, b, c] and addresses only for a and c, the result is "u1,u3": paths
		// without an address are skipped.
		StringBuilder imgs = new StringBuilder();
		for (String path : Bimp.drr) {
			String url = mSuccessMap.get(path);
			if (url != null) {
				if (imgs.length() > 0) {
					imgs.append(",");
				}
				imgs.append(url);
			}
		}
		return imgs.toString();
	}

	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int screenWidth;

		@SuppressWarnings("deprecation")
		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// The screen width is read once, when the adapter is built.
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		}

		public void update() {
			loading();
		}

		/**
		 * With three pictures and room for more, this gives four cells; once Bimp.imgMaxSize
		 * pictures are loaded, no add cell is shown.
		 */
		public int getCount() {
			// 未满时最后多一个添加按钮
			return (mPicMixtureObj.size() >= Bimp.imgMaxSize) ? mPicMixtureObj.size()
					: (mPicMixtureObj.size() + 1);
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
				// 每行4个正方形
				int width = (screenWidth - Utils.dipToPixels(PublishActivity.this, 50.0F)) / 4;
				convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
				image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				// The ImageView is stored as the tag, so a reused cell needs no lookup.
				convertView.setTag(image);
			} else {
				image = (ImageView) convertView.getTag();
			}
			if (position < mPicMixtureObj.size()) {
				// A recycled add cell may still carry the add drawable, so picture cells clear the
				// background and the add cell clears the bitmap.
				image.setBackgroundResource(0);
				image.setImageBitmap((Bitmap) ((ArrayList<?>) mPicMixtureObj.get(position)).get(0));
			} else {
				image.setImageBitmap(null);
				image.setBackgroundResource(R.drawable.btn_addpicture);
			}
			return convertView;
		}

		/**
		 * Created with the adapter on the UI thread, so refreshes posted by the loading thread run
		 * there.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					mAdapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * 后台线程把 Bimp.drr 中从 Bimp.max 起的路径解码成图片, 加入 mPicMixtureObj
		 */
		public void loading() {
			// Decodes paths in order from Bimp.max to the end of Bimp.drr, one per pass, and posts
			// a refresh after each one.
			new Thread(new Runnable() {
				public void run() {
					while (true) {
						if (Bimp.max >= Bimp.drr.size()) {
							handler.sendEmptyMessage(1);
							break;
						} else {
							String path = Bimp.drr.get(Bimp.max);
							try {
								// The second argument is true only for the photo just taken with
								// the camera.
								Bitmap bm = Bimp.revitionImageSize(path, path.equalsIgnoreCase(mCameraPath));
								ArrayList<Object> arrObj = new ArrayList<Object>();
								arrObj.add(bm);
								arrObj.add(path);
								mPicMixtureObj.add(arrObj);
								Bimp.bmp.add(bm);
								// The saved name is the file name without folder and extension:
								// "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1", and "/tmp/photo" keeps
								// "photo".
								String newStr = path.substring(path.lastIndexOf("/") + 1,
										path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
								FileUtils.saveBitmap(bm, newStr);
								// Only a success moves max forward; on failure the catch removes
								// the path instead, so the same index then holds the next path and
								// none is skipped.
								Bimp.max += 1;
							} catch (Exception e) {
								e.printStackTrace();
								// 读不出的图片不发布
								Bimp.drr.remove(Bimp.max);
							}
							handler.sendEmptyMessage(1);
						}
					}
				}
			}).start();
		}
	}

	private void showImgDialog() {
		final ImgDialog dialog = new ImgDialog(this);
		dialog.show();
		dialog.setItemSelectListener(new ImgDialog.OnItemSelectListener() {
			@Override
			public void onItemClick(int itemId) {
				switch (itemId) {
				case R.id.dialog_item1:
					// The file path is kept, so onActivityResult can add it and loading can
					// recognise the camera photo.
					File file = CacheHandler.getCameraImgPath(PublishActivity.this);
					mCameraPath = file.getAbsolutePath();
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full photo to this file rather than returning a
					// thumbnail.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intentFromCapture, Configs.REQUESTCODE_CAMERA);
					break;
				case R.id.dialog_item2:
					// When the album returns OK, onActivityResult only calls update, which decodes
					// whatever paths Bimp.drr now holds beyond Bimp.max.
					Intent intent = new Intent(PublishActivity.this, PhotoAlbumActivity.class);
					startActivityForResult(intent, Configs.REQUESTCODE_IMAGE);
					break;
				case R.id.dialog_item3:
					dialog.cancel();
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so no camera path is added without a photo.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 从相册选择图片
			case Configs.REQUESTCODE_IMAGE:
				mAdapter.update();
				break;
			// 拍照
			case Configs.REQUESTCODE_CAMERA:
				// The photo is added only below the limit and when a path was recorded; update
				// runs either way.
				if (Bimp.drr.size() < Bimp.imgMaxSize && mCameraPath != null) {
					Bimp.drr.add(mCameraPath);
				}
				mAdapter.update();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes every task type this page can start, so no callback reaches the finished page.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_FileUpload);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_NewsfeedAdd);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_FmarketItemAdd);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_RepairAdd);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_FavourAdd);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_FmarketTypeList);
		// Bimp 是静态的, 清空以免带到下一个发布页
		Bimp.drr.clear();
		Bimp.drr = new ArrayList<String>();
		Bimp.bmp.clear();
		Bimp.bmp = new ArrayList<Bitmap>();
		Bimp.base64Arr.clear();
		Bimp.base64Arr = new ArrayList<String>();
		// Decoding starts again from the first path on the next publish page.
		Bimp.max = 0;
		FileUtils.deleteDir();
		// Unregistering stops later viewer messages from reaching this page's lists.
		EventManager.getInstance().removeHandlerListenner(mHandler);
		((LLSHApplication) getApplication()).removeActivity(PublishActivity.this);
	}

	@Override
	public void taskFinished(TaskType taskOrMethodId, Object result, boolean isHistoryTask) {
		super.taskFinished(taskOrMethodId, result, isHistoryTask);
		// A null result only closes the dialog and shows no message.
		if (result == null) {
			removeDialogCustom();
		} else if (result instanceof Error) {
			removeDialogCustom();
			// A failed upload offers a retry; any other failed task just shows the error message.
			if (taskOrMethodId == TaskType.TaskOrMethod_FileUpload) {
				// 取消: 下次发布全部重新上传; 重试: 从第一张未上传的继续
				new AlertDialog.Builder(PublishActivity.this)
						.setTitle(R.string.notify)
						.setMessage(R.string.publish_pic_fail)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								mSuccessMap.clear();
							}
						})
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showDialogCustom(DIALOG_LOADING);
								// A retry resumes at the first path without an address, so
								// uploaded pictures are not sent again.
								startUpload();
							}
						}).show();
			} else {
				showToast(((Error) result).getMessage());
			}
		} else {
			switch (taskOrMethodId) {
			case TaskOrMethod_FileUpload: {
				// The uploaded address is read from item.fileUrl; any other result shape stops
				// publishing.
				JSONObject item = (result instanceof JSONObject) ? ((JSONObject) result).optJSONObject("item") : null;
				if (item != null) {
					// The path just uploaded has no address yet, so getPublishPath still returns
					// it and gets the address; the next call then finds the following path. With
					// paths [a, b]: a gets u1, b is uploaded, b gets u2, and onStartAdd sends
					// "u1,u2".
					mSuccessMap.put(getPublishPath(), item.optString("fileUrl"));
					if (getPublishPath() == null) {
						onStartAdd();
					} else {
						startUpload();
					}
				} else {
					// Without an item, the dialog closes and nothing is published, with no
					// message.
					removeDialogCustom();
				}
				break;
			}
			case TaskOrMethod_FmarketTypeList: {
				// The dialog closes before parsing, so it also closes when the reply has no items.
				removeDialogCustom();
				if (result instanceof JSONObject && ((JSONObject) result).has("items")) {
					mFmarketTypeListArr = ((JSONObject) result).optJSONArray("items");
					// 默认选中第一个分类
					if (mMarketTypeId == null && mFmarketTypeListArr != null && mFmarketTypeListArr.length() > 0) {
						// The first category is preselected, but only when none has been chosen.
						mMarketTypeId = mFmarketTypeListArr.optJSONObject(0).optString("typeId");
					}
					((ContentAdapter) mMarketCatalogGridView.getAdapter()).notifyDataSetChanged();
				}
				break;
			}
			case TaskOrMethod_NewsfeedAdd:
				removeDialogCustom();
				// 首页把 item 作为新帖插到最前
				EventManager.getInstance().sendMessage(8, result);
				showToast(getString(R.string.publish_success));
				// RESULT_OK is set before finishing, so the caller sees that the publish
				// succeeded.
				setResult(RESULT_OK);
				finish();
				break;
			case TaskOrMethod_FavourAdd:
				removeDialogCustom();
				// 首页读取 item.newsfeed
				EventManager.getInstance().sendMessage(10, result);
				showToast(getString(R.string.publish_success));
				setResult(RESULT_OK);
				finish();
				break;
			case TaskOrMethod_RepairAdd:
				removeDialogCustom();
				showToast(getString(R.string.repair_submit_success));
				setResult(RESULT_OK);
				finish();
				break;
			case TaskOrMethod_FmarketItemAdd:
				removeDialogCustom();
				setResult(RESULT_OK);
				// The result is set now, but the page only closes after the user confirms the
				// dialog, which cannot be cancelled.
				new AlertDialog.Builder(this).setCancelable(false)
						.setMessage(getString(R.string.public_hint_market_success_content))
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
				break;
			default:
				break;
			}
		}
	}
}
