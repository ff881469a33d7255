/*
 * Lists the camera's color effects in a RecyclerView, one row per pair of thumbnail path and live
 * preview path from EffectUtility. Each pair becomes an EffectItem whose
 * SelfieManager.EffectConfig comes from the manager, except for the ORIGINAL and NATURAL codes,
 * which get a fresh config tagged with their thumbnail name. FILTER holders load the thumbnail
 * through an ImageLoader2 and pick video or camera layouts and check icons from the camera view
 * given to the latest adapter, held in a static weak reference. A main-looper Handler refreshes
 * every row when it gets message 1.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.selfie.EffectUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.selfie.SelfieManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

@SuppressWarnings("WeakerAccess")
public final class ColorEffectAdapter extends ItemListAdapter<ColorEffectAdapter.EffectItem, ColorEffectAdapter.EffectHolder>
{
    /**
     * Built once in the constructor from EffectUtility's path lists and passed to setItems.
     */
    public List<EffectItem> effects;
    private final ImageLoader2 filterRenderer;
    /**
     * Static and replaced by each new adapter, held weakly so the camera view's Activity can be
     * collected. FILTER holders and bindEffect read whichever camera view was passed last, and they
     * throw if no adapter has been built yet.
     */
    private static WeakReference<LiveCameraView> cameraStateRef;
    /**
     * Bound to the main looper, so RefreshCallback runs on the UI thread whichever thread sends
     * the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new RefreshCallback());
    private final SelfieManager selfieManager = SelfieManager.getInstance();

    public ColorEffectAdapter(Activity activity, LiveCameraView cameraState)
    {
        super(activity, Arrays.asList(ViewType.values()));
        filterRenderer = ImageLoader2.with(activity);
        // Caching is turned off for this loader before any thumbnail is requested through it.
        filterRenderer.setCacheEnabled(false);
        effects = buildEffects(selfieManager);
        setItems(effects);
        // Overwrites the static reference, so older adapters that are still attached also read
        // this camera view from now on.
        ColorEffectAdapter.cameraStateRef = new WeakReference<>(cameraState);
    }

    private static List<EffectItem> buildEffects(SelfieManager selfieManager)
    {
        List<EffectItem> effects = new ArrayList<>();
        // Pairs the two lists by index. The loop follows the thumbnail list, so the preview list
        // must be at least as long or get throws IndexOutOfBoundsException. Example: thumbnails
        // [a, b] with previews [ORIGINAL, X] give a natural item for a and an effect item for code
        // X.
        List<String> filterNames = EffectUtility.getAllThumbnailPaths();
        List<String> effectCodes = EffectUtility.getAllLivePreviewPaths();
        for (int i = 0; i < filterNames.size(); ++i)
        {
            effects.add(new EffectItem(filterNames.get(i), effectCodes.get(i), selfieManager));
        }
        return effects;
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // The holder decides what to draw; NoneHolder ignores the item and renderer.
        holder.bindEffect(getItem(position), filterRenderer);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every position gets FILTER, so each row is a FilterHolder with a thumbnail, a name and a
        // check icon.
        return ViewType.FILTER.ordinal();
    }

    /**
     * Compares against each item's effect code, which for ORIGINAL and NATURAL items is their
     * thumbnail name rather than the code; effectCode must not be null. Returns the first match or
     * -1.
     */
    public int indexOfEffect(String effectCode)
    {
        int i = 0;
        for (EffectItem item : items)
        {
            if (effectCode.equals(item.getEffectCode()))
                return i;
            ++i;
        }
        return -1;
    }

    private enum ViewType implements ViewTypeFactory<EffectHolder>
    {
        NONE
                {
                    @Override
                    public EffectHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return createHolder(inflater, parent);
                    }

                    public EffectHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_effect_none, parent, false);
                        return new EffectHolder.NoneHolder(view);
                    }
                },
        FILTER
                {
                    @Override
                    public EffectHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return createHolder(inflater, parent);
                    }

                    public EffectHolder createHolder(@NonNull LayoutInflater inflater, ViewGroup parent)
                    {
                        // A front-facing camera picks the video layout, and consultation mode
                        // replaces both with its own layout. The camera view must still be
                        // reachable when holders are created.
                        final int resId = cameraStateRef.get().isFrontFacing() ? R.layout.camera_effect_grid_item_video : R.layout.camera_effect_grid_item;
                        final View view = LayoutInflater.from(parent.getContext()).inflate(QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? R.layout.item_color_effect_consultation : resId, parent, false);
                        return new EffectHolder.FilterHolder(view);
                    }
                }
    }

    static abstract class EffectHolder extends ItemEventAdapter.BaseViewHolder
    {
        public EffectHolder(View itemView)
        {
            super(itemView);
        }

        abstract void bindEffect(EffectItem item, ImageLoader2 renderer);

        static final class NoneHolder extends EffectHolder
        {
            NoneHolder(View itemView)
            {
                super(itemView);
            }

            @Override
            void bindEffect(EffectItem item, ImageLoader2 renderer)
            {
                /* nothing to do */
            }
        }

        static final class FilterHolder extends EffectHolder
        {
            private final ImageView photo;
            private final TextView nameText;
            private final ImageView checkIcon;

            FilterHolder(View view)
            {
                super(view);
                photo = (ImageView) findView(R.id.effectGridPhoto);
                nameText = (TextView) findView(R.id.effectThumbName);
                checkIcon = (ImageView) findView(R.id.effectGridCheck);
            }

            @Override
            void bindEffect(EffectItem item, ImageLoader2 renderer)
            {
                // Loaded by filter name, which is the thumbnail path from EffectUtility.
                renderer.loadThumbnail(item.filterName, photo);
                nameText.setText(item.getDisplayName());
                // Chosen again on every bind, so after a camera switch only rows bound later show
                // the other check drawable.
                checkIcon.setImageDrawable(ResourceUtils.getDrawable(cameraStateRef.get().isFrontFacing() ? R.drawable.image_selector_camera_thumbnail_selected_video : R.drawable.image_selector_camera_thumbnail_selected));
            }
        }
    }

    public static class EffectItem implements ItemListAdapter.ListItem
    {
        private final SelfieManager.EffectConfig effectData;
        private final String filterName;
        /**
         * Starts as ORIGINAL; only natural items overwrite it, with their code.
         */
        private String displayName = "ORIGINAL";
        private boolean natural;

        public EffectItem(String filterName, String effectCode, SelfieManager selfieManager)
        {
            this.filterName = filterName;
            // Only the exact, case-sensitive codes ORIGINAL and NATURAL take this path.
            if (effectCode.equals("ORIGINAL") || effectCode.equals("NATURAL"))
            {
                // original/natural filter
                effectData = new SelfieManager.EffectConfig();
                // The config's effectCode is the thumbnail name, so getEffectCode returns the
                // filter name for these items.
                effectData.effectCode = this.filterName;
                displayName = effectCode;
                natural = true;
            }
            else
            {
                // effect
                effectData = selfieManager.getEffectConfig(effectCode);
            }
        }

        public String getDisplayName()
        {
            if (natural)
            {
                // Example: an item built with code NATURAL shows the common_natural string, and
                // one built with ORIGINAL shows common_original.
                switch (displayName)
                {
                    case "ORIGINAL":
                        return Globals.getInstance().getString(R.string.common_original);
                    case "NATURAL":
                        return Globals.getInstance().getString(R.string.common_natural);
                    default:
                        return Globals.getInstance().getString(R.string.common_original);
                }
            }
            // Non-natural items get their label from SelfieManager, passing false as the second
            // argument.
            return SelfieManager.getEffectName(effectData, false);
        }

        public String getEffectCode()
        {
            return effectData.effectCode;
        }

        public String getFilterLabel()
        {
            // ORIGINAL items also report Natural here. For other items, a missing config, filter
            // info or label gives Unknown.
            if (natural)
                return "Natural";
            if (effectData != null && effectData.filterInfo != null && effectData.filterInfo.label != null)
                return effectData.filterInfo.label;
            else
                return "Unknown";
        }

        @Nullable
        public IBeautyFilter2.EffectMode getEffectMode()
        {
            // Natural items return null without reading filterParams; the others take the mode
            // from their config's filterParams.
            return !isNatural() ? effectData.filterParams.getEffectMode() : null;
        }

        public boolean isNatural()
        {
            return natural;
        }
    }

    private final class RefreshCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Only message code 1 triggers a refresh, and it redraws all rows through
            // notifyItemsChanged.
            if (msg.what == 1)
            {
                notifyItemsChanged();
            }
            // Returning false lets the Handler also pass the message to its own handleMessage,
            // which a plain Handler leaves empty.
            return false;
        }
    }
}
