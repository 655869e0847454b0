/*
 * Integer codes 1 to 4 that name an ad's state for int comparisons.
 */
package com.mivorio.dev614192.app669766;

final class AdState {
	static final int SHOWING = 1;
	static final int FAILED = 2;
	static final int DISABLED = 3;
	static final int NON_BLOCKING = 4;
}
