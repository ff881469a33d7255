/*
 * Fetches the signed-in account's customers from the consultation server on an io thread when the
 * view is created, then shows each one's display name in a plain one-line row. Clicking a row
 * turns that customer into JSON, URL-encodes it and passes it as an extra to the calling history
 * screen. The fetch's subscription is kept in loading and disposed when the view is destroyed, so
 * a late reply never reaches the adapter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.gson.Gson;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The advisor's customers, as the consultation server lists them; a customer opens the calling
 * history with that customer (the history's "CustomerInfo").
 */
public class CustomerListFragment extends Fragment {
    private static final String TAG = "CustomerListFragment";

    /**
     * Shared by the adapter and showCustomers; both run on the main thread, because the reply is
     * observed there.
     */
    private final List<DoNetworkUser.CustomerInfo> customers = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty subclass; the row is the platform's single
            // TextView, which onBindViewHolder casts.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A customer without a user shows an empty row; the click listener is reset on every
            // bind, so a recycled row opens its current customer.
            DoNetworkUser.CustomerInfo customer = customers.get(position);
            ((TextView) holder.itemView).setText(customer.getUser() != null ? customer.getUser().getDisplayName() : "");
            holder.itemView.setOnClickListener(v -> openHistory(customer));
        }

        @Override
        public int getItemCount() {
            return customers.size();
        }
    };
    private Disposable loading;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);
        RecyclerView list = root.findViewById(R.id.bc_flexible_recyclerview);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        // Errors go to the shared error consumer and leave the list empty.
        loading = DoNetworkUser.listCustomers(AccountManager.getAccountToken()).toSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCustomers, MainScheduler.ERROR_CONSUMER);
        return root;
    }

    private void showCustomers(DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>> result) {
        // Clearing first makes each reply replace the list rather than append; null data leaves it
        // empty.
        customers.clear();
        if (result.getData() != null) {
            customers.addAll(result.getData());
        }
        adapter.notifyDataSetChanged();
    }

    private void openHistory(DoNetworkUser.CustomerInfo customer) {
        Intent intent = new Intent(getActivity(), CallingHistoryActivity.class);
        try {
            // The extra holds percent-encoded JSON, not raw JSON.
            ActivityLauncher.putExtra(intent, "CustomerInfo", URLEncoder.encode(new Gson().toJson(customer), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch should not run; if it did, the history is
            // not opened.
            Log.error(TAG, "customer", e);
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Ends the fetch if it is still running, so showCustomers is not called for a view that is
        // gone.
        loading.dispose();
        super.onDestroyView();
    }

    /** Back leaves the list for the screen's back target, else closes it. */
    public void onBackPressed() {
        // Only when no back target is launched does the screen close itself.
        if (!ActivityLauncher.launchBackTarget(getActivity())) {
            getActivity().finish();
        }
    }
}
