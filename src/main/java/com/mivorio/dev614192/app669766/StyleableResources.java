package com.mivorio.dev614192.app669766;

final class StyleableResources {
	static final class Styleable {
		static final int[] TintableImageView = R.styleable.TintableImageView;
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
