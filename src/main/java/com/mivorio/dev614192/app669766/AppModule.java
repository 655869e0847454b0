/*
 * One shared instance, which the JVM builds when Holder is first loaded.
 */
package com.mivorio.dev614192.app669766;

/**
 * The app's module, created once when its holder is first read.
 */
final class AppModule {
	static class Holder {
		static final AppModule INSTANCE = new AppModule();
	}
}
