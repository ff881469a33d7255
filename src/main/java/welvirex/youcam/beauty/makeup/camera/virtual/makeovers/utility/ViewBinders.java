/*
 * Fills settings rows: a switch row with label, state and listener, and a navigation row with
 * label, click listener and arrow image. Both return null for a null row.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class ViewBinders {

    public static View bindSwitchRow(
            View rowView,
            int labelId,
            CompoundButton.OnCheckedChangeListener listener,
            boolean isChecked
    ) {

        if (rowView == null) {
            return null;
        }

        // The row must contain R.id.item_switch, or checkNotNull throws NullPointerException.
        CompoundButton toggle = (CompoundButton)rowView.findViewById(R.id.item_switch);

        Preconditions.checkNotNull(toggle);

        // The state is set before the listener is attached, so this call doesn't reach the new
        // listener. A null listener leaves the switch's existing listener in place.
        toggle.setChecked(isChecked);

        TextView label = (TextView)rowView.findViewById(R.id.bc_selector_left_text);
        if (label != null) {
            label.setText(labelId);
        }

        if (listener != null) {
            toggle.setOnCheckedChangeListener(listener);
        }

        return rowView;
    }

    public static TextView bindGotoRow(
            View rowView,
            int labelId,
            View.OnClickListener listener
    ) {
        if (rowView == null) {
            return null;
        }

        if (listener != null) {
            rowView.setOnClickListener(listener);
        } else {
            // With no listener the arrow becomes INVISIBLE but keeps its layout space. The
            // right-hand text view is returned for the caller to fill.
            rowView.findViewById(R.id.bc_goto_image).setVisibility(View.INVISIBLE);
        }

        ((TextView)rowView.findViewById(R.id.bc_goto_left_text)).setText(labelId);

        return (TextView)rowView.findViewById(R.id.bc_goto_right_text);
    }
}
