package com.lannedor.vktattoo.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of prebuilt views; it never destroys or recreates pages.
 */
class MasterProfileFragment$MasterPagerAdapter extends PagerAdapter {

	final MasterProfileFragment fragment;
	private List<View> pageViews;

	public MasterProfileFragment$MasterPagerAdapter(MasterProfileFragment fragment, List<View> pageViews) {
		this.fragment = fragment;
		this.pageViews = pageViews;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;

		view = addPageView(container, position);

		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so identity is the match.
		return view == object;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	public View addPageView(ViewGroup container, int position) {
		ViewPager pager = (ViewPager) container;

		// A view already attached is not added again, as adding a view with a parent throws.
		if (pageViews.get(position).getParent() == null) {
			// Index 0 puts the page first among the pager's children; the pager lays pages out by
			// position, not child order.
			pager.addView(pageViews.get(position), 0);
		}

		return pageViews.get(position);
	}

}
