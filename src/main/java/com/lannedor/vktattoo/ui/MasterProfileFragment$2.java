package com.lannedor.vktattoo.ui;

import android.view.View;

/**
 * Opens the camera to add a master photo; request code 1 returns to the activity, not this
 * fragment.
 */
class MasterProfileFragment$2 implements View.OnClickListener {
	final MasterProfileFragment fragment;

	MasterProfileFragment$2(MasterProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment
				.getActivity()
				.startActivityForResult(
						CameraActivity.createMasterPhotoIntent(fragment.getActivity()),
						1);
	}
}
