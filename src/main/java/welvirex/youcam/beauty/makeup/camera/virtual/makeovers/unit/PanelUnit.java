package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The one-to-one consultation panel of the camera screen: a bar just above the panel container
 * (in the container's own column, so it covers no panel), whose icon and link start a
 * consultation. Hidden until shown. The height resource is the camera's panel area; the bar takes
 * the height of its icon and link.
 */
public final class PanelUnit {
    private final View view;

    private PanelUnit(Builder builder) {
        ViewGroup container = builder.activity.findViewById(builder.containerId);
        view = LayoutInflater.from(builder.activity).inflate(R.layout.unit_one_to_one_panel, container, false);
        view.findViewById(R.id.oneToOneIcon).setOnClickListener(v -> run(builder.iconAction));
        view.findViewById(R.id.oneToOneLink).setOnClickListener(v -> run(builder.linkAction));
        view.setVisibility(View.GONE);
        ViewGroup column = (ViewGroup) container.getParent();
        column.addView(view, column.indexOfChild(container));
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    public boolean isShown() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public static final class Builder {
        private final Activity activity;
        private final int heightRes;
        private final int containerId;
        private Runnable iconAction;
        private Runnable linkAction;

        public Builder(Activity activity, int heightRes, int containerId) {
            this.activity = activity;
            this.heightRes = heightRes;
            this.containerId = containerId;
        }

        public Builder setOneToOneIconAction(Runnable action) {
            iconAction = action;
            return this;
        }

        public Builder setOneToOneLinkAction(Runnable action) {
            linkAction = action;
            return this;
        }

        public PanelUnit build() {
            return new PanelUnit(this);
        }
    }
}
