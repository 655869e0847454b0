/*
 * Names the two player kinds, STREAM and DOWNLOAD.
 */
package com.mivorio.dev614192.app669766;

enum PlayerType {
	STREAM, DOWNLOAD
}
