package com.lannedor.vktattoo.ui;

/**
 * Caches the image view so recycled grid cells skip findViewById.
 */
class MasterProfileFragment$3$ViewHolder {
	public SquaredImageView imageView;
	final MasterProfileFragment$3 adapter;

	MasterProfileFragment$3$ViewHolder(MasterProfileFragment$3 adapter) {
		this.adapter = adapter;
	}
}
