/*
 * Shows entries from a JSON array as cells in two grid rows: a fixed first row of up to three
 * entries plus a toggle cell, and a second row of up to four more inside a frame that the toggle
 * expands or collapses with an animation. Both grid adapters read the shared mJSONArray and the
 * isOpen flag when cells are drawn, so setData only swaps the array and asks both to redraw.
 * Tapping an entry passes its JSON object to DataLoader.onEntryType, and message 17 from
 * EventManager redraws both rows while the view is attached.
 */
package com.ralrerio.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerio.android.ImageLoaderConfigs;
import com.ralrerio.android.R;
import com.ralrerio.handler.DefineHandler;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.ExpandAnimationUtil;
import com.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"InflateParams", "Recycle"})
public class ExpandView extends LinearLayout {
	
	// Entries 0 to 2 fill the first row and entries 3 to 6 the second, so at most seven appear;
	// with ten entries, 7 to 9 are not shown.
	private final static int ExpandCountFirLine = 3;
	private final static int ExpandCountSecLine = 4;
	private final static int EntranceMaxLine = 2;
	private final static int NumColumns = 4;

	public interface OnExpandListener {
		void onExpand();
	}

	private OnExpandListener mOnExpandListener;
	
	private FrameLayout mExpandView;
	private StaticGridView mGridView[];
	private ContentAdapter[] mGridAdapter;
	private boolean isOpen = false;
	private JSONArray mJSONArray;
	private Handler mHandler;

	public void setOnExpandListener(OnExpandListener onExpandListener) {
		this.mOnExpandListener = onExpandListener;
	}

	public ExpandView(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
	}

