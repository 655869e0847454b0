package com.mivorio.dev614192.app669766;

/**
 * A screen that lists other screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
