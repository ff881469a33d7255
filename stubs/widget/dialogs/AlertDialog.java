// Stand-in for the maker's widget.dialogs.AlertDialog (also imported as w.dialogs / ui.dialogs.AlertDialog): a
// dialog with a title, message, optional input, check box or single-choice list, and up to three buttons, built
// in code; a Builder sets it up.
package widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    public static final int STYLE_PRIMARY = 0;
    public static final int STYLE_SECONDARY = 1;
    private static final int COLOR_PRIMARY = 0xFFE8366B;
    private static final int COLOR_SECONDARY = 0xFF757575;

    /** A button listener that also gets the input text (a click listener, so a null listener is not ambiguous). */
    public interface InputListener extends DialogInterface.OnClickListener {
        void onInput(DialogInterface dialog, int which, String text);

        @Override
        default void onClick(DialogInterface dialog, int which) {
        }
    }

    public interface OnCheckedClickListener {
        void onClick(DialogInterface dialog, int which, boolean checked);
    }

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence title;
        private boolean noTitle;
        private int titleColor = Color.BLACK;
        private CharSequence message;
        private int layout;
        private boolean cancelable = true;
        private boolean vertical;
        private boolean singleButton;
        private int accent = COLOR_PRIMARY;
        private boolean input;
        private CharSequence inputText;
        private CharSequence inputHint;
        private InputFilter[] inputFilters;
        private KeyListener keyListener;
        private boolean autoShowKeyboard;
        private int maxLength;
        private boolean checkBox;
        private CharSequence checkBoxText;
        private CharSequence[] items;
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;
        private final CharSequence[] buttonText = new CharSequence[3];
        private final Object[] buttonListener = new Object[3];
        private final int[] buttonStyle = {STYLE_PRIMARY, STYLE_SECONDARY, STYLE_SECONDARY};

        public Builder(Activity activity) {
            this.activity = activity;
        }

        private CharSequence text(int res) {
            return res == 0 ? null : activity.getText(res);
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int res) {
            return setTitle(text(res));
        }

        public Builder withoutTitle() {
            noTitle = true;
            return this;
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int res) {
            return setMessage(text(res));
        }

        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setDefaultStyle() {
            accent = COLOR_PRIMARY;
            return this;
        }

        public Builder setConfirmStyle() {
            accent = 0xFF2E7D32;
            return this;
        }

        public Builder setErrorStyle() {
            accent = 0xFFC62828;
            return this;
        }

        public Builder setCompactStyle() {
            noTitle = title == null;
            return this;
        }

        public Builder setConsultationStyle(boolean consultation) {
            if (consultation) {
                accent = Color.BLACK;
            }
            return this;
        }

        public Builder setVerticalButtons() {
            vertical = true;
            return this;
        }

        public Builder withSingleButton() {
            singleButton = true;
            return this;
        }

        public Builder enableInput() {
            input = true;
            return this;
        }

        public Builder setInputText(CharSequence text) {
            inputText = text;
            return this;
        }

        public Builder setInputHint(CharSequence hint) {
            inputHint = hint;
            return this;
        }

        public Builder setInputFilters(InputFilter[] filters) {
            inputFilters = filters;
            return this;
        }

        public Builder setInputKeyListener(KeyListener listener) {
            keyListener = listener;
            return this;
        }

        public Builder setAutoShowKeyboard(boolean show) {
            autoShowKeyboard = show;
            return this;
        }

        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder withCheckBox() {
            checkBox = true;
            return this;
        }

        public Builder setCheckBoxText(int res) {
            checkBoxText = text(res);
            return this;
        }

        public Builder setSingleChoiceItems(java.util.List<? extends CharSequence> items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items.toArray(new CharSequence[0]);
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        private Builder button(int index, CharSequence text, Object listener) {
            buttonText[index] = text;
            buttonListener[index] = listener;
            return this;
        }

        public Builder setPositiveButton(int res, DialogInterface.OnClickListener listener) {
            return button(0, text(res), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setPositiveButton(int res, InputListener listener) {
            return button(0, text(res), listener);
        }

        public Builder setPositiveCheckedButton(int res, OnCheckedClickListener listener) {
            return button(0, text(res), listener);
        }

        /** A cancel button that only closes the dialog. */
        public Builder setNegativeButton() {
            return setNegativeButton(android.R.string.cancel, null);
        }

        public Builder setNegativeButton(int res, DialogInterface.OnClickListener listener) {
            return button(1, text(res), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(int res, DialogInterface.OnClickListener listener) {
            return button(2, text(res), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setPositiveButtonStyle(int style) {
            buttonStyle[0] = style;
            return this;
        }

        public Builder setNegativeButtonStyle(int style) {
            buttonStyle[1] = style;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(activity);
            dialog.setCancelable(cancelable);
            int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            root.setBackgroundColor(Color.WHITE);
            if (layout != 0) {
                LayoutInflater.from(activity).inflate(layout, root, true);
            }
            if (!noTitle && title != null) {
                TextView t = new TextView(activity);
                t.setId(android.R.id.title);
                t.setText(title);
                t.setTextColor(titleColor);
                t.setTextSize(18);
                root.addView(t);
            }
            if (message != null) {
                TextView m = new TextView(activity);
                m.setId(android.R.id.message);
                m.setText(message);
                m.setTextColor(0xFF333333);
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(m);
                root.addView(scroll);
            }
            final EditText edit = input ? new EditText(activity) : null;
            if (edit != null) {
                edit.setId(android.R.id.edit);
                edit.setText(inputText);
                edit.setHint(inputHint);
                if (keyListener != null) {
                    edit.setKeyListener(keyListener);
                }
                if (inputFilters != null) {
                    edit.setFilters(inputFilters);
                } else if (maxLength > 0) {
                    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                }
                if (autoShowKeyboard) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                root.addView(edit);
            }
            final CheckBox check = checkBox ? new CheckBox(activity) : null;
            if (check != null) {
                check.setId(android.R.id.checkbox);
                check.setText(checkBoxText);
                root.addView(check);
            }
            if (items != null) {
                RadioGroup group = new RadioGroup(activity);
                for (int i = 0; i < items.length; i++) {
                    final int which = i;
                    RadioButton radio = new RadioButton(activity);
                    radio.setText(items[i]);
                    radio.setChecked(i == checkedItem);
                    radio.setOnClickListener(v -> {
                        if (itemListener != null) {
                            itemListener.onClick(dialog, which);
                        }
                    });
                    group.addView(radio);
                }
                root.addView(group);
            }
            LinearLayout buttons = new LinearLayout(activity);
            buttons.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            int[] ids = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int i = singleButton ? 0 : 2; i >= 0; i--) {
                if (buttonText[i] == null) {
                    continue;
                }
                final Object listener = buttonListener[i];
                final int w = which[i];
                Button b = new Button(activity);
                b.setId(ids[i]);
                b.setText(buttonText[i]);
                b.setTextColor(buttonStyle[i] == STYLE_PRIMARY ? Color.WHITE : COLOR_SECONDARY);
                b.setBackgroundColor(buttonStyle[i] == STYLE_PRIMARY ? accent : Color.TRANSPARENT);
                b.setOnClickListener(v -> {
                    if (listener instanceof InputListener) {
                        ((InputListener) listener).onInput(dialog, w, edit == null ? "" : edit.getText().toString());
                    } else if (listener instanceof DialogInterface.OnClickListener) {
                        ((DialogInterface.OnClickListener) listener).onClick(dialog, w);
                    } else if (listener instanceof OnCheckedClickListener) {
                        ((OnCheckedClickListener) listener).onClick(dialog, w, check != null && check.isChecked());
                    }
                    dialog.dismiss();
                });
                buttons.addView(b);
            }
            root.addView(buttons);
            dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            if (!activity.isFinishing()) {
                dialog.show();
            }
            return dialog;
        }
    }
}
