package com.selbetor.tv;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter of the channel screens: one view a page, titled for the tab strip in page order
 * (favorites, the channel types 1, 3 and 4, packets).
 */
public class SelbeTorPlayer_PageAdapter extends PagerAdapter {
	private List<View> pages;
	private String[] titles;

	public SelbeTorPlayer_PageAdapter(List<View> pages, Context context) {
		this.pages = pages;
		titles = context.getResources().getStringArray(R.array.page_titles);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// The page view itself is added, so destroyItem has to remove that same view before the
		// page can be added again.
		container.addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view as its key, so identity is the match.
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Pages past the title array get no title instead of an index error.
		return position < titles.length ? titles[position] : null;
	}
}
