/*
 * One shared instance, which the JVM builds when Holder is first loaded.
 */
package com.mivorio.dev614192.app669766;

/**
 * The app's component, created once when its holder is first read.
 */
final class AppComponent {
	static class Holder {
		static final AppComponent INSTANCE = new AppComponent();
	}
}
