/*
 * Shows a product cushion image, a jumping play button and a speech bubble on the foundation panel
 * when the applied SKU's vendor matches one brand name, and hides all three otherwise.
 * applyMetadata sets the starting state: the cushion is visible, the bubble is hidden and the play
 * button is animating. Tapping the play button or the cushion opens the bubble and hides the play
 * button, and onBubbleIdle goes back to the play-button state. The first tap that ever happens
 * also shows a hint for two seconds and stores a preference flag, so later taps skip the hint.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.foundation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

final class FoundationBubbleUnit
{
    private final FaceFoundationPanel panel;
    private final FoundationBubbleView bubbleView;
    private final ImageView cushionView;

    private final Animation jumpAnimation;
    private final View playButton;
    private final ViewGroupUtils hintHelper;

    /**
     * Non-null only while a hint hide is queued; the runnable clears it itself, so cancelPending
     * can tell whether a hide is still pending.
     */
    private Runnable hideRunnable;

    /**
     * One listener serves both the play button and, while the play button is offered, the cushion
     * image, so tapping either has the same effect.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            onPlayClick();
        }
    };

    FoundationBubbleUnit(FaceFoundationPanel p)
    {
        panel = p;

        bubbleView = (FoundationBubbleView)panel.findView(R.id.foundation_bubble);
        bubbleView.bubbleUnit = this;

        cushionView = (ImageView) panel.findView(R.id.foundation_cushion);
        jumpAnimation = AnimationUtils.loadAnimation(panel.getActivity(), R.anim.foundation_jump_up);
        playButton = panel.findView(R.id.foundation_cushion_play);
        playButton.setOnClickListener(clickListener);

        hintHelper = ViewGroupUtils.findViews(
                panel,
                R.id.foundation_bubble_hint_image,
                R.id.foundation_bubble_hint_text);

        // Everything starts hidden until applyMetadata decides whether the cushion applies.
        hideAll();
    }

    void applyMetadata(SkuMetadata metadata)
    {
        if (isCushionBrand(metadata))
        {
            // The image is set even when the cushion is already showing, so switching between SKUs
            // swaps the picture while showCushion returns early without replaying the animation.
            cushionView.setImageResource(skuToDrawable(metadata.getGuid()));
            showCushion();
        }
        else
        {
            // A non-matching vendor also closes a bubble that is currently open.
            hideAll();
        }
    }

    static boolean isCushionBrand(SkuMetadata metadata)
    {
        // The literal is the receiver, so a null vendor gives false instead of throwing, and the
        // comparison ignores case.
        return "Lumisora".equalsIgnoreCase(metadata.getVendor());
    }

    static int skuToDrawable(String sku)
    {
        // A String switch throws NullPointerException on a null sku; unknown SKUs are logged and
        // fall back to the same drawable as the second case.
        switch (sku)
        {
        case "LAN_20150611_FD_01":
            return R.drawable.bb_cushion_ad;
        case "LAN_20150611_FD_02":
            return R.drawable.bb_cushion_pc;
        default:
            Log.debug("FoundationBubbleUnit", "Unknown SkuID: " + sku);
            return R.drawable.bb_cushion_pc;
        }
    }

    void cancelPending()
    {
        // A queued hide is removed and run at once, so the hint disappears now instead of after
        // the delay; running it also resets hideRunnable to null.
        if (hideRunnable != null)
        {
            bubbleView.handler.removeCallbacks(hideRunnable);
            hideRunnable.run();
        }

        // The panel is told in every case, whether or not a hint was pending.
        panel.onBubbleCancelled();
    }

    void onBubbleIdle()
    {
        // Idle notifications are ignored while no cushion is shown, so the play button cannot come
        // back after hideAll.
        if (!isCushionVisible())
        {
            return;
        }

        Log.debug("FoundationBubbleUnit", "onBubbleIdle");

        hideBubbleShowPlay();
    }

    private boolean isCushionVisible()
    {
        return cushionView.getVisibility() == View.VISIBLE;
    }

    private void showCushion()
    {
        // The guard keeps an already visible cushion from restarting the jump animation and
        // closing an open bubble.
        if (isCushionVisible())
        {
            return;
        }
        cushionView.setVisibility(View.VISIBLE);
        hideBubbleShowPlay();
    }

    void hideAll()
    {
        bubbleView.setVisibility(View.GONE);
        cushionView.setVisibility(View.GONE);
        setPlayVisible(false);
    }

    private void onPlayClick()
    {
        showGuideOnce();
        bubbleView.setVisibility(View.VISIBLE);
        setPlayVisible(false);
    }

    private void hideBubbleShowPlay()
    {
        bubbleView.setVisibility(View.GONE);
        setPlayVisible(true);
    }

    private void setPlayVisible(boolean visible)
    {
        if (visible)
        {
            // The cushion listener is attached only here, so the whole image is tappable only
            // while the play button is offered.
            playButton.startAnimation(jumpAnimation);
            playButton.setVisibility(View.VISIBLE);
            cushionView.setOnClickListener(clickListener);
        }
        else
        {
            // Stops the jump and detaches the cushion listener, so taps on the cushion do nothing
            // while the bubble is open or everything is hidden.
            playButton.clearAnimation();
            playButton.setVisibility(View.GONE);
            cushionView.setOnClickListener(null);
        }
    }

    private void showGuideOnce()
    {
        // The flag defaults to false, so the hint shows only while the flag has never been stored;
        // it is written right after the hide is scheduled, which makes every later call do
        // nothing.
        if (!PreferenceHelper.getBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", false))
        {
            hintHelper.show();

            // hide the hint again after two seconds
            hideRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    hideRunnable = null;
                    hintHelper.hide();

                }
            };
            // Posted on the bubble view's handler; cancelPending removes it from that same
            // handler.
            bubbleView.handler.postDelayed(hideRunnable, 2000);


            PreferenceHelper.putBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", true);
        }

    }
}
