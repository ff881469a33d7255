/*
 * Shows a dialog listing the photo quality options in a RecyclerView and lets the user pick one,
 * saving the choice through PreferenceHelper. The dialog finds its list and wires the back button
 * in onCreate, then builds a fresh QualityViewAdapter in onStart from PhotoQuality.getQualities()
 * and the stored quality. Row clicks go through the adapter: free users outside China who pick
 * SMART_HD are sent to the web store, and high qualities may need a confirmation dialog. Each
 * accepted choice updates the shared selected position, writes the preference and redraws the
 * list. resetToDefault reuses the same path to select SMART_HD at row 0.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.android.DeviceUtils;
import com.pf.common.utility.LifecycleUtils;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.PhotoQuality;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

import widget.dialogs.AlertDialog;
import widget.dialogs.BaseDialog;

public class PhotoQualityDialog extends BaseDialog {

    private RecyclerView recyclerView;
    private QualityViewAdapter adapter;

    public PhotoQualityDialog(Activity activity) {
        super(activity, R.layout.dialog_photo_quality);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        setupCloseButton();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The adapter is rebuilt on every start, so the list re-reads the stored quality each time
        // the dialog is shown again.
        setupAdapter();
    }

    private void initViews() {
        recyclerView = (RecyclerView)findViewById(R.id.theGridView);
    }

    private void setupCloseButton() {
        // The hosting activity must implement LifecycleUtils.ActivityClickWrapper, or this cast throws
        // ClassCastException.
        LifecycleUtils clickWrapper = ((LifecycleUtils.ActivityClickWrapper) getActivity()).busyController();
        ((ImageView) findViewById(R.id.aboutBackBtn)).setOnClickListener(clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
    }

    private void setupAdapter() {
        adapter = new QualityViewAdapter(getActivity(), PhotoQuality.getQualities());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only valid after onStart has run, since adapter stays null until setupAdapter creates it.
     */
    public void resetToDefault() {
        adapter.applyDefaultQuality();
    }

    private static class QualityViewAdapter extends RecyclerView.Adapter<QualityViewAdapter.QualityViewHolder> {
        private final List<PhotoQuality> qualities;
        /**
         * Static, so it is shared by every adapter instance and can be read by the static
         * QualityViewHolder; it holds the list index of the checked row.
         */
        private static int selectedPosition;
        private PhotoQuality currentQuality;

        private final Activity activity;

        public QualityViewAdapter(Activity activity, List<PhotoQuality> qualities) {
            this.currentQuality = PreferenceHelper.getPhotoQuality();
            this.activity = activity;
            this.qualities = qualities;
            // indexOf yields -1 when the stored quality is not in the list, which leaves no row
            // selected.
            selectedPosition = this.qualities.indexOf(currentQuality);
        }

        @Override
        public QualityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is an ordinal returned by getItemViewType, so it maps straight back to the
            // ViewType constant that inflates the matching row layout.
            return ViewType.values()[viewType].createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(QualityViewHolder holder, final int position) {
            final PhotoQuality quality = qualities.get(position);
            holder.setTitle(quality.getTitleResId());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Free users outside China who tap SMART_HD are sent to the web store instead,
                    // and nothing is saved or selected.
                    if ((IAPInfo.getInstance().isFree()) && (quality == PhotoQuality.SMART_HD) && !StoreProvider.CURRENT.isChina()) {
                        final String URL = IAPWebStoreHelper.getStoreUrl("setting_photo_quality");
                        ActivityLauncher.startWebStore(activity, URL, 34567, "setting_photo_quality");
                        return;
                    }
                    // Tapping the row that is already checked does nothing.
                    if (selectedPosition == position) {
                        return;
                    }

                    Integer memory = DeviceUtils.getTotalRamKb();
                    // High qualities are applied directly only on devices with enough memory that have not failed before
                    if (quality == PhotoQuality.ULTRA_HIGH || quality == PhotoQuality.SMART_HD) {
                        // Direct apply needs a known RAM size above 1153024 kB and no recorded
                        // ultra-high failure; a null memory reading or a set failure flag goes to
                        // confirmation instead.
                        if (!PreferenceHelper.hasUltraHighFailedOnce() && memory != null && memory > 1153024) {
                            applyQuality(quality, position);
                        } else {
                            confirmQuality(quality, position);
                        }
                    } else {
                        applyQuality(quality, position);
                    }
                }
            });
            // Selection state is set on every bind because row views are recycled between
            // positions.
            holder.updateSelection(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Only row 0 gets a distinct layout: HOT when it holds SMART_HD, otherwise the plain
            // no-border layout; every later row uses the bordered one.
            if (position == 0) {
                final PhotoQuality quality = qualities.get(position);
                if (quality == PhotoQuality.SMART_HD) {
                    return ViewType.HOT.ordinal();
                } else {
                    return ViewType.NO_BORDER.ordinal();
                }
            }
            return ViewType.WITH_BORDER.ordinal();
        }

        @Override
        public int getItemCount() {
            return qualities.size();
        }

        private void confirmQuality(final PhotoQuality quality, final int position) {
            // The message is a warning for the chosen quality unless an earlier ultra-high attempt
            // has failed, in which case the failed-once warning replaces it; Cancel has no
            // listener and leaves the selection unchanged.
            int resId = (quality == PhotoQuality.SMART_HD) ?
                    R.string.setting_smart_hd_warning :
                    R.string.setting_ultra_high_warning;
            new AlertDialog.Builder(activity)
                    .setDefaultStyle()
                    .setMessage(PreferenceHelper.hasUltraHighFailedOnce() ? R.string.setting_ultra_high_warning_failed_once : resId)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyQuality(quality, position);
                        }
                    })
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .show();
        }

        private void applyQuality(final PhotoQuality quality, final int position) {
            // The shared position is set before the redraw so each rebind marks only the new row
            // as selected.
            selectedPosition = position;
            saveQuality(quality);
            notifyDataSetChanged();
        }

        private void saveQuality(PhotoQuality quality) {
            currentQuality = quality;
            PreferenceHelper.setPhotoQuality(quality);
        }

        private void applyDefaultQuality() {
            Integer memory = DeviceUtils.getTotalRamKb();
            // Confirmation is needed when a failure is recorded or RAM is known and at most 3 *
            // 512 * 1024 = 1572864 kB; a null reading skips the memory check and applies directly.
            // SMART_HD is always assigned row 0 here.
            if (PreferenceHelper.hasUltraHighFailedOnce() || ((memory != null) && (memory <= (3 * 512 * 1024)))) {
                confirmQuality(PhotoQuality.SMART_HD, 0);
            } else {
                applyQuality(PhotoQuality.SMART_HD, 0);
            }
        }

        /**
         * Each constant inflates one row layout for the adapter; constant order matters because
         * the ordinals serve as view type ids.
         */
        enum ViewType implements ItemEventAdapter.ViewTypeFactory<QualityViewAdapter.QualityViewHolder> {
            NO_BORDER {
                @Override
                public QualityViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_with_check_circle_no_div, parent, false);
                    return new QualityViewHolder(view);
                }
            },
            WITH_BORDER {
                @Override
                public QualityViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_with_check_circle, parent, false);
                    return new QualityViewHolder(view);
                }
           },
          HOT {
              @Override
              public QualityViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                  View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_with_check_circle_hot_no_div, parent, false);
                  return new QualityViewHolder(view);
              }
          };

        }

        static class QualityViewHolder extends RecyclerView.ViewHolder {

            public QualityViewHolder(View itemView) {
                super(itemView);
            }

            public void setTitle(int resourceId) {
                ((TextView)itemView.findViewById(R.id.bc_selector_left_text)).setText(resourceId);
            }

            /**
             * Compares against the adapter's static selectedPosition, so the selected state
             * follows whichever position was last applied.
             */
            public void updateSelection(int position) {
                if (position == selectedPosition) {
                    itemView.setSelected(true);
                } else {
                    itemView.setSelected(false);
                }
            }
        }

    }
}
