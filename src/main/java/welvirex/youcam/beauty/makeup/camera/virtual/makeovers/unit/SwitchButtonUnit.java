/*
 * Wraps the switchBtn view found inside a given view. Each click reports the flipped state to
 * onToggled, which subclasses override, and then flips the button's activated state.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.view.View;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public abstract class SwitchButtonUnit {
    private View switchButton;

    protected void onToggled(boolean activated) {

    }

    public SwitchButtonUnit(View view) {
        switchButton = view.findViewById(R.id.switchBtn);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onToggled receives the new state before the view itself is updated.
                onToggled(!view.isActivated());
                switchButton.setActivated(!view.isActivated());
            }
        });
    }

    public void setButtonClickable(boolean clickable) {
        switchButton.setClickable(clickable);
    }

    public void setButtonActivated(boolean activated) {
        switchButton.setActivated(activated);
    }
}
