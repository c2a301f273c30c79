// Stand-in for antistatic.spinnerwheel.adapters.NumericWheelAdapter from android-spinnerwheel. This is
// a stand-in: the real library is not served by any registry here.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

/** The whole numbers from minValue to maxValue, both included. */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return index >= 0 && index < getItemsCount() ? Integer.toString(minValue + index) : null;
    }
}
