/*
 * Shows a tip bubble placed from a point in window coordinates. The bubble is shifted down by
 * anchorY minus its height, and the indicator right by anchorX minus its half width, so the
 * indicator's center lines up with anchorX. A tap on the background dismisses it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pf.common.utility.ResourceUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.dialogs.BaseDialog;

public class GeaTipBubbleDialog extends BaseDialog {
    private final int anchorX, anchorY;
    private View tipBubble;
    private View tipBubbleIndicator;
    private View tipBubbleBackground;
    private final int bubbleHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t128dp);
    private final int indicatorHalfWidth = ResourceUtils.getDimensionPixelSize(R.dimen.t39dp);

    public GeaTipBubbleDialog(final Activity activity, final int x, final int y) {
        super(activity, R.layout.dialog_acne_gea_tip_bubble);
        anchorX = x;
        anchorY = y;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipBubble = findViewById(R.id.tipBubble);
        // For example, an anchor at y 900 with a 300 px bubble shifts the bubble by 600 px.
        tipBubble.setTranslationY(anchorY - bubbleHeight);

        tipBubbleIndicator = findViewById(R.id.tipBubbleIndicator);
        tipBubbleIndicator.setTranslationX(anchorX - indicatorHalfWidth);

        tipBubbleBackground = findViewById(R.id.tipBubbleBackground);
        tipBubbleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });
    }
}
