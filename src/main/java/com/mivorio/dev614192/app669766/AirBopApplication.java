package com.mivorio.dev614192.app669766;

import android.app.Application;

/**
 * The base of the app's Application class.
 */
public class AirBopApplication extends Application {
}
