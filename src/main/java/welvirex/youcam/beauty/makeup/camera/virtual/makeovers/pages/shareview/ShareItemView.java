/*
 * Builds one share-list row by inflating view_item_share into this RelativeLayout at construction;
 * both constructors store the context and then call init. ShareAdapter creates these rows and
 * looks up the icon, label and divider views inside them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class ShareItemView extends RelativeLayout {

    protected final Context context;

    public ShareItemView(final Context context) {
        super(context);

        this.context = context;

        init();
    }

    public ShareItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        init();
    }

    protected void init() {
        // Throws NullPointerException if no inflater service is returned.
        Objects.requireNonNull(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.view_item_share, this);

    }
}
