/*
 * Supplies the rows of a select-dialog list, pairing each string label with the icon resource id
 * at the same index in a parallel list and adding that icon before the text of the platform row
 * layout.
 */
package com.galvitra.fadeinmobile;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.List;

class IconArrayAdapter extends ArrayAdapter<String> {

    private final List<Integer> icons;

    IconArrayAdapter(Context context, List<String> properties, List<Integer> icons) {
        super(context, android.R.layout.select_dialog_item, properties);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = super.getView(position, view, parent);
        TextView titleText = (TextView) v.findViewById(android.R.id.text1);
        // A negative id means the row gets no icon. The icons list must be at least as long as the
        // label list, or get throws here.
        if (icons.get(position) >= 0) {
            VectorDrawableCompat icon = VectorDrawableCompat.create(getContext().getResources(), icons.get(position), getContext().getTheme());
            // Relative drawables put the icon at the start edge, so it moves to the right in
            // right-to-left layouts. Older APIs only offer the left edge.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            } else {
                titleText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }
        // Converts 6 dp to pixels for the current screen; at density 2.0 that is 12 px.
        titleText.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics()));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return v;
    }

}
