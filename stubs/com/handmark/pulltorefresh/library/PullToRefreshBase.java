package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small working replacement of the pull-to-refresh library, with only what the app uses: a
 * header above the refreshable view that shows while it is pulled down from its start and while
 * it refreshes; letting go past the header's height fires onRefresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {PULL_FROM_START, DISABLED}

	public enum AnimationStyle {FLIP}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnIdleScrollListener {
		void onIdle();
	}

	protected T refreshableView;
	protected OnRefreshListener<T> onRefreshListener;
	/** The header: the arrow (flipped when letting go would refresh), its text and a sub-text. */
	protected LinearLayout header;
	protected ImageView headerImage;
	protected TextView headerText;
	protected TextView headerSubText;

	private Mode mode;
	private int headerHeight;
	private int touchSlop;
	private float startY;
	private boolean pulling = false;
	private boolean refreshing = false;

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
		super(context);
		this.mode = mode;
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);

		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerImage = new ImageView(context);
		headerImage.setImageResource(android.R.drawable.arrow_down_float);
		header.addView(headerImage);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(headerHeight / 4, 0, 0, 0);
		headerText = new TextView(context);
		headerText.setTextColor(Color.BLACK);
		texts.addView(headerText);
		headerSubText = new TextView(context);
		headerSubText.setTextColor(Color.BLACK);
		headerSubText.setVisibility(GONE);
		texts.addView(headerSubText);
		header.addView(texts);
		header.setVisibility(GONE);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Hides the header and lets the view be pulled again.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		showHeader(0);
	}

	/**
	 * The view is at its start: a list shows its first row at the top.
	 */
	private boolean isReadyForPull() {
		if (refreshableView instanceof AbsListView) {
			AbsListView list = (AbsListView) refreshableView;
			return list.getFirstVisiblePosition() == 0 && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return refreshableView.getScrollY() == 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || refreshing)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			pulling = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && event.getY() - startY > touchSlop && isReadyForPull()) {
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || refreshing)
			return false;
		// Half of the finger's way moves the header, as a rubber band would.
		int pulled = (int) Math.max(0, (event.getY() - startY) / 2);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Reached when no child took the touch
			startY = event.getY();
			return isReadyForPull();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (!pulling && event.getY() - startY > touchSlop && isReadyForPull())
				pulling = true;
			if (pulling)
				showHeader(pulled);
		} else if (pulling && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
			pulling = false;
			if (pulled >= headerHeight && event.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				showHeader(headerHeight);
				if (onRefreshListener != null)
					onRefreshListener.onRefresh(this);
			} else {
				showHeader(0);
			}
		}
		return true;
	}

	/**
	 * Shows the header this high (0 hides it), with the text that fits the state.
	 */
	private void showHeader(int height) {
		header.setVisibility(height > 0 ? VISIBLE : GONE);
		header.getLayoutParams().height = Math.min(height, headerHeight);
		header.requestLayout();
		headerSubText.setVisibility(headerSubText.getText().length() > 0 ? VISIBLE : GONE);
		if (refreshing) {
			headerText.setText("Loading...");
			headerImage.setRotation(0);
		} else if (height >= headerHeight) {
			headerText.setText("Release to refresh...");
			headerImage.setRotation(180);
		} else {
			headerText.setText("Pull to refresh...");
			headerImage.setRotation(0);
		}
	}
}
