/*
 * Edits an existing market item: it fills the description, price, category and picture grid from a
 * JSON string passed as the intent's "data" extra, lets the user change them, and submits the
 * edit. Pictures live in mPicMixtureObj, as URL strings for pictures already on the server and as
 * [bitmap, path] lists for local ones, while the static Bimp lists hold the local paths and
 * bitmaps and outlive this screen. Publishing first validates the inputs, then uploads each local
 * path in turn through DataLoader, collecting the returned URLs in mSuccessMap, and sends the item
 * edit with all URLs joined only after the last upload. Every server reply comes back through
 * taskFinished, which drives that chain as well as the category list requested in onCreate;
 * onDestroy resets the static Bimp state.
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
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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
import com.ralrerio.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps two views of the pictures. mPicMixtureObj holds either a String URL taken from the item's
 * saved picUrl or an ArrayList whose index 0 is a Bitmap and index 1 its local path, while
 * Bimp.drr holds the local paths still to upload. mSuccessMap maps each uploaded local path to the
 * fileUrl the server returned, so an interrupted upload chain can resume where it stopped.
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak", "InflateParams", "ClickableViewAccessibility" })
public class PublishFmarketEditActivity extends BaseActivity {

    /** 底部表情 */
    private LinearLayout                mEmojiLayout;

    /** 内容 */
    private EmojiEditText               mEditText;

    /** 价格编辑框 */
    private EditText                    mMarketEdit;

    /** 底部自定义Layout */
    private RelativeLayout              mEmojiRelayout;

    /** 表情page */
    private EmojiFragment               mEmojiFragment;

    /** 表情按钮 */
    private View                        mEmojiView;

    /** 分类mGridView */
    private StaticGridView              mMarketCatalogGridView;

    /** 图片Grid */
    private StaticGridView              mStaticGridView;

    /** 数据 */
    private JSONObject                  mFmarketEditObj;

    /** 商品分类 */
    private JSONArray                   mFmarketTypeListArr;

    /** 分类Id */
    private String                      mMarketTypeId;

    // Adapter for the picture grid. It reads mPicMixtureObj directly, so any change to that list
    // needs notifyDataSetChanged on this adapter before it shows.
    private GridAdapter                 mAdapter;

    /** 拍照的路径 */
    private String                      mCameraPath;

    /** 发布内容的图片 */
    private HashMap<String, String>     mSuccessMap       = new HashMap<String, String>();

    /** 发布内容的混合图片 */
    private ArrayList<Object>           mPicMixtureObj    = new ArrayList<Object>();

    // Registered with EventManager in initStaticGridView so that messages with what 1 can remove
    // pictures; onDestroy unregisters this same instance.
    private Handler                     mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((LLSHApplication) getApplication()).addActivity(PublishFmarketEditActivity.this);
        setContentView(R.layout.activity_publish_fmarket);

        findViewById(R.id.navbar_top_textview_left).setVisibility(View.VISIBLE);
        findViewById(R.id.navbar_top_textview_right).setVisibility(View.VISIBLE);
        findViewById(R.id.public_type_market).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.navbar_top_textview_right))
                .setText(getResources().getString(R.string.done));
        ((TextView) findViewById(R.id.publish_notice_content))
                .setText(getResources().getString(R.string.publish_notice_market));
        ((TextView) findViewById(R.id.publish_notic))
                .setText(getResources().getString(R.string.publish_hint_notice_disclaimer));
        mEditText = (EmojiEditText) findViewById(R.id.public_editview);
        mMarketEdit = (EditText) findViewById(R.id.public_market_editview);
        mEditText.setHint(getResources().getString(R.string.publish_hint_market_edit));

        // A missing or malformed "data" extra is only logged, which leaves mFmarketEditObj null
        // and the form empty.
        try {
            mFmarketEditObj = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mFmarketEditObj != null) {
            // The stored description is converted to emoji codes for display; onStartNewfeedAdd
            // converts it back with convertToUnicode before sending.
            mEditText.setText(EmojiUtils.convertToEmojiCode(mFmarketEditObj.optString("itemDesc")));
            Editable etext = mEditText.getText();
            if (etext instanceof Spannable) {
                Spannable spanText = (Spannable) etext; // 光标跟随String
                Selection.setSelection(spanText, etext.length()); // 光标跟随String
            }
            mMarketEdit.setText(mFmarketEditObj.optString("itemPrice"));
            // The saved typeId preselects a category; the catalog adapter compares each cell's
            // typeId to it, ignoring case.
            mMarketTypeId = mFmarketEditObj.optString("typeId");
            // picUrl is a comma-separated list: "u1,u2" adds two String entries, and a value
            // without commas becomes one entry. getPicUrl later sends these strings back
            // unchanged.
            if (mFmarketEditObj.has("picUrl") && mFmarketEditObj.optString("picUrl").length() > 0) {
                String url = mFmarketEditObj.optString("picUrl");
                if (url.contains(",")) {
                    String[] urls = url.split(",");
                    for (String string : urls) {
                        mPicMixtureObj.add(string);
                    }
                } else {
                    mPicMixtureObj.add(url);
                }
            }
        }

        initStaticGridView();
        initMarketCatalogGridView();
        initializeEmojiView();
        // The loading dialog opened here stays until taskFinished handles the category-list reply,
        // whether that reply is a list, an Error or null.
        showDialogCustom(DIALOG_LOADING);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The commId read from DataLoader's stored properties is the only parameter of the
        // category-list request.
        params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FmarketTypeList, params,
                PublishFmarketEditActivity.this);
    }

    // Builds the picture grid and its click handling, and registers the handler that removes
    // pictures when EventManager delivers message 1.
    private void initStaticGridView() {
        mStaticGridView = (StaticGridView) findViewById(R.id.public_gridView);
        mAdapter = new GridAdapter(this);
        // update() runs loading(), which turns every local path in Bimp.drr from index Bimp.max
        // onward into a grid entry.
        mAdapter.update();
        // 加载已拍摄的图片
        mStaticGridView.setAdapter(mAdapter);
        mStaticGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the grid full there is no add cell, so every position is a picture and
                // opens the viewer at that index.
                if (mPicMixtureObj.size() == Bimp.imgMaxSize) {
                    // The viewer gets a map with every position set to false; its keys are indexes
                    // into mPicMixtureObj, the same indexes that the removal handler below reads.
                    HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
                    for (int i = 0; i < mPicMixtureObj.size(); i++) {
                        map.put(i, false);
                    }
                    PhotoViewer viewer = new PhotoViewer(PublishFmarketEditActivity.this,
                            mPicMixtureObj, position);
                    viewer.setInvertSelectionMap(map);
                    viewer.showPhotoViewer(view);
                } else if (position == mPicMixtureObj.size()) {
                    if (position == Bimp.imgMaxSize) {
                        Toast.makeText(
                                PublishFmarketEditActivity.this,
                                String.format(
                                        getResources().getString(R.string.public_posts_pic_9),
                                        Bimp.imgMaxSize + ""), Toast.LENGTH_SHORT).show();
                    } else {
                        showImgDialog();
                    }
                } else {
                    HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
                    for (int i = 0; i < mPicMixtureObj.size(); i++) {
                        map.put(i, false);
                    }
                    PhotoViewer viewer = new PhotoViewer(PublishFmarketEditActivity.this,
                            mPicMixtureObj, position);
                    viewer.setInvertSelectionMap(map);
                    viewer.showPhotoViewer(view);
                }
                // After any cell tap the soft keyboard is hidden, so it does not stay over the
                // picker or the viewer.
                InputMethodManager inputManager = (InputMethodManager) mEditText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        });
        EventManager.getInstance().setHandlerListenner(mHandler = new Handler(){

            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                // msg.obj is cast to Object[] before the switch, so every message sent to this
                // handler must carry an Object[] or null.
                Object[] objs = (Object[]) msg.obj;
                switch (msg.what) {
                case 1:{
                    if (objs != null && objs[0] != null && objs[0] instanceof HashMap) {
                        @SuppressWarnings("unchecked")
                        HashMap<Integer, Boolean> map = (HashMap<Integer, Boolean>) objs[0];
                        // Entries whose index maps to true are removed in one pass through the
                        // iterator, and i counts positions in the list as it was when the map was
                        // built. For a map {0:false, 1:true, 2:false}, only the second picture is
                        // removed.
                        if(map != null && map.size()!= 0){
                            Iterator<Object> iterator = mPicMixtureObj.iterator();
                            int i = 0;
                            while(iterator.hasNext()){
                                Object obj = iterator.next();
                                if (map.get(i)) {
                                    // Local pictures are also removed from Bimp.bmp by bitmap and
                                    // from Bimp.drr by path, so they are neither loaded again nor
                                    // uploaded.
                                    if(obj instanceof ArrayList){
                                        Bimp.bmp.remove(((ArrayList) obj).get(0));
                                        Bimp.drr.remove(((ArrayList) obj).get(1));
                                    }
                                    iterator.remove();
                                }
                                i++;
                            }
                            // Bimp.max is set to the new path count so that a later loading() call
                            // does not reload paths that already have grid entries.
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

    // Shows the categories fetched in taskFinished as a single-choice grid. The highlighted cell
    // is the one whose typeId matches mMarketTypeId.
    private void initMarketCatalogGridView() {
        mMarketCatalogGridView = (StaticGridView) findViewById(R.id.public_market_gridView);
        mMarketCatalogGridView.setAdapter(new ContentAdapter() {

            @Override
            public int getCount() {
                // Until the type list arrives the grid has no cells, so getView is never called
                // while the array is still null.
                if (mFmarketTypeListArr != null && mFmarketTypeListArr.length() > 0) {
                    return mFmarketTypeListArr.length();
                } else {
                    return 0;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject obj = mFmarketTypeListArr.optJSONObject(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(PublishFmarketEditActivity.this).inflate(
                            R.layout.public_market_gridcell, null);
                }
                // The selected category gets white text on the pressed background, and every other
                // category gets grey text on the normal background. Both branches set both
                // properties because convertView may be a recycled cell.
                if (mMarketTypeId.equalsIgnoreCase(obj.optString("typeId"))) {
                    ((TextView) convertView.findViewById(R.id.public_market_gridcell_text))
                            .setTextColor(Color.argb(255, 255, 255, 255));
                    convertView.setBackgroundResource(R.drawable.classify_p);
                } else {
                    ((TextView) convertView.findViewById(R.id.public_market_gridcell_text))
                            .setTextColor(Color.argb(255, 86, 86, 86));
                    convertView.setBackgroundResource(R.drawable.classify_n);
                }
                ((TextView) convertView.findViewById(R.id.public_market_gridcell_text)).setText(obj
                        .optString("typeName"));
                return convertView;
            }
        });
        mMarketCatalogGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = mFmarketTypeListArr.optJSONObject(position);
                // The selection changes only when mMarketTypeId is already set and a different
                // typeId is tapped; tapping the current category does nothing. The whole grid is
                // then redrawn to move the highlight.
                if (null != mMarketTypeId
                        && !mMarketTypeId.equalsIgnoreCase(obj.optString("typeId"))) {
                    mMarketTypeId = obj.optString("typeId");
                    ((ContentAdapter) mMarketCatalogGridView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }

    // Wires the emoji button, the text field and a layout listener so that the emoji panel and the
    // soft keyboard take each other's place, with the bottom bar visible while either one is open.
    private void initializeEmojiView() {
        mEmojiView = findViewById(R.id.public_emojiview);
        mEmojiLayout = (LinearLayout) findViewById(R.id.public_emoji_layout);
        mEmojiRelayout = (RelativeLayout) findViewById(R.id.public_emojiview_relayout);

        mEmojiView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the panel is showing, the button goes back to the emoji icon, the panel
                // closes and the keyboard opens. Otherwise the field takes focus, the keyboard is
                // removed and the panel opens.
                if (mEmojiLayout.isShown()) {
                    mEmojiView.setBackgroundResource(R.drawable.btn_expression);
                    mEmojiLayout.setVisibility(View.GONE);
                    InputMethodManager inputManager = (InputMethodManager) mEditText.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mEditText, 0);
                } else {
                    mEditText.requestFocus();
                    mEmojiView.setBackgroundResource(R.drawable.btn_keyboard);
                    Utils.removeSoftKeyboard(PublishFmarketEditActivity.this);
                    // The panel is shown 50 ms later rather than at once, which gives the keyboard
                    // removal time to take effect first.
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
                // Returning false lets the EditText handle the touch itself, so the cursor still
                // moves and the keyboard still opens.
                return false;
            }
        });

        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus also closes the panel. The emoji button requests focus before it
                // opens the panel, but the panel only appears after the delay, so this closing
                // step runs first and does not undo the opening.
                if (hasFocus) {
                    mEmojiLayout.setVisibility(View.GONE);
                    mEmojiView.setBackgroundResource(R.drawable.btn_expression);
                }
            }
        });

        mEmojiFragment = (EmojiFragment) getSupportFragmentManager().findFragmentById(
                R.id.emoji_fragment);
        // The emoji fragment inserts the chosen emoji into mEditText.
        mEmojiFragment.setEditTextHolder(mEditText);
        mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The difference between the root view height and this layout's height is
                        // read as the space the keyboard covers. With a 1920-pixel root and an
                        // 1100-pixel layout the gap is 820, which is over the 100 threshold, so
                        // the bottom bar shows; with the keyboard closed the bar shows only while
                        // the emoji panel is open.
                        int rootHeight = mMainLayout.getRootView().getHeight();
                        int height = mMainLayout.getHeight();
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

    // Checks the network, the text and the price in that order and shows one toast for the first
    // failure; only when all pass does it start the save.
    public void onPublicClick(View view) {
        if (!Utils.isInternetAvaiable(PublishFmarketEditActivity.this)) {
            Toast.makeText(PublishFmarketEditActivity.this,
                    getResources().getString(R.string.internet_avaiable_false), Toast.LENGTH_SHORT).show();
        } else {

            String content = mEditText.getText().toString();
            if (content != null && content.length() != 0) {
                // Blank means spaces only, so "   " fails as empty. The length limits count the
                // raw text including spaces: "ab cd" has 5 characters and passes, while "abcd" is
                // too short.
                String temp = content.replaceAll(" ", "");
                if (temp.length() == 0) {
                    Toast.makeText(PublishFmarketEditActivity.this,
                            getResources().getString(R.string.publish_content_null), Toast.LENGTH_SHORT)
                            .show();
                } else if (content.length() < 5) {
                    Toast.makeText(PublishFmarketEditActivity.this,
                            getResources().getString(R.string.publish_content_low), Toast.LENGTH_SHORT)
                            .show();
                } else if (content.length() > 1000) {
                    Toast.makeText(PublishFmarketEditActivity.this,
                            getResources().getString(R.string.publish_content_large), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The price is only required to contain something other than spaces; its
                    // format is not checked here.
                    String price = mMarketEdit.getText().toString();
                    if (price != null && price.length() != 0) {
                        String tempP = price.replaceAll(" ", "");
                        if (tempP.length() == 0) {
                            Toast.makeText(PublishFmarketEditActivity.this,
                                    getResources().getString(R.string.publish_price_null), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            showDialogCustom(DIALOG_LOADING);
                            // With no local pictures the edit is sent at once. Otherwise the
                            // upload chain runs first, and taskFinished sends the edit after the
                            // last file is uploaded.
                            if (Bimp.drr.size() == 0){
                                onStartNewfeedAdd();
                            } else {
                                startUpload();
                            }
                        }
                    } else {
                        Toast.makeText(PublishFmarketEditActivity.this,
                                getResources().getString(R.string.publish_price_null), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } else {
                Toast.makeText(PublishFmarketEditActivity.this,
                        getResources().getString(R.string.publish_content_null), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    // Sends the item edit: the itemId from the original JSON, the selected category, the
    // description converted to unicode, the price text and the combined picture URLs from
    // getPicUrl.
    private void onStartNewfeedAdd() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("itemId", mFmarketEditObj.optString("itemId"));
        params.put("typeId", mMarketTypeId);
        params.put("itemDesc", EmojiUtils.convertToUnicode(mEditText.getText().toString()));
        params.put("itemPrice", mMarketEdit.getText().toString());
        params.put("picUrl", getPicUrl());// 图片
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FmarketItemEdit, params,
                PublishFmarketEditActivity.this);
    }

    // Uploads one file per call, namely the first path in Bimp.drr that has no URL in mSuccessMap
    // yet. taskFinished calls this again until every path has a URL.
    private void startUpload() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("imgPath", getPublishPath());
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FileUpload, params,
                PublishFmarketEditActivity.this);
    }
    
    /** 第一个尚未上传的图片路径, 全部已上传时为null */
    private String getPublishPath() {
        if(mSuccessMap == null)
            mSuccessMap = new HashMap<String, String>();
        // Paths are checked in Bimp.drr order, so uploads follow the order in which the paths were
        // added. For paths [p1, p2] with p1 already in mSuccessMap, p2 is returned.
        Iterator<String> iterator = Bimp.drr.iterator();
        String result = null;
        while (iterator.hasNext()) {
            result = iterator.next();
            if (!mSuccessMap.containsKey(result)) {
                return result;
            }
        }
        return null;
    }

    // Joins with commas the URLs of the kept server pictures, in grid order, and the URLs of the
    // uploaded local pictures, in the HashMap's iteration order. For kept "u1" and uploaded "u2"
    // the loops build "u1,u2,", and the trailing comma is cut to give "u1,u2"; with no pictures at
    // all the empty string is sent.
    private String getPicUrl() {
        String imgs = "";
        Iterator<Object> iterator = mPicMixtureObj.iterator();
        while (iterator.hasNext()) {
            Object result = iterator.next();
            if(result instanceof String){
                imgs += result + ",";
            }
        }
        Set<String> set = mSuccessMap.keySet();
        for (String string : set) {
            imgs += mSuccessMap.get(string) + ",";
        }
        // This check keeps substring from running on an empty string, where cutting one character
        // would throw.
        if (imgs.contains(",")) {
            imgs = imgs.substring(0, imgs.length() - 1);
        }
        return imgs;
    }
    
    // Grid adapter over mPicMixtureObj. It adds a trailing add-picture cell until Bimp.imgMaxSize
    // pictures are present, and its loading() appends newly picked local files to that list.
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater  inflater;
        private int             selectedPosition = -1;
        private boolean         shape;
        private int             screenWidth;

        /**
         * The screen width is read once here, and every cell is sized from it in getView.
         */
        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            WindowManager windowManager = getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public void update() {
            loading();
        }

        public int getCount() {
            // With a limit of 9, four pictures give five cells, the last being the add button;
            // nine pictures give exactly nine cells.
            return (mPicMixtureObj.size() == Bimp.imgMaxSize) ? mPicMixtureObj.size()
                    : (mPicMixtureObj.size() + 1);
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }
        
        /**
         * GridView Item设置
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grida,
                        parent, false);

                // Four square cells share the screen width minus 50 dp. If that 50 dp is 150
                // pixels on a 1080-pixel screen, each cell is (1080 - 150) / 4 = 232 pixels
                // square.
                int width = (screenWidth - Utils.dipToPixels(
                        PublishFmarketEditActivity.this, 50.0F)) / 4;

                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width,
                        width);

                convertView.setLayoutParams(lp);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // When the grid is full there is no add cell, so each position is a picture. A local
            // entry shows the bitmap stored at its index 0, and a String is passed through
            // Utils.getResolutionUrlL and loaded with ImageLoader.
            if (mPicMixtureObj.size() == Bimp.imgMaxSize) {
                if (mPicMixtureObj.get(position) instanceof ArrayList) {
                    holder.image.setImageBitmap((Bitmap) ((ArrayList<Object>) mPicMixtureObj.get(position)).get(0));
                } else if(mPicMixtureObj.get(position) instanceof String){
                    ImageLoader.getInstance().displayImage(
                            Utils.getResolutionUrlL((String)mPicMixtureObj.get(position)),
                            holder.image, ImageLoaderConfigs.displayImageOptions);
                }
            } else if (position == mPicMixtureObj.size()) {
                // The add cell first clears any bitmap left over from a recycled picture cell,
                // then shows the add-picture background.
                holder.image.setImageBitmap(null);
                holder.image.setBackgroundResource(R.drawable.btn_addpicture);
            } else {
                if (mPicMixtureObj.get(position) instanceof ArrayList) {
                    holder.image.setImageBitmap((Bitmap) ((ArrayList<Object>) mPicMixtureObj.get(position)).get(0));
                } else if(mPicMixtureObj.get(position) instanceof String){
                    ImageLoader.getInstance().displayImage(
                            Utils.getResolutionUrlL((String)mPicMixtureObj.get(position)),
                            holder.image, ImageLoaderConfigs.displayImageOptions);
                }
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }

        /**
         * Created together with the adapter, on the UI thread, so the refresh messages that
         * loading() sends are handled there. A message with what 1 triggers notifyDataSetChanged,
         * and other values are ignored.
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
         * This runs on the UI thread, as the grid and the removals that read the same lists do.
         * It converts each path in Bimp.drr from index Bimp.max onward into a bitmap, appends
         * [bitmap, path] to mPicMixtureObj and Bimp.bmp, and advances Bimp.max; a path that can't
         * be read is dropped from Bimp.drr. After each picture and at the end it sends message 1
         * so the grid refreshes. The loop exits when Bimp.max reaches Bimp.drr.size().
         */
        public void loading() {
            handler.post(new Runnable() {
                public void run() {
                    while (true) {
                        if (Bimp.max >= Bimp.drr.size()) {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            break;
                        } else {
                            try {
                                String path = Bimp.drr.get(Bimp.max);
                                // revitionImageSize is told whether this path is the one the
                                // camera wrote to, through a case-insensitive comparison with
                                // mCameraPath.
                                Bitmap bm = Bimp.revitionImageSize(path,path.equalsIgnoreCase(mCameraPath));
                                ArrayList<Object> arrObj = new ArrayList<Object>();
                                arrObj.add(bm);
                                arrObj.add(path);
                                mPicMixtureObj.add(arrObj);
                                Bimp.bmp.add(bm);
                                // The saved file name is the path's last segment without its
                                // extension: "/sdcard/DCIM/a.jpg" gives "a". In
                                // "/sdcard/dir.x/photo" the last dot comes before the last slash,
                                // so the name stays "photo".
                                String newStr = path.substring(
                                        path.lastIndexOf("/") + 1,
                                        path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
                                FileUtils.saveBitmap(bm, newStr);
                                // Bimp.max advances only after the entry has been added, so it
                                // counts the paths that have already become grid entries.
                                Bimp.max += 1;
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On failure the path at index Bimp.max is removed without
                                // advancing Bimp.max, so the next pass reads the path that moved
                                // into that slot. The loop still ends, because each pass either
                                // advances Bimp.max or shortens Bimp.drr.
                                Bimp.drr.remove(Bimp.max);
                            }
                        }
                    }
                }
            });
        }
    }

    // Offers camera, album or cancel. The first two start activities whose results come back to
    // onActivityResult under Configs.REQUESTCODE_CAMERA and Configs.REQUESTCODE_IMAGE.
    private void showImgDialog() {
        ImgDialog dialog = new ImgDialog(this);
        dialog.show();

        dialog.setItemSelectListener(new ImgDialog.OnItemSelectListener() {
            @Override
            public void onItemClick(int itemId) {
                switch (itemId) {
                case R.id.dialog_item1:
                    File file = CacheHandler
                            .getCameraImgPath(PublishFmarketEditActivity.this);
                    // The camera path is kept in a field so that onActivityResult can add it to
                    // Bimp.drr and loading can recognise it. The camera app writes the image to
                    // this file through EXTRA_OUTPUT.
                    mCameraPath = file.getAbsolutePath();
                    Intent intentFromCapture = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(file));
                    startActivityForResult(intentFromCapture, Configs.REQUESTCODE_CAMERA);
                    break;
                case R.id.dialog_item2:
                    ((LLSHApplication) getApplication()).isMixturePic = true;
                    ((LLSHApplication) getApplication()).mixturePicSize = mPicMixtureObj.size();
                    // Before the album opens, the application object records that pictures are
                    // mixed and how many the grid already holds; onDestroy resets both values.
                    Intent intent = new Intent(PublishFmarketEditActivity.this,
                            PhotoAlbumActivity.class);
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
        if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            // 从图库选择图片
            case Configs.REQUESTCODE_IMAGE:
                // No data is read from the album's result intent; update() loads whatever paths
                // lie in Bimp.drr from index Bimp.max onward.
                mAdapter.update();
                break;
            // 拍照
            case Configs.REQUESTCODE_CAMERA:
                // The camera path is added only while fewer than 9 paths are queued, but update()
                // runs either way.
                if (Bimp.drr.size() < 9 && resultCode == RESULT_OK) {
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
        // Bimp's lists are static and outlive this activity, so they are cleared and replaced and
        // Bimp.max is set to zero. This leaves no pictures behind for the next screen that uses
        // them.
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
            Bimp.base64Arr = new ArrayList<>();
        }
        Bimp.max = 0;
        // Removes the files that FileUtils.saveBitmap wrote during loading().
        FileUtils.deleteDir();
        ((LLSHApplication) getApplication()).isMixturePic = false;
        ((LLSHApplication) getApplication()).mixturePicSize = 0;
        // After this, EventManager no longer delivers removal messages to this activity's handler.
        EventManager.getInstance().removeHandlerListenner(mHandler);
        ((LLSHApplication) getApplication()).removeActivity(PublishFmarketEditActivity.this);
    }

    @Override
    public void taskFinished(TaskType taskOrMethodId, Object result, boolean isHistoryTask) {
        super.taskFinished(taskOrMethodId, result, isHistoryTask);
        if (result == null) {
            removeDialogCustom();
        } else if (result instanceof Error) {
            removeDialogCustom();
            // A failed upload offers retry or cancel. Retry resumes with the first path still
            // lacking a URL, since the successful uploads stay in mSuccessMap; cancel clears the
            // map, so the next publish uploads every local picture again.
            if (taskOrMethodId == TaskType.TaskOrMethod_FileUpload) {
                new AlertDialog.Builder(PublishFmarketEditActivity.this)
                        .setTitle(R.string.notify)
                        .setMessage(R.string.publish_pic_fail)
                        .setNegativeButton(
                                R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mSuccessMap.clear();
                                        removeDialogCustom();
                                    }
                                }).setPositiveButton(
                                R.string.retry,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showDialogCustom(DIALOG_LOADING);
                                        startUpload();
                                    }
                                }).show();
            } else {
                Toast.makeText(PublishFmarketEditActivity.this, ((Error) result).getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            switch (taskOrMethodId) {
            case TaskOrMethod_FileUpload: {
                if (result instanceof JSONObject) {
                    JSONObject obj = (JSONObject) result;
                    if(obj != null && obj.has("item")){
                        // getPublishPath still returns the file just uploaded, because its URL is
                        // not in mSuccessMap until this put.
                        mSuccessMap.put(getPublishPath(), obj.optJSONObject("item").optString("fileUrl"));
                        // When the map holds as many entries as Bimp.drr has paths, for example 3
                        // of 3, the edit is sent; at 2 of 3 the next upload starts instead.
                        if(mSuccessMap.size() == Bimp.drr.size()){
                            onStartNewfeedAdd();
                        } else {
                            startUpload();
                        }
                    }
                }
                break;
            }
            case TaskOrMethod_FmarketTypeList: {
                removeDialogCustom();
                // The "items" array replaces the category list, and the catalog grid is redrawn so
                // that the preselected typeId is highlighted.
                if (result instanceof JSONObject && (((JSONObject) result).has("items"))) {
                    mFmarketTypeListArr = ((JSONObject) result).optJSONArray("items");
                    if (mMarketCatalogGridView != null && (mMarketCatalogGridView.getAdapter() != null)) {
                        ((ContentAdapter) mMarketCatalogGridView.getAdapter())
                                .notifyDataSetChanged();
                    }
                }
                break;
            }
            case TaskOrMethod_FmarketItemEdit: {
                // Sends EventManager message 16 with an empty object to the registered listeners
                // before the confirmation. The dialog cannot be cancelled, and its button finishes
                // the activity.
                EventManager.getInstance().sendMessage(16, new Object());
                removeDialogCustom();
                new AlertDialog.Builder(this).setCancelable(false)
                        .setMessage(getResources().getString(R.string.public_hint_market_success_content))
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                break;
            }
            default:
                break;
            }
        }
    }
}
