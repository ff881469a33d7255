// Stand-in for the maker's widget.PreferenceView (also imported as w.PreferenceView / ui.PreferenceView): a settings
// row with a title, a value text and, when it has a checked-change listener, a switch.
package widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class PreferenceView extends LinearLayout {
    private TextView titleView;
    private TextView valueView;
    private Switch switchView;
    private int titleColor;

    private PreferenceView(Context context) {
        super(context);
    }

    /** The row that holds this switch, or null. */
    public static PreferenceView fromSwitch(CompoundButton button) {
        ViewParent parent = button.getParent();
        while (parent != null && !(parent instanceof PreferenceView)) {
            parent = parent.getParent();
        }
        return (PreferenceView) parent;
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    public void setValue(CharSequence value) {
        valueView.setText(value);
        valueView.setVisibility(value == null || value.length() == 0 ? GONE : VISIBLE);
    }

    public boolean isChecked() {
        return switchView != null && switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        if (switchView != null) {
            switchView.setChecked(checked);
        }
    }

    /** Marks the row as changed and not yet applied (red title). */
    public void setAlert(boolean alert) {
        titleView.setTextColor(alert ? Color.RED : titleColor);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence value;
        private View.OnClickListener clickListener;
        private boolean selectable;
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private boolean checked;
        private int layout;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int title) {
            return title(context.getText(title));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder value(CharSequence value) {
            this.value = value;
            return this;
        }

        public Builder onClick(View.OnClickListener listener) {
            clickListener = listener;
            return this;
        }

        /** Lets the user select (and copy) the value text. */
        public Builder selectable(boolean selectable) {
            this.selectable = selectable;
            return this;
        }

        /** Gives the row a switch that reports to this listener. */
        public Builder onCheckedChange(CompoundButton.OnCheckedChangeListener listener) {
            checkedListener = listener;
            return this;
        }

        public Builder checked(boolean checked) {
            this.checked = checked;
            return this;
        }

        /** A layout with @android:id/title and @android:id/summary text views, in place of the plain row. */
        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public PreferenceView build() {
            PreferenceView view = new PreferenceView(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding / 2, padding, padding / 2);
            view.setGravity(Gravity.CENTER_VERTICAL);
            if (layout != 0) {
                LayoutInflater.from(context).inflate(layout, view, true);
                view.titleView = view.findViewById(android.R.id.title);
                view.valueView = view.findViewById(android.R.id.summary);
            } else {
                view.titleView = new TextView(context);
                view.valueView = new TextView(context);
                view.addView(view.titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                view.addView(view.valueView);
            }
            view.titleColor = view.titleView.getCurrentTextColor();
            view.titleView.setText(title);
            view.setValue(value);
            view.valueView.setTextIsSelectable(selectable);
            if (checkedListener != null) {
                view.switchView = new Switch(context);
                view.switchView.setChecked(checked);
                view.switchView.setOnCheckedChangeListener(checkedListener);
                view.addView(view.switchView);
            }
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            }
            return view;
        }
    }
}
