/*
 * Lists saved custom looks in a RecyclerView, last stored ID first. The constructor fills
 * lookItems once, either from the ID list it is given or from the user's stored saved-look IDs,
 * and keeps only IDs among the custom-source look GUIDs. In edit mode each row shows a delete
 * button. It disables the look and removes its stored ID on the io scheduler, removes the item on
 * the UI thread, then reports the new count to the listener and refreshes the whole list.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.SavedLookPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LookEffectItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit.PlaceholderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

class CallingHistorySavedLooksAdapter extends ItemEventAdapter<CallingHistorySavedLooksAdapter.LookViewHolder>
{
    private static final String TAG = "CallingHistorySavedLooksAdapter";
    /**
     * This is the list the rows are bound from. Outside the constructor it changes only through
     * the UI-thread removal in deleteLook.
     */
    private final List<LookEffectItem> lookItems = new ArrayList<>();
    private SavedLooksPage.ItemSizeListener listener;
    private boolean editMode;
    /**
     * The user whose stored look IDs are read, and pruned or removed on delete.
     */
    private final long userId;

    CallingHistorySavedLooksAdapter(Activity activity, long userId, List<String> lookEffectList) {
        // There is only one view type, LOOK, so every row uses LookViewHolder.
        super(activity, Arrays.asList(ViewType.values()));
        this.userId = userId;

        // A null or empty list falls back to the user's stored IDs.
        if (CollectionUtils.isEmpty((Collection)lookEffectList)) {
            loadSavedLooks(userId);
        }
        else {
            loadFromIds(lookEffectList);
        }
    }

    private void loadFromIds(List<String> ids) {
        this.lookItems.clear();
        // Only IDs found among the custom-source look GUIDs are shown; the rest are logged and
        // dropped.
        List<String> lookIdList = PanelDataCenter.getLookGuidsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM),
                                                    ImmutableList.of(PanelDataCenter.SupportMode.ALL));

        // Reversed, the IDs [a, b, c] produce rows c, b, a.
        for (String id : Lists.reverse(ids)) {
            LookEffectItem item = new LookEffectItem.PathLookItem(id);
            if (lookIdList.contains(id)) {
                // An item whose key differs from its ID is dropped without a log, and storage is
                // not touched, unlike loadSavedLooks.
                if (id.equals(item.getKey())) {
                    this.lookItems.add(item);
                }
            } else {
                Log.error(TAG, "look is marked as deleted, ID=" +id);
            }
        }
    }

    private void loadSavedLooks(long userId) {
        this.lookItems.clear();
        List<String> ids = SavedLookPreference.Storage.getLookIds(userId);
        List<String> lookIdList = PanelDataCenter.getLookGuidsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM),
                                                    ImmutableList.of(PanelDataCenter.SupportMode.ALL));

        for (String id : Lists.reverse(ids)) {
            LookEffectItem item = new LookEffectItem.PathLookItem(id);
            if (lookIdList.contains(id)) {
                if (id.equals(item.getKey())) {
                    this.lookItems.add(item);
                } else {
                    Log.error(TAG, "look doesn't exist ID=" +id);
                    // An ID whose item key doesn't match is removed from storage. IDs missing from
                    // lookIdList are only logged and stay stored.
                    SavedLookPreference.Storage.removeLookId(userId, id);
                }
            } else {
                Log.error(TAG, "look is marked as deleted, ID=" +id);
            }
        }
    }

    private Completable buildDeleteAction(LookEffectItem item) {
        // deleteLook runs on the io scheduler. doFinally runs after it whether it succeeds or
        // fails, so the count and list are refreshed either way. Results are delivered on the main
        // thread.
        return Completable.fromAction(() -> deleteLook(item))
                .doFinally(this::notifyCountChangedAsync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void deleteLook(LookEffectItem item) throws Exception {
        // The look is disabled and its stored ID removed before the in-memory list changes.
        PanelDataCenter.setLookEnabled(PanelDataCenter.getLook(item.getKey()), false);
        SavedLookPreference.Storage.removeLookId(this.userId, item.getKey());
        // The list itself is changed on the UI thread, where binding reads it.
        AppContext.runOnUiThread(() -> this.lookItems.remove(item));
    }

    private void notifyCountChangedAsync() throws Exception {
        // The throws clause matches RxJava's Action, which doFinally takes.
        AppContext.runOnUiThread(this::notifyCountChanged);
    }

    private void notifyCountChanged() {
      if (this.listener != null) {
          // The listener gets the new size before the adapter redraws.
          this.listener.onItemSizeChanged(this.lookItems.size());
      }
      notifyDataSetChanged();
    }

    void setListener(SavedLooksPage.ItemSizeListener l) {
        this.listener = l;
    }

    public LookEffectItem getItem(int position) {
        // An out-of-range position is logged and returns null. onBindViewHolder indexes the list
        // directly instead.
        if (position >= 0 && position < this.lookItems.size()) {
            return this.lookItems.get(position);
        }
        else {
            Log.error(TAG, "[getItem] lookItems.size()="+this.lookItems.size() +" get position="+position);
            return null;
        }
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Nothing is redrawn here; the delete button's visibility changes only when rows are bound
     * again.
     */
    void setEditMode(boolean enable) {
        this.editMode = enable;
    }

    @Override
    public int getItemCount() {
        return this.lookItems.size();
    }

    @Override
    public void onBindViewHolder(LookViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        final LookEffectItem item = this.lookItems.get(position);
        viewHolder.nameText.setText(item.getDisplayName());
        item.loadImage(viewHolder.thumbnail);

        viewHolder.deleteButton.setVisibility(this.editMode ? View.VISIBLE : View.GONE);
        // The click captures the bound item, not the position, so a shifted list still deletes the
        // look that was shown.
        viewHolder.deleteButton.setOnClickListener((view) -> onDeleteClicked(item, view));
    }

    private void onDeleteClicked(LookEffectItem item, View v) {
        // The subscription is not kept; success and failure are only logged.
        buildDeleteAction(item).subscribe(CallingHistorySavedLooksAdapter::onDeleteSuccess, CallingHistorySavedLooksAdapter::onDeleteError);
    }

    private static void onDeleteSuccess() throws Exception {
        Log.debug(TAG, "[onItemDeleteListener] item deleted");
    }

    private static void onDeleteError(Throwable throwable) throws Exception {
        Log.error(TAG, "[onItemDeleteListener] delete failed", throwable);
    }

    enum ViewType implements ViewTypeFactory<LookViewHolder> {
        LOOK {
            @Override
            public CallingHistorySavedLooksAdapter.LookViewHolder createViewHolder(LayoutInflater inflater,
                                                                            ViewGroup parent)
            {
                return createLookViewHolder(inflater, parent);
            }

            CallingHistorySavedLooksAdapter.LookViewHolder createLookViewHolder(LayoutInflater inflater,
                                                                                ViewGroup parent)
            {
                // The layout is inflated from the parent's context, not from the inflater passed
                // in. attachToRoot is false because the RecyclerView adds the view itself.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_look_item, parent, false);
                return new LookViewHolder(itemView);
            }
        }
    }

    static class LookViewHolder extends BaseViewHolder
    {
        private final ImageView thumbnail;
        private final TextView nameText;
        private final View deleteButton;

        public LookViewHolder(View itemView) {
            super(itemView);

            this.thumbnail = itemView.findViewById(R.id.saved_look_item_thumbnail);
            this.nameText = itemView.findViewById(R.id.saved_look_item_name);
            this.deleteButton = itemView.findViewById(R.id.saved_look_item_delete_btn);

            // Each row shows the placeholder image until the item's own image is loaded at bind.
            this.thumbnail.setImageResource(PlaceholderHelper.getPlaceholderResId());
        }
    }
}
