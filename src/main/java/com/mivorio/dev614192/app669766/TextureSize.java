/*
 * Static values shared across the app; both stay 0 until the measurement writes them.
 */
package com.mivorio.dev614192.app669766;

/**
 * The largest bitmap a hardware canvas can draw, once MaxTextureSizeLinearLayout has measured it.
 */
final class TextureSize {
	static int maxWidth;
	static int maxHeight;
}
