/*
 * Binds one look tile in a FlexibleAdapter grid. The constructor looks up and caches the child
 * views once, and the public methods then only change visibility, drawables and text on those
 * cached views. Download overlay state is held in downloadState, and each state class applies its
 * visibility in its own constructor, so creating a state object is what updates the views.
 * setDownloadProgress acts only while that object is a DownloadingState. The how-to layer,
 * free-sample button and shopping-cart button are kept mutually exclusive by their setters, and
 * the selection check drawable is left alone in consultation mode.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.common.utility.PermissionChecker;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.AppContext;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit.PlaceholderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLookHowToUnit;

public final class CameraLookItemViewHolder extends FlexibleViewHolder {
    private final String tag;
    private View effectItemView;
    private View effectNoneView;
    private ImageView photoView;
    private View newIconView;
    private TextView thumbNameText;
    public View deleteIconView;
    private View downloadIconView;
    private View downloadProgressContainer;
    private ProgressBar downloadProgressBar;
    private View downloadInfoContainer;
    private ImageView hotSaleIconView;
    private ImageView favoriteIconView;
    private View howToLayerView;
    private View shoppingCartButton;
    private View freeSampleButton;
    /**
     * Null until setDownloadState or setDownloadingState runs, so a fresh holder reports
     * isDownloading as false and ignores progress updates.
     */
    private DownloadState downloadState;
    private ImageView gridCheckView;

    public CameraLookItemViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        this.tag = "CameraLookItemViewHolder";
        this.effectItemView = view.findViewById(R.id.effectItem);
        this.effectNoneView = view.findViewById(R.id.effectNone);
        this.photoView = (ImageView) view.findViewById(R.id.effectGridPhoto);
        // Center crop plus a placeholder image give the tile something to show until bindPhoto has
        // the item load its image.
        this.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.photoView.setImageResource(PlaceholderHelper.getPlaceholderResId());
        this.newIconView = view.findViewById(R.id.effectNewIcon);
        this.thumbNameText = (TextView) view.findViewById(R.id.effectThumbName);
        this.deleteIconView = view.findViewById(R.id.effectDeleteIcon);
        this.downloadIconView = view.findViewById(R.id.effectDownloadIcon);
        this.downloadProgressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        this.downloadProgressBar = (ProgressBar) view.findViewById(R.id.downloadItemProgress);
        this.downloadInfoContainer = view.findViewById(R.id.downloadItemInfoContainer);
        this.hotSaleIconView = (ImageView) view.findViewById(R.id.lookHotSaleIcon);
        this.favoriteIconView = (ImageView) view.findViewById(R.id.lookFavoriteIcon);
        this.howToLayerView = view.findViewById(R.id.makeupHowToLayer);
        this.shoppingCartButton = view.findViewById(R.id.item_shopping_cart_button);
        this.freeSampleButton = view.findViewById(R.id.item_free_sample_button);
        this.gridCheckView = (ImageView) view.findViewById(R.id.effectGridCheck);
    }

    /**
     * Sets the same views as CanDownloadState but leaves downloadState unchanged, so later
     * setDownloadProgress calls still follow the previous state.
     */
    public void showDownloadButton() {
        this.downloadProgressContainer.setVisibility(View.GONE);
        this.downloadIconView.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        this.downloadIconView.setVisibility(View.VISIBLE);
        this.downloadInfoContainer.setVisibility(View.VISIBLE);
    }

    public void showDownloading() {
        // setDownloadProgress ignores this 0 unless downloadState is already a DownloadingState,
        // so without setDownloadingState first the bar keeps its old value.
        this.setDownloadProgress(0);
        this.downloadIconView.setVisibility(View.INVISIBLE);
        this.downloadInfoContainer.setVisibility(View.INVISIBLE);
        this.downloadProgressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the same visibility as DownloadCompletedState and also blanks and hides the hot-sale
     * badge; downloadState itself is not changed.
     */
    public void showDownloaded() {
        this.downloadIconView.setVisibility(View.INVISIBLE);
        this.downloadInfoContainer.setVisibility(View.VISIBLE);
        this.downloadProgressContainer.setVisibility(View.GONE);
        this.clearHotSaleIcon();
        this.setHotSaleVisible(false);
    }

    public void setNoneSelected(boolean selected) {
        // INVISIBLE rather than GONE keeps both views' layout space, so swapping between the
        // effect tile and the none tile does not resize the cell.
        this.effectItemView.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        this.effectNoneView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public void setName(CharSequence name) {
        this.thumbNameText.setText(name);
    }

    /**
     * The item does the image loading; the null check covers a layout without the effectGridPhoto
     * view.
     */
    public void bindPhoto(LookEffectItem effectItem) {
        ImageView photo = this.photoView;
        if (photo != null) {
            effectItem.loadImage(photo);
        }
    }

    public void setItemTag(Object object) {
        // Stored as a keyed tag under R.id.effectGridPhoto, so it does not replace the view's
        // plain tag.
        this.photoView.setTag(R.id.effectGridPhoto, object);
    }

    public void setNewIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        this.newIconView.setVisibility(visibility);
    }

    public void setDeleteIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        this.deleteIconView.setVisibility(visibility);
    }

    /**
     * Acts only while downloading and only for values 0 to 100; for example, 101 or -1 is dropped
     * without touching the bar. A hidden progress container is shown again before the value is
     * set.
     */
    public void setDownloadProgress(int progress) {
        if (!this.isDownloading()) {
            return;
        }

        if (progress < 0 || progress > 100) {
            return;
        }

        if (this.downloadProgressContainer.getVisibility() != View.VISIBLE) {
            this.downloadProgressContainer.setVisibility(View.VISIBLE);
        }

        this.downloadProgressBar.setProgress(progress);
    }

    public void setDownloadingState() {
        // Creating DownloadingState switches the views into progress mode at once.
        this.downloadState = new DownloadingState();
    }

    public boolean isDownloading() {
        // instanceof is false for null, so a holder with no state yet counts as not downloading.
        return downloadState instanceof DownloadingState;
    }

    /**
     * Each case builds a state object whose constructor updates the views. A value not listed
     * leaves downloadState unchanged, and a null argument throws when switched on.
     */
    public void setDownloadState(LookEffectItem.InPlaceDownloadState downloadState) {
        switch (downloadState) {
            case LOCKED:
                this.downloadState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                this.downloadState = new CanDownloadState();
                break;
            case DOWNLOADING:
                this.downloadState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                this.downloadState = new DownloadCompletedState();
        }

    }

    public void clearHotSaleIcon() {
        if (this.hotSaleIconView != null) {
            // A transparent color resource clears any icon an earlier bind loaded into this
            // recycled view.
            this.hotSaleIconView.setImageResource(R.color.transparent);
        }
    }

    public void setHotSaleVisible(boolean visible) {
        if (this.hotSaleIconView == null) {
            return;
        }
        this.hotSaleIconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadHotSaleIcon(Uri uri) {
        if (this.hotSaleIconView == null) {
            return;
        }
        // Only load when the hosting activity is still usable.
        if (PermissionChecker.forActivity(AppContext.toActivity(getContentView().getContext())).pass()) {
            // A null uri falls back to the bundled hot-sale drawable, so the badge still shows an
            // icon.
            if (uri == null) {
                Glide.with(getContentView()).load(R.drawable.icon_hotsale).into(this.hotSaleIconView);
            } else {
                Glide.with(getContentView()).load(uri).into(this.hotSaleIconView);
            }

        }
    }

    void setFavoriteVisible(boolean visible) {
        if (this.favoriteIconView != null) {
            this.favoriteIconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only turns one button on; the setter it calls hides the other two, and no case here turns
     * anything off.
     */
    public void showButton(ConsultationLookHowToUnit.LookButtonType buttonType) {
        switch (buttonType) {
            case HOW_TO:
                this.setHowToVisible(true);
                break;
            case FREE_GIFT:
                this.setFreeSampleVisible(true);
                break;
            case SHOPPING_CART:
                this.setShoppingCartVisible(true);
        }

    }

    /**
     * Showing the layer hides the name text and the other two buttons. Hiding it brings the name
     * back but leaves the cart and free-sample buttons as they are.
     */
    public void setHowToVisible(boolean visible) {
        if (howToLayerView == null) {
            return;
        }
        if (visible) {
            this.howToLayerView.setVisibility(View.VISIBLE);
            this.thumbNameText.setVisibility(View.GONE);
            // These calls pass false, and the false branches never call another setter, so the
            // mutual calls stop after one level.
            this.setShoppingCartVisible(false);
            this.setFreeSampleVisible(false);
        } else {
            this.howToLayerView.setVisibility(View.GONE);
            this.thumbNameText.setVisibility(View.VISIBLE);
        }
    }

    public void setShoppingCartVisible(boolean visible) {
        // There is no null check here, unlike setHowToVisible, so the layout must contain
        // item_shopping_cart_button.
        if (visible) {
            this.shoppingCartButton.setVisibility(View.VISIBLE);
            this.setHowToVisible(false);
            this.setFreeSampleVisible(false);
        } else {
            this.shoppingCartButton.setVisibility(View.GONE);
        }

    }

    /**
     * As with the cart button, item_free_sample_button must exist in the layout, because nothing
     * checks it for null.
     */
    public void setFreeSampleVisible(boolean visible) {
        if (visible) {
            this.freeSampleButton.setVisibility(View.VISIBLE);
            this.setHowToVisible(false);
            this.setShoppingCartVisible(false);
        } else {
            this.freeSampleButton.setVisibility(View.GONE);
        }

    }

    public void showSelectedVideoThumb() {
        // In consultation mode the check image keeps whatever drawable it already has.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            return;
        }
        this.gridCheckView.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    public void showSelectedThumb() {
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            return;
        }
        this.gridCheckView.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    /**
     * Constructor-only state: visibility is set when the object is created, and the class has no
     * further behaviour.
     */
    class DownloadCompletedState implements DownloadState {
        DownloadCompletedState() {
            CameraLookItemViewHolder.this.downloadIconView.setVisibility(View.INVISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class DownloadingState implements DownloadState {
        DownloadingState() {
            // downloadState is assigned only after this constructor returns, so this reset to 0
            // runs only when the previous state was already a DownloadingState.
            CameraLookItemViewHolder.this.setDownloadProgress(0);
            CameraLookItemViewHolder.this.downloadIconView.setVisibility(View.INVISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.INVISIBLE);
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    class LockedState implements DownloadState {
        LockedState() {
            // Locked reuses the download icon view, swapping its background to the lock drawable
            // and keeping it visible.
            CameraLookItemViewHolder.this.downloadIconView.setBackgroundResource(R.drawable.lock_icon);
            CameraLookItemViewHolder.this.downloadIconView.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements DownloadState {
        CanDownloadState() {
            CameraLookItemViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
            CameraLookItemViewHolder.this.downloadIconView.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            CameraLookItemViewHolder.this.downloadIconView.setVisibility(View.VISIBLE);
            CameraLookItemViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marker type with no methods; only the runtime class matters, because isDownloading checks it
     * with instanceof.
     */
    interface DownloadState {
    }
}
