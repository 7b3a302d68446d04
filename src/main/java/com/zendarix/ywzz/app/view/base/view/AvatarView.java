/*
 * Shows a round avatar image with a 1dp gold ring and an optional badge below it. init(size)
 * creates both image views, so it must run before setType or setUrl. setType places or clears the
 * badge for an account type. setUrl loads a resized image, showing the placeholder only when the
 * image is not already cached.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import breeze.util.DisplayUtils;
import breeze.util.FileUtils;
import breeze.util.ViewEffects;
import breeze.view.ImageView;

import common.image.ImageUrls;

import com.zendarix.ywzz.R;

public class AvatarView extends RelativeLayout {
	public static final String AccountType_Common = "1";
	public static final String AccountType_Supplier = "3";

	public ImageView imgv_avatar; // 头像
	public ImageView imgv_level; // 身份
	/**
	 * Remembered from init so that setType can size the badge to match the avatar.
	 */
	private int Size = 0;

	public AvatarView(Context context) {
		super(context);
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvatarView init(int size) {
		Size = size;

		int padding = DisplayUtils.dpToPx(1, getContext());

		imgv_avatar = new ImageView(getContext());
		imgv_avatar.setPadding(padding, padding, padding, padding);
		imgv_avatar.setCircleCrop(true);
		imgv_avatar.setImageResource(R.drawable.ic_avatar);
		addView(imgv_avatar);
		ViewEffects.setSize(imgv_avatar, size, size);
		// The ring's radius is half the size, so it follows the circular crop of the image.
		ViewEffects.setFilledStrokeBackground(imgv_avatar, padding, size / 2, 0, 0xFFD6A41D);

		imgv_level = new ImageView(getContext());
		addView(imgv_level);

		return this;
	}

	/**
	 * "1" clears the badge. "3" shows a badge as wide as the avatar and a quarter as tall, pinned
	 * to the bottom. Other values leave the badge unchanged, and a null type throws
	 * NullPointerException from the string switch.
	 */
	public AvatarView setType(String type) {
		switch (type) {
			case AccountType_Common: {
				imgv_level.setImageResource(0);
				break;
			}
			case AccountType_Supplier: {
				imgv_level.setImageResource(R.drawable.ic_supplier_auth);
				ViewEffects.setSize(imgv_level, Size, Size / 4);
				// An anchor of 0 removes the right-alignment rule, so only bottom alignment
				// applies.
				ViewEffects.getRelativeParams(imgv_level).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				ViewEffects.getRelativeParams(imgv_level).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;
			}
		}
		return this;
	}

	public AvatarView setUrl(String url) {
		// Requests the image at the avatar's laid-out width.
		String resized = ImageUrls.resize(url, imgv_avatar.getLayoutParams().width, 70);
		// The placeholder is set only when no cached file exists, so a cached avatar is not
		// replaced by it before loading.
		if (!FileUtils.exists(ImageView.getDownloadCachePath(resized))) {
			imgv_avatar.setImageResource(R.drawable.ic_avatar);
		}
		imgv_avatar.setUrl(resized).load();
		return this;
	}
}
