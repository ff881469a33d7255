package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

/** The test settings that debug builds set from the test setting pages. */
public final class TestConfigHelper {

    private static final TestConfigHelper INSTANCE = new TestConfigHelper();

    private boolean testUpgradeFailed;
    private DBIntegrity dbIntegrity = DBIntegrity.NONE;
    private boolean cloudBenchmarkDisabled;
    private boolean showMemoryInfo;
    private boolean billingDebugEnabled;
    private boolean gcButtonEnabled;
    private boolean testConfigEnabled;
    private boolean skuDownloadToastEnabled;
    private boolean debugInfoEnabled;

    private TestConfigHelper() {
    }

    public static TestConfigHelper getInstance() {
        return INSTANCE;
    }

    /** Which database the next open reports as failing its integrity check. */
    public enum DBIntegrity {
        NONE, BUILT_IN, LIVE
    }

    public boolean isTestUpgradeFailed() {
        return testUpgradeFailed;
    }

    public DBIntegrity getDBIntegrity() {
        return dbIntegrity;
    }

    public boolean isCloudBenchmarkDisabled() {
        return cloudBenchmarkDisabled;
    }

    public boolean isShowMemoryInfo() {
        return showMemoryInfo;
    }

    public boolean isBillingDebugEnabled() {
        return billingDebugEnabled;
    }

    /** Adds a button that runs the garbage collector to every screen. */
    public boolean isGcButtonEnabled() {
        return gcButtonEnabled;
    }

    /** Whether the SKU test settings below apply. */
    public boolean isTestConfigEnabled() {
        return testConfigEnabled;
    }

    /** No setting shows SKUs outside their dates: the SKU expiry check stays in force. */
    public boolean isSkuExpiryIgnored() {
        return false;
    }

    /** Shows the SKU set ids and other debug texts on the panels. */
    public boolean isDebugInfoEnabled() {
        return debugInfoEnabled;
    }

    /** Shows a toast as each SKU download ends. */
    public boolean isSkuDownloadToastEnabled() {
        return skuDownloadToastEnabled;
    }

    /** No setting turns the trial-expiry check off: it stays in force. */
    public boolean isExpiryCheckDisabled() {
        return false;
    }

    /** No setting forces a purchase: the purchase check stays in force. */
    public boolean isPurchaseForced() {
        return false;
    }
}
