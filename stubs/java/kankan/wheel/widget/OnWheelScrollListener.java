/*
 * Stand-in for the android-wheel library (kankan.wheel, the "Android Wheel" control), which
 * can't be had here: only the members the app calls.
 */
package kankan.wheel.widget;

/**
 * Told when a wheel starts moving (a drag, a fling or an animated setCurrentItem) and when it has
 * come to rest on an item.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
