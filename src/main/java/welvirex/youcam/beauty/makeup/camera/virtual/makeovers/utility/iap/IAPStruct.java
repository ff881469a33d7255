/*
 * Defines plain data models for gson, each extending Model, that are read from and written to JSON
 * by field name. Request envelopes pair an event id eid with a payload model. The purchase and
 * restore payloads nest IapPurchase, PidList and PayloadIapState. AppInfo and InitObject carry app
 * and setup values, and the Response classes carry item details typed by IAPWebStoreHelper.
 * Several constructors replace null or empty strings with "", so those fields hold an empty string
 * rather than null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is only a container: every model is a public static nested class, so callers refer to
 * them as IAPStruct.Name.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
//For gson use.
public class IAPStruct {

    public static final class BCEventAppRequest extends Model {
        public String eid;
        /**
         * payload is declared as the base Model type, so any of the payload models here can be
         * sent under this envelope.
         */
        public Model payload;
    }

    public static final class BCEventItemInfoRequest extends Model {
        public String eid;
        public List<PayloadItemInfo> payload;
    }

    public static final class PayloadItemInfo extends Model {
        public String guid;
        public String download;
        public boolean purchase;

        /**
         * A null or empty guid or download becomes "". For example, (null, "", true) gives guid
         * "", download "" and purchase true. The isPro argument is stored in the field named
         * purchase.
         */
        public PayloadItemInfo(final String guid, final String download, boolean isPro) {
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.download = TextUtils.isEmpty(download) ? "" : download;
            this.purchase = isPro;
        }
    }

    public static final class PayloadDeeplinkPreviewInfo extends Model {
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;

        /**
         * This constructor is package-private, so only this package can build the model. An empty
         * title becomes "", while both ints are stored as given, with no check that selectedIndex
         * is below itemSize.
         */
        PayloadDeeplinkPreviewInfo(String contentTitle, int itemSize, int selectedIndex) {
            this.contentTitle = TextUtils.isEmpty(contentTitle) ? "" : contentTitle;
            this.itemSize = itemSize;
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class IapInfoRequest extends Model {
        public String eid;
        public List<PayloadIapInfo> payload;
    }

    public static final class SubscribedList extends Model {
        public ArrayList<IapItem> subscribe;
    }

    public static final class IapItem extends Model {
        public String pid;

        /**
         * Leaves pid null until it is assigned or filled by deserialization.
         */
        public IapItem() {
        }

        public IapItem(String pid) {
            this.pid = pid;
        }
    }

    public static final class ProList extends Model {
        public ArrayList<IapItem> pro;
    }

    public static final class PayloadIapPurchase extends Model {
        public PayloadIapState iapState;
        public PidList restore;
        public IapPurchase purchase;

        /**
         * Leaves all three parts null. The other constructor takes them in the order purchase,
         * restore, iapState, which is not the field order, so arguments must follow the parameter
         * list.
         */
        public PayloadIapPurchase() {
        }

        public PayloadIapPurchase(IapPurchase purchase, PidList restore, PayloadIapState iapState) {
            this.iapState = iapState;
            this.restore = restore;
            this.purchase = purchase;
        }
    }

    public static final class PayloadIapInfo extends Model {
        public String pid;
        public String price;
        public String amount;
        public boolean purchase;

        /**
         * The isPro argument lands in the field named purchase. The strings are stored as given,
         * with no empty-string substitution.
         */
        public PayloadIapInfo(String pid, String price, String amount, boolean isPro) {
            this.pid = pid;
            this.price = price;
            this.amount = amount;
            this.purchase = isPro;
        }
    }

    public static final class PayloadIapRestore extends Model {
        public ArrayList<IapItem> pids;
        public PayloadIapState iapState;

        public PayloadIapRestore() {
        }

        /**
         * The list reference is stored as passed, and it may be null.
         */
        public PayloadIapRestore(ArrayList<IapItem> pids, PayloadIapState iapState) {
            this.pids = pids;
            this.iapState = iapState;
        }
    }

    public static final class PayloadIapState extends Model {
        public boolean pro;
        public boolean subscribed;

        /**
         * Takes subscribed first and isPro second, the reverse of the field declaration order, so
         * swapped arguments would silently flip the two flags.
         */
        public PayloadIapState(boolean subscribed, boolean isPro) {
            this.subscribed = subscribed;
            this.pro = isPro;
        }
    }

    public static final class PidList extends Model {
        public ArrayList<IapItem> pids;


        public PidList(ArrayList<IapItem> pids) {
            this.pids = pids;
        }

        /**
         * Unlike the other no-argument constructors in this class, this one starts with an empty
         * list instead of null, so callers can add items at once.
         */
        public PidList() {
            pids = new ArrayList<>();
        }
    }

    public static final class IapPurchase extends Model {
        public String pid;
        public String status;

        public IapPurchase() {
        }

        public IapPurchase(String pid, String status) {
            this.pid = pid;
            this.status = status;
        }
    }

    public static final class PayloadPreviewInfo extends Model {
        public int selectedIndex;

        public PayloadPreviewInfo(int selectIndex) {
            this.selectedIndex = selectIndex;
        }
    }

    public static final class PayloadPreviewInfoRequest extends Model {
        public String eid;
        public PayloadDeeplinkPreviewInfo payload;

    }

    public static final class PayloadDownload extends Model {
        public String guid;
        public String status;

        public PayloadDownload(String guid, String status) {
            // A null or empty guid or status becomes "", so both fields always hold a string.
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.status = TextUtils.isEmpty(status) ? "" : status;
        }
    }

    public static final class PayloadAppInfo extends Model {
        public AppInfo appInfo;
        public InitObject initObj;
    }

    public static final class AppInfo extends Model {
        public String hwid;
        public String model;
        public String versiontype;
        public String vendor;
        public String timezone;
        public String sr;
        public int osversion;
        public String subscribeVer;
        public String resolution;
        public String lang;
        public boolean iap;
        public boolean videoRecord;
        public String product;
        public String buildType;
        public String appversion;
        public String phoneid;
        public boolean hd;
        public String country;
        public String platform;
        public String templateVer;
        public String umaId;
        public String version;
        public String adUnitContetVer;
    }

    public static final class InitObject extends Model {
        public String countryCode;
        public String status;
        public String sendFeedback;
        public int allowNotifyStartHour;
        public int allowNotifyEndHour;
        public int pollMins;
        public int adHours;
        public String adDomain;
        public String adTestbedDomain;
        public String feedbackdomain;
        public String feedbacktestbeddomain;
        public String productiondomain;
        public String heServerDomain;
        public String testbeddomain;
        public String perfectcorpdomain;
        public String perfectcorptestbeddomain;
        public String amazonCDNDomain;
        public String appVersion;
    }

    public static final class DownloadItemResponse extends Model {
        public String eid;
        public String type;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    public static final class UseItemResponse extends Model {

        public String eid;
        public String guid;
        public String type;
        public IAPWebStoreHelper.SubItemInfo subItem;
    }

    public static final class FreeTryResponse extends Model {
        public String eid;
        public String itemGUID;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    public static final class TrialDay extends Model {

        public Integer trialDay;

        /**
         * Returns 0 when the field is absent, so JSON without trialDay reads as zero trial days.
         * The Integer field itself still lets absence be told apart from an explicit 0.
         */
        public Integer getTrialDay() {
            return trialDay == null ? 0 : trialDay;
        }
    }

    public static final class TemplateVerList extends Model {
        public String type;
        public float ver;

        /**
         * The version is kept as a float in ver, and the type string is stored unchanged.
         */
        public TemplateVerList(final String type, final float version) {
            this.type = type;
            ver = version;
        }
    }
}
