/*
 * Binds one cell of a FlexibleAdapter's look list. The constructor finds each child view once, and
 * the adapter's binding code then calls the setters, which show or hide parts through show(). The
 * holder shares two kinds of state with its callers: the visibility of its views and the enabled
 * flag, which setLookEnabled keeps in step with the cell's alpha. isUnlocked reads the premium
 * badge's visibility, so it answers only for what the last setBadges or resetState drew.
 * resetState leaves the thumbnail, label, event and shop icons and the listed, selection and
 * quick-launch marks as they are, so binding code sets those for every look.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

/**
 * One look of the looks list: its thumbnail and name, the premium and delete badges, download
 * progress, the marks of selection, quick launch and the user's list, and the look-info button.
 */
public class LookViewHolder extends FlexibleViewHolder {
    /**
     * Used to get the image loader for thumbnails and event icons and to read the label colours.
     */
    private final Context context;
    private final ImageView thumbnail;
    private final TextView label;
    private final TextView tagText;
    private final View premiumBadge;
    private final View deleteBadge;
    private final ProgressBar downloadProgress;
    private final View downloadingIcon;
    private final View infoButton;
    private final View infoPanel;
    private final View infoHint;
    private final View shopIcon;
    private final ImageView eventIcon;
    private final View listedMark;
    private final View selectionMark;
    private final View quickLaunchMark;
    private final View collectionCover;
    /**
     * Mirrors the alpha set in setLookEnabled; a new holder starts enabled at full opacity.
     */
    private boolean enabled = true;

    /**
     * Each id must be in the inflated layout, since findViewById returns null for a missing one
     * and the later setVisibility or setText calls would then throw.
     */
    public LookViewHolder(Context context, View view, FlexibleAdapter adapter) {
        super(view, adapter);
        this.context = context;
        thumbnail = view.findViewById(R.id.lookThumbnail);
        label = view.findViewById(R.id.lookLabel);
        tagText = view.findViewById(R.id.lookTagText);
        premiumBadge = view.findViewById(R.id.lookPremiumBadge);
        deleteBadge = view.findViewById(R.id.lookDeleteBadge);
        downloadProgress = view.findViewById(R.id.lookDownloadProgress);
        downloadingIcon = view.findViewById(R.id.lookDownloadingIcon);
        infoButton = view.findViewById(R.id.lookInfoButton);
        infoPanel = view.findViewById(R.id.lookInfoPanel);
        infoHint = view.findViewById(R.id.lookInfoHint);
        shopIcon = view.findViewById(R.id.lookShopIcon);
        eventIcon = view.findViewById(R.id.lookEventIcon);
        listedMark = view.findViewById(R.id.lookListedMark);
        selectionMark = view.findViewById(R.id.lookSelectionMark);
        quickLaunchMark = view.findViewById(R.id.lookQuickLaunchMark);
        collectionCover = view.findViewById(R.id.lookCollectionCover);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden badge or mark gives up its space in the cell.
     */
    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Back to the plain look: no progress, marks or info. */
    public void resetState() {
        show(downloadProgress, false);
        show(downloadingIcon, false);
        show(infoPanel, false);
        show(infoHint, false);
        show(premiumBadge, false);
        show(deleteBadge, false);
        // A null text leaves the tag line empty.
        tagText.setText(null);
        // Also brings the cell back to full opacity, undoing a dimmed state left by an earlier
        // look in a recycled holder.
        setLookEnabled(true);
    }

    /** The first row: the photo without a look. */
    public void showOriginal() {
        thumbnail.setImageResource(R.drawable.thumb_look_original);
        label.setText(R.string.looks_original);
    }

    public void setThumbnail(MakeupItemMetadata metadata, PanelDataCenter.ImageType type) {
        // INPLACE takes the metadata's in-place URL; any other type turns the thumbnail Uri into a
        // string, and String.valueOf gives the text "null" when that Uri is null.
        final String path = type == PanelDataCenter.ImageType.INPLACE ? metadata.getInplaceUrl() : String.valueOf(metadata.getThumbnailUri());
        loadThumbnail(ImageLoader2.with(context), path);
    }

    public void loadThumbnail(ImageLoader2 loader, String path) {
        // The drawable from the loader is set at once as the thumbnail's image.
        thumbnail.setImageDrawable(loader.load(path));
    }

    public void setBadges(boolean premium, boolean deletable) {
        show(premiumBadge, premium);
        show(deleteBadge, deletable);
    }

    /** A premium look without its lock badge. */
    public boolean isUnlocked() {
        // After resetState the badge is GONE, so this returns true until setBadges(true, ...)
        // shows it again.
        return premiumBadge.getVisibility() != View.VISIBLE;
    }

    public void setDownloadProgressVisible(boolean visible) {
        show(downloadProgress, visible);
    }

    public void setDownloadProgress(int percent) {
        // A progress update hides the downloading icon, so the bar replaces the icon once percents
        // arrive.
        show(downloadProgress, true);
        show(downloadingIcon, false);
        downloadProgress.setProgress(percent);
    }

    public void showDownloading() {
        // Only shows the icon; it hides neither the bar nor anything else, so callers hide the bar
        // if both should not appear.
        show(downloadingIcon, true);
    }

    public void setEventIcon(Uri icon) {
        // A null icon clears the image and hides the view; otherwise the loader's drawable is set
        // and the view shown.
        eventIcon.setImageDrawable(icon == null ? null : ImageLoader2.with(context).load(icon.toString()));
        show(eventIcon, icon != null);
    }

    public void setShopIconVisible(boolean visible) {
        show(shopIcon, visible);
    }

    public void setListed(boolean listed) {
        show(listedMark, listed);
    }

    public void setLookLabel(String text) {
        label.setText(text);
    }

    public void setTagText(String text) {
        tagText.setText(text);
    }

    public void setLookEnabled(boolean enabled) {
        this.enabled = enabled;
        // Only the alpha and the flag change, to 0.4 when disabled; the view still takes touches,
        // so click handlers check isDisabled.
        itemView.setAlpha(enabled ? 1f : 0.4f);
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void showPremiumStyle() {
        // Reads the colour from the app resources each call; showNormalStyle sets it back.
        label.setTextColor(context.getResources().getColor(R.color.look_label_premium));
    }

    public void showNormalStyle() {
        label.setTextColor(context.getResources().getColor(R.color.look_label_normal));
    }

    public void setSelectionMarkVisible(boolean visible) {
        show(selectionMark, visible);
    }

    public void setQuickLaunchMarked(boolean marked) {
        show(quickLaunchMark, marked);
    }

    public void setOnQuickLaunchClickListener(View.OnClickListener listener) {
        // The mark is GONE when not marked, and a GONE view gets no clicks, so the listener fires
        // only while the mark shows.
        quickLaunchMark.setOnClickListener(listener);
    }

    public void setInfoButtonVisible(boolean visible) {
        show(infoButton, visible);
    }

    public void setInfoPanelVisible(boolean visible) {
        show(infoPanel, visible);
    }

    public void setInfoHintVisible(boolean visible) {
        show(infoHint, visible);
    }

    public void setCollectionCoverVisibility(int visibility) {
        // Takes a View visibility constant as given, unlike the boolean setters, so INVISIBLE
        // keeps the cover's space.
        collectionCover.setVisibility(visibility);
    }
}