	// Only this constructor calls createUI, which creates the adapter arrays that setData and
	// notifyDateChange index.
	public ExpandView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		createUI(context);
	}
	
	private void createUI(final Context context) {
		int screenWidth = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth();
		// Each row is a quarter of the screen width plus 10 dp tall, e.g. a 1080 px wide screen
		// gives 270 px plus 10 dp, and every cell uses the same height.
		final int height = screenWidth / NumColumns + Utils.dipToPixels(context, 10);
		this.removeAllViews();
		this.setOrientation(VERTICAL);
		mGridView = new StaticGridView[EntranceMaxLine];
		mGridAdapter = new ContentAdapter[EntranceMaxLine];
		// 构建上面bar
		mGridView[0] = new StaticGridView(context);
		mGridView[0].setNumColumns(NumColumns);
		mGridView[0].setAdapter(mGridAdapter[0] = new ContentAdapter() {
			@Override
			public int getCount() {
				// The last cell is always the toggle: with more than three entries the row shows
				// entries 0 to 2 plus the toggle (4 cells); with one to three it shows all of them
				// plus the toggle, e.g. two entries give 3 cells; an empty or missing array gives
				// no cells.
				if (mJSONArray != null && mJSONArray.length() > 0) {
					if (mJSONArray.length() > ExpandCountFirLine) {
						return ExpandCountSecLine;
					} else {
						return mJSONArray.length() + 1;
					}
				} else {
					return 0;
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// For the toggle cell obj may be an entry of the second row or null; only the data
				// branch reads it.
				final JSONObject obj = mJSONArray.optJSONObject(position);
				// Layout params are set only on inflation, since recycled cells keep them.
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.entrance_cell,
							null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT, height));
				}
				// The toggle's label and icon follow isOpen, which the click handler flips.
				if (position == getCount() - 1) {
					if (!isOpen) {
						((TextView) convertView.findViewById(R.id.entrance_text)).setText(context.getResources().getString(R.string.expand_more));
						convertView.findViewById(R.id.entrance_imageview)
								.setBackgroundResource(R.drawable.icon_more);
					} else {
						((TextView) convertView.findViewById(R.id.entrance_text)).setText(context.getResources().getString(R.string.expand_pickup));
						convertView.findViewById(R.id.entrance_imageview)
								.setBackgroundResource(R.drawable.icon_packup);
					}
				} else {
					((TextView) convertView.findViewById(R.id.entrance_text))
							.setText(obj.optString("title"));
					// A notify type of 0 from DefineHandler for this entry's iconId hides
					// msg_view; any other value shows it.
					if (DefineHandler.getMsgNotifyType(context, obj.optString("iconId")) == 0) {
						convertView.findViewById(R.id.msg_view).setVisibility(View.GONE);
					} else {
						convertView.findViewById(R.id.msg_view).setVisibility(View.VISIBLE);
					}
					ImageLoader.getInstance().displayImage(obj.optString("iconUrl"), ((ImageView) convertView.findViewById(R.id.entrance_imageview)), ImageLoaderConfigs.displayImageOptions);
				}
				return convertView;
			}
		});
		mGridView[0]
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// onExpand is called without a null check, so setOnExpandListener must be
						// called before the toggle can be tapped.
						if (position == parent.getCount() - 1) {
							isOpen = !isOpen;
							Animation mAnimation = ExpandAnimationUtil.expand(mExpandView, isOpen, Configs.ExpandTime);
							mExpandView.startAnimation(mAnimation);
							mOnExpandListener.onExpand();
							if (mGridAdapter[0] != null) {
								// The first row is redrawn after Configs.ExpandTime, the same
								// duration given to the animation, so the toggle's text and icon
								// switch once the second row has finished moving.
								new Handler().postDelayed(new Runnable() {  
								    public void run() {  
								    	mGridAdapter[0].notifyDataSetChanged();    
								    }  
								}, Configs.ExpandTime);
							}
						} else {
							JSONObject obj = mJSONArray.optJSONObject(position);
							DataLoader.getInstance().onEntryType(context, obj);
						}
					}
				});
		this.addView(mGridView[0], new LayoutParams(
				LayoutParams.MATCH_PARENT, height));
		// 构建下面bar
		mExpandView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.expand_layout, null);
		mExpandView.setVisibility(View.GONE);
		this.addView(mExpandView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
		mExpandView.findViewById(R.id.expand_null).setVisibility(View.VISIBLE);
		mExpandView.findViewById(R.id.expand_null).setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
		mGridView[1] = (StaticGridView) mExpandView.findViewById(R.id.expand_gridView);
		mGridView[1].setVisibility(View.VISIBLE);
		mGridView[1].setAdapter(mGridAdapter[1] = new ContentAdapter() {
			@Override
			public int getCount() {
				// Counts entries past the third, capped at four: five entries give 2 cells, nine
				// give 4.
				if (mJSONArray != null && mJSONArray.length() > ExpandCountFirLine) {
					int count = mJSONArray.length() - ExpandCountFirLine;
					return count > ExpandCountSecLine ? ExpandCountSecLine : count;
				}
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Positions are offset by ExpandCountFirLine so cell 0 of this row is entry 3 of
				// the array; the click handler below uses the same offset.
				final JSONObject obj = mJSONArray.optJSONObject(position + ExpandCountFirLine);
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.entrance_cell,
							null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT, height));
				}
				
				if (DefineHandler.getMsgNotifyType(context, obj.optString("iconId")) == 0) {
					convertView.findViewById(R.id.msg_view).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.msg_view).setVisibility(View.VISIBLE);
				}
				
				((TextView) convertView.findViewById(R.id.entrance_text)).setText(obj.optString("title"));
				ImageLoader.getInstance().displayImage(obj.optString("iconUrl"), ((ImageView) convertView.findViewById(R.id.entrance_imageview)), ImageLoaderConfigs.displayImageOptions);
				return convertView;
			}
		});
		mGridView[1].setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					JSONObject obj = mJSONArray.optJSONObject(position + ExpandCountFirLine);
					DataLoader.getInstance().onEntryType(context, obj);
				}
			});
		
		// 各种监听
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 17:
					notifyDateChange();
					break;
				default:
					break;
				}
			}
		});
	}
	
	// The handler is registered only while the view is in a window, so a destroyed screen is not
	// kept by EventManager.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventManager.getInstance().setHandlerListenner(mHandler);
	}

	@Override
	protected void onDetachedFromWindow() {
		EventManager.getInstance().removeHandlerListenner(mHandler);
		super.onDetachedFromWindow();
	}

	// Stores the array by reference and redraws both rows; cells read it at draw time, so later
	// changes to the same array show after the next redraw.
	public void setData(final Context context, JSONArray mJSONArray) {
		this.mJSONArray = mJSONArray;
		if (mGridAdapter[0] != null) {
			mGridAdapter[0].notifyDataSetChanged();
		}
		if (mGridAdapter[1] != null) {
			mGridAdapter[1].notifyDataSetChanged();
		}
	}
	
	// Same redraw as setData without replacing the array; the handler calls it for message 17.
	public void notifyDateChange() {
		if (mGridAdapter[0] != null) {
			mGridAdapter[0].notifyDataSetChanged();
		}
		if (mGridAdapter[1] != null) {
			mGridAdapter[1].notifyDataSetChanged();
		}
	}
	
	class OnItemClick implements OnClickListener {
		@Override
		public void onClick(View view) {
		}
	}
}
