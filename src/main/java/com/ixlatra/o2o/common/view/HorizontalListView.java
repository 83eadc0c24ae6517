package com.ixlatra.o2o.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A horizontal row of all the adapter's views, scrolled by dragging or flinging. Every item is
 * created (there is no recycling across positions), so it suits short lists. Tapping an item
 * reports its adapter position to the OnItemClickListener. The items are rebuilt when the adapter
 * reports a data change; the view an item had before is passed back to getView as convertView.
 * Items are laid out left to right, centred vertically, with their margins.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private boolean mDataChanged;
	private int mContentWidth;

	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private float mLastMotionX;
	private boolean mIsBeingDragged;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// All items are children in adapter order, so the child index is the position.
			int position = indexOfChild(view);
			if (mAdapter != null && position >= 0) {
				performItemClick(view, position, mAdapter.getItemId(position));
			}
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Shows the adapter's items from the start of the row.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// The old adapter's views are no convertViews for the new one.
		removeAllViewsInLayout();
		mScroller.abortAnimation();
		scrollTo(0, 0);
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	/**
	 * No item is ever selected here; items show their own state.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Does nothing: no item is ever selected here.
	 */
	@Override
	public void setSelection(int position) {
	}

	private void rebuildItemViews() {
		View[] oldViews = new View[getChildCount()];
		for (int i = 0; i < oldViews.length; i++) {
			oldViews[i] = getChildAt(i);
		}
		removeAllViewsInLayout();

		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// A view is only handed back at the same position, and only if all views are of one type.
		boolean reuseViews = mAdapter != null && mAdapter.getViewTypeCount() == 1;
		for (int position = 0; position < count; position++) {
			View convertView = (reuseViews && position < oldViews.length) ? oldViews[position] : null;
			View itemView = mAdapter.getView(position, convertView, this);
			ViewGroup.LayoutParams params = itemView.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			} else if (!checkLayoutParams(params)) {
				params = generateLayoutParams(params);
			}
			itemView.setOnClickListener(mItemClickListener);
			addViewInLayout(itemView, -1, params, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			rebuildItemViews();
		}

		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int unspecifiedWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int contentWidth = 0;
		int maxItemHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
			int childWidthSpec = getChildMeasureSpec(unspecifiedWidthSpec, 0, params.width);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
					verticalPadding + params.topMargin + params.bottomMargin, params.height);
			child.measure(childWidthSpec, childHeightSpec);
			contentWidth += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
			maxItemHeight = Math.max(maxItemHeight,
					child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
		}

		int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(maxItemHeight + verticalPadding, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int childTop = getPaddingTop() + params.topMargin
					+ Math.max(0, innerHeight - params.topMargin - params.bottomMargin - childHeight) / 2;
			x += params.leftMargin;
			child.layout(x, childTop, x + childWidth, childTop + childHeight);
			x += childWidth + params.rightMargin;
		}
		mContentWidth = x + getPaddingRight();
		// Keeps the row in range after the items or the view's width changed.
		scrollToClamped(getScrollX());
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams params) {
		if (params instanceof MarginLayoutParams) {
			return new MarginLayoutParams((MarginLayoutParams) params);
		}
		return new MarginLayoutParams(params);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams params) {
		return params instanceof MarginLayoutParams;
	}

	private int getMaxScrollX() {
		return Math.max(0, mContentWidth - getWidth());
	}

	private void scrollToClamped(int x) {
		int clampedX = Math.max(0, Math.min(x, getMaxScrollX()));
		if (clampedX != getScrollX()) {
			scrollTo(clampedX, 0);
		}
	}

	/**
	 * Lets parents such as a ViewPager know that this row can scroll, so they leave the drag to it.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		return mContentWidth;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollToClamped(mScroller.getCurrX());
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Takes the gesture from the items once it moves sideways beyond the touch slop; until then a
	 * tap reaches the item.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = event.getX();
			// A touch during a fling stops it and is not a tap.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(event.getX() - mLastMotionX) > mTouchSlop) {
				startDrag(event.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			if (!mIsBeingDragged && Math.abs(x - mLastMotionX) > mTouchSlop) {
				startDrag(x);
			}
			if (mIsBeingDragged) {
				scrollToClamped(getScrollX() + (int) (mLastMotionX - x));
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity) {
					mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
					ViewCompat.postInvalidateOnAnimation(this);
				}
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void startDrag(float x) {
		mIsBeingDragged = true;
		mLastMotionX = x;
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
