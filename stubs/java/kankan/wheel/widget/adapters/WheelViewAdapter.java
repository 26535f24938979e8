/*
 * Stand-in for the android-wheel library (kankan.wheel, the "Android Wheel" control), which
 * can't be had here: only the members the app calls.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a wheel its items.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    /**
     * The view of the item at index (0..getItemsCount()-1); convertView is an older view of this
     * adapter that may be reused, or null.
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
