// Stand-in for the maker's widget.PfImageView (also imported as w.PfImageView / ui.PfImageView): an ImageView whose
// setImageURI also loads http(s) addresses, through Glide.
package widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class PfImageView extends ImageView {
    public PfImageView(Context context) {
        super(context);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            Glide.with(this).load(uri).into(this);
        } else {
            super.setImageURI(uri);
        }
    }
}
