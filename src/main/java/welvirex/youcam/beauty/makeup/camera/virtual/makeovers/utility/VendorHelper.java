/*
 * Process-wide holder of vendor items. fetchVendors only returns the network-cache request,
 * observed on the main thread, and stores nothing. The caller must pass the results to setVendors,
 * after which getBrands and getLuxuryBrands derive brand names from the stored list, which is
 * empty until then.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.VendorListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.VendorListResponse.VendorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public class VendorHelper {
    private List<VendorItem> vendors = Collections.emptyList();

    private VendorHelper() {
    }

    public static VendorHelper getInstance() {
        return VendorHelper.Holder.INSTANCE;
    }

    public static io.reactivex.Single<VendorListResponse> fetchVendors() {
        return (new NetworkCacheRequests.VendorListRequest()).request().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * The list reference is stored as given; a null list would make both getters throw
     * NullPointerException.
     */
    public void setVendors(List<VendorItem> vendors) {
        this.vendors = vendors;
    }

    public List<String> getBrands() {
        // First-seen order is kept and duplicates dropped through a linear contains check; e.g.
        // brands A, B, A give [A, B].
        List<String> brands = new ArrayList();
        Iterator iterator = this.vendors.iterator();

        while(iterator.hasNext()) {
            VendorItem vendorItem = (VendorItem)iterator.next();
            if (!brands.contains(vendorItem.getBrand())) {
                brands.add(vendorItem.getBrand());
            }
        }

        return brands;
    }

    public List<String> getLuxuryBrands() {
        // Unlike getBrands this keeps duplicates, so two luxury items of brand A give [A, A].
        List<String> luxuryBrands = new ArrayList();
        Iterator iterator = this.vendors.iterator();

        while(iterator.hasNext()) {
            VendorItem vendorItem = (VendorItem)iterator.next();
            if (vendorItem.isLuxury()) {
                luxuryBrands.add(vendorItem.getBrand());
            }
        }

        return luxuryBrands;
    }

    private static class Holder {
        private static final VendorHelper INSTANCE = new VendorHelper();

        private Holder() {
        }
    }
}
