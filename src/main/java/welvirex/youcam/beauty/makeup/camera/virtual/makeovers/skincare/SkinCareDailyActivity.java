/*
 * Runs a skin and acne diary screen: one line chart of a chosen skin score over time, one of acne
 * grade over time, a row of score rings, the detail of one record (date, skin age, avatar, three
 * face thumbnails) and product suggestions with a cart badge. loadContent binds the views,
 * loadData reads stored records on a background thread and picks a start period, and on the main
 * thread applySkinRecords, setAcneRecords and showAcneChart render them before the activity
 * registers as SkinCareDaily and AcneDaily listener. Later server refreshes come back through
 * onSkinRecordsUpdated and onAcneRecordsUpdated and run the same render path. Most methods share
 * the fields selectedScore, period, currentSkinRecord, currentAcneRecord and the chart record
 * maps, and loadChartRecords must rebuild those maps before either chart is drawn or touched.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.UrlBuilder;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.model.network.UserSession;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.CartManager;
import com.cyberlink.beautycircle.utility.RecyclerViewUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.SkinCareFeatureName;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.SkinCarePreviewEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.SkinCareProductDetailEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAcneCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAcneDiagnosticEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSkinDiary;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.AcneDetailDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.GeaTipBubbleDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.SkinCareBrandListingDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.SkinCareDetailDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.BrandCounter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.Product;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.ProductMenuAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareBrand;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareBrandCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ItemVisibilityTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CountryPickerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.listener.ValueTouchListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.Axis;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.AxisValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.Line;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.LineChartData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.PointValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.SelectedValue;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.ValueShape;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.model.Viewport;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.lineChart.view.LineChartView;

import widget.ScrollView;
import widget.dialogs.AlertDialog;
import widget.utility.ProductSnapHelper;

public final class SkinCareDailyActivity extends BaseFragmentActivity implements AcneDaily.Listener, SkinCareDaily.Listener, ScrollView.OnScrollViewListener
{
    /**
     * Acne records for the charted period, keyed by date; it may hold a null placeholder that
     * lines its first day up with the skin chart. A point's x slot is its position in this map.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneChartRecords;
    /**
     * Map with one null value at the epoch; drawing it gives a single axis slot labelled with a
     * blank and no points, which is how an empty acne chart is shown.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneEmptyRecords;
    /**
     * Full skin record map last handed to applySkinRecords; loadChartRecords filters it down to
     * the selected period.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
    /**
     * Skin records for the charted period, in date order; null values are placeholders that take
     * an x slot but get no point.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinChartRecords;
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinEmptyRecords;
    /**
     * Score ring the user has selected; it stays null until loadData or a ring click sets it, and
     * ACNE switches the lower half of the screen to the acne panel and acne products.
     */
    private SkinCareDaily.Score selectedScore;
    /**
     * Score last drawn on the skin chart; updatePeriodSelection reuses it while ACNE is selected
     * because the skin chart cannot plot acne.
     */
    private SkinCareDaily.Score chartScore;
    /**
     * Skin record whose scores, date, age and avatar are shown; null when no record is selected.
     */
    private SkinCareDaily.SkinRecord currentSkinRecord;
    /**
     * Acne record shown in the acne panel; showAcneDetail and the dismiss handler read it.
     */
    private AcneDaily.AcneRecord currentAcneRecord;
    /**
     * Date of a skin record whose detail dialog reported a deletion; applySkinRecords selects that
     * date on the chart once and then clears it.
     */
    private Date pendingDate;
    /**
     * Becomes true after the first one-day skin update arrives, so a later one-day tab click does
     * not ask the server again.
     */
    private boolean dayDataLoaded;
    private ScrollView skinDetailScrollView;
    private Long cartId;
    /**
     * True while the one-day view is shown; the listener callbacks use it to decide whether a
     * one-day or a longer-period update should be rendered.
     */
    private boolean showingToday;
    private boolean productsEmpty;
    private ConnectivityReceiver connectivityReceiver;
    private SkinCareDetailDialog skinDetailDialog;
    /**
     * Set by checkNewerRecord when a tapped record is older than the newest stored one; it is
     * reported as the new-record flag of the show event.
     */
    private boolean needsRefresh;
    /**
     * Checkout page address whose cookies are sent with the next cart query; loadCartCount clears
     * it after one use.
     */
    private String pendingCartUrl;
    private SkinCareBrandCenter brandCenter;
    /**
     * Set by a skin period tab click so that the next pending auto-scroll in the layout listener
     * is dropped instead of performed.
     */
    private boolean suppressNextScroll;
    private View detectAcneBtnView;
    private View analyzeSkinBtnView;
    private View acneRedDot;
    private View skinRedDot;
    private View gradeTipView;
    private View scrollBtn;
    private ObjectAnimator scrollAnimator;
    /**
     * Whether acne was enabled when the content was last loaded; reloadAfterLogin compares it with
     * the current state after a sign-in.
     */
    private boolean acneEnabledAtLoad;
    private SkinCareBrandListingDialog brandListingDialog;
    private TextView detectAcneText;
    private TextView analyzeSkinText;
    private TextView bottomBarTextSample;
    private ShoppingCartWidget shoppingCartWidget;
    private CartManager.CheckoutInfo checkoutInfo;
    private View productPanel;
    private ImageView brandIcon;
    private View brandIndicator;
    private View backMenu;
    private View brandBorder;
    private View bottomLeftContainer;
    private ProductMenuAdapter productMenuAdapter;
    private RecyclerView productGridView;
    private ItemVisibilityTracker impressionTracker;
    private View acnePanel;
    private View leftFaceView;
    private View frontFaceView;
    private View rightFaceView;
    private AcneDetailDialog acneDetailDialog;
    private boolean diaryInitAcne;
    /**
     * Asks the scroll view's layout listener to scroll to the selected panel on the next layout in
     * which the product panel is visible.
     */
    private boolean scrollRequested;
    /**
     * Captured once in bindViews; both charts filter their records relative to this moment, not
     * the current time.
     */
    private Date today;
    private TextView recordDate;
    private TextView recordSkinAge;
    private LineChartView lineChartView;
    private LineChartData skinChartData;
    private LineChartView acneLineChartView;
    private LineChartData acneChartData;
    private TextView skinNoDataText;
    private TextView acneNoDataText;
    private ImageView postAvatar;
    private View skinLineChartContainer;
    private View scorePanel;
    private View cartContainer;
    private TextView cartCount;
    /**
     * Acne record map last handed to setAcneRecords, the acne counterpart of skinRecords.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneRecordsMap;

    /**
     * Tab ids in the order of the first four Period constants; a tab's position is used as the
     * Period ordinal.
     */
    private final int[] skinTabIds;
    private final int[] acneTabIds;
    private final TextView[] skinTabViews;
    private final TextView[] acneTabViews;
    /**
     * Line colors indexed by Score ordinal, six entries with the acne color last;
     * lightScoreColorIds is the matching fill color.
     */
    private final int[] scoreColorIds;
    private final int[] lightScoreColorIds;
    /**
     * No-data messages indexed by Period ordinal; five entries, one more than there are tabs.
     */
    private final int[] noDataStringIds;
    /**
     * One holder per Score ordinal; index 5 is the acne ring.
     */
    private final SkinCareDailyActivity.ScoreHolder[] scoreHolders;
    private final Handler chartRefreshHandler;
    private SkinCareDaily.Period period;
    /**
     * Wraps click listeners so rapid repeated taps are throttled; the long-click variant is used
     * for the avatar.
     */
    private LifecycleUtils clickGuard;
    /**
     * Set when the user leaves for a checkout or purchasable product page; onResume reloads the
     * cart count once and clears it.
     */
    private AtomicBoolean cartRefreshPending;
    private final Map<String, String> pendingParams;
    private SkinCareBrand currentBrand;
    /**
     * Source for the random fallback brand in pickRandomBrand.
     */
    private final Random random;
    private List<SkinCareBrand> brands;
    private final ProductSnapHelper snapHelper;
    /**
     * Routine ids already logged as shown; cleared in onPause so each visit logs them again.
     */
    private final List<String> routineTracked;
    /**
     * Product and brand ids already logged as shown; clearPendingTracking empties both so
     * impressions are logged afresh.
     */
    private final List<String> productTracked;
    private final List<String> brandTracked;
    /**
     * Per-brand counters returned by the brand listing dialog on dismiss; onPause sends them as
     * events and empties them.
     */
    private Map<String, BrandCounter> brandListShowMap;
    private Map<String, BrandCounter> brandListClickMap;
    /**
     * Products for the current acne record, filled asynchronously by loadAcneProducts; empty until
     * a response arrives.
     */
    private List<Product> acneProducts;
    /**
     * Starts true and is set false by loadData when no skin record exists in the three-month
     * range, which hides the skin chart.
     */
    private boolean hasAnySkinRecords;
    /**
     * Gap kept above the skin chart's bottom edge when auto-scrolling to the acne panel.
     */
    private final int scrollOffsetPx;

    private final View.OnClickListener faceClickListener;
    private final View.OnClickListener skinTabClickListener;
    private final View.OnClickListener acneTabClickListener;
    private final AccountManager.AccountListener accountListener;
    private final View.OnClickListener scoreClickListener;
    private final View.OnClickListener brandIconClickListener;
    private final View.OnClickListener backClickListener;
    private final View.OnClickListener homeClickListener;
    private View.OnClickListener avatarClickListener;
    private View.OnLongClickListener avatarLongClickListener;
    private final ProductMenuAdapter.OnProductClickListener productClickListener;
    private final ProductMenuAdapter.OnProductSelectListener productSelectListener;

    /**
     * Builds the fixed lookup arrays and every listener up front, so the listener fields can be
     * final and reused by bindViews on each reload.
     */
    public SkinCareDailyActivity()
    {
        skinTabIds = new int[] { R.id.daily_1D, R.id.daily_1W, R.id.daily_1M, R.id.daily_3M };
        acneTabIds = new int[] { R.id.daily_1D_acne, R.id.daily_1W_acne, R.id.daily_1M_acne, R.id.daily_3M_acne };
        skinTabViews = new TextView[skinTabIds.length];
        acneTabViews = new TextView[acneTabIds.length];
        scoreColorIds = new int[] { R.color.skin_care_main_style_color, R.color.skin_care_color_generic_red, R.color.skin_care_color_generic_green, R.color.skin_care_color_generic_purple, R.color.skin_care_color_generic_yellow, R.color.skin_care_acne_main_color };
        lightScoreColorIds = new int[] { R.color.skin_care_light_blue, R.color.skin_care_color_light_red, R.color.skin_care_color_light_green, R.color.skin_care_color_light_purple, R.color.skin_care_color_light_yellow, R.color.skin_care_acne_light_color };
        noDataStringIds = new int[] { R.string.skin_care_no_data_for_this_period_D1, R.string.skin_care_no_data_for_this_period_D7, R.string.skin_care_no_data_for_this_period_D30, R.string.skin_care_no_data_for_this_period_D90, R.string.skin_care_no_data_for_this_period_D180 };
        scoreHolders = new SkinCareDailyActivity.ScoreHolder[6];
        // Each message replaces every point with a random value, redraws the skin chart and posts
        // another message 300 ms later, so a single message starts a loop that handleMessage
        // itself never ends.
        chartRefreshHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                SkinCareDailyActivity.this.randomizeChart();
                SkinCareDailyActivity.this.lineChartView.refreshChart();
                SkinCareDailyActivity.this.chartRefreshHandler.sendMessageDelayed(SkinCareDailyActivity.this.chartRefreshHandler.obtainMessage(), 300L);
            }
        };
        // One-day period until loadData or a tab click picks another.
        period = SkinCareDaily.Period.TITLE_1D;
        clickGuard = new LifecycleUtils();
        cartRefreshPending = new AtomicBoolean(false);
        pendingParams = new TreeMap<String, String>();
        // NULL_BRAND means no brand is chosen yet; loadBrands only picks a default while this
        // sentinel is in place, so a user's choice survives a change of record.
        currentBrand = SkinCareBrand.NULL_BRAND;
        random = new Random();
        brands = Collections.emptyList();
        snapHelper = new ProductSnapHelper();
        routineTracked = new ArrayList<String>();
        productTracked = new ArrayList<String>();
        brandTracked = new ArrayList<String>();
        brandListShowMap = new HashMap<String, BrandCounter>();
        brandListClickMap = new HashMap<String, BrandCounter>();
        acneProducts = Collections.emptyList();
        // Assumed true until the background load in loadData finds no skin record.
        hasAnySkinRecords = true;
        scrollOffsetPx = ResourceUtils.getDimensionPixelSize(R.dimen.t25dp);
        // Maps the three face views to indexes 0 (left), 1 (front) and 2 (right), which
        // AcneDetailDialog receives as the side to open on.
        faceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (view == SkinCareDailyActivity.this.leftFaceView) {
                    SkinCareDailyActivity.this.showAcneDetail(0);
                }
                else if (view == SkinCareDailyActivity.this.frontFaceView) {
                    SkinCareDailyActivity.this.showAcneDetail(1);
                }
                else if (view == SkinCareDailyActivity.this.rightFaceView) {
                    SkinCareDailyActivity.this.showAcneDetail(2);
                }
            }
        };
        // Clicking the tab already selected does nothing; a new skin tab also flags
        // suppressNextScroll so any pending auto-scroll is dropped rather than jumping the page.
        skinTabClickListener = new View.OnClickListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onClick(final View view) {
                if (view.isSelected()) {
                    return;
                }
                SkinCareDailyActivity.this.suppressNextScroll = true;
                SkinCareDailyActivity.this.onTabSelected(view);
            }
        };
        // Same as the skin tab listener but without suppressing the scroll, so acne tab changes
        // can still let a pending auto-scroll run.
        acneTabClickListener = new View.OnClickListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onClick(final View view) {
                if (view.isSelected()) {
                    return;
                }
                SkinCareDailyActivity.this.onTabSelected(view);
            }
        };
        // Reacts only to sign-in; a null user (sign-out) is ignored. The session is fetched first
        // so the reload that follows works against the new account.
        accountListener = new AccountManager.AccountListener() {
            @Override
            public void onAccountChanged(final UserInfo userInfo) {
                if (userInfo != null) {
                    UserSession.fetch().then(new PromisedTask.TaskCallback<UserSession>() {
                        @Override
                        protected void onDone(final UserSession userSession) {
                            SkinCareDailyActivity.this.reloadAfterLogin();
                        }
                    });
                }
            }
        };
        // Reselecting the selected ring does nothing. Otherwise it requests an auto-scroll,
        // selects the ring and sends an event named after the now-selected score; the switch reads
        // selectedScore after onScoreTabClicked has updated it, and any score not listed (ALL) is
        // sent as "all".
        scoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (view.isSelected()) {
                    return;
                }
                SkinCareDailyActivity.this.scrollRequested = true;
                SkinCareDailyActivity.this.onScoreTabClicked(view);
                String scoreName;
                switch (SkinCareDailyActivity.this.selectedScore) {
                    case ACNE:
                        scoreName = "acne";
                        break;
                    case SPOT:
                        scoreName = "spot";
                        break;
                    case WRINKLE:
                        scoreName = "wrinkle";
                        break;
                    case TEXTURE:
                        scoreName = "texture";
                        break;
                    case DARK_CIRCLE:
                        scoreName = "dark_circle";
                        break;
                    default:
                        scoreName = "all";
                        break;
                }
                YMKSkinDiary.create(scoreName).send();
            }
        };
        // Opens the brand picker; clicks are ignored when there are fewer than two brands or the
        // acne ring is selected, since acne products are not grouped by brand.
        brandIconClickListener = clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (SkinCareDailyActivity.this.brands.size() <= 1 || SkinCareDailyActivity.this.selectedScore == SkinCareDaily.Score.ACNE) {
                    return;
                }
                // An expanded product list is collapsed first so the picker opens over the compact
                // panel.
                final boolean productListExpanded = SkinCareDailyActivity.this.productMenuAdapter != null && SkinCareDailyActivity.this.productMenuAdapter.isExpanded();
                if (productListExpanded) {
                    SkinCareDailyActivity.this.hideProductMenu();
                }
                YMKSkinDiary.create("product_filter").send();
                SkinCareDailyActivity.this.getIntent().getStringExtra("BRAND_CENTER_KEY");
                // The dialog receives the current brands, record, score and the running show and
                // click counters, plus the icon's window top for positioning.
                SkinCareDailyActivity.this.brandListingDialog = new SkinCareBrandListingDialog(SkinCareDailyActivity.this, SkinCareDailyActivity.this.brands, SkinCareDailyActivity.this.currentBrand, SkinCareDailyActivity.this.brandCenter, SkinCareDailyActivity.this.selectedScore, SkinCareDailyActivity.this.currentSkinRecord, windowTop(view), SkinCareDailyActivity.this.brandListShowMap, SkinCareDailyActivity.this.brandListClickMap, new SkinCareBrandListingDialog.SelectionListener() {
                    @Override
                    public void onSelectionChanged(final SkinCareBrand brand, final boolean fellBackToAllScores) {
                        // When the dialog fell back to all scores, the all-scores tab is reselected
                        // too; otherwise only the brand and its list are swapped.
                        if (fellBackToAllScores) {
                            SkinCareDailyActivity.this.onBrandSelected(brand);
                        }
                        else {
                            SkinCareDailyActivity.this.setCurrentBrand(brand);
                            SkinCareDailyActivity.this.setProductList(SkinCareDailyActivity.this.currentProducts());
                        }
                    }
                });
                // On dismiss the product list is rebuilt for whatever brand is now current, the
                // dialog's counters replace the stored ones, and product impressions are logged
                // now that trackProductImpressions is no longer held back by the open dialog.
                SkinCareDailyActivity.this.brandListingDialog.show();
                SkinCareDailyActivity.this.brandListingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        SkinCareDailyActivity.this.setProductList(SkinCareDailyActivity.this.currentProducts());
                        SkinCareDailyActivity.this.brandListShowMap = SkinCareDailyActivity.this.brandListingDialog.getBrandProductMap();
                        SkinCareDailyActivity.this.brandListClickMap = SkinCareDailyActivity.this.brandListingDialog.getPendingProductMap();
                        SkinCareDailyActivity.this.trackProductImpressions();
                    }
                });
            }

            // Returns the view's y position within the window, used to place the picker under the
            // brand icon.
            private int windowTop(final View view) {
                final int[] loc = new int[2];
                view.getLocationInWindow(loc);
                return loc[1];
            }
        });
        // Routes through handleBack so the back event is logged before the default back handling.
        backClickListener = clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                SkinCareDailyActivity.this.handleBack();
            }
        });
        // Launches the home screen and finishes this activity, then logs the home event.
        homeClickListener = clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivityLauncher.launchHome(SkinCareDailyActivity.this);
                SkinCareDailyActivity.this.finish();
                YMKSkinDiary.create("home").send();
            }
        });
        // Opens the detail dialog for the current skin record. A null record or null photo address
        // does nothing, and an empty address means the photo was deleted, so only a toast is
        // shown.
        avatarClickListener = clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (SkinCareDailyActivity.this.currentSkinRecord == null || SkinCareDailyActivity.this.currentSkinRecord.originalUrl == null) {
                    return;
                }
                if (SkinCareDailyActivity.this.currentSkinRecord.originalUrl.toString().isEmpty()) {
                    ToastUtils.show(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
                    return;
                }
                YMKSkinDiary.create("click_photo").send();
                // onPause skips its show event while the detail dialog is up, so the event is sent
                // here before the dialog opens.
                SkinCareDailyActivity.this.reportShowEvent();
                SkinCareDailyActivity.this.skinDetailDialog = new SkinCareDetailDialog(SkinCareDailyActivity.this, SkinCareDailyActivity.this.currentSkinRecord, SkinCareDailyActivity.this, SkinCareDailyActivity.this.selectedScore);
                SkinCareDailyActivity.this.skinDetailDialog.show();
                SkinCareDailyActivity.this.skinDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // After a deletion, the record's date is kept so applySkinRecords can
                        // reselect it, and the current period is queried again from local storage.
                        if (SkinCareDailyActivity.this.skinDetailDialog.isDeleted()) {
                            SkinCareDailyActivity.this.pendingDate = SkinCareDailyActivity.this.currentSkinRecord.date;
                            SkinCareDaily.queryRecords(SkinCareDailyActivity.this.period).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                                @Override
                                public void accept(final TreeMap<Date, SkinCareDaily.SkinRecord> skinRecordTreeMap) throws Exception {
                                    final SkinCareDaily.SkinRecord record = skinRecordTreeMap.get(SkinCareDailyActivity.this.pendingDate);
                                    // If the stored record is already marked deleted, the local
                                    // data is rendered directly; otherwise a server refresh is
                                    // started for the other granularity (one week when on one day,
                                    // one day otherwise) with the true flag, and then for the
                                    // current period.
                                    if (record != null && record.isDeleted) {
                                        SkinCareDailyActivity.this.applySkinRecords(SkinCareDailyActivity.this.period, skinRecordTreeMap);
                                    }
                                    else {
                                        switch (SkinCareDailyActivity.this.period) {
                                            case TITLE_1D:
                                                SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, true);
                                                break;
                                            default:
                                                SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, true);
                                                break;
                                        }
                                        SkinCareDaily.refresh(SkinCareDailyActivity.this.period, false);
                                    }
                                    SkinCareDailyActivity.this.clearPendingTracking();
                                }
                            });
                        }
                        SkinCareDailyActivity.this.skinDetailDialog = null;
                        // Closing the dialog counts as returning to the diary, so the show event
                        // is sent with whether the acne ring is visible and whether the screen
                        // opened in acne mode.
                        YMKSkinDiary.create("show").setAcneShown(SkinCareDailyActivity.this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE).setInitAcne(SkinCareDailyActivity.this.diaryInitAcne).send();
                    }
                });
            }
        });
        // Attached only when test settings are enabled (see loadAvatar); asks SkinCareDaily to
        // reprocess the current record.
        avatarLongClickListener = clickGuard.throttleLong(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                ToastUtils.show("Processing...");
                SkinCareDaily.reprocess(SkinCareDailyActivity.this.currentSkinRecord);
                return true;
            }
        });
        // A tap on a product card goes to openProductAt, which either expands the list or acts on
        // the product.
        productClickListener = new ProductMenuAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(final int position) {
                SkinCareDailyActivity.this.openProductAt(position);
            }
        };
        // Selecting a card moves the adapter's selection and opens that product's page directly.
        productSelectListener = new ProductMenuAdapter.OnProductSelectListener() {
            @Override
            public void onProductSelect(final int position) {
                SkinCareDailyActivity.this.productMenuAdapter.setSelectedPosition(position);
                SkinCareDailyActivity.this.openProduct(SkinCareDailyActivity.this.productMenuAdapter.getSelectedItem().getProduct());
            }
        };
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate((Bundle)null);
        Log.debug("SkinCareDailyActivity", "Create");
        // Acne mode is read before loadContent because loadData, the chart drawing and the
        // auto-scroll all branch on it.
        this.diaryInitAcne = this.getIntent().getBooleanExtra("DIARY_INIT_ACNE", false);
        // Paired with removeListener in onDestroy.
        AccountManager.addListener(this.accountListener);
        this.loadContent();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Re-reads the acne flag from the delivered intent and rebuilds the whole screen.
        this.diaryInitAcne = intent.getBooleanExtra("DIARY_INIT_ACNE", false);
        this.loadContent();
    }

    /**
     * Builds or rebuilds the screen; it is called from onCreate, onNewIntent and after sign-in,
     * and each call re-inflates the layout and rebinds every view.
     */
    private void loadContent() {
        // A brand center can be named in the intent; when the key is empty the brand center from
        // an earlier load is kept as is.
        final String brandKey = this.getIntent().getStringExtra("BRAND_CENTER_KEY");
        if (!TextUtils.isEmpty(brandKey)) {
            final Optional<SkinCareBrandCenter> optional = SkinCareBrandCenter.find(brandKey);
            this.brandCenter = optional.isPresent() ? optional.get() : null;
        }
        // Without a named center a new one is created and observed; the subscription is tied to
        // the activity through addDisposable.
        if (this.brandCenter == null) {
            this.brandCenter = new SkinCareBrandCenter();
            this.addDisposable(this.brandCenter.observe().subscribe(Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER));
        }
        // When acne is enabled but its download folder is missing, the acne animation is fetched.
        final File acneFolder = new File(DownloadFolderHelper.getAcneFolder());
        if (AcneDaily.isEnabled() && !acneFolder.exists()) {
            this.addDisposable(LauncherFragment.fetchAcneAnimation());
        }
        // Snapshot compared in reloadAfterLogin to detect that a sign-in turned acne off.
        this.acneEnabledAtLoad = AcneDaily.isEnabled();
        // The layout must be set before bindViews looks up the views, and bindViews must finish
        // before loadData renders into them.
        this.setContentView(R.layout.activity_skin_care_acne_daily);
        this.bindViews();
        this.loadData();
        this.refreshCartIfReady();
        // Queued uploads are retried on every load; if the device is offline and uploads are still
        // pending, the user is told the network is missing.
        SkinCareDaily.uploadPending();
        AcneDaily.uploadPending();
        if (!DeviceUtils2.isNetworkConnected(Globals.getInstance()) && SkinCareDaily.hasPendingUpload()) {
            ToastUtils.show(R.string.skin_care_no_network_connection);
        }
        // The previous receiver is unregistered before a new one is registered, so repeated loads
        // keep exactly one receiver on the application context.
        if (this.connectivityReceiver != null) {
            Globals.getInstance().unregisterReceiver(this.connectivityReceiver);
        }
        Globals.getInstance().registerReceiver(this.connectivityReceiver = new ConnectivityReceiver(this.getApplicationContext()), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Hides the scroll hint when the user scrolls up while it is shown or reaches the top (t ==
     * 0); shows it when the user scrolls down while it is hidden.
     */
    @Override
    public void onScrollChanged(final ScrollView scrollView, final int l, final int t, final int oldL, final int oldT) {
        if ((this.scrollBtn.getVisibility() == View.VISIBLE && t - oldT < 0) || t == 0) {
            this.hideScrollHint();
        }
        else if (this.scrollBtn.getVisibility() != View.VISIBLE && t - oldT > 0) {
            this.showScrollHint();
        }
    }

    /**
     * Picks the initial score, then loads records on a computation thread to choose the start
     * period, and renders the result on the main thread.
     */
    @SuppressLint("CheckResult")
    private void loadData() {
        // SELECTED_SCORE is a Score ordinal; without it acne mode selects ACNE, and otherwise
        // selectedScore is left as it is.
        final int intExtra = this.getIntent().getIntExtra("SELECTED_SCORE", -1);
        if (intExtra != -1) {
            this.selectedScore = SkinCareDaily.Score.values()[intExtra];
        }
        else if (this.diaryInitAcne) {
            this.selectedScore = SkinCareDaily.Score.ACNE;
        }
        SkinCareDaily.prepare();
        AcneDaily.prepare();
        Single.just(this.getIntent()).map(new Function<Intent, ChartData>() {
            @Override
            public ChartData apply(final Intent intent) throws Exception {
                // Reads the week-granularity store, filters it to the three-month range, and uses
                // the first entry of that range to choose the start period. These fields are
                // written on the computation thread and read only after observeOn moves the result
                // to the main thread.
                boolean queryWholeLog = intent.getBooleanExtra("QUERY_WHOLE_LOG", false);
                SkinCareDaily.Period startPeriod = SkinCareDaily.Period.TITLE_1W;
                TreeMap<Date, SkinCareDaily.SkinRecord> skinMap = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                final TreeMap<Date, SkinCareDaily.SkinRecord> skinRangeMap = SkinCareDaily.filterByPeriod(new Date(), skinMap, SkinCareDaily.Period.TITLE_3M, false);
                TreeMap<Date, AcneDaily.AcneRecord> acneMap = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                final TreeMap<Date, AcneDaily.AcneRecord> acneRangeMap = AcneDaily.filterByPeriod(new Date(), acneMap, SkinCareDaily.Period.TITLE_3M, false);
                if (skinRangeMap == null || skinRangeMap.isEmpty()) {
                    SkinCareDailyActivity.this.hasAnySkinRecords = false;
                }
                // In acne mode the acne records decide the period; otherwise the skin records do.
                if (SkinCareDailyActivity.this.diaryInitAcne) {
                    if (acneRangeMap != null && !acneRangeMap.isEmpty()) {
                        final AcneDaily.AcneRecord acneRecord = acneRangeMap.firstEntry().getValue();
                        // A record from today switches to the one-day view: the one-day map is
                        // loaded, showingToday is set and queryWholeLog forces a week refresh as
                        // well.
                        if (acneRecord != null && DateUtils.isSameDay(acneRecord.date, new Date())) {
                            acneMap = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D);
                            startPeriod = SkinCareDaily.Period.TITLE_1D;
                            SkinCareDailyActivity.this.showingToday = true;
                            queryWholeLog = true;
                        }
                        else {
                            // A record from an earlier day lets AcneDaily choose the period that
                            // contains it.
                            startPeriod = AcneDaily.periodFor(acneRecord);
                        }
                    }
                }
                else if (skinRangeMap != null && !skinRangeMap.isEmpty()) {
                    final SkinCareDaily.SkinRecord skinRecord = skinRangeMap.firstEntry().getValue();
                    if (skinRecord != null && DateUtils.isSameDay(skinRecord.date, new Date())) {
                        skinMap = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D);
                        startPeriod = SkinCareDaily.Period.TITLE_1D;
                        SkinCareDailyActivity.this.showingToday = true;
                        queryWholeLog = true;
                    }
                    else {
                        startPeriod = SkinCareDaily.periodFor(skinRecord);
                    }
                }
                return new ChartData(skinMap, acneMap, startPeriod, queryWholeLog);
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ChartData>() {
            @Override
            public void accept(final ChartData chartData) throws Exception {
                // With no skin record in range the skin chart is hidden entirely.
                if (!SkinCareDailyActivity.this.hasAnySkinRecords) {
                    SkinCareDailyActivity.this.skinLineChartContainer.setVisibility(View.GONE);
                }
                // Skin records are applied before acne records, and only after both are rendered
                // are the listeners registered, so no update callback can arrive before the
                // initial render.
                SkinCareDailyActivity.this.applySkinRecords(chartData.period, chartData.skinRecords);
                SkinCareDailyActivity.this.setAcneRecords(chartData.acneRecords, chartData.period);
                SkinCareDailyActivity.this.showAcneChart(chartData.period, true);
                SkinCareDaily.addListener(SkinCareDailyActivity.this);
                AcneDaily.addListener(SkinCareDailyActivity.this);
                // Signed-in users get a server refresh of the one-day data, and of the week data
                // too when queryWholeLog is set.
                if (AccountManager.getUserInfo() != null) {
                    if (chartData.queryWholeLog) {
                        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
                        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
                    }
                    SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                    AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                }
                else if (SkinCareDailyActivity.this.hasSkinData()) {
                    final SkinCareDaily.SkinRecord record = SkinCareDailyActivity.this.skinRecords.lastEntry().getValue();
                    SkinCareDailyActivity.this.getIntent().putExtra("AvatarThumbnail", record.avatarUrl.toString());
                }
            }
        });
    }

    /**
     * Looks up and wires every view of the freshly inflated layout; it must run after
     * setContentView and before any render method.
     */
    private void bindViews() {
        this.skinDetailScrollView = (ScrollView)this.findViewById(R.id.skinDetailListView);
        this.skinDetailScrollView.setOnScrollViewListener(this);
        // Performs a requested auto-scroll after layout, because child positions are only known
        // then.
        this.skinDetailScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                // While the product panel is gone, the request is left set so a later layout can
                // still perform it.
                if (!SkinCareDailyActivity.this.scrollRequested || SkinCareDailyActivity.this.productPanel.getVisibility() == View.GONE) {
                    return;
                }
                // The request is consumed before the suppress check, so a suppressed scroll is
                // dropped rather than postponed.
                SkinCareDailyActivity.this.scrollRequested = false;
                if (SkinCareDailyActivity.this.suppressNextScroll) {
                    SkinCareDailyActivity.this.suppressNextScroll = false;
                    return;
                }
                // For acne the page scrolls so the acne panel starts just under the skin chart
                // (its bottom minus scrollOffsetPx) and the scroll hint starts bouncing; for any
                // other score it scrolls to the bottom.
                switch (SkinCareDailyActivity.this.selectedScore) {
                    case ACNE: {
                        SkinCareDailyActivity.this.skinDetailScrollView.smoothScrollTo(0, SkinCareDailyActivity.this.skinLineChartContainer.getBottom() - SkinCareDailyActivity.this.scrollOffsetPx);
                        SkinCareDailyActivity.this.showScrollHint();
                        break;
                    }
                    default: {
                        SkinCareDailyActivity.this.skinDetailScrollView.smoothScrollTo(0, SkinCareDailyActivity.this.skinDetailScrollView.getBottom());
                        break;
                    }
                }
            }
        });
        final View ageHeader = this.findViewById(R.id.ageHeader);
        this.skinLineChartContainer = this.findViewById(R.id.skinLineChart);
        this.scorePanel = this.findViewById(R.id.scorePanel);
        this.productPanel = this.findViewById(R.id.productPanel);
        this.productGridView = (RecyclerView)this.findViewById(R.id.productGridView);
        this.impressionTracker = new ItemVisibilityTracker(this.productGridView);
        this.acnePanel = this.findViewById(R.id.acnePanel);
        this.acnePanel.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);
        this.leftFaceView = this.findViewById(R.id.leftFace);
        this.frontFaceView = this.findViewById(R.id.frontFace);
        this.rightFaceView = this.findViewById(R.id.rightFace);
        this.leftFaceView.setOnClickListener(this.faceClickListener);
        this.frontFaceView.setOnClickListener(this.faceClickListener);
        this.rightFaceView.setOnClickListener(this.faceClickListener);
        final View back = this.findViewById(R.id.back_button);
        if (back != null) {
            back.setOnClickListener(this.backClickListener);
        }
        final View home = this.findViewById(R.id.back_home);
        if (home != null) {
            home.setOnClickListener(this.homeClickListener);
        }
        this.cartContainer = this.findViewById(R.id.cartContainer);
        this.cartCount = (TextView)this.findViewById(R.id.cartCount);
        this.recordDate = (TextView)ageHeader.findViewById(R.id.record_date);
        this.recordSkinAge = (TextView)ageHeader.findViewById(R.id.record_skin_age);
        this.postAvatar = (ImageView)ageHeader.findViewById(R.id.post_avatar);
        // Rings are built in Score order from SCORE_VIEW_IDS; when acne is disabled the last ring
        // (acne) is hidden.
        for (int i = 0; i < this.scoreHolders.length; ++i) {
            this.scoreHolders[i] = new ScoreHolder(this.scorePanel.findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]), i);
            this.scoreHolders[i].getView().setOnClickListener(this.clickGuard.wrap(this.scoreClickListener));
            if (!AcneDaily.isEnabled() && i == this.scoreHolders.length - 1) {
                this.scoreHolders[i].getView().setVisibility(View.GONE);
            }
        }
        // Both tab rows have four entries, so one loop wires the skin tab and the acne tab at the
        // same position.
        for (int i = 0; i < this.skinTabViews.length; ++i) {
            this.skinTabViews[i] = (TextView)this.skinLineChartContainer.findViewById(this.skinTabIds[i]);
            this.skinTabViews[i].setOnClickListener(this.clickGuard.wrap(this.skinTabClickListener));
            this.skinTabViews[i].setEnabled(true);
            this.acneTabViews[i] = (TextView)this.acnePanel.findViewById(this.acneTabIds[i]);
            this.acneTabViews[i].setOnClickListener(this.clickGuard.wrap(this.acneTabClickListener));
            this.acneTabViews[i].setEnabled(true);
        }
        this.skinNoDataText = (TextView)this.skinLineChartContainer.findViewById(R.id.no_data_text);
        this.acneNoDataText = (TextView)this.acnePanel.findViewById(R.id.no_data_text_acne);
        this.lineChartView = (LineChartView)this.skinLineChartContainer.findViewById(R.id.line_chart_view);
        this.lineChartView.setOnValueTouchListener(new SkinChartTouchListener());
        // Viewport calculation is turned off because setViewport sets the viewports explicitly
        // after each draw.
        this.lineChartView.setViewportCalculationEnabled(false);
        this.acneLineChartView = (LineChartView)this.acnePanel.findViewById(R.id.acne_line_chart_view);
        this.acneLineChartView.setOnValueTouchListener(new AcneChartTouchListener());
        this.acneLineChartView.setViewportCalculationEnabled(false);
        this.today = new Date(System.currentTimeMillis());
        // The empty maps hold a single null at the epoch; formatChartLabel turns that date into a
        // blank label.
        this.skinEmptyRecords = new TreeMap<Date, SkinCareDaily.SkinRecord>();
        this.skinEmptyRecords.put(new Date(0L), null);
        this.acneEmptyRecords = new TreeMap<Date, AcneDaily.AcneRecord>();
        this.acneEmptyRecords.put(new Date(0L), null);
        this.brandIcon = (ImageView)this.productPanel.findViewById(R.id.brandIcon);
        this.brandIcon.setOnClickListener(this.brandIconClickListener);
        this.brandIndicator = this.productPanel.findViewById(R.id.brandIndicator);
        this.brandBorder = this.productPanel.findViewById(R.id.brandBorder);
        this.backMenu = this.productPanel.findViewById(R.id.backMenu);
        this.backMenu.setOnClickListener(this.clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                SkinCareDailyActivity.this.hideProductMenu();
            }
        }));
        this.bottomLeftContainer = this.productPanel.findViewById(R.id.bottomLeftContainer);
        this.acneRedDot = this.findViewById(R.id.acneRedDot);
        this.skinRedDot = this.findViewById(R.id.skinRedDot);
        this.detectAcneBtnView = this.findViewById(R.id.detectAcneBtn);
        // Marks the acne camera and diagnostic events as started from this button before opening
        // the acne camera; BACK_TARGET_FINISH is passed to the camera.
        this.detectAcneBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                YMKSkinDiary.create("detect_acne").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_BUTTON, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_BUTTON, null);
                final Intent intent = new Intent(SkinCareDailyActivity.this, AcneCamActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                SkinCareDailyActivity.this.startActivity(intent);
            }
        });
        // The acne button is only made visible here, so with acne disabled it keeps its layout
        // visibility.
        if (AcneDaily.isEnabled()) {
            this.detectAcneBtnView.setVisibility(View.VISIBLE);
        }
        this.analyzeSkinBtnView = this.findViewById(R.id.analyzeSkinBtn);
        this.analyzeSkinBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                YMKSkinDiary.create("analyze_skin").send();
                final Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                SkinCareDailyActivity.this.startActivity(intent);
            }
        });
        this.detectAcneText = (TextView)this.findViewById(R.id.detectAcneText);
        this.analyzeSkinText = (TextView)this.findViewById(R.id.analyzeSkinText);
        this.bottomBarTextSample = (TextView)this.findViewById(R.id.bottomBarTextSample);
        // The sample label is styled by SkinCareCtrl and then used as the size reference for both
        // button labels.
        SkinCareCtrl.setAnalyzeLabel(this.bottomBarTextSample);
        // Once the acne button is visible, the sample's measured text size in pixels (unit 0) is
        // copied to both labels and the listener removes itself; until then it keeps waiting for
        // layouts.
        this.bottomBarTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                if (SkinCareDailyActivity.this.detectAcneBtnView.getVisibility() == View.VISIBLE) {
                    SkinCareDailyActivity.this.bottomBarTextSample.removeOnLayoutChangeListener(this);
                    final float fontSize = SkinCareDailyActivity.this.bottomBarTextSample.getTextSize();
                    SkinCareDailyActivity.this.detectAcneText.setTextSize(0, fontSize);
                    SkinCareDailyActivity.this.analyzeSkinText.setTextSize(0, fontSize);
                }
            }
        });
        this.gradeTipView = this.findViewById(R.id.gradeTip);
        this.gradeTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The tip bubble is anchored at the horizontal center and the top edge of the tip
                // icon in window coordinates.
                final int[] loc = new int[2];
                SkinCareDailyActivity.this.gradeTipView.getLocationInWindow(loc);
                new GeaTipBubbleDialog(SkinCareDailyActivity.this, loc[0] + SkinCareDailyActivity.this.gradeTipView.getWidth() / 2, loc[1]).show();
            }
        });
        this.gradeTipView.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);
        this.scrollBtn = this.findViewById(R.id.scrollBtn);
    }

    /**
     * Starts the bouncing scroll arrow; it does nothing while an animation is already running,
     * when signed out, or when acne is disabled.
     */
    private void showScrollHint() {
        if ((this.scrollAnimator != null && this.scrollAnimator.isStarted()) || AccountManager.getUserInfo() == null || !AcneDaily.isEnabled()) {
            return;
        }
        // Moves the arrow between 0 and 5dp down, repeating forever (count -1) and reversing each
        // time (mode 2), after an 800 ms delay.
        this.scrollAnimator = ObjectAnimator.ofFloat(this.scrollBtn, "translationY", 0.0f, ResourceUtils.getDimensionPixelSize(R.dimen.t5dp));
        this.scrollAnimator.setInterpolator(new AccelerateInterpolator());
        this.scrollAnimator.setRepeatCount(-1);
        this.scrollAnimator.setRepeatMode(2);
        this.scrollAnimator.setStartDelay(800L);
        this.scrollBtn.setVisibility(View.VISIBLE);
        this.scrollAnimator.start();
    }

    /**
     * INVISIBLE keeps the arrow's space in the layout so the content does not shift when it hides.
     */
    private void hideScrollHint() {
        this.scrollBtn.setVisibility(View.INVISIBLE);
        if (this.scrollAnimator != null && this.scrollAnimator.isStarted()) {
            this.scrollAnimator.cancel();
        }
    }

    /**
     * Opens the acne detail dialog on one face side; all three result images must be present,
     * otherwise the record counts as having its photos deleted and a toast is shown.
     */
    @SuppressLint("CheckResult")
    private void showAcneDetail(final int index) {
        if (this.currentAcneRecord == null) {
            return;
        }
        if (!TextUtils.isEmpty(this.currentAcneRecord.leftFaceResultImg) && !TextUtils.isEmpty(this.currentAcneRecord.frontFaceResultImg) && !TextUtils.isEmpty(this.currentAcneRecord.rightFaceResultImg)) {
            this.acneDetailDialog = new AcneDetailDialog(this, this.support, this.currentAcneRecord, index);
            this.acneDetailDialog.show();
            this.acneDetailDialog.setOnDismissListener(dialog -> this.onAcneDetailDismissed(dialog));
            return;
        }
        ToastUtils.show(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
    }

    /**
     * If the dialog changed the data, its updated record becomes current and the current period's
     * acne records are queried again.
     */
    private void onAcneDetailDismissed(final DialogInterface dialog) {
        if (this.acneDetailDialog.isDataChanged()) {
            final Date prev = this.currentAcneRecord.date;
            this.currentAcneRecord = this.acneDetailDialog.getRecord();
            AcneDaily.queryRecords(this.period).subscribe(map -> {
                this.onAcneRecordsReloaded(map);
            });
        }
        this.acneDetailDialog = null;
    }

    /**
     * A record the dialog marked deleted is re-shown locally at once; otherwise the server is
     * asked to refresh the other granularity with the true flag, then the current period, matching
     * the skin deletion path.
     */
    private void onAcneRecordsReloaded(final TreeMap<Date, AcneDaily.AcneRecord> acneRecordTreeMap) throws Exception {
        if (this.currentAcneRecord.isDeleted) {
            this.showAcneRecord(this.currentAcneRecord, true);
        }
        else {
            switch (this.period) {
                case TITLE_1D:
                    AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, true);
                    break;
                default:
                    AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, true);
                    break;
            }
            AcneDaily.refresh(this.period, false);
        }
    }

    /**
     * Handles a period tab. Any one-day tab loads today's records; any other tab either re-queries
     * storage when leaving the one-day view or just re-filters the records in memory.
     */
    private void onTabSelected(final View tabView) {
        if (this.skinTabViews[0] != tabView && this.acneTabViews[0] != tabView) {
            // Leaving the one-day view means listener updates for longer periods are rendered
            // again.
            this.showingToday = false;
            // The one-day view holds only today's records, so a wider period needs a fresh query
            // of both stores before rendering.
            if (this.period == SkinCareDaily.Period.TITLE_1D) {
                SkinCareDaily.Period tabPeriod = SkinCareDaily.Period.TITLE_1D;
                for (int i = 0; i < this.skinTabViews.length; ++i) {
                    if (tabView == this.skinTabViews[i] || tabView == this.acneTabViews[i]) {
                        // Tab position i is Period ordinal i; for example the third tab of either
                        // row gives Period.values()[2].
                        tabPeriod = SkinCareDaily.Period.values()[i];
                    }
                }
                final TreeMap<Date, SkinCareDaily.SkinRecord> skinMap = new TreeMap<Date, SkinCareDaily.SkinRecord>();
                final TreeMap<Date, AcneDaily.AcneRecord> acneMap = new TreeMap<Date, AcneDaily.AcneRecord>();
                final SkinCareDaily.Period chosenPeriod = tabPeriod;
                // Both queries are zipped so rendering starts only once skin and acne results are
                // both copied into the captured maps; the render calls also update period through
                // updatePeriodSelection.
                Single.zip(SkinCareDaily.queryRecords(tabPeriod), AcneDaily.queryRecords(tabPeriod), (skinResult, acneResult) -> mergeRecords(skinMap, acneMap, skinResult, acneResult))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean merged) throws Exception {
                        SkinCareDailyActivity.this.setAcneRecords(acneMap, chosenPeriod);
                        SkinCareDailyActivity.this.applySkinRecords(chosenPeriod, skinMap);
                        SkinCareDailyActivity.this.showAcneChart(chosenPeriod, true);
                    }
                }, MainScheduler.ERROR_CONSUMER);
            }
            else {
                // Records in memory already cover the wider range, so only the selection and
                // charts are redrawn.
                this.updatePeriodSelection(tabView);
            }
        }
        else {
            // The one-day tab queries skin and acne separately; each result is rendered on its own
            // and, until a one-day update has been received, also triggers a server refresh.
            SkinCareDaily.queryRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                @Override
                public void accept(final TreeMap<Date, SkinCareDaily.SkinRecord> skinRecordTreeMap) throws Exception {
                    SkinCareDailyActivity.this.applySkinRecords(SkinCareDaily.Period.TITLE_1D, skinRecordTreeMap);
                    SkinCareDailyActivity.this.showingToday = true;
                    if (!SkinCareDailyActivity.this.dayDataLoaded) {
                        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                    }
                }
            }, MainScheduler.ERROR_CONSUMER);
            AcneDaily.queryRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {
                @Override
                public void accept(final TreeMap<Date, AcneDaily.AcneRecord> acneRecordTreeMap) throws Exception {
                    SkinCareDailyActivity.this.setAcneRecords(acneRecordTreeMap, SkinCareDaily.Period.TITLE_1D);
                    SkinCareDailyActivity.this.showAcneChart(SkinCareDaily.Period.TITLE_1D, true);
                    SkinCareDailyActivity.this.showingToday = true;
                    if (!SkinCareDailyActivity.this.dayDataLoaded) {
                        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
                    }
                }
            }, MainScheduler.ERROR_CONSUMER);
        }
        // Logged for every tab click, whichever branch ran.
        this.trackPeriodTab(tabView);
    }

    /**
     * Copies both query results into the maps the subscriber captured; the Boolean return only
     * satisfies the zip combiner.
     */
    private static Boolean mergeRecords(final TreeMap<Date, SkinCareDaily.SkinRecord> skinMap, final TreeMap<Date, AcneDaily.AcneRecord> acneMap, final TreeMap<Date, SkinCareDaily.SkinRecord> skinResult, final TreeMap<Date, AcneDaily.AcneRecord> acneResult) throws Exception {
        skinMap.putAll(skinResult);
        acneMap.putAll(acneResult);
        return true;
    }

    /**
     * Finds the clicked view among the skin tabs only, so an acne tab yields -1 and sends no
     * event.
     */
    private void trackPeriodTab(final View view) {
        int index = 0;
        while (true) {
            if (index >= this.skinTabViews.length) {
                index = -1;
                break;
            }
            if (this.skinTabViews[index] == view) {
                break;
            }
            ++index;
        }
        String tag = null;
        if (index == 0) {
            tag = "one_day";
        }
        else if (index == 1) {
            tag = "one_week";
        }
        else if (index == 2) {
            tag = "one_month";
        }
        else if (index == 3) {
            tag = "three_month";
        }
        else if (index == 4) {
            tag = "six_month";
        }
        if (tag != null) {
            YMKSkinDiary.create(tag).send();
        }
    }

    /**
     * Makes a new skin map current and renders it: ring selection, period tabs, skin chart, and
     * the newest record.
     */
    private void applySkinRecords(final SkinCareDaily.Period period, final TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        this.skinRecords = records;
        SkinCareDaily.prepareRecords(this.skinRecords);
        // In acne mode the acne path owns ring and tab selection, so they are left untouched here.
        if (!this.diaryInitAcne) {
            final SkinCareDaily.Score current = this.selectedScore;
            // Reselects the current ring, or ALL when none is selected yet; updatePeriodSelection
            // then redraws both charts for the period.
            this.onScoreTabClicked(this.scoreHolders[(current == null ? SkinCareDaily.Score.ALL : current).ordinal()].getView());
            this.updatePeriodSelection(this.skinTabViews[period.ordinal()]);
        }
        final SkinCareDaily.Score score = this.selectedScore;
        // The skin chart plots the selected score, or ALL when nothing or ACNE is selected.
        this.showSkinChart(period, (score != null && score != SkinCareDaily.Score.ACNE) ? this.selectedScore : SkinCareDaily.Score.ALL);
        // The newest record (last map entry) is shown when chart data exists; otherwise null
        // clears the scores.
        this.applySkinRecord(this.hasSkinData() ? this.skinRecords.lastEntry().getValue() : null, (Date)null);
        // A pending date from a deletion is reselected on the chart, then cleared so it only
        // applies once.
        if (this.pendingDate != null) {
            this.selectCurrentSkinRecord(SkinCareDaily.filterByPeriod(new Date(), records, period, false), this.pendingDate);
            this.pendingDate = null;
        }
    }

    /**
     * Walks the records in map order and selects the chart point whose position matches the record
     * with exactly the given date; the selection goes on the last line of the skin chart data.
     */
    private void selectCurrentSkinRecord(final Map<Date, SkinCareDaily.SkinRecord> recordMap, final Date curDate) {
        Log.debug("SkinCareDailyActivity", "selectCurSkinRecord start");
        int i = 0;
        for (final SkinCareDaily.SkinRecord skinRecord : recordMap.values()) {
            Log.debug("SkinCareDailyActivity", "selectCurSkinRecord");
            if (skinRecord.date.equals(curDate)) {
                Log.debug("SkinCareDailyActivity", "selectCurSkinRecord mLineChart selectValue");
                this.lineChartView.selectValue(new SelectedValue(this.skinChartData.getLines().size() - 1, i, SelectedValue.SelectedValueType.LINE));
                break;
            }
            ++i;
        }
    }

    /**
     * Requires both the period subset and the full map to be non-empty; callers use it before
     * reading lastEntry.
     */
    private boolean hasSkinData() {
        return this.skinChartRecords != null && !this.skinChartRecords.isEmpty() && this.skinRecords != null && !this.skinRecords.isEmpty();
    }

    private boolean hasAcneData() {
        return this.acneChartRecords != null && !this.acneChartRecords.isEmpty() && this.acneRecordsMap != null && !this.acneRecordsMap.isEmpty();
    }

    /**
     * Shows the product panel only for a non-empty list; a null list counts as empty. The menu is
     * rebuilt in its current expanded or collapsed state, and a missing adapter counts as
     * collapsed.
     */
    private void setProductList(final List<Product> products) {
        this.productsEmpty = CollectionUtils.isEmpty(products);
        this.productPanel.setVisibility(this.productsEmpty ? View.GONE : View.VISIBLE);
        if (!this.productsEmpty) {
            if (this.productMenuAdapter != null && this.productMenuAdapter.isExpanded()) {
                this.showProductMenu();
            }
            else {
                this.hideProductMenu();
            }
        }
    }

    /**
     * Loads acne product suggestions for a record; a null record clears the list immediately
     * without a request.
     */
    private void loadAcneProducts(final AcneDaily.AcneRecord acneRecord) {
        if (acneRecord == null) {
            this.acneProducts = Collections.emptyList();
            return;
        }
        // The request sends the record's grade, severity and spread plus its doctor and tight
        // flags, locale and country code.
        NetworkUser.getAcneProducts(AccountManager.getAccountToken(), acneRecord.geaGrade, AcneDaily.getAcneSeverity(acneRecord), AcneDaily.getAcneSpread(acneRecord), false, acneRecord.doctor, acneRecord.tight, Value.getLocale(), null, null, CountryPrefs.getCountryCode())
                .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
            @Override
            protected List<SkinCareDaily.Product> run(final String productString) throws PromisedTask.TaskError {
                final List<SkinCareDaily.Product> products = Collections.emptyList();
                // An empty response string gives an empty list instead of being parsed.
                return !TextUtils.isEmpty(productString) ? Model.parseList(SkinCareDaily.Product.class, productString) : products;
            }
        }).then(new PromisedTask.TaskCallback<List<SkinCareDaily.Product>>() {
            @Override
            protected void onDone(final List<SkinCareDaily.Product> products) {
                final ImmutableList.Builder<Product> builder = ImmutableList.builder();
                if (!CollectionUtils.isEmpty(products)) {
                    for (final SkinCareDaily.Product product : products) {
                        builder.add(new Product(product));
                    }
                }
                // The list is stored in every case, but shown only while the acne ring is selected
                // because the other rings use brand products.
                SkinCareDailyActivity.this.acneProducts = builder.build();
                if (SkinCareDailyActivity.this.selectedScore == SkinCareDaily.Score.ACNE) {
                    SkinCareDailyActivity.this.setProductList(SkinCareDailyActivity.this.acneProducts);
                }
            }
        });
    }

    /**
     * Returns the products for the selected ring and, as it goes, refreshes the brand icon and
     * border. For a skin score it needs a chosen brand and a current record, otherwise it returns
     * null.
     */
    private List<Product> currentProducts() {
        if (this.selectedScore != SkinCareDaily.Score.ACNE) {
            if (this.currentBrand != SkinCareBrand.NULL_BRAND && this.currentSkinRecord != null) {
                List<Product> products = new ArrayList<Product>();
                // ALL_BRAND concatenates the products of every filtered brand in list order.
                if (this.currentBrand.getId().equals(SkinCareBrand.ALL_BRAND.getId())) {
                    for (final SkinCareBrand brand : this.brands) {
                        products.addAll(this.productsForBrand(brand));
                    }
                }
                else {
                    products = this.productsForBrand(this.currentBrand);
                    // A specific brand with nothing to offer for this record falls back to a
                    // random brand that has products.
                    if (products.isEmpty()) {
                        products = this.fallbackProducts(products);
                    }
                }
                // Reapplied so the icon, indicator and border match the brand actually used, which
                // a fallback may have changed.
                this.setCurrentBrand(this.currentBrand);
                return products;
            }
            return null;
        }
        // Acne products are not grouped by brand: an empty list returns null, otherwise the icon
        // shows the first product's image inside the acne border.
        if (CollectionUtils.isEmpty(this.acneProducts)) {
            return null;
        }
        this.brandIndicator.setVisibility(View.GONE);
        this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_acne_border);
        // The image load and its impression event only happen when the activity's permission gate
        // passes.
        if (PermissionChecker.forActivity(this).pass()) {
            Glide.with(this).load(Uri.parse(this.acneProducts.get(0).getImageUrl())).into(this.brandIcon);
            this.trackBrandIconShow(this.acneProducts.get(0).getBrandId());
        }
        return this.acneProducts;
    }

    /**
     * Tries a random brand with products and makes it current; when none has products the input
     * list comes back unchanged. The brand list is copied because pickRandomBrand removes entries.
     */
    private List<Product> fallbackProducts(List<Product> products) {
        final Optional<SkinCareBrand> fallbackBrand = this.pickRandomBrand(new ArrayList<SkinCareBrand>(this.brands));
        if (fallbackBrand.isPresent()) {
            final SkinCareBrand brand = fallbackBrand.get();
            final List<Product> brandProducts = this.productsForBrand(brand);
            this.setCurrentBrand(brand);
            products = brandProducts;
        }
        return products;
    }

    /**
     * Picks random brands, dropping each one that has no products, until one has products or the
     * list runs out. With brands A, B and C where only B has products, at most three picks are
     * needed. The list passed in is modified.
     */
    private Optional<SkinCareBrand> pickRandomBrand(final List<SkinCareBrand> brandList) {
        while (!brandList.isEmpty()) {
            final SkinCareBrand brand = brandList.get(this.random.nextInt(brandList.size()));
            if (!this.productsForBrand(brand).isEmpty()) {
                return Optional.of(brand);
            }
            brandList.remove(brand);
        }
        return Optional.absent();
    }

    /**
     * Filters the brand's products by the selected score and the current record's skin age and
     * score; ALL sorts by all four scores, and ACNE or any other score gives an empty list.
     * currentSkinRecord must be non-null here.
     */
    private List<Product> productsForBrand(final SkinCareBrand brand) {
        List<Product> products = Collections.emptyList();
        switch (this.selectedScore) {
            case SPOT: {
                products = this.brandCenter.getFilteredProducts(brand.getId(), Product.Type.SPOT, this.currentSkinRecord.skinAge, this.currentSkinRecord.spot);
                break;
            }
            case WRINKLE: {
                products = this.brandCenter.getFilteredProducts(brand.getId(), Product.Type.WRINKLE, this.currentSkinRecord.skinAge, this.currentSkinRecord.wrinkle);
                break;
            }
            case TEXTURE: {
                products = this.brandCenter.getFilteredProducts(brand.getId(), Product.Type.TEXTURE, this.currentSkinRecord.skinAge, this.currentSkinRecord.texture);
                break;
            }
            case DARK_CIRCLE: {
                products = this.brandCenter.getFilteredProducts(brand.getId(), Product.Type.DARK_CIRCLE, this.currentSkinRecord.skinAge, this.currentSkinRecord.darkCircle);
                break;
            }
            case ALL: {
                products = this.brandCenter.getSortedProducts(brand.getId(), this.currentSkinRecord.skinAge, this.currentSkinRecord.spot, this.currentSkinRecord.wrinkle, this.currentSkinRecord.texture, this.currentSkinRecord.darkCircle);
                break;
            }
            default:
                break;
        }
        return products;
    }

    /**
     * Builds the cart widget around the cart container with the count as its indicator, and
     * handles the checkout address it produces.
     */
    private void setupShoppingCart() {
        this.shoppingCartWidget = new ShoppingCartWidget.ShoppingCartBuilder(this, this.cartContainer).setIndicator(this.cartCount).setCheckoutCallback(new FutureCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                // Only when the checkout page actually opened is its address kept for cookies, a
                // cart reload on return flagged, and the event sent with the item count (0 without
                // checkout info).
                if (SkinCareDailyActivity.this.openCartUrl(result)) {
                    SkinCareDailyActivity.this.pendingCartUrl = result;
                    SkinCareDailyActivity.this.cartRefreshPending.set(true);
                    SkinCareDailyActivity.this.checkoutInfo = SkinCareDailyActivity.this.shoppingCartWidget.getCartManager().getCheckoutInfo();
                    YMKSkinDiary.create("shop_cart").setCartQuantity((SkinCareDailyActivity.this.checkoutInfo != null) ? SkinCareDailyActivity.this.checkoutInfo.getItemCount() : 0).send();
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                Log.error("SkinCareDailyActivity", "shoppingCartWidget checkout cart server response error.", t);
                // Distinguishes a server error from having no network at all in the toast.
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    ToastUtils.show(R.string.network_server_not_available);
                }
                else {
                    ToastUtils.show(R.string.network_not_available);
                }
            }
        }).setSourceType(ShoppingCartWidget.SourceType.UNDEFINE).build();
    }

    /**
     * The cart is only set up when both cart views exist in the layout; loadCartCount needs the
     * widget this creates.
     */
    private void refreshCartIfReady() {
        if (this.cartContainer != null && this.cartCount != null) {
            this.setupShoppingCart();
            this.loadCartCount();
        }
    }

    /**
     * Runs when a signed-in account is found: syncs the account country, refreshes both
     * granularities of both diaries, reloads the cart and retries pending uploads.
     */
    private void refreshForAccount() {
        CountryPickerActivity.syncAccountCountry(this, this.support);
        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1D, false);
        this.refreshCartIfReady();
        SkinCareDaily.uploadPending();
        AcneDaily.uploadPending();
    }

    /**
     * Opens a checkout address and returns whether a page was started. Non-web schemes go to
     * Intents.openUri; http and https open in the in-app web viewer with the cart title and
     * pull-to-refresh off.
     */
    private boolean openCartUrl(final String redirectUrl) {
        if (PermissionChecker.forActivity(this).pass()) {
            try {
                final Uri uri = Uri.parse(redirectUrl);
                final String scheme = uri.getScheme();
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    Intents.openUri(this, uri, "ymk", "");
                }
                else {
                    final String url = UrlBuilder.build(redirectUrl, uri, null, null);
                    final Intent intent = new Intent(this.getApplicationContext(), WebViewerExActivity.class);
                    intent.putExtra("RedirectUrl", url);
                    intent.putExtra("Title", Globals.getInstance().getString(R.string.ycs_shopping_cart_title));
                    intent.putExtra("PULL_TO_REFRESH", false);
                    this.startActivity(intent);
                }
                // Any exception while parsing or launching returns false, as does a failed
                // permission gate, so the caller records nothing.
                return true;
            }
            catch (Exception e) {
                Log.debug("SkinCareDailyActivity", "", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Selects the ring for a view and switches the screen to that score when it changes.
     */
    private void onScoreTabClicked(final View view) {
        int index = -1;
        // Every holder is asked, so the matching ring is selected and all others are deselected; a
        // view matching no ring deselects them all and leaves index at -1.
        for (int i = 0; i < this.scoreHolders.length; ++i) {
            if (this.scoreHolders[i].selectView(view)) {
                index = i;
            }
        }
        if (index != -1) {
            // index 5 is the acne score
            if (index == 5) {
                // The no-data text of the visible chart takes the selected score's color.
                this.acneNoDataText.setTextColor(this.getResources().getColor(this.scoreColorIds[index]));
            }
            else {
                this.skinNoDataText.setTextColor(this.getResources().getColor(this.scoreColorIds[index]));
            }
            // The chart, panels and products only change when the selection actually moves to a
            // different score.
            if (this.selectedScore == null || index != this.selectedScore.ordinal()) {
                this.selectedScore = SkinCareDaily.Score.values()[index];
                if (index != 5) {
                    this.updateSkinChartScore(this.selectedScore);
                    this.acnePanel.setVisibility(View.GONE);
                    // The cart badge is restored for skin scores when its text is "99+" or a
                    // positive number.
                    final String countText = this.cartCount.getText().toString();
                    if ("99+".equals(countText) || Integer.parseInt(countText) > 0) {
                        this.cartContainer.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // The acne panel replaces the cart, which is hidden while acne is selected.
                    this.acnePanel.setVisibility(View.VISIBLE);
                    this.cartContainer.setVisibility(View.GONE);
                }
                this.setProductList(this.currentProducts());
            }
        }
    }

    /**
     * Marks the tab at the clicked position as selected in both rows, so the skin and acne rows
     * always show the same period, and makes that the current period.
     */
    private void updatePeriodSelection(final View tabView) {
        SkinCareDaily.Period selectedPeriod = null;
        for (int i = 0; i < this.skinTabViews.length; ++i) {
            final boolean selected = tabView == this.skinTabViews[i] || tabView == this.acneTabViews[i];
            this.skinTabViews[i].setSelected(selected);
            // Style 1 is bold for the selected tab and 0 is normal for the others.
            this.skinTabViews[i].setTypeface((Typeface)null, selected ? 1 : 0);
            this.acneTabViews[i].setSelected(selected);
            this.acneTabViews[i].setTypeface((Typeface)null, selected ? 1 : 0);
            if (selected) {
                selectedPeriod = SkinCareDaily.Period.values()[i];
            }
        }
        // With a matching tab, the no-data messages, period and both charts are updated; the skin
        // chart keeps chartScore while ACNE is selected.
        if (selectedPeriod != null) {
            this.skinNoDataText.setText(Globals.getInstance().getString(this.noDataStringIds[selectedPeriod.ordinal()]));
            this.acneNoDataText.setText(Globals.getInstance().getString(this.noDataStringIds[selectedPeriod.ordinal()]));
            this.period = selectedPeriod;
            this.showSkinChart(this.period, (this.selectedScore == SkinCareDaily.Score.ACNE) ? this.chartScore : this.selectedScore);
            this.showAcneChart(this.period, this.diaryInitAcne);
        }
    }

    /**
     * Shows a skin record in the rings, header, brands, avatar and product list. A null record
     * with today's date marks today as not yet analysed.
     */
    private void applySkinRecord(final SkinCareDaily.SkinRecord record, final Date date) {
        this.currentSkinRecord = record;
        final boolean noRecordToday = record == null && date != null && DateUtils.isToday(date);
        // The fallback score is -1 (camera button on the ring) when there is no data or today has
        // no record yet, and 0 (a disabled "0") when data exists for other days.
        final int fallbackValue = (this.hasSkinData() && !noRecordToday) ? 0 : -1;
        // With a record each ring shows its value and is enabled; without one the fallback is
        // shown disabled.
        this.scoreHolders[SkinCareDaily.Score.ALL.ordinal()].setScore((record != null) ? record.totalScore : fallbackValue, record != null);
        this.scoreHolders[SkinCareDaily.Score.SPOT.ordinal()].setScore((record != null) ? record.spot : fallbackValue, record != null);
        this.scoreHolders[SkinCareDaily.Score.WRINKLE.ordinal()].setScore((record != null) ? record.wrinkle : fallbackValue, record != null);
        this.scoreHolders[SkinCareDaily.Score.TEXTURE.ordinal()].setScore((record != null) ? record.texture : fallbackValue, record != null);
        this.scoreHolders[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore((record != null) ? record.darkCircle : fallbackValue, record != null);
        this.recordDate.setText((record != null) ? (DateUtils.formatDate(record.date) + " " + DateUtils.formatTime(record.date)) : "");
        this.recordSkinAge.setText((record != null) ? String.valueOf(record.skinAge) : "0");
        // Brands are reloaded before the product list because currentProducts reads the filtered
        // brand list.
        this.loadBrands(record);
        this.updateDayCount(record);
        this.loadAvatar(record);
        this.setProductList(this.currentProducts());
    }

    /**
     * Shows or hides the acne detail panel; with the acne ring selected the product panel follows
     * it, but stays gone (8) when no acne products have loaded.
     */
    private void setAcneInfoVisibility(final int visibility) {
        this.acnePanel.findViewById(R.id.acneInfoPanel).setVisibility(visibility);
        if (this.selectedScore == SkinCareDaily.Score.ACNE) {
            this.productPanel.setVisibility(CollectionUtils.isEmpty(this.acneProducts) ? 8 : visibility);
        }
    }

    /**
     * Shows an acne record's grade on the acne ring and starts loading its products.
     */
    private void applyAcneRecord(final AcneDaily.AcneRecord record, final Date date) {
        this.loadAcneProducts(record);
        // Today without a record shows the camera button (-1) and hides the detail panel (8).
        if (DateUtils.isToday(date) && record == null) {
            this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(-1, false);
            this.setAcneInfoVisibility(8);
        }
        else if (this.hasAcneData()) {
            // With acne data in the period, a missing record shows a disabled 0, while a record
            // shows its grade enabled and the detail panel (0).
            if (record == null) {
                this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
                this.setAcneInfoVisibility(8);
            }
            else {
                this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(record.geaGrade, true);
                // An earlier -1 or disabled 0 score clears the ring's selection, so it is restored
                // when acne is the selected score.
                if (this.selectedScore == SkinCareDaily.Score.ACNE) {
                    final View v = this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView();
                    this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].selectView(v);
                }
                this.setAcneInfoVisibility(0);
            }
        }
        else {
            this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
            this.setAcneInfoVisibility(8);
        }
    }

    /**
     * Filters the brand center's brands by the record's age and scores; no center or no record
     * gives an empty list.
     */
    private void loadBrands(final SkinCareDaily.SkinRecord record) {
        if (this.brandCenter != null && record != null) {
            this.brands = this.brandCenter.filterBrands(record.skinAge, record.spot, record.wrinkle, record.texture, record.darkCircle);
        }
        else {
            this.brands = Collections.emptyList();
        }
        if (this.currentBrand == SkinCareBrand.NULL_BRAND && !this.brands.isEmpty()) {
            this.selectDefaultBrand();
        }
    }

    /**
     * Picks a default brand and applies it through onBrandSelected, which also selects the ALL
     * ring; nothing happens when no brand has products.
     */
    private void selectDefaultBrand() {
        final int index = this.findDefaultBrandIndex();
        if (index >= 0) {
            this.onBrandSelected(this.brands.get(index));
        }
    }

    /**
     * Returns the index in brands of the first preferred brand that has products for this record;
     * preferred brands without products are dropped from the candidates. For example, with A
     * (preferred, no products), B and C (preferred, with products) the result is 2. Without such a
     * brand a random remaining candidate with products is used, else -1.
     */
    private int findDefaultBrandIndex() {
        final List<SkinCareBrand> candidates = new ArrayList<SkinCareBrand>(this.brands);
        final Iterator<SkinCareBrand> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            final SkinCareBrand next = iterator.next();
            if (next.isPreferred()) {
                if (!this.productsForBrand(next).isEmpty()) {
                    return this.brands.indexOf(next);
                }
                iterator.remove();
            }
        }
        if (candidates.isEmpty()) {
            return -1;
        }
        final Optional<SkinCareBrand> fallbackBrand = this.pickRandomBrand(candidates);
        if (fallbackBrand.isPresent()) {
            return this.brands.indexOf(fallbackBrand.get());
        }
        return -1;
    }

    private void updateDayCount(final SkinCareDaily.SkinRecord record) {
        final int days = AccountManager.getDayCount((record != null) ? record.date : new Date());
        String.valueOf((days <= 0) ? 0 : days);
    }

    /**
     * Shows the record's avatar in a circle when the current record has a non-empty photo address,
     * otherwise the default mugshot. The previous drawable is the placeholder so the old avatar
     * stays until the new one loads.
     */
    private void loadAvatar(final SkinCareDaily.SkinRecord record) {
        if (this.currentSkinRecord != null && this.currentSkinRecord.originalUrl != null && !this.currentSkinRecord.originalUrl.toString().isEmpty()) {
            this.postAvatar.setVisibility(View.VISIBLE);
            Glide.with(this).load(record.avatarUrl).apply(new RequestOptions().placeholder(this.postAvatar.getDrawable()).error(R.drawable.bc_avatar_mugshot).circleCrop()).into(this.postAvatar);
        }
        else {
            Glide.with(this).load(Integer.valueOf(R.drawable.bc_avatar_mugshot)).into(this.postAvatar);
        }
        // The click listener is always set, while the reprocess long-click is only set in test
        // settings.
        this.postAvatar.setOnClickListener(this.avatarClickListener);
        if (TestConfigHelper.getInstance().isTestSettingsEnabled()) {
            this.postAvatar.setOnLongClickListener(this.avatarLongClickListener);
        }
    }

    /**
     * Rebuilds both chart maps for a period relative to today; both showSkinChart and
     * showAcneChart call it before drawing.
     */
    private void loadChartRecords(final SkinCareDaily.Period period) {
        final TreeMap<Date, SkinCareDaily.SkinRecord> skinChartMap = SkinCareDaily.filterByPeriod(this.today, this.skinRecords, period, true);
        final TreeMap<Date, AcneDaily.AcneRecord> acneChartMap = AcneDaily.filterByPeriod(this.today, this.acneRecordsMap, period, true);
        this.skinChartRecords = new TreeMap<Date, SkinCareDaily.SkinRecord>();
        this.acneChartRecords = new TreeMap<Date, AcneDaily.AcneRecord>();
        // align both charts to the earlier first date
        if (period != SkinCareDaily.Period.TITLE_1D && skinChartMap != null && !skinChartMap.isEmpty() && acneChartMap != null && !acneChartMap.isEmpty() && !DateUtils.isSameDay(skinChartMap.firstKey(), acneChartMap.firstKey())) {
            // When daysBetween of the two first dates is positive, the acne map gets a null
            // placeholder at the skin map's first date; otherwise the skin map gets one at the
            // acne map's first date. The placeholder adds an axis slot without a point, so the
            // later-starting chart begins on the same day.
            if (DateUtils.daysBetween(skinChartMap.firstKey(), acneChartMap.firstKey()) > 0L) {
                this.acneChartRecords.put(skinChartMap.firstKey(), null);
            }
            else {
                this.skinChartRecords.put(acneChartMap.firstKey(), null);
            }
        }
        if (skinChartMap != null) {
            this.skinChartRecords.putAll(skinChartMap);
        }
        if (acneChartMap != null) {
            this.acneChartRecords.putAll(acneChartMap);
        }
    }

    /**
     * Draws the skin chart for a period and score; either argument null does nothing.
     */
    private void showSkinChart(final SkinCareDaily.Period period, final SkinCareDaily.Score score) {
        if (period == null || score == null) {
            return;
        }
        this.loadChartRecords(period);
        SkinCareDaily.prepareRecords(this.skinChartRecords);
        // With records the chart is drawn and shown; without them the current record is cleared
        // and the one-slot empty map is drawn under the no-data message.
        if (this.skinChartRecords != null && !this.skinChartRecords.isEmpty()) {
            this.drawSkinChart(this.skinChartRecords, period, score);
            this.skinLineChartContainer.setVisibility(View.VISIBLE);
            this.setSkinNoDataVisible(false);
        }
        else {
            this.applySkinRecord((SkinCareDaily.SkinRecord)null, (Date)null);
            this.drawSkinChart(this.skinEmptyRecords, period, score);
            this.setSkinNoDataVisible(true);
        }
    }

    /**
     * Records with a server id are deleted on the server; every record is flagged deleted and its
     * thumbnails blanked locally.
     */
    private void deleteAcneRecord(final AcneDaily.AcneRecord acneRecord) {
        if (!TextUtils.isEmpty(acneRecord.uid)) {
            AcneDaily.deleteRecord(acneRecord.uid);
        }
        acneRecord.isDeleted = true;
        acneRecord.frontFaceThumbnail = "";
        acneRecord.leftFaceThumbnail = "";
        acneRecord.rightFaceThumbnail = "";
    }

    /**
     * Shows an acne record in the panel; show false does nothing.
     */
    private void showAcneRecord(final AcneDaily.AcneRecord acneRecord, final boolean show) {
        if (!show) {
            return;
        }
        // A null record is applied against the current skin record's date, or now, so an empty
        // today shows the camera button.
        if (acneRecord == null) {
            this.applyAcneRecord((AcneDaily.AcneRecord)null, (this.currentSkinRecord != null) ? this.currentSkinRecord.date : new Date());
            return;
        }
        this.currentAcneRecord = acneRecord;
        this.applyAcneRecord(this.currentAcneRecord, this.currentAcneRecord.date);
        // A record whose date appears in AcneDaily's deleted records is marked deleted before its
        // thumbnails are loaded.
        if (AcneDaily.getDeletedRecords().keySet().contains(acneRecord.date)) {
            this.deleteAcneRecord(acneRecord);
        }
        final ImageView frontFaceImage = (ImageView)this.acnePanel.findViewById(R.id.frontFaceImage);
        // A null thumbnail skips the load and leaves whatever image the view already holds.
        if (acneRecord.frontFaceThumbnail != null) {
            Glide.with(this).load(acneRecord.frontFaceThumbnail).into(frontFaceImage);
        }
        final ImageView leftFaceImage = (ImageView)this.acnePanel.findViewById(R.id.leftFaceImage);
        if (acneRecord.leftFaceThumbnail != null) {
            Glide.with(this).load(acneRecord.leftFaceThumbnail).into(leftFaceImage);
        }
        final ImageView rightFaceImage = (ImageView)this.acnePanel.findViewById(R.id.rightFaceImage);
        if (acneRecord.rightFaceThumbnail != null) {
            Glide.with(this).load(acneRecord.rightFaceThumbnail).into(rightFaceImage);
        }
        final TextView frontFaceInfo = (TextView)this.acnePanel.findViewById(R.id.frontFaceInfo);
        final TextView leftFaceInfo = (TextView)this.acnePanel.findViewById(R.id.leftFaceInfo);
        final TextView rightFaceInfo = (TextView)this.acnePanel.findViewById(R.id.rightFaceInfo);
        // Each side shows its pimple, blackhead and pigmented-mark counts in the acne_detail_info
        // format, rendered as HTML.
        frontFaceInfo.setText(Html.fromHtml(String.format(this.getString(R.string.acne_detail_info), acneRecord.frontFacePimple, acneRecord.frontFaceBlackhead, acneRecord.frontFacePigmentedMark)));
        leftFaceInfo.setText(Html.fromHtml(String.format(this.getString(R.string.acne_detail_info), acneRecord.leftFacePimple, acneRecord.leftFaceBlackhead, acneRecord.leftFacePigmentedMark)));
        rightFaceInfo.setText(Html.fromHtml(String.format(this.getString(R.string.acne_detail_info), acneRecord.rightFacePimple, acneRecord.rightFaceBlackhead, acneRecord.rightFacePigmentedMark)));
    }

    /**
     * Makes an acne map current; in acne mode it also requests the auto-scroll, selects the period
     * tab and selects the acne ring.
     */
    private void setAcneRecords(final TreeMap<Date, AcneDaily.AcneRecord> acneRecords, final SkinCareDaily.Period period) {
        this.acneRecordsMap = acneRecords;
        if (this.diaryInitAcne) {
            this.scrollRequested = true;
            this.updatePeriodSelection(this.skinTabViews[period.ordinal()]);
            this.onScoreTabClicked(this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView());
        }
    }

    /**
     * Draws the acne chart for a period and shows the matching acne record.
     */
    private void showAcneChart(final SkinCareDaily.Period period, final boolean show) {
        this.loadChartRecords(period);
        if (this.acneChartRecords != null && !this.acneChartRecords.isEmpty()) {
            this.drawAcneChart(this.acneChartRecords, period);
            this.setAcneNoDataVisible(false);
            // Outside acne mode and the one-day view, the acne panel follows the selected skin
            // record's day, which may have no acne record; otherwise the newest acne record is
            // shown.
            if (!this.diaryInitAcne && this.currentSkinRecord != null && this.period != SkinCareDaily.Period.TITLE_1D) {
                this.showAcneRecord(this.findAcneRecordFor(this.currentSkinRecord.date), show);
            }
            else {
                this.showAcneRecord(this.acneRecordsMap.lastEntry().getValue(), show);
            }
        }
        else {
            // Without acne data the empty chart, the no-data message and an empty record are shown
            // whatever show says.
            this.drawAcneChart(this.acneEmptyRecords, period);
            this.setAcneNoDataVisible(true);
            this.showAcneRecord((AcneDaily.AcneRecord)null, true);
        }
    }

    private void setSkinNoDataVisible(final boolean visible) {
        if (this.skinNoDataText == null) {
            return;
        }
        this.skinNoDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setAcneNoDataVisible(final boolean visible) {
        if (this.acneNoDataText == null) {
            return;
        }
        this.acneNoDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called after a sign-in. When acne was on at load, the screen opened in acne mode, and the
     * new account has acne off, a non-cancelable dialog sends the user to the skin camera and
     * closes this screen.
     */
    private void reloadAfterLogin() {
        if (this.acneEnabledAtLoad && !AcneDaily.isEnabled() && this.diaryInitAcne) {
            new AlertDialog.Builder(this).setCancelable(false).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    final Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                    SkinCareDailyActivity.this.startActivity(intent);
                    SkinCareDailyActivity.this.finish();
                }
            }).setMessage(R.string.account_not_support_acne).show();
        }
        else {
            // Otherwise the brand choice is reset and the brand key cleared, so loadContent keeps
            // the current brand center and picks a default brand again.
            this.currentBrand = SkinCareBrand.NULL_BRAND;
            this.getIntent().putExtra("BRAND_CENTER_KEY", "");
            this.loadContent();
        }
    }

    /**
     * Shows the register panel when signed out and hides it when signed in; the panel swallows
     * every touch so the diary behind it cannot be used, and its back button goes through the
     * logging back handler.
     */
    private boolean updateRegisterPanel() {
        final boolean signedIn = AccountManager.getUserInfo() != null;
        if (!signedIn) {
            // The registration source is set for signed-out users.
            CallEvents.source = "my_skin_diary";
        }
        final View panel = this.findViewById(R.id.register_panel);
        panel.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        panel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });
        panel.findViewById(R.id.promote_back_button).setOnClickListener(this.backClickListener);
        ((PromoteRegisterView)panel.findViewById(R.id.bc_promote_register_view)).setup(this, null, null);
        return signedIn;
    }

    /**
     * Refreshes sign-in state, the cart count when flagged, analytics and account data each time
     * the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.updateRegisterPanel();
        StatusManager.getInstance().setCurrentPage("skinCareDailyActivity");
        // The flag is cleared before reloading so one return from a cart page reloads the count
        // once.
        if (this.cartRefreshPending.get()) {
            this.cartRefreshPending.set(false);
            this.loadCartCount();
        }
        Globals.getInstance().setPausedPage((String)null);
        // With the detail dialog open the preview event is sent instead of the diary show event.
        if (this.skinDetailDialog != null && this.skinDetailDialog.isShowing()) {
            SkinCarePreviewEvent.setSource("show").page("diary_preview").send();
        }
        else {
            YMKSkinDiary.create("show").setAcneShown(this.scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE).setInitAcne(this.diaryInitAcne).send();
        }
        this.clearPendingTracking();
        this.checkAccount();
    }

    /**
     * Reads the signed-in user on an io thread and refreshes all data on the main thread when
     * there is one; errors are only logged.
     */
    private void checkAccount() {
        Single.fromCallable((Callable<UserInfo>) AccountManager::getUserInfo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<UserInfo>) userInfo -> {
            this.onAccountChecked(userInfo);
        }, (Consumer<Throwable>) throwable -> {
            onAccountCheckFailed(throwable);
        });
    }

    private void onAccountChecked(final UserInfo userInfo) throws Exception {
        Log.debug("SkinCareDailyActivity", "check account userInfo: " + userInfo);
        if (userInfo != null) {
            this.refreshForAccount();
        }
    }

    private static void onAccountCheckFailed(final Throwable throwable) throws Exception {
        Log.error("SkinCareDailyActivity", "check account error: ", throwable);
    }

    /**
     * Sends the show event unless the detail dialog is open, then sends and empties the brand list
     * counters and forgets which routines were logged.
     */
    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("skinCareDailyActivity");
        if (this.skinDetailDialog == null || !this.skinDetailDialog.isShowing()) {
            this.reportShowEvent();
        }
        super.onPause();
        this.trackBrandListShow();
        this.trackBrandListClick();
        this.routineTracked.clear();
    }

    /**
     * Sent with no event name; it carries whether the cart is visible and whether a newer record
     * was found.
     */
    private void reportShowEvent() {
        YMKSkinDiary.create(null).setCartShown(this.cartContainer.getVisibility() == View.VISIBLE).setNewRecord(this.needsRefresh).send();
    }

    /**
     * Undoes the registrations made in onCreate, loadData and loadContent.
     */
    @Override
    protected void onDestroy() {
        AcneDaily.release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);
        Globals.getInstance().unregisterReceiver(this.connectivityReceiver);
        AccountManager.removeListener(this.accountListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back is handled here only when no fragment is on the back stack and
        // the press was tracked and not cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            // Back goes through handleBack so the back event is logged.
            this.handleBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns to the class named in the intent under BACK_TARGET_CLASS, if any, and finishes this
     * screen.
     */
    @Override
    public boolean goBackToTarget() {
        final String key = this.getResources().getString(R.string.BACK_TARGET_CLASS);
        final Class<?> target = (Class<?>)this.getIntent().getSerializableExtra(key);
        final boolean backToMakeupCamera = this.getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false);
        if (target != null) {
            final Intent intent = new Intent(this.getApplicationContext(), target);
            // When SKINCAM_BACK_TO_MAKEUPCAM is set, the target is told to go back to
            // CameraActivity in turn; the camera facing flag is passed on unchanged.
            if (backToMakeupCamera) {
                intent.putExtra(key, CameraActivity.class);
            }
            intent.putExtra("CAMERA_FACING_BACK", this.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false));
            this.startActivity(intent);
            this.finish();
            return true;
        }
        return super.goBackToTarget();
    }

    @Override
    public boolean handleBack() {
        YMKSkinDiary.create("back").send();
        return super.handleBack();
    }

    /**
     * Picks one score from a skin record; a null record, ACNE or any other unlisted score gives 0.
     */
    private static int scoreValue(final SkinCareDaily.SkinRecord record, final SkinCareDaily.Score score) {
        if (record != null) {
            switch (score) {
                case SPOT:
                    return record.spot;
                case WRINKLE:
                    return record.wrinkle;
                case TEXTURE:
                    return record.texture;
                case DARK_CIRCLE:
                    return record.darkCircle;
                case ALL:
                    return record.totalScore;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * A null record gives -1, which drawAcneChart treats as no point.
     */
    private static int acneGrade(final AcneDaily.AcneRecord record) {
        if (record != null) {
            return record.geaGrade;
        }
        return -1;
    }

    /**
     * Placeholder dates at the epoch or Long.MAX_VALUE get a single blank label; the one-day view
     * labels by time and longer periods by month and day in US format.
     */
    private String formatChartLabel(final Date date, final SkinCareDaily.Period period) {
        if (date.getTime() == 0L || date.getTime() == Long.MAX_VALUE) {
            return " ";
        }
        if (SkinCareDaily.Period.TITLE_1D == period) {
            return DateUtils.formatTime(date);
        }
        return new SimpleDateFormat("MM/dd", Locale.US).format(date);
    }

    /**
     * Decides whether axis slot index gets a label. One week labels every slot; one day labels all
     * slots up to seven, then only the second and second-to-last.
     */
    private boolean shouldShowLabel(final SkinCareDaily.Period period, final int index, final int total) {
        if (period == SkinCareDaily.Period.TITLE_1W) {
            return true;
        }
        if (period == SkinCareDaily.Period.TITLE_1D) {
            if (total <= 7) {
                return true;
            }
            if (index == 1 || index == total - 2) {
                return true;
            }
        }
        else {
            // Longer periods label the first slot, the period's last day and every days/6-th slot;
            // if getDays() were 30, slots 0, 5, 10, 15, 20, 25 and 29 would be labelled.
            if (index == 0 || index == period.getDays() - 1) {
                return true;
            }
            if (index % (period.getDays() / 6) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the skin chart for one score from a date-ordered map; each entry takes an x slot, and
     * only non-null records get a point.
     */
    private void drawSkinChart(final Map<Date, SkinCareDaily.SkinRecord> records, final SkinCareDaily.Period period, final SkinCareDaily.Score score) {
        if (records == null || score == null) {
            return;
        }
        // Remembered so the skin chart can be redrawn with the same score while acne is selected.
        this.chartScore = score;
        final List<AxisValue> axisValues = new ArrayList<AxisValue>();
        final List<AxisValue> axisY = new ArrayList<AxisValue>();
        final List<PointValue> values = new ArrayList<PointValue>();
        final int total = records.size();
        int max = 0;
        int index = 0;
        int min = 100;
        for (final Map.Entry<Date, SkinCareDaily.SkinRecord> entry : records.entrySet()) {
            if (this.shouldShowLabel(period, index, total)) {
                axisValues.add(new AxisValue(index).setLabel(this.formatChartLabel(entry.getKey(), period)));
            }
            else {
                axisValues.add(new AxisValue(index).setLabel(""));
            }
            if (entry.getValue() != null) {
                final int value = scoreValue(entry.getValue(), score);
                values.add(new PointValue(index, value));
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
            }
            ++index;
        }
        // The x range ends at the last slot for one day, but at the period's last day otherwise,
        // so a week with three records (if getDays() were 7) spans slots 0 to 6 with points only
        // in slots 0 to 2.
        int lastX;
        if (period == SkinCareDaily.Period.TITLE_1D) {
            lastX = axisValues.size() - 1;
        }
        else {
            lastX = period.getDays() - 1;
        }
        // Y labels at 20, 40, 60 and 80; the viewport set below spans 0 to 100.
        for (int step = 20; step < 100; step += 20) {
            axisY.add(new AxisValue(step).setLabel("" + step));
        }
        final Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this, this.scoreColorIds[score.ordinal()]));
        line.setAreaColor(ContextCompat.getColor(this, this.lightScoreColorIds[score.ordinal()]));
        line.setPointColor(ContextCompat.getColor(this, this.scoreColorIds[score.ordinal()]));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        // Point labels are only drawn when fewer than 30 slots are shown.
        line.setHasLabels(lastX + 0 < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);
        this.skinChartData = new LineChartData(Collections.singletonList(line));
        this.skinChartData.setAxisXBottom(new Axis(axisValues).setTextSize(9).setMaxLabelChars(0).setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color)).setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));
        this.skinChartData.setAxisYLeft(new Axis(axisY).setTextSize(9).setMaxLabelChars(0).setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color)).setLineColor(ContextCompat.getColor(this, R.color.transparent)));
        this.lineChartView.setChartRenderer(this.lineChartView.getChartRenderer());
        this.lineChartView.setChartPadding(20, 0, 20, 0);
        this.lineChartView.setLineChartData(this.skinChartData);
        // Except in acne mode outside the one-day view, the last slot is highlighted and the last
        // point selected, so the newest record is marked.
        if (!this.diaryInitAcne || this.period == SkinCareDaily.Period.TITLE_1D) {
            this.lineChartView.setValueSelectionEnabled(true);
            this.lineChartView.getAxesRenderer().setHighlightedIndex(records.size() - 1);
            this.lineChartView.selectValue(new SelectedValue(this.skinChartData.getLines().size() - 1, values.size() - 1, SelectedValue.SelectedValueType.LINE));
        }
        this.lineChartView.setZoomEnabled(false);
        this.lineChartView.setScrollEnabled(false);
        this.setViewport(0.0f, lastX, -1.0f, -1.0f, this.lineChartView);
    }

    /**
     * Draws the acne chart; grades become y positions through ringOffset, so grade 0 is at the top
     * and 4 or more at the bottom.
     */
    private void drawAcneChart(final Map<Date, AcneDaily.AcneRecord> records, final SkinCareDaily.Period period) {
        if (records == null) {
            return;
        }
        final List<AxisValue> axisValues = new ArrayList<AxisValue>();
        final List<AxisValue> axisY = new ArrayList<AxisValue>();
        final List<PointValue> values = new ArrayList<PointValue>();
        final int total = records.size();
        int index = 0;
        for (final Map.Entry<Date, AcneDaily.AcneRecord> entry : records.entrySet()) {
            if (this.shouldShowLabel(period, index, total)) {
                axisValues.add(new AxisValue(index).setLabel(this.formatChartLabel(entry.getKey(), period)));
            }
            else {
                axisValues.add(new AxisValue(index).setLabel(""));
            }
            // Null values (placeholders) and grades below 0 take a slot but get no point.
            if (entry.getValue() != null) {
                final int grade = acneGrade(entry.getValue());
                if (grade > -1) {
                    values.add(new PointValue(index, this.ringOffset(grade)));
                }
            }
            ++index;
        }
        int lastX;
        if (period == SkinCareDaily.Period.TITLE_1D) {
            lastX = axisValues.size() - 1;
        }
        else {
            lastX = period.getDays() - 1;
        }
        // Y labels 0 to 4 are placed at their ring offsets, and the last reads "4+" since higher
        // grades share its row.
        for (int grade = 0; grade <= 4; ++grade) {
            axisY.add(new AxisValue(this.ringOffset(grade)).setLabel(grade + ((grade == 4) ? "+" : "")));
        }
        final Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setAreaColor(ContextCompat.getColor(this, R.color.skin_care_acne_light_color));
        line.setPointColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        line.setHasLabels(lastX + 0 < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);
        this.acneChartData = new LineChartData(Collections.singletonList(line));
        this.acneChartData.setAxisXBottom(new Axis(axisValues).setTextSize(9).setMaxLabelChars(0).setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color)).setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));
        this.acneChartData.setAxisYLeft(new Axis(axisY).setTextSize(9).setMaxLabelChars(0).setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color)).setLineColor(ContextCompat.getColor(this, R.color.transparent)));
        this.acneLineChartView.setChartRenderer(this.acneLineChartView.getChartRenderer());
        this.acneLineChartView.setChartPadding(20, 0, 20, 0);
        this.acneLineChartView.setLineChartData(this.acneChartData);
        // Outside acne mode and the one-day view, the point selected is the acne record from the
        // same day as the current skin record; its index counts only non-null entries, matching
        // the point list, and -1 selects nothing.
        if (!this.diaryInitAcne && this.period != SkinCareDaily.Period.TITLE_1D) {
            final SkinCareDaily.SkinRecord skinRecord = this.currentSkinRecord;
            if (skinRecord != null) {
                final int acneIndex = this.indexOfAcneRecord(this.findAcneRecordFor(skinRecord.date));
                if (acneIndex > -1) {
                    this.acneLineChartView.selectValue(new SelectedValue(this.acneChartData.getLines().size() - 1, acneIndex, SelectedValue.SelectedValueType.LINE));
                }
            }
        }
        else {
            this.acneLineChartView.setValueSelectionEnabled(true);
            this.acneLineChartView.getAxesRenderer().setHighlightedIndex(records.size() - 1);
            this.acneLineChartView.selectValue(new SelectedValue(this.acneChartData.getLines().size() - 1, values.size() - 1, SelectedValue.SelectedValueType.LINE));
        }
        this.acneLineChartView.setZoomEnabled(false);
        this.acneLineChartView.setScrollEnabled(false);
        this.setViewport(0.0f, lastX, -1.0f, -1.0f, this.acneLineChartView);
    }

    /**
     * Sets the chart's maximum viewport to x from 0 to right and y from 0 to 100. When both
     * maxScore and minScore exceed -1, the current viewport's top is the midpoint of maxScore and
     * 100 and its bottom is 90% of minScore, so 60 and 40 give 80 and 36; every caller passes -1,
     * giving the full 0 to 100 range.
     */
    private void setViewport(final float left, final float right, final float maxScore, final float minScore, final LineChartView lineChart) {
        final Viewport maxViewport = new Viewport(0.0f, 100.0f, right, 0.0f);
        final Viewport currentViewport = (maxScore > -1.0f && minScore > -1.0f)
                ? new Viewport(left, (maxScore + 100.0f) / 2.0f, right, minScore * 0.9f)
                : new Viewport(left, 100.0f, right, 0.0f);
        lineChart.setMaximumViewport(maxViewport);
        lineChart.setCurrentViewport(currentViewport);
    }

    /**
     * Switches the drawn skin chart to another score in place: each point's y is replaced and the
     * line recolored, without rebuilding the axes.
     */
    private void updateSkinChartScore(final SkinCareDaily.Score score) {
        if (this.skinChartRecords != null && !this.skinChartRecords.isEmpty()) {
            int max = 0;
            int min = 100;
            int index = 0;
            for (final Map.Entry<Date, SkinCareDaily.SkinRecord> entry : this.skinChartRecords.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // index counts only non-null records, matching the order in which drawSkinChart
                // added points.
                final PointValue point = this.skinChartData.getLines().get(0).getValues().get(index);
                final int value = scoreValue(entry.getValue(), score);
                point.set(point.getX(), value);
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
                ++index;
            }
            // The x range is kept from the current viewport while y goes back to the full range.
            this.setViewport(this.lineChartView.getCurrentViewport().left, this.lineChartView.getCurrentViewport().right, -1.0f, -1.0f, this.lineChartView);
        }
        if (this.skinChartData != null && this.skinChartData.getLines().get(0) != null) {
            this.skinChartData.getLines().get(0).setColor(ContextCompat.getColor(this, this.scoreColorIds[score.ordinal()])).setAreaColor(ContextCompat.getColor(this, this.lightScoreColorIds[score.ordinal()])).setPointColor(ContextCompat.getColor(this, this.scoreColorIds[score.ordinal()]));
        }
        if (this.lineChartView != null) {
            this.lineChartView.refreshChart();
        }
    }

    /**
     * Replaces every point on every skin line with a random value from 0 to 80; only the refresh
     * handler calls it.
     */
    private void randomizeChart() {
        for (final Line line : this.skinChartData.getLines()) {
            for (final PointValue point : line.getValues()) {
                point.set(point.getX(), (float)Math.random() * 80.0f);
            }
        }
    }

    /**
     * Listener callback for skin data refreshes. A one-day update marks the day data as received.
     */
    @Override
    public void onSkinRecordsUpdated(final SkinCareDaily.Period period, final TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        if (SkinCareDaily.Period.TITLE_1D == period) {
            this.dayDataLoaded = true;
        }
        // An update is rendered only if its granularity matches the mode: one-day updates while
        // showing today, longer ones otherwise. It is rendered for the current period, not the
        // update's.
        if ((SkinCareDaily.Period.TITLE_1D == period && this.showingToday) || (SkinCareDaily.Period.TITLE_1D != period && !this.showingToday)) {
            final SkinCareDaily.SkinRecord current = this.currentSkinRecord;
            this.applySkinRecords(this.period, records);
        }
        // The red dot is updated for every update, rendered or not.
        this.updateDotVisibility(this.skinRedDot, records.keySet());
    }

    /**
     * Acne counterpart of onSkinRecordsUpdated, using the same granularity rule.
     */
    @Override
    public void onAcneRecordsUpdated(final SkinCareDaily.Period period, final TreeMap<Date, AcneDaily.AcneRecord> records) {
        if ((SkinCareDaily.Period.TITLE_1D == period && this.showingToday) || (SkinCareDaily.Period.TITLE_1D != period && !this.showingToday)) {
            this.setAcneRecords(records, this.period);
            this.showAcneChart(this.period, true);
        }
        this.updateDotVisibility(this.acneRedDot, records.keySet());
    }

    // the red dot stays visible until a record exists for today
    private void updateDotVisibility(final View dot, final Set<Date> recordDates) {
        final Date now = new Date();
        boolean hasToday = false;
        for (final Date recordDate : recordDates) {
            if (DateUtils.isSameDay(now, recordDate)) {
                hasToday = true;
                break;
            }
        }
        // INVISIBLE rather than GONE keeps the dot's space so the button layout does not shift.
        dot.setVisibility(hasToday ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the first skin record in the chart map on the same calendar day as date, or null
     * when none or the map is not built.
     */
    private SkinCareDaily.SkinRecord findSkinRecordFor(final Date date) {
        if (this.skinChartRecords == null) {
            return null;
        }
        for (final SkinCareDaily.SkinRecord record : this.skinChartRecords.values()) {
            if (record != null && DateUtils.isSameDay(date, record.date)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Returns the record's position among the non-null chart records, which is its point index on
     * the line; the match is on the exact date. A null record or no match gives -1.
     */
    private int indexOfSkinRecord(final SkinCareDaily.SkinRecord record) {
        if (record == null) {
            return -1;
        }
        int index = 0;
        for (final SkinCareDaily.SkinRecord r : this.skinChartRecords.values()) {
            if (r != null) {
                if (r.date.equals(record.date)) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    /**
     * Same-day lookup in the acne chart map, like findSkinRecordFor.
     */
    private AcneDaily.AcneRecord findAcneRecordFor(final Date date) {
        if (this.acneChartRecords == null) {
            return null;
        }
        for (final AcneDaily.AcneRecord record : this.acneChartRecords.values()) {
            if (record != null && DateUtils.isSameDay(date, record.date)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Point index of an acne record among non-null chart entries, like indexOfSkinRecord.
     */
    private int indexOfAcneRecord(final AcneDaily.AcneRecord record) {
        if (record == null) {
            return -1;
        }
        int index = 0;
        for (final AcneDaily.AcneRecord r : this.acneChartRecords.values()) {
            if (r != null) {
                if (r.date.equals(record.date)) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    /**
     * Checks in the background whether the newest record in the three-month range has a different
     * time from record; if so needsRefresh is set, and nothing here ever clears it.
     */
    private void checkNewerRecord(final SkinCareDaily.SkinRecord record) {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(final Void unused) throws PromisedTask.TaskError {
                final TreeMap<Date, SkinCareDaily.SkinRecord> weekRecords = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                final TreeMap<Date, SkinCareDaily.SkinRecord> rangeRecords = SkinCareDaily.filterByPeriod(new Date(), weekRecords, SkinCareDaily.Period.TITLE_3M, false);
                // Any failure, such as an empty range, counts as not newer.
                try {
                    return rangeRecords.lastEntry().getValue().time.getTime() != record.time.getTime();
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }.execute(null).then(new PromisedTask.TaskCallback<Boolean>() {
            @Override
            protected void onDone(final Boolean newer) {
                if (newer) {
                    SkinCareDailyActivity.this.needsRefresh = true;
                }
            }
        });
    }

    /**
     * Reloads the cart count from the server. Without a cart id the count is 0, which hides the
     * badge.
     */
    private void loadCartCount() {
        this.cartId = this.shoppingCartWidget.getCartId();
        if (this.cartId == null) {
            this.setCartCount(0);
            return;
        }
        final ActivityUtils.FeatureGate gate = PermissionChecker.forActivity(this);
        String cookie;
        // The checkout page's cookies are sent once, then the address is cleared so later queries
        // go without them.
        if (!TextUtils.isEmpty(this.pendingCartUrl)) {
            cookie = CookieManager.getInstance().getCookie(this.pendingCartUrl);
            this.pendingCartUrl = null;
        }
        else {
            cookie = null;
        }
        // The response is only handled while the activity's permission gate passes.
        AsyncHelper.addCallback(NetworkStore.INSTANCE.queryShoppingCart(this.cartId, cookie), PermissionChecker.guard(gate, new FutureCallback<QueryShoppingCartResponse>() {
            @Override
            public void onSuccess(final QueryShoppingCartResponse response) {
                // A response with a cart id updates the stored id, the badge and the widget; one
                // without hides the cart.
                if (response != null && response.cartId != null) {
                    SkinCareDailyActivity.this.cartId = Long.valueOf(response.cartId);
                    SkinCareDailyActivity.this.setCartCount(response.totalQuantity);
                    SkinCareDailyActivity.this.shoppingCartWidget.updateCart(response.cartId, response.totalQuantity);
                }
                else {
                    SkinCareDailyActivity.this.cartContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                Log.debug("SkinCareDailyActivity", "", t);
            }
        }));
    }

    /**
     * The cart is shown only for a positive count; counts of 100 or more read "99+", so 150 shows
     * "99+" and 0 hides the badge. onScoreTabClicked later parses this text.
     */
    private void setCartCount(final int count) {
        this.cartContainer.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
        this.cartCount.setText((count < 100) ? String.valueOf(count) : "99+");
    }

    /**
     * Forgets which brands and products were logged as shown, so the next impressions are logged
     * again.
     */
    private void clearPendingTracking() {
        if (!CollectionUtils.isEmpty(this.pendingParams)) {
            this.pendingParams.clear();
        }
        this.brandTracked.clear();
        this.productTracked.clear();
    }

    /**
     * Makes a brand current and, unless it is NULL_BRAND, simulates a click on the ALL ring; that
     * click does nothing when ALL is already selected.
     */
    public void onBrandSelected(final SkinCareBrand brand) {
        this.setCurrentBrand(brand);
        if (this.currentBrand != SkinCareBrand.NULL_BRAND) {
            this.scoreClickListener.onClick(this.scoreHolders[SkinCareDaily.Score.ALL.ordinal()].getView());
        }
    }

    /**
     * Shows the brand's icon from its description address and logs its impression; the indicator
     * arrow only appears when there is more than one brand to pick from.
     */
    public void setCurrentBrand(final SkinCareBrand brand) {
        this.currentBrand = brand;
        Glide.with(this).load(Uri.parse(this.currentBrand.getDescription())).into(this.brandIcon);
        this.trackBrandIconShow(this.currentBrand.getId());
        this.brandIndicator.setVisibility((this.brands.size() > 1) ? View.VISIBLE : View.GONE);
        // The border matches the selected score; ACNE and other scores leave the border as it was.
        switch (this.selectedScore) {
            case SPOT: {
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                break;
            }
            case WRINKLE: {
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                break;
            }
            case TEXTURE: {
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                break;
            }
            case DARK_CIRCLE: {
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                break;
            }
            case ALL: {
                this.brandBorder.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates a fresh adapter for the product strip, expanded or collapsed. An empty list for a
     * skin score first tries a random fallback brand, and if still empty the panel is hidden while
     * the adapter is still built.
     */
    private void rebuildProductMenu(final List<Product> list, final boolean expanded) {
        List<Product> products;
        if (CollectionUtils.isEmpty(list) && this.selectedScore != SkinCareDaily.Score.ACNE) {
            products = this.fallbackProducts(list);
        }
        else {
            products = list;
        }
        if (CollectionUtils.isEmpty(products)) {
            this.productPanel.setVisibility(View.GONE);
        }
        this.productMenuAdapter = new ProductMenuAdapter(this, products, expanded, this.selectedScore, this.productClickListener, this.productSelectListener);
        // Orientation 0 lays the strip out horizontally.
        this.productGridView.setLayoutManager(new LinearLayoutManager(this, 0, false));
        this.productGridView.setAdapter(this.productMenuAdapter);
        // Each scroll logs newly visible products and, for acne, the first routine.
        this.productGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView view, final int dx, final int dy) {
                SkinCareDailyActivity.this.trackProductImpressions();
                SkinCareDailyActivity.this.trackFirstRoutine();
            }

            @Override
            public void onScrollStateChanged(final RecyclerView view, final int newState) {
            }
        });
        // Snapping to one card at a time is only attached in the expanded state and detached
        // otherwise.
        if (expanded) {
            this.snapHelper.attach(this.productGridView);
        }
        else {
            this.snapHelper.attach((RecyclerView)null);
        }
    }

    /**
     * Opens a product's page; products without an action address do nothing.
     */
    private void openProduct(final Product product) {
        if (TextUtils.isEmpty(product.getActionUrl())) {
            return;
        }
        // Skin products open in the web shop; a purchasable one hides the top bar and flags a cart
        // reload on return, and any other gets the app name as title.
        if (this.selectedScore != SkinCareDaily.Score.ACNE) {
            YMKSkinDiary.create("more_info").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
            final Intent intent = new Intent(this, PfWebShopActivity.class);
            intent.putExtra("RedirectUrl", product.getActionUrl());
            if (!product.isPurchasable()) {
                intent.putExtra("Title", Globals.getInstance().getString(R.string.app_name));
            }
            else {
                this.cartRefreshPending.set(true);
                intent.putExtra("HideTopBar", true);
            }
            this.startActivity(intent);
        }
        else {
            YMKSkinDiary.create("find_store").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
            final Intent intent = new Intent(this, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", product.getStoreUrl());
            this.startActivity(intent);
        }
    }

    /**
     * Collapses the product strip: the bottom-left block returns to its place, the back arrow
     * hides and the list is rebuilt collapsed.
     */
    private void hideProductMenu() {
        this.bottomLeftContainer.setTranslationX(0.0f);
        this.backMenu.setVisibility(View.INVISIBLE);
        this.rebuildProductMenu(this.currentProducts(), false);
    }

    /**
     * Expands the product strip: the back arrow appears, the bottom-left block shifts by f_40dp
     * and the list is rebuilt expanded.
     */
    private void showProductMenu() {
        final float translationX = ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);
        this.backMenu.setVisibility(View.VISIBLE);
        this.bottomLeftContainer.setTranslationX(translationX);
        this.rebuildProductMenu(this.currentProducts(), true);
    }

    /**
     * A tap on a collapsed strip expands it, selects and scrolls to the tapped card and sends the
     * detail event.
     */
    private void openProductAt(final int selectPos) {
        if (!this.productMenuAdapter.isExpanded()) {
            YMKSkinDiary.create("product_detail_show").send();
            this.showProductMenu();
            this.productMenuAdapter.setSelectedPosition(selectPos);
            RecyclerViewUtils.scrollToPosition(this.productGridView, selectPos);
            final Product product = this.productMenuAdapter.getSelectedItem().getProduct();
            new SkinCareProductDetailEvent(SkinCareFeatureName.fromScore(this.selectedScore), product.getId()).send();
        }
        else {
            this.productMenuAdapter.setSelectedPosition(selectPos);
            final Product product = this.productMenuAdapter.getSelectedItem().getProduct();
            // In the expanded strip, a purchasable skin product is added to the cart unless sold
            // out; anything else opens its page in the web viewer.
            if (product.isPurchasable() && this.selectedScore != SkinCareDaily.Score.ACNE) {
                if (product.isSoldOut()) {
                    ToastUtils.show(R.string.ycs_sold_out);
                }
                else {
                    // The current cart id may be null; the response's cart id then becomes the
                    // stored one along with the new count.
                    final Long currentCartId = this.shoppingCartWidget.getCartId();
                    AsyncHelper.addCallback(NetworkStore.INSTANCE.addProduct(product.getId(), currentCartId), new FutureCallback<AddProductResponse>() {
                        @Override
                        public void onSuccess(final AddProductResponse response) {
                            if (response != null && response.cartId != null) {
                                SkinCareDailyActivity.this.cartId = Long.valueOf(response.cartId);
                                SkinCareDailyActivity.this.setCartCount(response.totalQuantity);
                                SkinCareDailyActivity.this.shoppingCartWidget.updateCart(response.cartId, response.totalQuantity);
                                ToastUtils.show(R.string.skin_add_to_cart);
                                YMKSkinDiary.create("add_cart").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(SkinCareDailyActivity.this.selectedScore)).send();
                            }
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            if (YMKNetworkAPI.isNetworkAvailable()) {
                                ToastUtils.show(R.string.skin_add_to_cart_failed);
                            }
                            else {
                                ToastUtils.show(R.string.network_not_available);
                            }
                        }
                    });
                }
            }
            else {
                YMKSkinDiary.create("more_info").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
                final Intent intent = new Intent(this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getActionUrl());
                this.startActivity(intent);
            }
        }
    }

    /**
     * With acne selected, logs the first item's routine once per visit; onPause empties the list
     * of logged routines.
     */
    private void trackFirstRoutine() {
        if (this.selectedScore == SkinCareDaily.Score.ACNE && this.productMenuAdapter.getItem(0) != null) {
            final String routine = this.productMenuAdapter.getItem(0).getProduct().getRoutineId();
            if (!this.routineTracked.contains(routine)) {
                YMKSkinDiary.create("product_routine_show").setRoutine(routine).setPage(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
                this.routineTracked.add(routine);
            }
        }
    }

    /**
     * Logs each product that became visible once, until clearPendingTracking; nothing is logged
     * while the brand picker is open.
     */
    private void trackProductImpressions() {
        if (this.impressionTracker == null) {
            return;
        }
        if (this.brandListingDialog != null && this.brandListingDialog.isShowing()) {
            return;
        }
        for (final Integer position : this.impressionTracker.collectNewlyVisiblePositions()) {
            final ProductMenuAdapter.ProductItem item = this.productMenuAdapter.getItem(position.intValue());
            if (item != null) {
                final Product product = item.getProduct();
                if (!this.productTracked.contains(product.getId())) {
                    this.productTracked.add(product.getId());
                    final YMKSkinDiary.Builder builder = YMKSkinDiary.create("product_show").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(this.selectedScore));
                    // Brand ids are only attached for skin scores, since acne products are not
                    // shown by brand.
                    if (this.selectedScore != SkinCareDaily.Score.ACNE) {
                        builder.setBrandId(this.currentBrand.getId());
                    }
                    builder.send();
                }
            }
        }
        // Clearing the tracker's rendered positions makes the next call report only positions that
        // become visible afterwards.
        this.impressionTracker.clearRenderedPositions();
    }

    /**
     * Logs a brand icon once per brand until clearPendingTracking; nothing is logged while the
     * brand picker is open.
     */
    private void trackBrandIconShow(final String brandId) {
        if (this.brandListingDialog != null && this.brandListingDialog.isShowing()) {
            return;
        }
        if (!this.brandTracked.contains(brandId)) {
            this.brandTracked.add(brandId);
            YMKSkinDiary.create("brand_icon_show").setBrandId(brandId).setPage(YMKSkinDiary.Page.fromScore(this.selectedScore)).send();
        }
    }

    /**
     * Sends the picker's show counters if any were collected, then empties them;
     * trackBrandListClick does the same for clicks.
     */
    private void trackBrandListShow() {
        if (!this.brandListShowMap.isEmpty()) {
            YMKSkinDiary.create("brand_list_show").setBrandCounts(this.brandListShowMap).send();
        }
        this.brandListShowMap.clear();
    }

    private void trackBrandListClick() {
        if (!this.brandListClickMap.isEmpty()) {
            YMKSkinDiary.create("brand_list_click").setBrandCounts(this.brandListClickMap).send();
        }
        this.brandListClickMap.clear();
    }

    // maps an acne grade (4 and above share a row) to its chart y position
    private int ringOffset(final int grade) {
        // Grades 0, 1, 2 and 3 map to 90, 70, 50 and 30; grade 4 and anything higher, such as 7,
        // map to 10.
        final int base = 10;
        final int capped = Math.min(grade, 4);
        return base + (4 - capped) * 20;
    }

    /**
     * Retries pending uploads when connectivity is regained; only an offline-to-online change
     * triggers it, so repeated broadcasts while connected do nothing.
     */
    private class ConnectivityReceiver extends BroadcastReceiver
    {
        private boolean connected;

        public ConnectivityReceiver(final Context context) {
            // Starts from the state at registration, so the first broadcast only uploads if the
            // device was offline then.
            this.connected = DeviceUtils2.isNetworkConnected(context);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final boolean nowConnected = DeviceUtils2.isNetworkConnected(context);
            if (!this.connected && nowConnected) {
                SkinCareDaily.uploadPending();
                AcneDaily.uploadPending();
            }
            this.connected = nowConnected;
        }
    }

    /**
     * One score ring: its value text, label, score area and the camera button shown in place of a
     * score when there is none. A missing container leaves every view null and every method
     * tolerates that.
     */
    private class ScoreHolder
    {
        private final View container;
        private final boolean acne;
        private TextView valueText;
        private TextView labelText;
        private View scoreContainer;
        private View cameraButton;

        ScoreHolder(final View container, final int scoreType) {
            this.container = container;
            this.acne = scoreType == SkinCareDaily.Score.ACNE.ordinal();
            if (this.container != null) {
                this.valueText = (TextView)this.container.findViewById(R.id.score_value);
                this.labelText = (TextView)this.container.findViewById(R.id.score_text);
                this.scoreContainer = this.container.findViewById(R.id.score_container);
                this.cameraButton = this.container.findViewById(R.id.camera_button);
            }
            if (this.cameraButton != null) {
                this.cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        track();
                        YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_RING, null);
                        YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_RING, null);
                        // The camera button opens the acne camera for the acne ring and the skin
                        // camera for the others, and also marks the acne events as started from a
                        // ring.
                        final Intent intent = new Intent(SkinCareDailyActivity.this, ScoreHolder.this.acne ? AcneCamActivity.class : SkinCareActivity.class);
                        intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        SkinCareDailyActivity.this.startActivity(intent);
                    }

                    private void track() {
                        // Event names are indexed by scoreType, so their order must match the
                        // Score ordinals.
                        YMKSkinDiary.create(new String[] { "all", "spot", "wrinkle", "texture", "dark_circle", "acne" }[scoreType]).send();
                    }
                });
            }
        }

        /**
         * Negative scores clear the text and show the camera button; the acne ring shows "4+" for
         * grades of 4 or more. The ring is enabled when the score is positive or enabled is true,
         * so setScore(0, false) shows a disabled "0".
         */
        public void setScore(final int score, final boolean enabled) {
            if (this.valueText != null) {
                this.valueText.setText((score >= 0) ? ((this.acne && score >= 4) ? "4+" : String.valueOf(score)) : "");
            }
            this.setVisibilityState(score < 0);
            this.setEnabledState(score, score > 0 || enabled);
        }

        /**
         * Selects the ring when it is the given view and deselects it otherwise, returning which;
         * the label turns bold (1) or normal (0) only when the state actually changes.
         */
        boolean selectView(final View selectView) {
            boolean selected = false;
            if (this.container != null) {
                selected = this.container == selectView;
                if (selected != this.container.isSelected()) {
                    this.container.setSelected(selected);
                    this.labelText.setTypeface((Typeface)null, selected ? 1 : 0);
                }
            }
            return selected;
        }

        /**
         * A disabled ring loses its selection; its label stays enabled for -1 so the camera prompt
         * does not look greyed out.
         */
        public void setEnabledState(final int score, final boolean enabled) {
            if (this.container == null) {
                return;
            }
            if (this.container.isSelected() && !enabled) {
                this.container.setSelected(false);
            }
            this.container.setEnabled(enabled);
            if (this.scoreContainer != null) {
                this.scoreContainer.setEnabled(enabled);
            }
            if (this.valueText != null) {
                this.valueText.setEnabled(enabled);
            }
            if (this.labelText != null) {
                this.labelText.setEnabled(score == -1 || enabled);
            }
        }

        /**
         * Shows either the camera button or the score area; a selected ring that switches to the
         * camera button is deselected.
         */
        private void setVisibilityState(final boolean showButton) {
            if (this.cameraButton != null) {
                this.cameraButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
            }
            if (this.scoreContainer != null) {
                this.scoreContainer.setVisibility(!showButton ? View.VISIBLE : View.GONE);
            }
            if (this.container != null && this.container.isSelected()) {
                this.container.setSelected(!showButton);
            }
            if (this.labelText != null) {
                final Typeface labelTypeface = this.labelText.getTypeface();
                // The label keeps its current style while a score is shown and goes plain when the
                // camera button is shown.
                this.labelText.setTypeface((Typeface)null, (!showButton && labelTypeface != null) ? labelTypeface.getStyle() : 0);
            }
        }

        public View getView() {
            return this.container;
        }
    }

    /**
     * Handles a tap on the acne chart by showing the record at the tapped slot and, outside the
     * one-day view, moving the skin side to the same day.
     */
    private class AcneChartTouchListener implements ValueTouchListener
    {
        @Override
        public void onValueTouched(final int lineIndex, final int pointIndex, final PointValue value) {
            // The point's x is its slot in acneChartRecords, placeholders included, so the map's
            // values are indexed directly.
            final int index = (int)value.getX();
            if (index >= 0 && SkinCareDailyActivity.this.acneChartRecords != null && index < SkinCareDailyActivity.this.acneChartRecords.size()) {
                final AcneDaily.AcneRecord record = (AcneDaily.AcneRecord)SkinCareDailyActivity.this.acneChartRecords.values().toArray()[index];
                SkinCareDailyActivity.this.showAcneRecord(record, true);
                if (SkinCareDailyActivity.this.period != SkinCareDaily.Period.TITLE_1D && record != null) {
                    final SkinCareDaily.SkinRecord skinRecord = SkinCareDailyActivity.this.findSkinRecordFor(record.date);
                    // The acne date is passed so that a missing skin record on today shows the
                    // camera button; the skin selection uses the point index, which is -1 when
                    // there is no skin record that day.
                    SkinCareDailyActivity.this.applySkinRecord(skinRecord, record.date);
                    final int skinIndex = SkinCareDailyActivity.this.indexOfSkinRecord(skinRecord);
                    if (SkinCareDailyActivity.this.lineChartView != null && SkinCareDailyActivity.this.skinChartData != null) {
                        SkinCareDailyActivity.this.lineChartView.setSelectValue(new SelectedValue(SkinCareDailyActivity.this.skinChartData.getLines().size() - 1, skinIndex, SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {
        }
    }

    /**
     * Handles a tap on the skin chart by showing the record at the tapped slot and, outside the
     * one-day view, moving the acne side to the same day.
     */
    private class SkinChartTouchListener implements ValueTouchListener
    {
        @Override
        public void onValueTouched(final int lineIndex, final int pointIndex, final PointValue value) {
            final int index = (int)value.getX();
            if (index >= 0 && SkinCareDailyActivity.this.skinChartRecords != null && index < SkinCareDailyActivity.this.skinChartRecords.size()) {
                final SkinCareDaily.SkinRecord record = (SkinCareDaily.SkinRecord)SkinCareDailyActivity.this.skinChartRecords.values().toArray()[index];
                SkinCareDailyActivity.this.applySkinRecord(record, (Date)null);
                // Unless a newer record has already been found, the tapped record is checked
                // against the newest stored one.
                if (SkinCareDailyActivity.this.currentSkinRecord != null && !SkinCareDailyActivity.this.needsRefresh) {
                    SkinCareDailyActivity.this.checkNewerRecord(SkinCareDailyActivity.this.currentSkinRecord);
                }
                if (SkinCareDailyActivity.this.period != SkinCareDaily.Period.TITLE_1D && record != null) {
                    final AcneDaily.AcneRecord acneRecord = SkinCareDailyActivity.this.findAcneRecordFor(record.date);
                    SkinCareDailyActivity.this.showAcneRecord(acneRecord, true);
                    final int acneIndex = SkinCareDailyActivity.this.indexOfAcneRecord(acneRecord);
                    if (SkinCareDailyActivity.this.acneLineChartView != null && SkinCareDailyActivity.this.acneChartData != null) {
                        SkinCareDailyActivity.this.acneLineChartView.setSelectValue(new SelectedValue(SkinCareDailyActivity.this.acneChartData.getLines().size() - 1, acneIndex, SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {
        }
    }

    /**
     * Result of the background load in loadData: the initial skin and acne maps, the chosen start
     * period, and whether the week data should also be refreshed from the server.
     */
    private class ChartData
    {
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
        TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
        SkinCareDaily.Period period;
        boolean queryWholeLog;

        ChartData(final TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords, final TreeMap<Date, AcneDaily.AcneRecord> acneRecords, final SkinCareDaily.Period period, final boolean queryWholeLog) {
            this.skinRecords = skinRecords;
            this.acneRecords = acneRecords;
            this.period = period;
            this.queryWholeLog = queryWholeLog;
        }
    }
}
