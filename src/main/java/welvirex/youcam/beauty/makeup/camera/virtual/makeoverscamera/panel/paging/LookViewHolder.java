package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLookHowToUnit;

/**
 * One cell of the looks pages: the look's thumbnail and title, its download state (lock, download
 * button, progress), the favourite badge, the shop and how-to marks, and the divider of a
 * collection. Cells of the divider layout hold only the divider, so each view may be missing.
 */
public final class LookViewHolder extends FlexibleViewHolder {
    private final ImageView photoView;
    private final TextView titleView;
    private final View deleteIconView;
    private final View downloadIconView;
    private final View lockIconView;
    private final View progressContainer;
    private final ProgressBar progressBar;
    private final View badgeView;
    private final View shopButton;
    private final ImageView shopIconView;
    private final View howToView;
    private final View consultationView;
    private final View quickLaunchView;
    private final View dividerView;

    public LookViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        photoView = view.findViewById(R.id.effectGridPhoto);
        titleView = view.findViewById(R.id.effectThumbName);
        deleteIconView = view.findViewById(R.id.effectDeleteIcon);
        downloadIconView = view.findViewById(R.id.effectDownloadIcon);
        lockIconView = view.findViewById(R.id.lookLockIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progressBar = view.findViewById(R.id.downloadItemProgress);
        badgeView = view.findViewById(R.id.lookFavoriteIcon);
        shopButton = view.findViewById(R.id.shopButton);
        shopIconView = view.findViewById(R.id.lookHotSaleIcon);
        howToView = view.findViewById(R.id.makeupHowToLayer);
        consultationView = view.findViewById(R.id.lookConsultationIcon);
        quickLaunchView = view.findViewById(R.id.lookQuickLaunchIcon);
        dividerView = view.findViewById(R.id.lookDivider);
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the look's thumbnail. */
    public void bind(LookEffectItem item) {
        if (photoView != null) {
            item.loadThumbnail(photoView);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Tags the cell with the position it was bound at. */
    public void setItemId(Long itemId) {
        itemView.setTag(itemId);
    }

    /** Cells are set apart by a leading divider; the first cell has none. */
    public void setFirst(boolean first) {
        show(dividerView, !first);
    }

    public void showEditMode() {
        show(deleteIconView, true);
    }

    public void hideEditMode() {
        show(deleteIconView, false);
    }

    public void setLocked(boolean locked) {
        show(lockIconView, locked);
    }

    /** A look that needs nothing more: no download button, no progress. */
    public void showReady() {
        show(downloadIconView, false);
        show(progressContainer, false);
    }

    public void setDownloadState(LookEffectItem.InPlaceDownloadState state) {
        switch (state) {
            case LOCKED:
                setLocked(true);
                showReady();
                break;
            case CAN_DOWNLOAD:
                showCanDownload();
                break;
            case DOWNLOADING:
                showDownloading();
                break;
            default:
                showReady();
                break;
        }
    }

    public void showCanDownload() {
        show(downloadIconView, true);
        show(progressContainer, false);
    }

    public void showDownloading() {
        show(downloadIconView, false);
        showProgress();
    }

    public void showProgress() {
        show(progressContainer, true);
    }

    /** Download progress in percent. */
    public void setProgress(int percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    /** The favourite badge. */
    public void setBadgeVisible(boolean visible) {
        show(badgeView, visible);
    }

    public void hideShopButton() {
        show(shopButton, false);
    }

    /** The shop event's icon; null: the plain shop mark. */
    public void setShopIcon(Uri icon) {
        if (shopIconView == null) {
            return;
        }
        if (icon == null) {
            Glide.with(shopIconView.getContext()).load(R.drawable.icon_hotsale).into(shopIconView);
        } else {
            Glide.with(shopIconView.getContext()).load(icon).into(shopIconView);
        }
    }

    public void setShopVisible(boolean visible) {
        show(shopIconView, visible);
    }

    /** Shows the how-to mark of a consultation look: its how-to and, where it has one, its button. */
    public void setHowToIcon(ConsultationLookHowToUnit.LookButtonType buttonType) {
        setHowToVisible(true);
        setConsultationVisible(buttonType != null);
    }

    public void setHowToVisible(boolean visible) {
        show(howToView, visible);
        show(titleView, !visible);
    }

    public void setConsultationVisible(boolean visible) {
        show(consultationView, visible);
    }

    public void setQuickLaunchVisible(boolean visible) {
        show(quickLaunchView, visible);
    }

    public void setDividerVisible(boolean visible) {
        show(dividerView, visible);
    }

    /** The divider under a collection cell (View.VISIBLE / GONE). */
    public void setDividerVisibility(int visibility) {
        if (dividerView != null) {
            dividerView.setVisibility(visibility);
        }
    }
}
