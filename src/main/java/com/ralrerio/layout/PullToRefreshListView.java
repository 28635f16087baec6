/*
 * A ListView with a hidden header that a downward pull turns into a refresh, and a footer that
 * starts a load-more when the last row is reached during a scroll. Touch events move a four-state
 * machine (done, pull, release, refreshing), and changeHeaderViewByState redraws the header for
 * each state. Scroll callbacks call checkRemore, which needs remoreable set, no load running and
 * the done state. Callers end work with onRefreshComplete, onRemoreComplete or complete, which
 * clear those states so another refresh or load can start.
 */
package com.ralrerio.layout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrerio.android.R;

/**
 * 下拉刷新、滑到底部加载更多的列表<br/>
 * 构造时加入一个头部（位置0），所以调用者的item点击位置要减1。<br/>
 * 尾部（加载更多）在构造时加入，由setRemoreable控制是否显示。
 */
@SuppressLint("InflateParams")
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnRemoreListener {
		void onRemore();
	}

	// 下拉距离与头部移动距离的比例
	private final static int RATIO = 3;

	private final static int STATE_DONE = 0;
	private final static int STATE_PULL_TO_REFRESH = 1;
	private final static int STATE_RELEASE_TO_REFRESH = 2;
	private final static int STATE_REFRESHING = 3;

	private LinearLayout mHeadView;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private RotateAnimation mAnimation;
	private RotateAnimation mReverseAnimation;
	/**
	 * The header is hidden by a top padding of minus this height and fully shown at zero.
	 */
	private int mHeadContentHeight;

	private FrameLayout mFooterLayout;
	private View mFooterView;
	private AnimationDrawable mFooterAnimation;

	private int mState = STATE_DONE;
	/**
	 * Whether mStartY is set for the current gesture; it is taken only while the first row is at
	 * the top.
	 */
	private boolean mIsRecored;
	/**
	 * Set on entering release, so that falling back to pull plays the reverse arrow animation
	 * once.
	 */
	private boolean mIsBack;
	private int mStartY;

	private boolean mIsRemoreable;
	/**
	 * True from the load-more callback until onRemoreComplete or setRemoreable(false), blocking
	 * repeat loads.
	 */
	private boolean mIsRemoring;
	/**
	 * Updated by onScrollStateChanged; onScroll checks for load-more only while it is not idle.
	 */
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * The down and latest move positions give the gesture's direction for checkRemore.
	 */
	private int mDownY;
	private int mLastMoveY;

	private OnRefreshListener mOnRefreshListener;
	private OnRemoreListener mOnRemoreListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// 头部
		mHeadView = (LinearLayout) inflater.inflate(R.layout.pullto_head, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured by hand because the header has not been laid out yet, and its height is needed
		// to hide it.
		measureView(mHeadView);
		mHeadContentHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
		mHeadView.invalidate();
		// Not selectable, and added first, so it takes position 0 and every data row is shifted by
		// one.
		addHeaderView(mHeadView, null, false);

		// 尾部：加载更多
		mFooterLayout = new FrameLayout(context);
		// Wrapped in a FrameLayout so that making the inner view GONE shrinks the footer without
		// removing it from the list.
		mFooterView = inflater.inflate(R.layout.pullto_footer, mFooterLayout, false);
		mFooterLayout.addView(mFooterView);
		View footerImg = mFooterView.findViewById(R.id.pullto_footer_img);
		Drawable bg = footerImg.getBackground();
		// The footer animation is kept only when the background is an AnimationDrawable; otherwise
		// start and stop are skipped.
		if (bg instanceof AnimationDrawable) {
			mFooterAnimation = (AnimationDrawable) bg;
		}
		mFooterView.setVisibility(View.GONE);
		addFooterView(mFooterLayout, null, false);
		setFooterDividersEnabled(false);

		// Turns the arrow 180 degrees about its centre, and fillAfter keeps the final angle after
		// the animation ends.
		mAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setDuration(250);
		mAnimation.setFillAfter(true);

		mReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseAnimation.setInterpolator(new LinearInterpolator());
		mReverseAnimation.setDuration(200);
		mReverseAnimation.setFillAfter(true);

		mState = STATE_DONE;
		changeHeaderViewByState();
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.mOnRefreshListener = onRefreshListener;
	}

	public void setOnRemoreListener(OnRemoreListener onRemoreListener) {
		this.mOnRemoreListener = onRemoreListener;
	}

	/**
	 * 是否可以加载更多，false时隐藏尾部
	 */
	public void setRemoreable(boolean remoreable) {
		mIsRemoreable = remoreable;
		if (remoreable) {
			mFooterView.setVisibility(View.VISIBLE);
		} else {
			// Clears any running load so that a later re-enable can load again.
			mIsRemoring = false;
			if (mFooterAnimation != null) {
				mFooterAnimation.stop();
			}
			mFooterView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示正在刷新的头部，并立即回调onRefresh
	 */
	public void startRefresh() {
		mState = STATE_REFRESHING;
		changeHeaderViewByState();
		// With no listener set, the refresh ends at once through onRefreshComplete.
		onRefresh();
	}

	/**
	 * 结束刷新和加载更多
	 */
	public void complete() {
		onRefreshComplete();
		onRemoreComplete();
	}

	/**
	 * 结束刷新
	 */
	public void onRefreshComplete() {
		// Acts only while refreshing, so extra calls do nothing; it stamps the current time as
		// MM-dd HH:mm.
		if (mState == STATE_REFRESHING) {
			mLastUpdatedTextView.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
			mState = STATE_DONE;
			changeHeaderViewByState();
		}
	}

	/**
	 * 结束加载更多
	 */
	public void onRemoreComplete() {
		if (mIsRemoring) {
			mIsRemoring = false;
			if (mFooterAnimation != null) {
				mFooterAnimation.stop();
			}
		}
	}

	private void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		} else {
			onRefreshComplete();
		}
	}

	private void onRemore() {
		mIsRemoring = true;
		if (mFooterAnimation != null) {
			mFooterAnimation.start();
		}
		// Reached only through checkRemore, which has already checked that the listener is set.
		mOnRemoreListener.onRemore();
	}

	/**
	 * 用户滑动使尾部可见时，触发加载更多
	 */
	private void checkRemore() {
		// No load while disabled, while one is running, without a listener, or during a pull or
		// refresh.
		if (!mIsRemoreable || mIsRemoring || mOnRemoreListener == null || mState != STATE_DONE) {
			return;
		}
		// 最近一次手势向下拉（下拉刷新的方向）时不加载更多
		if (mLastMoveY > mDownY) {
			return;
		}
		// 没有数据行时不加载更多
		int dataCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		// Without this check, a list with only the header and footer would have its footer visible
		// and load at once.
		if (dataCount <= 0) {
			return;
		}
		// Example: 10 data rows plus header and footer give a count of 12, so the load starts when
		// position 11, the footer, is visible.
		if (getLastVisiblePosition() >= getCount() - 1) {
			onRemore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动状态只在用户触摸或惯性滑动时变化
		mScrollState = scrollState;
		// Checked on every state change, idle included, so a fling that stops at the end still
		// loads.
		checkRemore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// While idle, layout-driven scroll callbacks do not start a load.
		if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			checkRemore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded on every down for the direction test in checkRemore.
			mDownY = (int) event.getY();
			mLastMoveY = mDownY;
			// A pull can start only when the header row is the first visible row; otherwise the
			// move handler records it later.
			if (getFirstVisiblePosition() == 0 && !mIsRecored) {
				mIsRecored = true;
				mStartY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting in pull snaps the header back, lifting in release starts the refresh, and
			// refreshing is left alone.
			if (mState != STATE_REFRESHING) {
				if (mState == STATE_PULL_TO_REFRESH) {
					mState = STATE_DONE;
					changeHeaderViewByState();
				} else if (mState == STATE_RELEASE_TO_REFRESH) {
					mState = STATE_REFRESHING;
					changeHeaderViewByState();
					onRefresh();
				}
			}
			// Reset so that the next gesture takes a new start point and plays no stale reverse
			// animation.
			mIsRecored = false;
			mIsBack = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			mLastMoveY = tempY;
			if (!mIsRecored && getFirstVisiblePosition() == 0) {
				mIsRecored = true;
				mStartY = tempY;
			}
			if (mState != STATE_REFRESHING && mIsRecored) {
				// 可以松手刷新
				if (mState == STATE_RELEASE_TO_REFRESH) {
					// Keeps the list at its top while the header stretches.
					setSelection(0);
					// Example: with a 60 px header, a drag of 150 px gives 150 / 3 = 50 < 60, so
					// the state falls back to pull.
					if ((tempY - mStartY) / RATIO < mHeadContentHeight && (tempY - mStartY) > 0) {
						mState = STATE_PULL_TO_REFRESH;
						changeHeaderViewByState();
					} else if (tempY - mStartY <= 0) {
						mState = STATE_DONE;
						changeHeaderViewByState();
					}
				}
				// 下拉中，还没到松手刷新的距离
				if (mState == STATE_PULL_TO_REFRESH) {
					setSelection(0);
					// Example: a drag of 180 px gives 180 / 3 = 60 >= 60, so the state becomes
					// release.
					if ((tempY - mStartY) / RATIO >= mHeadContentHeight) {
						mState = STATE_RELEASE_TO_REFRESH;
						mIsBack = true;
						changeHeaderViewByState();
					} else if (tempY - mStartY <= 0) {
						mState = STATE_DONE;
						changeHeaderViewByState();
					}
				}
				if (mState == STATE_DONE) {
					// Any downward drag with the header row showing starts a pull.
					if (tempY - mStartY > 0 && getFirstVisiblePosition() == 0) {
						mState = STATE_PULL_TO_REFRESH;
						changeHeaderViewByState();
					}
				}
				if (mState == STATE_PULL_TO_REFRESH || mState == STATE_RELEASE_TO_REFRESH) {
					// Example: a drag of 90 px with a 60 px header gives 30 - 60 = -30, so half
					// the header shows.
					mHeadView.setPadding(0, (tempY - mStartY) / RATIO - mHeadContentHeight, 0, 0);
				}
			}
			break;
		default:
			break;
		}
		// Every event still reaches ListView, so normal scrolling goes on alongside the pull.
		return super.onTouchEvent(event);
	}

	/**
	 * 根据状态更新头部
	 */
	private void changeHeaderViewByState() {
		switch (mState) {
		case STATE_RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			// clearAnimation first, so the turn always starts from the resting arrow.
			mArrowImageView.startAnimation(mAnimation);
			mTipsTextView.setText(R.string.pull_to_refresh_release_labels);
			break;
		case STATE_PULL_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			// 从松手刷新退回到下拉
			if (mIsBack) {
				// Cleared so that the reverse turn plays only once per trip back from release.
				mIsBack = false;
				mArrowImageView.startAnimation(mReverseAnimation);
			}
			mTipsTextView.setText(R.string.pull_to_refresh_pull_labels);
			break;
		case STATE_REFRESHING:
			// Zero padding shows the whole header while refreshing.
			mHeadView.setPadding(0, 0, 0, 0);
			mProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mTipsTextView.setText(R.string.pull_to_refresh_refreshing_labels);
			break;
		case STATE_DONE:
		default:
			// Minus the full height hides the header again.
			mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			mTipsTextView.setText(R.string.pull_to_refresh_pull_labels);
			break;
		}
	}

	/**
	 * 测量头部高度（构造时还没有布局）
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED with size 0, so the width is left unconstrained.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			// Unless a fixed height is given, an unspecified height lets the header report its
			// natural height.
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
