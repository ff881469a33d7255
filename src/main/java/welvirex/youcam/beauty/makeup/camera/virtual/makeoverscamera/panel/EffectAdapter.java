package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryView;

/**
 * The looks list of a looks panel (the panel puts the original look first), and the loader of its
 * looks: by default every live look; panels that list other looks override {@link #loadLookItems()}. It keeps the
 * panel's listeners for taps, touches and deletes, the edit mode, and the in-place downloads its
 * cells follow.
 */
public class EffectAdapter<T extends LookEffectItem.BaseLookItem> extends FlexibleAdapter<T> {
    /** The camera the panel is shown over. */
    final LiveCategoryView host;
    final LiveCameraView camera;
    private final LiveMakeupPanel panel;
    private final PanelConfig panelConfig = new PanelConfig();
    /** Looks whose download progress a cell follows. */
    final Set<String> trackedDownloadKeys = new HashSet<>();
    ItemClickListener itemClickListener;
    ItemTouchListener itemTouchListener = (view, event, position) -> false;
    DeleteListener deleteListener = position -> { };
    private boolean editMode;

    public EffectAdapter(LiveMakeupPanel panel, LiveCameraView camera) {
        super(new ArrayList<>());
        this.panel = panel;
        this.host = panel.getCameraHost();
        this.camera = camera;
    }

    /** The looks of the list, read from the database. */
    @SuppressWarnings("unchecked")
    public Single<List<T>> loadLookItems() {
        return PanelDataCenter.getMakeupLookGUIDs().map(guids -> {
            List<T> items = new ArrayList<>();
            for (String guid : guids) {
                items.add((T) new LookEffectItem.PathLookItem(guid));
            }
            return items;
        });
    }

    /** True when the list loads as soon as the panel starts, not when it is first shown. */
    public boolean shouldLoadOnStart() {
        return false;
    }

    /** The selected position; -1: none. */
    int getSelectedPosition() {
        return getSelectedItemCount() > 0 ? getSelectedPositions().get(0) : -1;
    }

    boolean isEditMode() {
        return editMode;
    }

    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    PanelConfig getPanelConfig() {
        return panelConfig;
    }

    /** Follows a look's download; the panel disposes of it when it goes. */
    void trackDownload(Disposable download, String key) {
        trackedDownloadKeys.add(key);
        panel.addDisposable(download);
    }

    /** The position of the look with this key; -1 when the list does not hold it. */
    int indexOfKey(String key) {
        for (int position = 0; position < getItemCount(); position++) {
            if (getItem(position).getKey().equals(key)) {
                return position;
            }
        }
        return -1;
    }

    /** How the panel's looks are had. */
    static final class PanelConfig {
        /** In consultation mode the looks are downloaded before the camera opens. */
        boolean isLooksPreloaded() {
            return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
        }
    }

    interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    interface ItemTouchListener {
        boolean onTouch(View view, MotionEvent event, int position);
    }

    interface DeleteListener {
        void onDelete(int position);
    }
}
