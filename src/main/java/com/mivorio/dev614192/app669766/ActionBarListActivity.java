/*
 * Declares an abstract MivorioActivity base whose subclasses must handle list item clicks.
 */
package com.mivorio.dev614192.app669766;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
        extends MivorioActivity
        implements AdapterView.OnItemClickListener {
}
