/*
 * Shows a debug dialog listing the status of each PfWorkManager job. show2 opens
 * WorkManagerTestDialog; its onCreate finds the RecyclerView, then loadWorkInfo wires the close
 * button and subscribes to PfWorkManager.getWorkInfos(). On the main thread, every received
 * WorkInfo is wrapped in a WorkStatusItem, and a FlexibleAdapter over all collected items is built
 * and attached with a smooth-scrolling linear layout manager. Each row prints its job's action,
 * enable flag, last success time and next wakeup time into a single TextView.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat;

import com.pf.common.rx.MainScheduler;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import widget.dialogs.BaseDialog;

public final class WorkManagerTestHelper {

    public static void show2(Activity activity) {
        new WorkManagerTestDialog(activity).show();
    }

    /**
     * The TextView is looked up once here, so binding a row does not search the view tree again.
     */
    private static class WorkStatusViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        private final TextView statusText;

        WorkStatusViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            statusText = view.findViewById(R.id.text);
        }
    }

    /**
     * One row per WorkInfo, inflated from view_item_work_status.
     */
    private static class WorkStatusItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<WorkStatusViewHolder> {
        private final WorkInfo workInfo;

        WorkStatusItem(WorkInfo workInfo) {
            this.workInfo = workInfo;
        }

        public WorkInfo getWorkInfo() {
            return workInfo;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_work_status;
        }

        @Override
        public WorkStatusViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new WorkStatusViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, WorkStatusViewHolder holder,
                int position, List<Object> payloads) {
            WorkInfo info = this.getWorkInfo();
            // The times are printed as the raw values from the WorkInfo getters, with no
            // formatting.
            holder.statusText.setText("Action: " + info.getAction() +
                    "\nisEnable: " + info.isEnable() +
                    "\nLastSuccessTime: " + info.getLastSuccessTime() +
                    "\nNextWakeupTime: " + info.getNextWakeupTime());
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality keeps every item distinct, even two items wrapping the same
            // WorkInfo.
            return this == o;
        }
    }

    public static class WorkManagerTestDialog extends BaseDialog {
        private RecyclerView recyclerView;
        private eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> adapter;
        /**
         * Items accumulate across emissions: a second list from getWorkInfos would be appended to
         * the earlier rows, and a new adapter would be built over all of them.
         */
        protected List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = new ArrayList<>();

        public WorkManagerTestDialog(Activity activity) {
            super(activity, R.layout.dialog_test_pf_work_manager);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // recyclerView must be assigned before loadWorkInfo, because the subscriber uses it
            // when the infos arrive.
            recyclerView = getContentView().findViewById(R.id.work_info_recyclerview);
            loadWorkInfo();
        }

        private void loadWorkInfo() {
            this.findViewById(R.id.close_pf_work_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // Work infos arrive asynchronously and are handled on the scheduler from
            // AndroidSchedulers.mainThread(). Errors go to MainScheduler.ERROR_CONSUMER.
            PfWorkManager.getInstance().getWorkInfos()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<List<WorkInfo>>() {
                        @Override
                        public void accept(List<WorkInfo> items) throws Exception {
                            for (WorkInfo workInfo : items) {
                                // The outer class's list is named explicitly because the lambda
                                // parameter items hides it.
                                WorkManagerTestDialog.this.items.add(new WorkStatusItem(workInfo));
                            }

                            // The adapter is built only after every item has been added, over that
                            // same list.
                            adapter = new eu.davidea.flexibleadapter.FlexibleAdapter<>(WorkManagerTestDialog.this.items);
                            // The chained settings turn on animation when scrolling either way,
                            // with an initial animation delay of 200, and expand items at
                            // start-up.
                            adapter.addListener(this)
                                    .setAutoCollapseOnExpand(true)
                                    .expandItemsAtStartUp()
                                    .setRecursiveCollapse(false)
                                    .setNotifyChangeOfUnfilteredItems(true)
                                    .setAnimateToLimit(Integer.MAX_VALUE)
                                    .setNotifyMoveOfFilteredItems(true)
                                    .setAnimationOnForwardScrolling(true)
                                    .setAnimationOnReverseScrolling(true)
                                    .setAnimationInitialDelay(200L);

                            // The layout manager is set before the adapter so the list can lay out
                            // as soon as it has data.
                            recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(adapter);

                        }
                    }, MainScheduler.ERROR_CONSUMER);
        }
    }
}
