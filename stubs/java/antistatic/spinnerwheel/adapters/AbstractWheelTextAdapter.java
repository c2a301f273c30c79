// Stand-in for antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter from android-spinnerwheel.
// This is a stand-in: the real library is not served by any registry here.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Wheel items shown as one line of text each. */
public abstract class AbstractWheelTextAdapter {

    private static final int TEXT_COLOR = 0xFF101010;
    private static final int TEXT_SIZE_SP = 24;

    protected Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /** The item's view, reusing convertView when the wheel passes one. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setLines(1);
        view.setTextColor(TEXT_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        view.setText(getItemText(index));
        return view;
    }
}
