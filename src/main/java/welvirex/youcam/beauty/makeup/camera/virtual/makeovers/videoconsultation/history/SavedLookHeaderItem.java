/*
 * Builds the call history's saved-looks section: a header with a single child row whose horizontal
 * list shows a CallingHistorySavedLooksAdapter. refresh creates that adapter on an io thread,
 * delivers it on the main thread and caches it in looksAdapter, which the row binds. init and
 * addLookSection add the row once an adapter exists, and addLookSection reuses the cached adapter
 * when there is one. Counts the adapter reports are relayed to the listener set through
 * setOnCountChangedListener.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.history;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.beautycircle.utility.AccountManager;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The call history's "saved looks" section: a header over one row that lists the looks saved in
 * consultations (the advisor's list of look ids, else the guest's, else this user's own).
 */
public class SavedLookHeaderItem extends HistoryHeaderItem {
    private final Activity activity;
    private final List<String> savedLooks;
    private final List<String> guestSavedLooks;
    /**
     * countListener is read each time the adapter reports a count, not when the adapter is
     * created, so a listener set after init still hears later counts.
     */
    private SavedLooksPage.ItemSizeListener countListener;
    /**
     * looksAdapter is null until the first refresh succeeds. It is replaced on each later refresh.
     */
    private CallingHistorySavedLooksAdapter looksAdapter;
    /**
     * One row instance is reused every time the row is added again. Its identity-based equals
     * keeps it distinct from any other row.
     */
    private final LooksRowItem row = new LooksRowItem();

    SavedLookHeaderItem(Activity activity, List<String> savedLooks, List<String> guestSavedLooks) {
        super(activity.getString(R.string.history_saved_looks), false);
        this.activity = activity;
        this.savedLooks = savedLooks;
        this.guestSavedLooks = guestSavedLooks;
    }

    void setOnCountChangedListener(SavedLooksPage.ItemSizeListener listener) {
        countListener = listener;
    }

    /** Loads the looks and puts their row under the header. */
    Single<CallingHistorySavedLooksAdapter> init() {
        // The row is added only after the adapter has been cached, so its first bind has an
        // adapter to set.
        return refresh().doOnSuccess(adapter -> addRow());
    }

    /** Loads the looks again, off the main thread. */
    Single<CallingHistorySavedLooksAdapter> refresh() {
        // Each call builds a new adapter. A row already on screen keeps the old adapter until it
        // is bound again.
        return Single.fromCallable(this::createAdapter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(adapter -> looksAdapter = adapter);
    }

    /** Puts the row of looks under the header again, loading the looks first if they are not. */
    Single<CallingHistorySavedLooksAdapter> addLookSection() {
        // With an adapter cached, Single.just adds the row as soon as this is subscribed;
        // otherwise the row waits for a full reload.
        return (looksAdapter == null ? refresh() : Single.just(looksAdapter)).doOnSuccess(adapter -> addRow());
    }

    private CallingHistorySavedLooksAdapter createAdapter() {
        Long userId = AccountManager.getUserId();
        // The first list wins only when it is non-null and non-empty. For example, savedLooks
        // empty and guestSavedLooks [a, b] lists a and b. The second list is passed as is, even
        // when it is null.
        List<String> ids = savedLooks != null && !savedLooks.isEmpty() ? savedLooks : guestSavedLooks;
        // A null user id, as when no one is signed in, is passed as 0.
        CallingHistorySavedLooksAdapter adapter = new CallingHistorySavedLooksAdapter(activity, userId == null ? 0L : userId, ids);
        adapter.setListener(count -> {
            if (countListener != null) {
                countListener.onItemSizeChanged(count);
            }
        });
        return adapter;
    }

    private void addRow() {
        // The row is taken out before it is added back, so repeated calls, such as init followed
        // by addLookSection, do not list it twice. clearChildren also drops any other child.
        removeChild(row);
        clearChildren();
        addChild(row);
    }

    /** The row of looks: a horizontal list. */
    private class LooksRowItem extends AbstractFlexibleItem<RowHolder> {
        @Override
        public int getLayoutRes() {
            return R.layout.history_saved_looks_row;
        }

        @Override
        public RowHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new RowHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RowHolder holder, int position, List payloads) {
            // looksAdapter is read at bind time, so a rebind after refresh shows the newest
            // adapter.
            holder.list.setAdapter(looksAdapter);
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }

    static final class RowHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        final RecyclerView list;

        RowHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            list = view.findViewById(R.id.history_saved_looks_list);
            // The horizontal layout manager is set once per holder, when its view is created, not
            // on each bind.
            list.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }
}
