package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.utility.Log;

/**
 * Times one database transaction: when it began, how long it took in all, when the work began and
 * how long ending it took (milliseconds, as text), with the code path that ran it.
 */
public class YMKDbTransaction {
    public enum Source {
        ON_CREATE("on_create"),
        ON_UPGRADE("on_upgrade"),
        CONSTRUCT_DATA("construct_data"),
        GET_MAKEUP_ITEM("get_makeup_item"),
        UPDATE_MAKEUP_ITEM("update_makeup_item"),
        GET_VALID_SKU_METADATA("get_valid_sku_metadata"),
        DELETE_ALL_SKU_METADATA("delete_all_sku_metadata"),
        UPDATE_ALL_SKU_METADATA("update_all_sku_metadata"),
        DELETE_ALL_SKU_METADATA_AND_TEMPLATE("delete_all_sku_metadata_and_template"),
        ADD_SKU_TEMPLATE("add_sku_template");

        final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private final String text;

    public YMKDbTransaction(Source source, String beginTime, String transactionUsed, String updateTime, String endTransactionUsed) {
        text = "source=" + source.name + " begin_time=" + beginTime + " transaction_used=" + transactionUsed
                + " update_time=" + updateTime + " end_transaction_used=" + endTransactionUsed;
    }

    public void send() {
        Log.verbose("YMK_DB_Transaction", text);
    }
}
