package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * Times one database transaction: when it began, how long it took in all, when the work began and
 * how long ending it took (milliseconds, as text), with the code path that ran it.
 */
public class YMKDbTransaction extends FlurryEvent {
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

    public YMKDbTransaction(Source source, String beginTime, String transactionUsed, String updateTime, String endTransactionUsed) {
        super("YMK_DB_Transaction", "1");
        Map<String, String> params = defaultParams();
        params.put("source", source.name);
        params.put("begin_time", beginTime);
        params.put("transaction_used", transactionUsed);
        params.put("update_time", updateTime);
        params.put("end_transaction_used", endTransactionUsed);
        addCommonParams(params);
    }
}
