// Stand-in for antistatic.spinnerwheel.OnWheelScrollListener from android-spinnerwheel. This is a
// stand-in: the real library is not served by any registry here.
package antistatic.spinnerwheel;

/** Told when the user starts moving a wheel and when it has come to rest on an item. */
public interface OnWheelScrollListener {

    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
