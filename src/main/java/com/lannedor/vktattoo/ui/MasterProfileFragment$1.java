package com.lannedor.vktattoo.ui;

import android.widget.AbsListView;

/**
 * Switches the action bar between fully hidden and fully shown; there is no gradual fade.
 */
class MasterProfileFragment$1 implements AbsListView.OnScrollListener {
	final MasterProfileFragment fragment;

	MasterProfileFragment$1(MasterProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Show the action bar once the header has scrolled past the threshold
		float f = 0.0F;
		// Shown once the header has moved past the threshold or the header row has left the
		// screen.
		if ((Math.abs(fragment.headerView.getY()) - fragment.statusBarHeight > Math
				.abs(fragment.scrollThreshold)) || (firstVisibleItem > 0))
			f = 1.0F;
		fragment.applyScrollAlpha(f);
	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
	}
}
