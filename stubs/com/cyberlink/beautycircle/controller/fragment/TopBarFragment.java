// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.TopBarFragment: a top bar
// with a back button, a title and a search field, built in code, telling its listeners of clicks
// and search input.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopBarFragment extends Fragment {

    public enum TitleType { DEFAULT }

    public interface TopBarListener {
        void onLeftBtnClick();

        void onRightBtnClick(View v);

        void onRightSubBtnClick(View v);

        void onTitleClick();

        void onSearchFocusChange(View v, boolean hasFocus);

        void onSearchTextChange(String text);

        /** The search was submitted; a non-null answer replaces the search text. */
        String onSearchSubmit(String text);

        void onSearchClear();
    }

    /** Left button types: 2 is a back arrow. */
    private static final int BACK = 2;

    private final List<TopBarListener> listeners = new CopyOnWriteArrayList<>();
    private Button leftButton;
    private TextView titleView;
    private EditText searchView;
    private CharSequence title = "";
    private int leftBtnType = BACK;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        leftButton = new Button(inflater.getContext());
        leftButton.setOnClickListener(v -> {
            for (TopBarListener listener : listeners) {
                listener.onLeftBtnClick();
            }
        });
        titleView = new TextView(inflater.getContext());
        titleView.setOnClickListener(v -> {
            for (TopBarListener listener : listeners) {
                listener.onTitleClick();
            }
        });
        searchView = new EditText(inflater.getContext());
        searchView.setVisibility(View.GONE);
        searchView.setOnFocusChangeListener((v, hasFocus) -> {
            for (TopBarListener listener : listeners) {
                listener.onSearchFocusChange(v, hasFocus);
            }
        });
        searchView.setOnEditorActionListener((v, actionId, event) -> {
            for (TopBarListener listener : listeners) {
                String answer = listener.onSearchSubmit(v.getText().toString());
                if (answer != null) {
                    searchView.setText(answer);
                }
            }
            return true;
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (TopBarListener listener : listeners) {
                    if (s.length() == 0) {
                        listener.onSearchClear();
                    } else {
                        listener.onSearchTextChange(s.toString());
                    }
                }
            }
        });
        bar.addView(leftButton);
        bar.addView(titleView);
        bar.addView(searchView);
        showBackIcon();
        titleView.setText(title);
        return bar;
    }

    public void addListener(TopBarListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TopBarListener listener) {
        listeners.remove(listener);
    }

    public void setTitle(String text) {
        title = text == null ? "" : text;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setBackIcon(int type) {
        setLeftBtnType(type);
    }

    public void setLeftBtnType(int type) {
        leftBtnType = type;
        showBackIcon();
    }

    /** Sets the left button type and the title type; the right buttons have no stand-in. */
    public void setButtons(int leftType, TitleType titleType, int rightType, int rightSubType) {
        if (leftType != Integer.MIN_VALUE) {
            setLeftBtnType(leftType);
        }
    }

    /** Back to the plain bar: a back button and the title. */
    public void resetButtons() {
        setLeftBtnType(BACK);
        showSearchBar(false);
    }

    /** Shows or hides the search field in place of the title, and returns it. */
    public View showSearchBar(boolean shown) {
        if (searchView != null) {
            searchView.setVisibility(shown ? View.VISIBLE : View.GONE);
            titleView.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
        return searchView;
    }

    public void setSearchText(String text) {
        if (searchView != null) {
            searchView.setText(text);
        }
    }

    private void showBackIcon() {
        if (leftButton != null) {
            leftButton.setText(leftBtnType == BACK ? "<" : "");
            leftButton.setVisibility(leftBtnType == BACK ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
