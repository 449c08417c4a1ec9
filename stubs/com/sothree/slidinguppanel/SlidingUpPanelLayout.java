package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;

/**
 * Stand-in for the sliding-up panel library (the variant with actionableViews, expandPane and
 * collapsePane is served by no registry here): a small working layout. Its first child fills it;
 * its second child is the panel, which shows its own first child while collapsed and slides up to
 * its full height when expanded, by a call or by a vertical drag that does not start on one of the
 * actionableViews.
 */
public class SlidingUpPanelLayout extends ViewGroup {
	public List<View> actionableViews;

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);
		void onPanelCollapsed(View panel);
		void onPanelExpanded(View panel);
		void onPanelAnchored(View panel);
	}

	private PanelSlideListener listener;
	private Drawable shadow;
	private float slideOffset;
	private float downY;
	private float downOffset;
	private boolean dragging;
	private final int touchSlop;
	private final int shadowHeight;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		shadowHeight = (int) (4 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	public void setPanelSlideListener(PanelSlideListener l) {
		listener = l;
	}

	public void setShadowDrawable(Drawable d) {
		shadow = d;
		invalidate();
	}

	public boolean isExpanded() {
		return slideOffset >= 1f;
	}

	public void expandPane() {
		settle(1f);
	}

	public void collapsePane() {
		settle(0f);
	}

	private View panel() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int collapsedHeight() {
		View p = panel();
		if (p instanceof ViewGroup && ((ViewGroup) p).getChildCount() > 0) {
			return ((ViewGroup) p).getChildAt(0).getMeasuredHeight();
		}
		return p == null ? 0 : p.getMeasuredHeight();
	}

	private int slideRange() {
		View p = panel();
		return p == null ? 0 : Math.max(0, p.getMeasuredHeight() - collapsedHeight());
	}

	private int panelTop() {
		return getHeight() - collapsedHeight() - (int) (slideOffset * slideRange());
	}

	private void slideTo(float offset) {
		slideOffset = Math.max(0f, Math.min(1f, offset));
		requestLayout();
		invalidate();
		if (listener != null && panel() != null) listener.onPanelSlide(panel(), slideOffset);
	}

	private void settle(float offset) {
		slideTo(offset);
		if (listener == null || panel() == null) return;
		if (offset >= 1f) listener.onPanelExpanded(panel());
		else listener.onPanelCollapsed(panel());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int h = child.getLayoutParams().height;
			int hSpec = h >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(h, height), MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(height, i == 0 || h == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), hSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			View main = getChildAt(0);
			main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
		}
		View p = panel();
		if (p != null) {
			int top = panelTop();
			p.layout(0, top, p.getMeasuredWidth(), top + p.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && panel() != null) {
			int top = panelTop();
			shadow.setBounds(0, top - shadowHeight, getWidth(), top);
			shadow.draw(canvas);
		}
	}

	private boolean onActionableView(float x, float y) {
		if (actionableViews == null) return false;
		Rect r = new Rect();
		for (View v : actionableViews) {
			if (v.isShown() && v.getGlobalVisibleRect(r)) {
				int[] loc = new int[2];
				getLocationInWindow(loc);
				if (r.contains((int) x + loc[0], (int) y + loc[1])) return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragging = false;
				downY = ev.getY();
				downOffset = slideOffset;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && panel() != null && downY >= panelTop() && Math.abs(ev.getY() - downY) > touchSlop
						&& !onActionableView(ev.getX(), downY)) {
					dragging = true;
				}
				return dragging;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) return super.onTouchEvent(ev);
		int range = slideRange();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (range > 0) slideTo(downOffset + (downY - ev.getY()) / range);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				settle(slideOffset > 0.5f ? 1f : 0f);
				return true;
			default:
				return true;
		}
	}
}
