/*
 * Row view for a notice grid that inflates notice_grid_item into itself and keeps references to
 * its icon, arrow and text children. Setters write to those children directly, and the two arrow
 * methods show one arrow while hiding the other with GONE.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class NoticeGridItem extends RelativeLayout {
   
    private ImageView arrowUpView;
    private ImageView arrowDownView;
   private View newIconView;
   private TextView dateView;
   private TextView versionView;
   private TextView featureView;

    protected final Context context;

    /**
     * Both constructors store the context before initViews, which needs it to get the inflater.
     */
    public NoticeGridItem(Context context){
        super(context);
        this.context = context;
        initViews();
    }

    public NoticeGridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    protected void initViews(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as root, inflate attaches the layout and returns this view, so the
        // lookups below search its children. requireNonNull throws if the inflater service is
        // missing.
        View view = Objects.requireNonNull(inflater).inflate(R.layout.notice_grid_item, this);

        // Kept as a plain View because only its visibility is ever changed.
        newIconView = view.findViewById(R.id.NoticeItemNewIcon);
       arrowUpView = (ImageView) view.findViewById(R.id.NoticeItemArrowUp);
       arrowDownView = (ImageView) view.findViewById(R.id.NoticeItemArrowDown);
        dateView = (TextView) view.findViewById(R.id.NoticeItemDate);
        versionView = (TextView) view.findViewById(R.id.NoticeItemVersion);
        featureView = (TextView) view.findViewById(R.id.NoticeItemFeature);
    }

    public void showArrowUp() {
        arrowUpView.setVisibility(View.VISIBLE);
        arrowDownView.setVisibility(View.GONE);
    }

    public void showArrowDown() {
        arrowUpView.setVisibility(View.GONE);
        arrowDownView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setNewIconVisibility(int newIconVisibility) {
        newIconView.setVisibility(newIconVisibility);
    }

    public void setDate(String date) {
        this.dateView.setText(date);
    }

    public void setVersion(String version) {
        this.versionView.setText(version);
    }

    public void setFeature(String feature){
        TextView featureTv = this.featureView;
        featureTv.setText(feature);
    }
}
