/*
 * Hosts a web share page for a consultation look and answers commands that the page's JavaScript
 * sends through a bridge. On creation it starts two cached background jobs. One builds collage
 * images, or saves a single share image when the brand setting asks for it. The other renders a
 * look-detail picture and gathers product records into a shared list. Bridge commands wait on
 * those jobs, then export, upload, print, mail or share the images and reply to the page with JS
 * commands carrying JSON built from the nested payload types. Back handling chooses its exit from
 * intent extras and bridge flags, and onDestroy removes the temporary files the jobs left.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.EuCountry;
import com.cyberlink.beautycircle.utility.js.WebBridge.Command;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonModel;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.BitmapUtils;
import com.pf.makeupcam.utility.AspectRatio;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKGetPhotoEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.PhotoDetailEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HairDyeEditData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.SendEmailRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UuidResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.DetailAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.DetailAdapter.DetailFeature;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.DetailAdapter.DetailItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.collage.CollagePagerAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.LookImageExporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign.ShareUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign.ShareUtils.ShareContent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign.ShareUtils.ShareContent.ShareContentBuilder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign.ShareUtils.Target;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.BitmapCombiner;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.BitmapCombiner.Orientation;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.CollageDownloadHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationJsCommands;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationShareImageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate;

import org.json.JSONArray;
import org.json.JSONObject;

import widget.dialogs.AlertDialog;

/**
 * The collage and look-detail jobs started in onCreate are cached Completables, so every bridge
 * command that subscribes to them shares one run and sees its result or error without recomputing
 * it.
 */
public class SharePageWebViewActivity extends WebViewerExActivity {

    /** The session under which this page registers its status image ids. */
    private static final UUID SESSION_ID = UUID.randomUUID();

    /**
     * Either the cached collage-building chain or the cached share-image save, chosen once in
     * prepareSources; commands such as setCollage and setProductInfo subscribe to it to wait for
     * images.
     */
    private Completable collageSource;
    /**
     * Cached chain that renders the look-detail bitmap and stores it as consultationImage; it
     * completes only after the JPEG has been written.
     */
    private Completable lookDetailSource;
    /**
     * Built in onCreate before prepareSources, because prepareCollage fills it with templates and
     * most bridge commands read its collage paths; released in onDestroy.
     */
    private CollagePagerAdapter collagePagerAdapter;

    /**
     * Static, so it outlives the activity instance; handleBackPressed fires it once and then
     * clears it, and a later setDismissListener call replaces any listener not yet fired.
     */
    private static DialogInterface.OnDismissListener dismissListener;

    public static void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        SharePageWebViewActivity.dismissListener = dismissListener;
    }

    /**
     * These flags are read from the launching intent in onCreate; each missing extra leaves its
     * flag false.
     */
    private boolean fromCameraFlag;
    private boolean finishAllWhenBackFlag;
    /**
     * Set on the bridge thread when sendMail starts and read in onDestroy to decide whether the
     * exported file may be removed; volatile because the write and the read happen on different
     * threads.
     */
    private volatile boolean photoSentFlag;
    /**
     * Set when the sendMail chain completes; together with photoSentFlag it lets onDestroy delete
     * the export unless a mail send is still pending.
     */
    private volatile boolean imageReadyFlag;
    /**
     * finishedByCameraFlag and backToLauncherFlag are set by bridge commands just before
     * handleBackPressed so that web history is skipped.
     */
    private boolean finishedByCameraFlag;
    private boolean backToLauncherFlag;
    private boolean backTargetFinishFlag;
    private boolean hideTopBarFlag;
    private boolean hairCamModeFlag;
    /**
     * Stays null when the intent lacks it; getEventPrefix then sends nothing.
     */
    private String eventPrefix;

    /**
     * Written on an io thread by the look-detail chain and read by bridge and export code on other
     * threads, hence volatile; null until that chain succeeds.
     */
    private volatile File consultationImage;
    /**
     * The last file produced by an export; onDestroy deletes it and drops it from Exporter's
     * records under the photoSentFlag rule.
     */
    private volatile File exportedImageFile;
    /**
     * Constant direction passed to addTemplates for every batch of collage templates.
     */
    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;

    /**
     * Completes when the collage adapter reports at least one collage, or errors when it reports
     * none; as a subject it replays that end state to any later subscriber, so JSON commands
     * arriving late still run.
     */
    private final CompletableSubject collageReadySubject = CompletableSubject.create();
    /**
     * Completed once look-detail products have been collected, which is before the bitmap capture,
     * or errored if rendering fails.
     */
    private final CompletableSubject detailReadySubject = CompletableSubject.create();

    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.getInstance();
    /**
     * Filled on the main thread during look-detail rendering and read by several bridge commands;
     * the commands that rewrite icons work on copies, so these records stay as collected.
     */
    private final List<ProductInfo> lookDetailProducts = Lists.newArrayList();
    private final ShareImageHolder shareImageHolder = new ShareImageHolder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent, all flags keep their false defaults and eventPrefix stays null.
        Intent intent = getIntent();
        if (intent != null) {
            fromCameraFlag = intent.getBooleanExtra("INTENT_FROM_CAMERA", false);
            finishAllWhenBackFlag = intent.getBooleanExtra("FINISH_ALL_WHEN_BACK", false);
            hideTopBarFlag = intent.getBooleanExtra("HideTopBar", false);
            // This one key comes from a string resource, unlike the literal keys around it.
            backTargetFinishFlag = intent.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false);
            hairCamModeFlag = intent.getBooleanExtra("HairCamMode", false);
            eventPrefix = intent.getStringExtra("EVENT_PREFIX");
        }
        collagePagerAdapter = new CollagePagerAdapter(this);
        // Must follow the adapter creation; it starts both cached jobs together.
        prepareSources();
    }

    @Override
    public void onDestroy() {
        collagePagerAdapter.release();
        // Deleting the look-detail file here means a later render of a new page writes to the same
        // fixed path afresh.
        if (consultationImage != null) {
            FileUtils.deleteRecursively(consultationImage);
        }
        // The exported file is kept only while a mail send has started and not finished:
        // photoSentFlag true with imageReadyFlag false keeps it, and any other combination deletes
        // it.
        if (exportedImageFile != null && (!photoSentFlag || imageReadyFlag)) {
            // Exporter's record is dropped only when the deletion reported success.
            if (FileUtils.deleteRecursively(exportedImageFile)) {
                Exporter.removeFile(exportedImageFile.getAbsolutePath());
            }
        }

        // Schedules the share image for deletion and clears its stored path.
        shareImageHolder.deleteShareImage();
        super.onDestroy();
    }

    private void prepareSources() {
        // The busy indicator stays up until both jobs end, with success or with error, because it
        // is closed in doFinally.
        final BusySession busySession = support.showDefaultBusy();
        this.collageSource = selectCollageSource();
        this.lookDetailSource = prepareLookDetailSource();
        // subscribeOn(io) moves the collage chain off the main thread, while the look-detail chain
        // keeps its own inner subscribeOn(mainThread), which takes precedence for its rendering
        // step. Errors from either job are only logged here; the collage chain also shows its own
        // dialog.
        support.addDisposable(Completable.mergeArray(collageSource, lookDetailSource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> closeBusySession(busySession))
                .subscribe(Functions.EMPTY_ACTION, SharePageWebViewActivity::logPrepareError));
        // Both jobs are cached, so this second subscription joins the same look-detail run rather
        // than starting another one; its outcome is ignored.
        this.addDisposable(lookDetailSource.subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
    }

    private static void closeBusySession(BusySession busySession) throws Exception {
        busySession.close();
    }

    private static void logPrepareError(Throwable throwable) throws Exception {
        Log.debug("SharePageWebViewActivity", "prepare image failed", throwable);
    }

    /**
     * With the share-image setting on, the source saves the camera buffer as one file; otherwise
     * it builds collages from downloaded templates.
     */
    private Completable selectCollageSource() {
        final ConsultationModeUnit.BrandSetting brandSetting = ConsultationModeUnit.getConsultationItem();
        if (hasPrinted(brandSetting)) {
            return shareImageHolder.saveShareImage();
        } else {
            return buildCollageSource();
        }
    }

    /**
     * The steps run in order: register the two image ids, query templates sized for the buffer,
     * hand them to the adapter and wait on collageReadySubject. The defer makes the template query
     * read the buffer only after the ids are set. On any error the no-collage dialog is shown on
     * the main thread, and cache() lets all later subscribers share this single run and its
     * outcome.
     */
    private Completable buildCollageSource() {
        return Completable.fromRunnable((Runnable) SharePageWebViewActivity::fetchStatusCollage)
                .andThen(Single.defer(SharePageWebViewActivity::loadCollageTemplates))
                .flatMapCompletable(this::prepareCollage)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((Consumer<Throwable>) this::showNoCollageDialog)
                .cache();
    }

    private static void fetchStatusCollage() {
        // Registers the fixed ids -10 and -11 under SESSION_ID; -11 is the buffer that is later
        // read for template sizing and for the share image.
        StatusManager.getInstance().setImageIds(ImmutableList.of(-10L, -11L), SESSION_ID);
    }

    /**
     * Shows nothing when the permission check fails; pressing OK goes through the same check
     * before calling handleBackPressed, so the page closes as if Back had been pressed.
     */
    private void showNoCollageDialog(final Throwable error) throws Exception {
        if (PermissionChecker.forActivity(this).pass()) {
            new AlertDialog.Builder(this)
                    .setDefaultStyle().setMessage(R.string.consultation_no_collage)
                    .setPositiveButton(R.string.dialog_Ok, PermissionChecker.guard(PermissionChecker.forActivity(this),
                            (dialog, which) -> dismissNoCollage(dialog, which)))
                    .show();
        }
    }

    /**
     * Both dialog arguments are ignored; only the back handling matters.
     */
    private void dismissNoCollage(final DialogInterface dialogInterface, final int id) {
        handleBackPressed();
    }

    /**
     * Reads buffer -11's size to choose which aspect ratios to query; a missing buffer gives -1
     * for both sides. The two ratios are checked separately, so a size that matches both adds both
     * filters. The builder's query result becomes the template list source.
     */
    private static SingleSource<List<CollageTemplate>> loadCollageTemplates() {
        final CollageDownloadHelper.CollageQueryBuilder collageQueryBuilder = new CollageDownloadHelper.CollageQueryBuilder();
        final ViewBuffer collageViewBuffer = ViewEngine.getInstance().getBuffer(-11L);
        final long photoWidth = collageViewBuffer != null ? collageViewBuffer.getWidth() : -1;
        final long photoHeight = collageViewBuffer != null ? collageViewBuffer.getHeight() : -1;

        if (AspectRatio.RATIO_4_TO_3.matches((int) photoWidth, (int) photoHeight)) {
            collageQueryBuilder.include4To3();
        }

        if (AspectRatio.RATIO_16_TO_9.matches((int) photoWidth, (int) photoHeight)) {
            collageQueryBuilder.include16To9();
        }
        return collageQueryBuilder.build();
    }

    /**
     * The callable runs on the main thread because it builds an adapter and captures it as a
     * bitmap; the file work then moves to an io thread. Success stores the file in
     * consultationImage, and cache() makes later subscribers share the one render.
     */
    private Completable prepareLookDetailSource() {
        return Single
                .fromCallable(this::renderLookDetailBitmap)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .map(new Function<Bitmap, File>() {

                    @Override
                    public File apply(final Bitmap bitmap) throws Exception {
                        // Any earlier file at the fixed path is removed first, so each run writes
                        // a fresh JPEG.
                        final File file = new File(lookDetailPath());
                        if (file.exists()) {
                            file.delete();
                        }

                        // Creates the consultation_look_detail folder when it is missing, before
                        // saving.
                        file.getParentFile().mkdirs();

                        Bitmaps.Saver.JPEG.save(bitmap, file);

                        return file;
                    }

                    private String lookDetailPath() {
                        return DownloadFolderHelper.getDownloadFolder() + "/consultation_look_detail/look_detail.jpg";
                    }
                })
                .doOnSuccess((Consumer<? super File>) this::setConsultationImage)
                .ignoreElement()
                .cache();
    }

    /**
     * Collects products before signalling detailReadySubject, so any subscriber to that subject
     * sees lookDetailProducts already filled. A failure is signalled to the subject and then
     * rethrown, so the Single fails too.
     */
    private Bitmap renderLookDetailBitmap() throws Exception {
        try {
            final DetailAdapter adapter = new DetailAdapter(this, BeautifierHolder.currentEditSnapshot());
            addDetailProducts(adapter);
            detailReadySubject.onComplete();
            return LookImageExporter.captureProductBitmap(this, adapter);
        } catch (Throwable error) {
            detailReadySubject.onError(error);
            throw ExceptionUtils.propagate(error);
        }
    }

    private void setConsultationImage(final File file) throws Exception {
        consultationImage = file;
    }

    private void addDetailProducts(final DetailAdapter adapter) {
        // Only PRODUCT and PRODUCTS rows contribute; rows of other view types are skipped.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final DetailItem item = adapter.getItem(i);
            switch (item.viewType) {
                case PRODUCT:
                case PRODUCTS:
                    final BeautyMode beautyMode = item.feature.getBeautyMode();
                    switch (beautyMode) {
                        case HAIR_DYE:
                            final HairDyeEditData hairDyeEditData = (HairDyeEditData) item.feature.getDataEditItem();
                            // A hair dye look with more than one palette becomes one grouped
                            // record and breaks out of the switch. With one palette or fewer, the
                            // case falls through to default and is added as a single product, like
                            // any other mode.
                            if (hairDyeEditData.getPaletteGuids().size() > 1) {
                                addHairDyeProducts(hairDyeEditData, item);
                                break;
                            }

                        default:
                            addProduct(beautyMode, item);
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * For each recommended item it looks up metadata and the chosen shade, builds a ProductInfo,
     * and sorts it by whether its item guid is among the current config's recommended ids.
     * Example: ids [A] with items whose guids are A and B put A in products and B in mayAlsoLikes.
     * The product name prefers the long name when that is not empty.
     */
    private CollageResult buildCollageResult(final Iterable<RecommendProductsResponse.ProductItem> products, List<String> uriJson) {
        final List<ProductInfo> recommended = new ArrayList<>();
        final List<ProductInfo> mayLike = new ArrayList<>();
        List<String> recommendedSkuGuids = ConsultationModeUnit.AiRecommendHelper.getCurrentConfig().getRecommendedIds();
        for (final RecommendProductsResponse.ProductItem item : products) {
            BeautyMode beautyMode = SkuTemplateUtils.toBeautyMode(item.getType());
            // Metadata is looked up under the mode's feature type, so the item's type string
            // decides which feature the guid is resolved against.
            SkuMetadata skuMetadata = SkuManager2.getInstance().getSkuMetadata(beautyMode.getFeatureType().toString(), item.getItemGuid(), SkuUnit2.getSkuWhiteList());
            SkuMetadata.SkuChoice skuChoice = SkuManager2.getInstance().getSkuChoice(item.getSkuGuid(), item.getItemGuid(), SkuUnit2.isWhiteListed(item.getSkuGuid()));
            ItemSubType itemSubType = ItemSubType.fromName(beautyMode, skuMetadata.getSubType());
            YMKFeatures.EventFeature f = YMKFeatures.getEventFeature(beautyMode, itemSubType);
            ProductInfo info = new ProductInfo(
                    item.getSkuType(),
                    skuChoice != null ? skuChoice.getShadeId() : "",
                    item.getProductIcon(),
                    skuMetadata.getVendor(),
                    !TextUtils.isEmpty(skuMetadata.getLongName()) ? skuMetadata.getLongName() : skuMetadata.getName(),
                    getShadeName(item.getItemGuid(), beautyMode),
                    skuMetadata.getGuid(),
                    skuChoice != null ? skuChoice.getGuid() : "",
                    f.getName(),
                    getProductLink(skuChoice),
                    getCropRule(item.getType()),
                    item.getHexColorCodes()
            );

            // separate to recommended or others
            if (recommendedSkuGuids.contains(item.getItemGuid())) {
                recommended.add(info);
            } else {
                mayLike.add(info);
            }
        }

        return new CollageResult(uriJson, recommended, mayLike);
    }

    /**
     * Eye shadow spans from corner (0,0) to (1,0.7); every other mode spans to (1,0.75). For eye
     * shadow the result is the string (0.0,0.0):(1.0,0.7).
     */
    private String getCropRule(final String type) {
        final BeautyMode beautyMode = SkuTemplateUtils.toBeautyMode(type);
        final Pair<PointF, PointF> cropRule;
        switch (beautyMode) {
            case EYE_SHADOW:
                cropRule = new Pair<>(new PointF(0.0F, 0.0F), new PointF(1.0F, 0.7F));
                break;
            default:
                cropRule = new Pair<>(new PointF(0.0F, 0.0F), new PointF(1.0F, 0.75F));
                break;
        }
        return ProductInfo.formatCropRule(cropRule.first, cropRule.second);
    }

    /**
     * Builds one ProductInfo per palette guid, in palette order, and wraps them in a grouped
     * record whose skuType is the upper-cased hair color label. Index i reads both the palette
     * list and the color list, so getColors() must hold at least as many entries as
     * getPaletteGuids().
     */
    private void addHairDyeProducts(final HairDyeEditData hairDyeEditData, final DetailItem item) {
        final List<ProductInfo> products = new ArrayList<>();
        for (int i = 0; i < hairDyeEditData.getPaletteGuids().size(); i++) {
            final String skuGuid = hairDyeEditData.getPaletteGuids().get(i);
            final SkuMetadata skuMetadata = SkuManager2.getInstance().getSkuMetadata(BeautyMode.HAIR_DYE.getFeatureType().toString(), skuGuid, SkuUnit2.getSkuWhiteList());
            // The palette wrapper supplies the item guid that is used to look up the shade choice.
            final SkuMetadata.SkuChoice skuChoice = SkuManager2.getInstance().getSkuChoice(skuMetadata.getGuid(), new SkuUnit2.Palette(skuMetadata, skuGuid).getGuid(), SkuUnit2.isWhiteListed(skuMetadata.getGuid()));
            // Every sub-product shares the same gradient points, taken from the row's feature.
            Pair<PointF, PointF> cropRatios = item.feature.getGradientPoints();
            final ProductInfo info = new ProductInfo(
                    null,
                    skuChoice != null ? skuChoice.getShadeId() : "",
                    SkuManager2.getInstance().getSkuThumbnailPath(skuMetadata.getGuid(), SkuUnit2.isWhiteListed(skuMetadata.getGuid())),
                    skuMetadata.getVendor(),
                    !TextUtils.isEmpty(skuMetadata.getLongName()) ? skuMetadata.getLongName() : skuMetadata.getName(),
                    getShadeName(skuGuid, BeautyMode.HAIR_DYE),
                    skuMetadata.getGuid(),
                    skuChoice != null ? skuChoice.getGuid() : "",
                    BeautyMode.HAIR_DYE.getEventFeature().getName(),
                    getProductLink(skuChoice),
                    ProductInfo.formatCropRule(cropRatios.first, cropRatios.second),
                    Collections.singletonList(String.format("%06X", 0xFFFFFF & hairDyeEditData.getColors().get(i).getColor()))
            );

            products.add(info);
        }

        final ProductInfo hairDye = new ProductInfo(
                getString(R.string.beautifier_hair_color).toUpperCase(Locale.US),
                products
        );

        lookDetailProducts.add(hairDye);
    }

    /**
     * Returns an empty string when the effect id has no palette; otherwise it returns the SKU item
     * name. For modes other than eye shadow, an empty item name falls back to the palette's own
     * name.
     */
    public static String getShadeName(final String effectId, final BeautyMode beautyMode) {
        final YMKPrimitiveData.ColorSample colorSample = PanelDataCenter.getPalette(effectId);
        if (colorSample == null) {
            return "";
        }

        final String shadeName = SkuManager2.getInstance().getItemName(colorSample.getSkuGuid(), colorSample.getGuid(), SkuUnit2.isWhiteListed(colorSample.getSkuGuid()));

        if (TextUtils.isEmpty(shadeName)) {
            switch (beautyMode) {
                case EYE_SHADOW:
                    return SkuManager2.getInstance().getItemName(colorSample.getSkuGuid(), colorSample.getGuid(), SkuUnit2.isWhiteListed(colorSample.getSkuGuid()));

                default:
                    return colorSample.getName();
            }
        } else {
            return shadeName;
        }
    }

    /**
     * A null choice gives an empty string. If the action URI carries a non-empty RedirectUrl query
     * parameter, that parameter's value is turned into an action URL; otherwise the URI string is
     * returned unchanged.
     */
    public static String getProductLink(final SkuMetadata.SkuChoice skuChoice) {
        String productLink = skuChoice != null ? skuChoice.getActionUri().toString() : "";
        if (TextUtils.isEmpty(productLink)) {
            productLink = "";
        } else {
            if (!TextUtils.isEmpty(Uri.parse(productLink).getQueryParameter("RedirectUrl"))) {
                productLink = ActionUrlHelper.toActionUrl(Uri.parse(productLink).getQueryParameter("RedirectUrl"));
            }
        }
        return productLink;
    }

    /**
     * Takes every field from the row's feature rather than from SKU metadata lookups, and leaves
     * hexColorCodes null.
     */
    private void addProduct(final BeautyMode beautyMode, final DetailItem item) {
        final SkuMetadata skuMetadata = item.feature.getSkuMetadata();
        final SkuMetadata.SkuChoice skuChoice = item.feature.getSkuDetail();
        final Pair<PointF, PointF> cropRatios = item.feature.getGradientPoints();
        final ProductInfo info = new ProductInfo(
                item.feature.getSkuType(),
                skuChoice != null ? skuChoice.getShadeId() : "",
                item.feature.getProductIcon(),
                item.feature.getSkuId(),
                item.feature.getSkuName(),
                item.feature.getLabel(),
                skuMetadata.getGuid(),
                skuChoice != null ? skuChoice.getGuid() : "",
                beautyMode.getEventFeature().getName(),
                getProductLink(skuChoice),
                ProductInfo.formatCropRule(cropRatios.first, cropRatios.second),
                null
        );

        lookDetailProducts.add(info);
    }

    /**
     * Registers the ready listener before adding templates, so a ready callback raised during
     * addTemplates reaches it; then returns the subject that notifyCollageReady ends.
     */
    private CompletableSource prepareCollage(final List<CollageTemplate> collageTemplates) {
        collagePagerAdapter.setOnCollageReadyListener(this::notifyCollageReady);
        final DataEditCenter editSnapshot = BeautifierHolder.currentEditSnapshot();

        // Full templates are used when the quick-launch full-collage flag and collage mode are
        // both on, or when the current edit snapshot says so.
        boolean fullTemplateFlag = ( QuickLaunchFlags.isFullCollage() && ConsultationModeUnit.isCollageMode() )
            || editSnapshot.isFullTemplate();
        collagePagerAdapter.addTemplates(addDirection, collageTemplates, fullTemplateFlag);
        return collageReadySubject;
    }

    /**
     * If the permission check fails, the subject gets no signal and collage waiters stay pending.
     * An empty adapter errors the subject, which reaches buildCollageSource's doOnError and shows
     * the no-collage dialog.
     */
    private void notifyCollageReady() {
        if (!PermissionChecker.forActivity(this).pass()) {
            return;
        }
        if (collagePagerAdapter.getCount() > 0) {
            collageReadySubject.onComplete();
        } else {
            collageReadySubject.onError(new RuntimeException("collagePagerAdapter return empty collage"));
        }
    }

    /**
     * Order matters. The one-shot dismiss listener fires first. The web view then goes back in its
     * own history unless a camera or launcher exit was requested. Otherwise the web view is
     * blanked and the activity leaves by the first matching flag, in this order: launcher, plain
     * finish, camera, then the parent handler.
     */
    @Override
    protected boolean handleBackPressed() {
        if (dismissListener != null) {
            // Passes null as the dialog, so the listener cannot use that argument.
            dismissListener.onDismiss(null);
            SharePageWebViewActivity.dismissListener = null;
        }
        if (webView != null) {
            if (webView.canGoBack() &&
                    !finishedByCameraFlag &&
                    !backToLauncherFlag ) {
                // Returning true after goBack keeps the activity open on the previous web page.
                webView.goBack();
                return true;
            } else {
                // Wipes the page before leaving, so nothing of it stays shown in the web view.
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearView();
                webView.loadUrl("about:blank");
            }
        }

        // This branch does not return, so the launcher, finish and camera checks below still run
        // after it.
        if (finishAllWhenBackFlag) {
            Globals.finishAllActivities();
        }
        if (backToLauncherFlag) {
            // NEW_TASK together with CLEAR_TASK starts the launcher in a fresh task and removes
            // the activities beneath it.
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return true;
        } else if (backTargetFinishFlag) {
            finish();
            return true;
        }

        if (fromCameraFlag) {
            final Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The hair camera mode is carried back to the camera only when it was set.
            if (hairCamModeFlag) {
                intent.putExtra("HairCamMode", true);
            }
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    @Override
    protected JsBridge createJsBridge(WebView webView) {
        return new ShareJsBridge(this, webView);
    }

    @Override
    protected boolean isTopBarHidden(Uri uri) {
        // The intent extra forces the top bar hidden; otherwise the parent's per-URI rule decides.
        return hideTopBarFlag || super.isTopBarHidden(uri);
    }

    @Override
    protected String getWebTag() {
        return "SharePageWebViewActivity";
    }

    // Whether the brand setting shares the single saved image instead of the collages.
    private boolean hasPrinted(final ConsultationModeUnit.BrandSetting brandSetting) {
        return brandSetting.isShareImageEnabled();
    }

    /**
     * Dispatches page commands by case-insensitive name, and unknown names go to the parent
     * bridge; replies go back through runJsCommand. exportCache keeps one cached export per photo
     * number, so repeated share, upload and mail requests for the same photo reuse one file.
     */
    private class ShareJsBridge extends DefaultJsBridge {

        /**
         * Keyed by photo number and guarded by the synchronized cachedExport and
         * removeCachedExport methods.
         */
        private final SparseArray<Single<File>> exportCache = new SparseArray<>();

        ShareJsBridge(final Activity activity, final WebView webView) {
            super(activity, webView);
        }

        /**
         * JavascriptInterface methods are called on a WebView background thread, not the main
         * thread, which is why UI work such as leaving the page is posted with runOnUiThread.
         */
        @JavascriptInterface
        @Override
        public void action(final String command, final String params) {
            Log.debug("SharePageWebViewActivity", "action command " + command + " params " + params);
            if ("setCollage".equalsIgnoreCase(command)) {
                setCollage(params);
            } else if ("setAllCollage".equalsIgnoreCase(command)) {
                setAllCollage(params);
            } else if ("setLookDetail".equalsIgnoreCase(command)) {
                setLookDetail(params);
            } else if ("backToCamera".equalsIgnoreCase(command)) {
                backToCamera();
            } else if ("shareTo".equalsIgnoreCase(command)) {
                shareTo(params);
            } else if ("uploadCollage".equalsIgnoreCase(command)) {
                uploadCollage(params);
            } else if ("sendMail".equalsIgnoreCase(command)) {
                sendMail(params);
            } else if ("print".equalsIgnoreCase(command)) {
                print(params);
            } else if ("backToLauncher".equalsIgnoreCase(command)) {
                backToLauncher();
            } else if ("isEU".equalsIgnoreCase(command)) {
                isEU(params);
            } else if ("setLookDetailWithJSON".equalsIgnoreCase(command)) {
                setLookDetailWithJSON();
            } else if ("setProductInfo".equalsIgnoreCase(command)) {
                setProductInfo();
            } else if ("sendMailForWebGetPhoto".equalsIgnoreCase(command)) {
                sendMailForWebGetPhoto(params);
            } else if ("showWebPageQRCode".equalsIgnoreCase(command)) {
                showWebPageQRCode(params);
            } else if ("returnAIPage".equalsIgnoreCase(command)) {
                returnAIPage();
            } else if ("getEventPrefix".equalsIgnoreCase(command)) {
                getEventPrefix();
            } else if ("genericSendMail".equalsIgnoreCase(command)) {
                genericSendMail(params);
            } else if ("setLookDetailWithJSONOnline".equalsIgnoreCase(command)) {
                setLookDetailWithJSONOnline();
            } else if ("setAllCollageOnline".equalsIgnoreCase(command)) {
                setAllCollageOnline(params);
            } else {
                super.action(command, params);
            }
        }

        /**
         * Picks the collage path for the requested index and mails it together with the collected
         * products; an empty path ends silently. A successful send also records a photo detail
         * event, and errors are dropped by the empty observer.
         */
        private void genericSendMail(final String params) {
            ConsultationShareImageUnit.ShareParams p = gson.fromJson(params, ConsultationShareImageUnit.ShareParams.class);
            String path = collagePagerAdapter.getCollagePath(p.getPhotoIndex());
            if (StringUtils.isEmpty(path)) {
                return;
            }
            shareImageUnit.shareByEmail(p, path, lookDetailProducts)
                    .doOnSuccess((Consumer<? super SendEmailRequest.EmailParams>) SharePageWebViewActivity.ShareJsBridge::sendPhotoEvent)
                    .subscribe(RxObservers.empty());
        }

        private static void sendPhotoEvent(final SendEmailRequest.EmailParams emailParams) throws Exception {
            new PhotoDetailEvent.PhotoDetailBuilder(emailParams.email, emailParams.photoUrl).send();
        }

        /**
         * Sends nothing when the intent had no EVENT_PREFIX, so the page gets no reply in that
         * case.
         */
        private void getEventPrefix() {
            if (!TextUtils.isEmpty(eventPrefix)) {
                runJsCommand(this::loadEventPrefix);
            }
        }

        private Command loadEventPrefix() throws Exception {
            return ConsultationJsCommands.setEventPrefix(eventPrefix);
        }

        /**
         * Waits for the collage source; if that source fails, the empty error consumer leaves the
         * page with no reply.
         */
        private void setCollage(final String params) {
            final PhotoTargetRequest request = gson.fromJson(params, PhotoTargetRequest.class);
            support.addDisposable(collageSource
                    .subscribe(() -> applyCollage(request), Functions.emptyConsumer()));
        }

        /**
         * In share-image mode every photo number maps to the one saved image; otherwise the image
         * is the adapter's collage at that index. An empty path sends nothing.
         */
        private void applyCollage(final PhotoTargetRequest request) throws Exception {
            final String imagePath;
            if (!hasPrinted(ConsultationModeUnit.getConsultationItem())) {
                imagePath = collagePagerAdapter.getCollagePath(request.photoNumber);
            } else {
                final String sharedImagePath = shareImageHolder.getSharedImagePath();
                imagePath = sharedImagePath;
            }
            if (!TextUtils.isEmpty(imagePath)) {
                runJsCommand(() -> showCollageCard(request, imagePath));
            }
        }

        private Command showCollageCard(final PhotoTargetRequest request, final String imagePath) throws Exception {
            String guid = getPhotoGuid(request.photoNumber);
            if (!TextUtils.isEmpty(guid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_SHOW).setGuid(guid).send();
            }
            return ConsultationJsCommands.setImage("file://" + imagePath, request.targetId);
        }

        private void setAllCollage(final String params) {
            final TargetIdRequest request = gson.fromJson(params, TargetIdRequest.class);
            support.addDisposable(collageSource
                    .subscribe(() -> applyAllCollage(request), Functions.emptyConsumer()));
        }

        private void applyAllCollage(final TargetIdRequest request) throws Exception {
            final String collageListJson;
            if (!hasPrinted(ConsultationModeUnit.getConsultationItem())) {
                collageListJson = UrlListPayload.toJson(collagePagerAdapter, gson);
            } else {
                final String sharedImagePath = shareImageHolder.getSharedImagePath();
                if (StringUtils.isEmpty(sharedImagePath)) {
                    // Throws inside the subscribe action, so no JS command is sent for an empty
                    // share-image path.
                    throw new IllegalArgumentException("image path is empty");
                }
                collageListJson = UrlListPayload.toJson(shareImageHolder.getSharedImagePath(), gson);
            }
            if (!StringUtils.isEmpty(collageListJson)) {
                runJsCommand(() -> buildAllCollageResult(collageListJson, request));
            }
        }

        private static Command buildAllCollageResult(final String collageListJson, final TargetIdRequest request) throws Exception {
            return ConsultationJsCommands.setAllCollage(collageListJson, request.targetId);
        }

        /**
         * Waits for images, uploads every collage file (or the share image) and replies with the
         * returned URLs; any failure in this chain sends the failure command instead.
         * subscribeOn(io) keeps the blocking fromFuture wait off the bridge thread.
         */
        private void setAllCollageOnline(final String params) {
            final TargetIdRequest request = gson.fromJson(params, TargetIdRequest.class);

            support.addDisposable(collageSource
                    .andThen(Single.defer(this::loadCollageUrls))
                    .doOnSuccess((Consumer<? super List<String>>) urls -> applyAllCollageOnline(request, urls))
                    .subscribeOn(Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), (Consumer<Throwable>) this::onAllCollageOnlineError));
        }

        /**
         * Single.fromFuture blocks its subscribing thread until every upload has settled.
         */
        private SingleSource<List<String>> loadCollageUrls() throws Exception {
            Collection<String> paths = new ArrayList<>();
            if (!hasPrinted(ConsultationModeUnit.getConsultationItem())) {
                for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                    paths.add(collagePagerAdapter.getCollagePath(i));
                }
            } else {
                paths.add(shareImageHolder.getSharedImagePath());
            }
            return Single.fromFuture(loadProductIcons(paths));
        }

        /**
         * Failed uploads come back as null and UrlListPayload skips empty URLs, so the reply lists
         * only successful uploads.
         */
        private void applyAllCollageOnline(final TargetIdRequest request, final List<String> urls) throws Exception {
            final String collageListJson;
            collageListJson = UrlListPayload.toJson(urls, gson);
            runJsCommand(() -> buildAllCollageOnlineResult(collageListJson, request));
        }

        private static Command buildAllCollageOnlineResult(final String collageListJson, final TargetIdRequest request) throws Exception {
            return ConsultationJsCommands.setAllCollageOnline(collageListJson, request.targetId);
        }

        private void onAllCollageOnlineError(final Throwable error) throws Exception {
            runJsCommand(ConsultationJsCommands::setAllCollageOnlineFailure);
        }

        /**
         * Waits for the look-detail file and then sends its path; a failed render sends nothing.
         */
        private void setLookDetail(final String params) {
            final TargetIdRequest request = gson.fromJson(params, TargetIdRequest.class);
            addDisposable(lookDetailSource
                    .subscribe(() -> applyLookDetail(request), Functions.emptyConsumer()));
        }

        private void applyLookDetail(final TargetIdRequest request) throws Exception {
            runJsCommand(() -> buildLookDetailResult(request));
        }

        private Command buildLookDetailResult(final TargetIdRequest request) throws Exception {
            return ConsultationJsCommands.setImage(consultationImage.getAbsolutePath(), request.targetId);
        }

        private void backToCamera() {
            // Posted to the main thread because the bridge runs on another thread.
            AppContext.runOnUiThread(this::finishWithCamera);
        }

        private void finishWithCamera() {
            // The flag only stops handleBackPressed from stepping back in web history; where the
            // page goes next still depends on the intent flags.
            finishedByCameraFlag = true;
            handleBackPressed();
        }

        private void backToLauncher() {
            AppContext.runOnUiThread(this::finishToLauncher);
        }

        private void finishToLauncher() {
            // backToLauncherFlag both skips web history and makes handleBackPressed start the
            // launcher in a new task.
            backToLauncherFlag = true;
            handleBackPressed();
        }

        /**
         * Logs a share event when the photo has a guid. A media name that is not in the map gives
         * no target, and then nothing is shared.
         */
        private void shareTo(final String params) {
            final ShareTargetRequest request = gson.fromJson(params, ShareTargetRequest.class);
            final Target target = request.getTarget();
            String guid = getPhotoGuid(request.photoNumber);
            if (!TextUtils.isEmpty(guid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).setOperation(YMKGetPhotoEvent.Operation.SHARE).setGuid(guid).setTargetMedia(request.targetMedia).send();
            }
            if (target != null) {
                // Posted to the main thread because shareImage shows a busy indicator.
                AppContext.runOnUiThread(() -> shareImage(request, target));
            }
        }

        /**
         * Exports the photo to the default output location, or reuses its cached export, then
         * opens the share flow on the main thread. Export errors show a generic error dialog, and
         * the busy indicator closes in doFinally on both paths.
         */
        private void shareImage(final ShareTargetRequest request, final Target target) {
            final BusySession busySession = support.showDefaultBusy();
            support.addDisposable(
                    cachedExport(request.photoNumber, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally(busySession::close)
                .subscribe((Consumer<? super File>) file -> launchShare(target, file),
                        (Consumer<Throwable>) this::onExportError));
        }

        private void launchShare(final Target target, final File file) throws Exception {
            final ShareContentBuilder builder = new ShareContentBuilder().setImageUri(Uri.fromFile(file)).setTarget(target);

            // Email shares add the brand's feature link as the subject and its feature title as
            // the body; other targets carry only the image and the target.
            if (Target.EMAIL == target) {
                builder.setSubject(ConsultationModeUnit.getConsultationItem().getFeatureLink()).setBody(ConsultationModeUnit.getConsultationItem().getFeatureTitle());
            }

            final ShareContent content = builder.build();
            ShareUtils.share(SharePageWebViewActivity.this, content);
        }

        private void onExportError(final Throwable error) throws Exception {
            Log.debug("SharePageWebViewActivity", "export image failed", error);
            new AlertDialog.Builder(SharePageWebViewActivity.this).setMessage(R.string.more_error).show();
        }

        /**
         * An empty brand setting fails at once and is not cached. Otherwise the first call for a
         * photo number creates the export with the given output file. Later calls return that
         * cached Single whatever file they pass, so share, upload and mail of one photo share one
         * export. A failed export removes its entry, letting the next call try again.
         */
        private synchronized Single<File> cachedExport(final int photoNumber, final File file) {
            final ConsultationModeUnit.BrandSetting brandSetting = ConsultationModeUnit.getConsultationItem();
            if (ConsultationModeUnit.isBrandSettingEmpty(brandSetting)) {
                return Single.error(new RuntimeException("brand setting is empty!"));
            }

            Single<File> source = exportCache.get(photoNumber);
            if (source == null) {
                source = createExport(photoNumber, brandSetting, file);
                exportCache.append(photoNumber, source);
            }
            return source;
        }

        private synchronized void removeCachedExport(final int photoNumber) {
            exportCache.remove(photoNumber);
        }

        /**
         * defer postpones all file and bitmap work until subscription, cache() lets concurrent
         * subscribers share one run, and the success hook records the file for onDestroy.
         */
        private Single<File> createExport(final int photoNumber, final ConsultationModeUnit.BrandSetting brandSetting, final File output) {
            return
                 Single.defer((Callable<SingleSource<? extends File>>) () -> exportCollage(brandSetting, photoNumber, output))
                .doOnSuccess((Consumer<? super File>) this::setExportedFile)
                .doOnError(throwable -> clearCachedExport(photoNumber, throwable))
                .cache();
        }

        /**
         * Reads the collage or share image from disk and sets the orientation from the brand. It
         * adds the logo when the brand has one and a logo path is set, and adds the look-detail
         * image when that is enabled and already rendered. The combined bitmap is then written as
         * a JPEG. An empty input path fails the Single.
         */
        private SingleSource<File> exportCollage(final ConsultationModeUnit.BrandSetting brandSetting, final int photoNumber, final File output) throws Exception {
            final String inputImagePath;
            if (!hasPrinted(brandSetting)) {
                final String collageImagePath = collagePagerAdapter.getCollagePath(photoNumber);
                inputImagePath = collageImagePath;
            } else {
                final String sharedImagePath = shareImageHolder.getSharedImagePath();
                inputImagePath = sharedImagePath;
            }
            if (TextUtils.isEmpty(inputImagePath)) {
                return Single.error(new RuntimeException("collage image path is empty"));
            }

            final BitmapCombiner.Builder builder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(inputImagePath))
                    .setOrientation(brandSetting.isPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
            if (brandSetting.hasLogo()) {
                String logoPath = QuickLaunchFlags.getLogoPath();
                if (!TextUtils.isEmpty(logoPath)){
                    builder.setLogo(BitmapFactory.decodeFile(logoPath));
                }
            }
            // If the look-detail render has not finished, consultationImage is still null and the
            // export goes on without it.
            if (brandSetting.isLookDetailEnabled() && consultationImage != null) {
                builder.setLookImage(BitmapFactory.decodeFile(consultationImage.getAbsolutePath()));
            }

            return builder
                    .build()
                    .combine()
                    .map(bitmap -> SharePageWebViewActivity.ShareJsBridge.saveExportBitmap(output, bitmap));
        }

        /**
         * With no output file, it asks Exporter for the save folder, checks or creates that folder
         * unless the check is skipped, and takes a new file path there; a failed folder check
         * aborts with an exception. The bitmap is then written as a JPEG to the chosen file.
         */
        private static File saveExportBitmap(File output, Bitmap bitmap) throws Exception {
            if (output == null) {
                final String outputDirPath = Exporter.getSaveFolder();
                final File outputDir = new File(outputDirPath);
                if (!Exporter.skipSaveFolderCheck() && !Exporter.checkSaveFolder((SettableFuture) null, outputDir)) {
                    throw new RuntimeException("Create out put folder failed");
                }

                final String outputPath = Exporter.getNewFilePath();
                output = new File(outputPath);
            }

            Log.debug("SharePageWebViewActivity", "save upload image at: " + output);

            Bitmaps.Saver.JPEG.save(bitmap, output);
            return output;
        }

        private void setExportedFile(final File file) throws Exception {
            exportedImageFile = file;
        }

        /**
         * Removing the entry on error lets the next request build a new export instead of
         * replaying the cached failure.
         */
        private void clearCachedExport(final int photoNumber, @SuppressWarnings("UnusedParameters") final Throwable throwable) throws Exception {
            removeCachedExport(photoNumber);
        }

        /**
         * Exports into a fresh download-folder file, which is used only if no export for this
         * photo is cached yet. It then uploads the file and sends the returned URL for a QR code;
         * any failure sends the failure command for the target.
         */
        private void uploadCollage(final String params) {
            final PhotoTargetRequest request = gson.fromJson(params, PhotoTargetRequest.class);
            support.addDisposable(
                    cachedExport(request.photoNumber, createExportFile())
                            .flatMap(shareImageUnit::upload)
                            .subscribe((Consumer<? super Uri>) url -> onUploadSuccess(request, url),
                                    (Consumer<Throwable>) error -> onUploadFailure(request, error)));
        }

        private void onUploadSuccess(final PhotoTargetRequest request, final Uri url) throws Exception {
            runJsCommand(() -> buildUploadResult(url, request));
        }

        private Command buildUploadResult(final Uri url, final PhotoTargetRequest request) throws Exception {
            Log.debug("SharePageWebViewActivity", "uploadCollage success url=" + url + ", photo number=" + request.photoNumber);
            // The QR-show event is skipped in hair camera mode.
            if (!hairCamModeFlag) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.QRCODE_SHOW)
                    .setOperation(YMKGetPhotoEvent.Operation.QRCODE_SHOW)
                    .setGuid(getPhotoGuid(request.photoNumber))
                    .send();
            }

            return ConsultationJsCommands.showQRCodeAlt(url.toString(), request.targetId);
        }

        private void onUploadFailure(final PhotoTargetRequest request, final Throwable error) throws Exception {
            Log.debug("SharePageWebViewActivity", "uploadCollage success failed", error);
            runJsCommand(() -> buildUploadFailureResult(request));
        }

        private static Command buildUploadFailureResult(final PhotoTargetRequest request) throws Exception {
            return ConsultationJsCommands.failure(request.targetId);
        }

        /**
         * Marks the photo as sent before anything runs, so onDestroy keeps the export until
         * markImageReady. After exporting, it logs a card-used event, builds product JSON from a
         * fresh DetailAdapter, mails the file and records a photo detail event. Errors are
         * swallowed, leaving imageReadyFlag false.
         */
        private void sendMail(final String params) {
            photoSentFlag = true;
            final EmailShareRequest request = gson.fromJson(params, EmailShareRequest.class);
            support.addDisposable(
                cachedExport(request.photoNumber, createExportFile())
                .flatMapCompletable(new Function<File, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final File file) throws Exception {
                        final String guid = getPhotoGuid(request.photoNumber);
                        if (!TextUtils.isEmpty(guid)) {
                            new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).setGuid(guid).setOperation(YMKGetPhotoEvent.Operation.SEND).send();
                        }
                        return buildProductsObservable()
                            .flatMap(array -> sendEmailRequest(file, request, array))
                            .doOnSuccess((Consumer<? super SendEmailRequest.EmailParams>) emailParams -> sendPhotoEvent(emailParams))
                            .ignoreElement();
                    }

                    private SingleSource<SendEmailRequest.EmailParams> sendEmailRequest(final File file, final EmailShareRequest request, final JSONArray products) throws Exception {
                        return shareImageUnit.sendEmail(file, request.email, products, request.receiveFlag);
                    }

                    private static void sendPhotoEvent(final SendEmailRequest.EmailParams emailParams) throws Exception {
                        new PhotoDetailEvent.PhotoDetailBuilder(emailParams.email, emailParams.photoUrl).send();
                    }

                    private Single<JSONArray> buildProductsObservable() {
                        return Single.fromCallable(this::buildProductsJson);
                    }

                    // Only PRODUCT rows count, and only when the adapter has a product section;
                    // objects that ended up with no keys are left out. Example: a row whose SKU
                    // name and label are both null and that has no link gives {} and is skipped,
                    // since put with a null value stores nothing.
                    private JSONArray buildProductsJson() throws Exception {
                        final JSONArray array = new JSONArray();
                        final DetailAdapter adapter = new DetailAdapter(SharePageWebViewActivity.this, BeautifierHolder.currentEditSnapshot());
                        if (adapter.hasProductSection()) {
                            for (int i = 0; i < adapter.getItemCount(); i++) {
                                final DetailItem item = adapter.getItem(i);
                                if (item.viewType != DetailAdapter.ViewType.PRODUCT) {
                                    continue;
                                }
                                if (buildProductInfo(item.feature).length() > 0) {
                                    array.put(buildProductInfo(item.feature));
                                }
                            }
                        }

                        return array;
                    }

                    // Link preference is the action URL, then the more-info URL, then the buy URL,
                    // each taken only when present and non-empty. A link whose host equals the
                    // redirect host resource is replaced by its RedirectUrl parameter. The link is
                    // URL-encoded as UTF-8, so a space becomes +. Any exception is logged and the
                    // object built so far is returned.
                    private JSONObject buildProductInfo(final DetailFeature feature) {
                        JSONObject productInfo = new JSONObject();
                        try {
                            productInfo.put("product", feature.getSkuName());
                            productInfo.put("shade", feature.getLabel());

                            SkuUnit2.SkuItem<?> item = feature.getSkuItem();

                            String skuUrl = "";
                            if (item.hasActionUrl() && isValidUri(item.getActionUrl())) {
                                skuUrl = item.getActionUrl().toString();
                            } else if (item.hasMoreInfoUrl() && isValidUri(item.getMoreInfoUri())) {
                                skuUrl = item.getMoreInfoUri().toString();
                            } else if (item.hasBuyUrl() && isValidUri(item.getPurchaseUrl())) {
                                skuUrl = item.getPurchaseUrl().toString();
                            }
                            if (!TextUtils.isEmpty(skuUrl)) {
                                Uri uri = Uri.parse(skuUrl);
                                String host = uri.getHost();
                                if (SharePageWebViewActivity.this.getString(R.string.host_redirect).equals(host)) {
                                    skuUrl = uri.getQueryParameter("RedirectUrl");
                                }

                                productInfo.put("link", URLEncoder.encode(skuUrl, "UTF-8"));
                            }
                        } catch (Throwable e) {
                            Log.error("SharePageWebViewActivity", "createSkuInfo exception", e);
                        }

                        return productInfo;
                    }

                    // Treats null and empty-string URIs alike as missing.
                    private boolean isValidUri(URI uri) {
                        return uri != null && !uri.toString().isEmpty();
                    }
                })
                .subscribe(() -> markImageReady(), Functions.emptyConsumer()));
        }

        private void markImageReady() throws Exception {
            // Lets onDestroy delete the export now that the mail chain has finished.
            imageReadyFlag = true;
        }

        /**
         * Uses System.nanoTime() as a folder name, so each call gets its own directory while the
         * file name stays look_detail.jpg; the folder is created here.
         */
        private File createExportFile() {
            final String outputPath = DownloadFolderHelper.getDownloadFolder() + "/consultation_share_image/" + System.nanoTime() + "/look_detail.jpg";
            final File output = new File(outputPath);
            output.getParentFile().mkdirs();
            return output;
        }

        /**
         * Logs a print event when the photo has a guid. It then builds the print bitmap on an io
         * thread and hands it to the system print helper on the main thread; errors are dropped.
         */
        private void print(final String params) {
            final PhotoTargetRequest request = gson.fromJson(params, PhotoTargetRequest.class);
            final String guid = getPhotoGuid(request.photoNumber);
            if (!TextUtils.isEmpty(guid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).setGuid(guid).setOperation(YMKGetPhotoEvent.Operation.PRINT).send();
            }
            addDisposable(createPrintObservable(request.photoNumber, ConsultationModeUnit.getConsultationItem())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(SharePageWebViewActivity.ShareJsBridge.this::printBitmapSource)
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
        }

        private CompletableSource printBitmapSource(final Bitmap bitmap) throws Exception {
            return Completable.fromRunnable((Runnable) () -> printBitmap(bitmap));
        }

        /**
         * Prints in monochrome, and only when the bitmap is valid.
         */
        private void printBitmap(final Bitmap bitmap) {
            final PrintHelper photoPrinter = new PrintHelper(SharePageWebViewActivity.this);
            photoPrinter.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
            if (BitmapUtils.isValid(bitmap)) {
                photoPrinter.printBitmap("Glam Studio " + " Collage", bitmap);
            }
        }

        /**
         * defer makes the file decoding run on the subscribing io thread rather than when this
         * method is called.
         */
        private Single<Bitmap> createPrintObservable(final int photoNumber, final ConsultationModeUnit.BrandSetting brandSetting) {
            return
                 Single.defer((Callable<SingleSource<? extends Bitmap>>) () -> combineBitmaps(photoNumber, brandSetting));
        }

        /**
         * Always prints the adapter's collage, in share-image mode too, and fails when that path
         * is empty. A brand print size, when set, is passed to the combiner, together with the
         * print background color.
         */
        private SingleSource<Bitmap> combineBitmaps(final int photoNumber, final ConsultationModeUnit.BrandSetting brandSetting) throws Exception {
            final String imagePath = collagePagerAdapter.getCollagePath(photoNumber);
            if (TextUtils.isEmpty(imagePath)) {
                return Single.error(new RuntimeException("collage image path is empty"));
            }

            final BitmapCombiner.Builder builder;
            if (brandSetting.hasPrintSize()) {
                builder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(imagePath), brandSetting.getPrintWidth(), brandSetting.getPrintHeight());
            } else {
                builder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(imagePath));
            }
            builder.setOrientation(brandSetting.isPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE)
                    .setBackgroundColor(brandSetting.getPrintBackgroundColor());
            if (brandSetting.hasLogo()) {
                String logoPath = QuickLaunchFlags.getLogoPath();
                if (! TextUtils.isEmpty(logoPath)) {
                    builder.setLogo(BitmapFactory.decodeFile(logoPath));
                }
            }
            if (brandSetting.isLookDetailEnabled() && consultationImage != null) {
                builder.setLookImage(BitmapFactory.decodeFile(consultationImage.getAbsolutePath()));
            }

            return builder
                    .build()
                    .combine();
        }

        /**
         * Returns an empty string when the brand has no photo guids or the index is past the end.
         * For example, two guids and photo number 2 give an empty string, so no event is sent.
         */
        private String getPhotoGuid(final int photoNumber) {
            List<String> guidList = ConsultationModeUnit.getConsultationItem().getPhotoGuids();
            if (CollectionUtils.isEmpty(guidList) || (photoNumber >= guidList.size())) {
                return "";
            }
            return guidList.get(photoNumber);
        }

        /**
         * Uses the app locale when it is set, otherwise the system locale, and reports whether
         * that locale's country code is in the EU list.
         */
        private void isEU(final String params) {
            final TargetIdRequest request = gson.fromJson(params, TargetIdRequest.class);
            runJsCommand(() -> fetchCountryCode(request));
        }

        private static Command fetchCountryCode(TargetIdRequest request) throws Exception {
            final Locale locale = DateUtils2.getAppLocale();
            final Locale finalLocale = locale == null ? DateUtils2.getSystemLocale() : locale;
            final String countryCode = finalLocale.getCountry();
            return ConsultationJsCommands.isEU(request.targetId, EuCountry.isEU(countryCode));
        }

        /**
         * mergeArray completes only after both the collage subject and the detail subject
         * complete, and errors if either fails, in which case nothing is sent.
         */
        private void setLookDetailWithJSON() {
            addDisposable(Completable.mergeArray(collageReadySubject, detailReadySubject)
                    .doOnComplete(SharePageWebViewActivity.ShareJsBridge.this::applyLookDetailWithJson)
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
        }

        private void applyLookDetailWithJson() throws Exception {
            runJsCommand(this::buildLookDetailJson);
        }

        /**
         * Sends each collage item's source URL with the original product records; the payload adds
         * the brand and store fields itself.
         */
        private Command buildLookDetailJson() throws Exception {

            List<String> uris = Lists.newArrayList();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                uris.add(collagePagerAdapter.getItem(i).sourceUrl);
            }

            final CollageSharePayload payload = new CollageSharePayload(uris, lookDetailProducts);
            return ConsultationJsCommands.setLookDetail(gson.toJson(payload));
        }

        /**
         * After both subjects complete, it uploads every product icon file and sends the products
         * with the uploaded icon URLs; any failure sends the online failure command.
         */
        private void setLookDetailWithJSONOnline() {
            addDisposable(Completable.mergeArray(collageReadySubject, detailReadySubject)
                    .andThen(Single.defer(this::loadProductIconUrls))
                    .doOnSuccess((Consumer<? super List<String>>) this::applyProductIcons)
                    .subscribeOn(Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), (Consumer<Throwable>) this::onProductIconsError));
        }

        /**
         * Only non-null icons are collected, in product order, which applyProductIcons relies on
         * when it hands out URLs.
         */
        private SingleSource<List<String>> loadProductIconUrls() throws Exception {
            Collection<String> productPaths = new ArrayList<>();
            for (final ProductInfo product : lookDetailProducts) {
                if (product.productIcon != null) {
                    productPaths.add(product.productIcon);
                }
            }
            return Single.fromFuture(loadProductIcons(productPaths));
        }

        /**
         * Copies the products so lookDetailProducts keeps its local paths, then hands out URLs in
         * order to the products that have icons. Example: icons [a, null, c] with URLs [ua, uc]
         * give a→ua, leave the second unchanged and give c→uc. The loop stops once URLs run out.
         * Grouped hair dye records have a null top-level icon, so they are not updated here.
         */
        private void applyProductIcons(final List<String> productIconUrls) throws Exception {
            List<ProductInfo> updatedProducts = new ArrayList<>();
            for (final ProductInfo product : lookDetailProducts) {
                updatedProducts.add(new ProductInfo(product));
            }
            int iconIndex = 0;
            for (int i = 0; i < updatedProducts.size() && iconIndex < productIconUrls.size(); i++) {
                if (updatedProducts.get(i).getProductIcon() != null) {
                    updatedProducts.get(i).setProductIcon(productIconUrls.get(iconIndex++));
                }
            }
            List<String> uris = Lists.newArrayList();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                uris.add(collagePagerAdapter.getItem(i).sourceUrl);
            }

            final CollageSharePayload payload = new CollageSharePayload(uris, updatedProducts);
            runJsCommand(() -> buildSharePayloadResult(payload));
        }

        private Command buildSharePayloadResult(final CollageSharePayload payload) throws Exception {
            return ConsultationJsCommands.setLookDetailOnline(gson.toJson(payload));
        }

        private void onProductIconsError(final Throwable error) throws Exception {
            runJsCommand(ConsultationJsCommands::setLookDetailOnlineFailure);
        }

        /**
         * Waits for the collage source, then sends either an AI recommendation payload or the
         * look-detail payload together with the image URLs.
         */
        private void setProductInfo() {
            support.addDisposable(collageSource
                    .subscribe(this::buildProductInfoJson, Functions.emptyConsumer()));
        }

        private void buildProductInfoJson() throws Exception {
            final List<String> paths;
            if (hasPrinted(ConsultationModeUnit.getConsultationItem()) &&
                    TextUtils.isEmpty(shareImageHolder.getSharedImagePath())) {
                throw new IllegalArgumentException("image path is empty");
            } else if (hasPrinted(ConsultationModeUnit.getConsultationItem())) {
                paths = Collections.singletonList(shareImageHolder.getSharedImagePath());
            } else {
                paths = UrlListPayload.collectFileUrls(collagePagerAdapter);
            }

            final String json;

            // The AI branch is used only when the brand enables it and the current config is not
            // the EMPTY result; there, the recommended products take the place of
            // lookDetailProducts.
            if (ConsultationModeUnit.getConsultationItem().isAiRecommendEnabled() && ConsultationModeUnit
                    .AiRecommendHelper.getCurrentConfig() !=
                    ConsultationModeUnit.AiRecommendHelper.RecommendResult.EMPTY) {
                json = buildCollageResult(ConsultationModeUnit.AiRecommendHelper
                        .getCurrentConfig().getProducts(), paths).toJson();
            } else {
                Log.debug("SharePageWebViewActivity", new LookDetailPayload(lookDetailProducts, paths).toJson());
                json = new LookDetailPayload(lookDetailProducts, paths).toJson();
            }

            runJsCommand(() -> productInfoResult(json));
        }

        private static Command productInfoResult(final String json) throws Exception {
            // The second argument is 1 in desktop mode and 0 otherwise.
            return ConsultationJsCommands.setProductInfo(json, YMKNetworkAPI.isDesktopMode() ? 1 : 0);
        }

        /**
         * Uploads the selected image and builds a product JSON around its URL, from AI
         * recommendations or from the look-detail products. It stores that JSON through the brand
         * payload cache request and sends the returned uuid for a QR code. Any failure sends the
         * failure command for uiId, and an empty image path ends without a reply.
         */
        private void showWebPageQRCode(final String params) {
            final PhotoIndexRequest request = gson.fromJson(params, PhotoIndexRequest.class);
            final String imagePath;
            if (!hasPrinted(ConsultationModeUnit.getConsultationItem())) {
                imagePath = collagePagerAdapter.getCollagePath(request.resolvePhotoIndex());
            } else {
                final String sharedImagePath = shareImageHolder.getSharedImagePath();
                imagePath = sharedImagePath;
            }
            if (TextUtils.isEmpty(imagePath)) {
                return;
            }

            // Evaluated once here, before the upload starts.
            final boolean useAI = ConsultationModeUnit.getConsultationItem().isAiRecommendEnabled() && ConsultationModeUnit
                    .AiRecommendHelper.getCurrentConfig() !=
                    ConsultationModeUnit.AiRecommendHelper.RecommendResult.EMPTY;
            addDisposable(shareImageUnit.upload(new File(imagePath))
                    .map(Uri::toString)
                    .flatMap(imageUrl -> fetchRecommendOrProducts(useAI, imageUrl))
                    .flatMap(
                            SharePageWebViewActivity.ShareJsBridge::fetchNetworkCache)
                    .subscribe((Consumer<? super UuidResponse>) response -> onWebPageUrlReady(request, response),
                            (Consumer<Throwable>)
                                    error -> onWebPageQrError(request, error)));
        }

        private Single<String> fetchRecommendOrProducts(final boolean useAI, final String imageUrl) throws Exception {
            return useAI ?
                    buildRecommendJson(ConsultationModeUnit.AiRecommendHelper.getCurrentConfig().getProducts(), imageUrl) :
                    buildProductJson(lookDetailProducts, imageUrl);
        }

        /**
         * Returns a raw Single; the subscriber casts its value to UuidResponse.
         */
        private static Single fetchNetworkCache(final String json) throws Exception {
            return new NetworkCacheRequests.BrandPayloadCacheRequest(ConsultationModeUnit.getConsultationItem().getId(), json)
                        .request();
        }

        private void onWebPageUrlReady(final PhotoIndexRequest request, final UuidResponse response) throws Exception {
            Log.debug("SharePageWebViewActivity", "getPhotoWebPageURL: " + ConsultationModeUnit.getConsultationItem().getSubtitle() + "\nuuid: " + response.getUuid() + "\nuiId: " + request.uiId);
            runJsCommand(() -> buildWebPageQrResult(response, request));
        }

        private static Command buildWebPageQrResult(final UuidResponse response, final PhotoIndexRequest request) throws Exception {
            return ConsultationJsCommands.showWebPageQRCode(ConsultationModeUnit.getConsultationItem().getSubtitle(),
                    response.getUuid(), request.uiId,
                    YMKNetworkAPI.isDesktopMode() ? 1 : 0);
        }

        private void onWebPageQrError(final PhotoIndexRequest request, final Throwable error) throws Exception {
            Log.error("SharePageWebViewActivity", "Something wrong when showWebPageQRCode", error);
            runJsCommand(() -> buildUiIdQrResult(request));
        }

        private static Command buildUiIdQrResult(final PhotoIndexRequest request) throws Exception {
            return ConsultationJsCommands.failure(request.uiId);
        }

        /**
         * A plain product uploads its own icon, and a grouped one uploads each sub-product's icon.
         * The uploaded URLs are zipped with the product so mergeProductIcons can assign them.
         */
        private Single<Pair<ProductInfo, List<String>>> loadProductIconPair(final ProductInfo product) {
            final Collection<String> productPaths = new ArrayList<>();
            if (CollectionUtils.isEmpty(product.subProducts)) {
                productPaths.add(product.productIcon);
            } else {
                for (final ProductInfo subProduct: product.subProducts) {
                    productPaths.add(subProduct.productIcon);
                }
            }

            return Single
                    .fromFuture(loadProductIcons(productPaths))
                    .zipWith(Single.just(product),
                            SharePageWebViewActivity.ShareJsBridge::pairProductWithIcons);
        }

        private static Pair<ProductInfo, List<String>> pairProductWithIcons(final List<String> iconUrls, final ProductInfo product) throws Exception {
            return new Pair<>(product, iconUrls);
        }

        /**
         * Works on a copy. URLs go to sub-products by position; a plain product takes the first
         * URL.
         */
        private ProductInfo mergeProductIcons(final Pair<ProductInfo, List<String>> pair) {
            final ProductInfo target = new ProductInfo(pair.first);
            if (CollectionUtils.isEmpty(target.subProducts)) {
                target.setProductIcon(pair.second.get(0));
            } else {
                int i = 0;
                for (final ProductInfo subProduct: target.subProducts) {
                    subProduct.setProductIcon(pair.second.get(i));
                    i++;
                }
            }

            return target;
        }

        /**
         * Uploads the icons of each product, puts the URLs into copies, collects the list and
         * wraps it with the photo URL in a ProductPhotoResult JSON.
         */
        private Single<String> buildProductJson(final Iterable<ProductInfo> products, String json) {
            return io.reactivex.Observable
                    .fromIterable(products)
                    .flatMapSingle(this::loadProductIconPair)
                    .map(this::mergeProductIcons)
                    .toList()
                    .map(updatedProducts -> buildCollageJson(json, updatedProducts));
        }

        private static String buildCollageJson(final String json, final List<ProductInfo> updatedProducts) throws Exception {
            return new ProductPhotoResult(updatedProducts, json).toJson();
        }

        /**
         * Builds the AI result at call time, with the uploaded image as the only photo URL.
         */
        private Single<String> buildRecommendJson(final Iterable<RecommendProductsResponse.ProductItem> products, String imageUrl) {
            return Single
                    .just(buildCollageResult(products, Collections.singletonList(imageUrl)).toJson());
        }

        /**
         * Opens the promotion viewer with the return-to-QR flag and finishes this page.
         */
        private void returnAIPage() {
            Log.debug(SharePageWebViewActivity.class.getSimpleName(), "returnToQRCode");
            Intent intent = new Intent(SharePageWebViewActivity.this, PromotionWebViewerActivity.class)
                    .putExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", true);
            SharePageWebViewActivity.this.startActivity(intent);
            SharePageWebViewActivity.this.finish();
        }

        /**
         * Uploads each path whose file exists; paths with no file are skipped and add no entry.
         * successfulAsList completes when all uploads settle, with null in place of each failed
         * upload, and an empty input gives an empty list. listenInPoolThread adapts the plain
         * futures from toFuture so that they can be combined.
         */
        private ListenableFuture<List<String>> loadProductIcons(final Iterable<String> paths) {
            final Collection<ListenableFuture<String>> futures = new ArrayList<>();
            for (final String path : paths) {
                File file = new File(path);
                if (file.exists()) {
                        futures.add(JdkFutureAdapters.listenInPoolThread(
                                shareImageUnit.upload(file)
                                        .map(Uri::toString)
                                        .toFuture()));
                }
            }
            return Futures.successfulAsList(futures);
        }

        /**
         * Mails a photo URL the page already has, using the brand id plus the receive flag and
         * SMTP server from the request; results are only logged.
         */
        private void sendMailForWebGetPhoto(final String s) {
            final EmailRequest params = gson.fromJson(s, EmailRequest.class);
            final SendEmailRequest.EmailParams emailParams =
                    new SendEmailRequest.EmailParamsBuilder(params.email, ConsultationModeUnit.getConsultationItem().getId(),
                        params.getPhotoURL)
                            .setReceiveFlag(params.receiveFlag)
                            .setSmtpServer(params.smtpServer)
                            .build();

            addDisposable(RequestBuilderHelper
                    .sendEmail(emailParams)
                    .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .subscribe((Consumer<? super String>) SharePageWebViewActivity.ShareJsBridge::logEmailSuccess,
                            (Consumer<Throwable>)  SharePageWebViewActivity.ShareJsBridge::logEmailFailure));
        }

        private static void logEmailFailure(final Throwable error) throws Exception {
            Log.debug("SharePageWebViewActivity", "Something wrong when sent photo");
        }

        private static void logEmailSuccess(final String result) throws Exception {
            Log.debug("SharePageWebViewActivity", "Sent photo by email success");
        }
    }

    /**
     * Holds the path of the single share image in an AtomicReference, since it is written on an io
     * thread and read by bridge and main-thread code; the path is null until saveShareImage has
     * run.
     */
    private static final class ShareImageHolder {

        private final AtomicReference<String> sharedImagePath = new AtomicReference<>();

        /**
         * Saves buffer -11 under the temp folder's share directory with a millisecond timestamp as
         * the name, then publishes the path. cache() makes repeated subscriptions reuse the first
         * save.
         */
        Completable saveShareImage() {
            return Completable.fromRunnable(new Runnable() {

                @Override
                public void run() {
                    final ViewBuffer collageViewBuffer = ViewEngine.getInstance().getBuffer(-11L);
                    // Locale.US keeps the file name's digits ASCII whatever the device locale is.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);

                    final String fileName = sdf.format(Long.valueOf(System.currentTimeMillis()));
                    final String path = TempFolderHelper.getTempFolderPath() + "/share/";
                    new File(path).mkdirs();
                    final String filePath = path + fileName + ".jpg";
                    collageViewBuffer.saveToFile(filePath, UIImageOrientation.ImageRotate0);
                    sharedImagePath.set(filePath);
                }
            })
            .cache();
        }

        void deleteShareImage() {
            // getAndSet(null) clears the path, so a second call finds nothing to delete.
            // deleteOnExit only schedules removal for when the VM exits.
            final String path = sharedImagePath.getAndSet(null);
            if (! TextUtils.isEmpty(path)) {
                new File(path).deleteOnExit();
            }
        }

        String getSharedImagePath() {
            return sharedImagePath.get();
        }
    }

    @JsonModel
    private static final class PhotoIndexRequest {

        /**
         * Gson fills the final fields through reflection after this no-arg constructor sets the -1
         * and empty defaults, so absent keys keep those defaults.
         */
        private PhotoIndexRequest() {
            uiId = "";
            photoIndex = -1;
            photoNumber = -1;
        }

        /**
         * photoindex wins when it is 0 or more; otherwise photonumber is used. Example:
         * {"photonumber":2} gives 2, and {"photoindex":0,"photonumber":2} gives 0.
         */
        private int resolvePhotoIndex() {
            return photoIndex >= 0 ? photoIndex : photoNumber;
        }

        @SerializedName("photonumber")
        private final int photoNumber;

        @SerializedName("photoindex")
        private final int photoIndex;

        @SerializedName("uiid")
        private final String uiId;
    }

    /**
     * Serialised with a fresh Gson as {"products":[...],"photoURL":[...]}; Gson's default settings
     * leave out null fields inside the products.
     */
    @JsonModel
    public static final class LookDetailPayload {

        public LookDetailPayload(final List<ProductInfo> products, final List<String> photoURL) {
            this.products = products;
            this.photoURL = photoURL;
        }

        private final List<ProductInfo> products;
        private final List<String> photoURL;

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Same shape as LookDetailPayload, but with a single photo URL string.
     */
    @JsonModel
    public static final class ProductPhotoResult {

        public ProductPhotoResult(final List<ProductInfo> products, final String photoURL) {
            this.products = products;
            this.photoURL = photoURL;
        }

        private final String photoURL;
        private final List<ProductInfo> products;

        public String getPhotoUrl() {
            return photoURL;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

    }

    /**
     * The brand, store and URL fields are read from ConsultationModeUnit when the payload is
     * built, so each reply carries the values current at that moment.
     */
    @JsonModel
    private static final class CollageSharePayload {

        private CollageSharePayload(final List<String> sources, final List<ProductInfo> products) {
            this.sources = sources;
            this.products = products;
        }

        private final String brandId = ConsultationModeUnit.getBrandId();
        private final String storeId = ConsultationModeUnit.getStoreId();
        private final String storeName = ConsultationModeUnit.getBrandUrl();
        private final List<String> sources;
        private final List<ProductInfo> products;
    }

    /**
     * Serialised to the page by Gson field names. A record is either a single product or a group
     * whose subProducts hold the members.
     */
    @JsonModel
    public static final class ProductInfo {


        /**
         * Grouped form: only skuType and subProducts are set, and every other field is null.
         */
        public ProductInfo(final String skuType, final List<ProductInfo> multipleProducts) {
            this.skuType = skuType;
            this.shadeId = null;
            this.productIcon = null;
            this.brandName = null;
            this.productName = null;
            this.shadeName = null;

            this.skuGUID = null;
            this.skuItemGUID = null;
            this.featureType = null;
            this.shopURL = null;
            this.cropRule = null;
            this.hexColorCodes = null;
            subProducts = multipleProducts;
        }

        /**
         * productLink is stored as shopURL, and subProducts is null for a single product.
         */
        public ProductInfo(final String skuType, final String shadeId, final String productIcon,
                           final String brandName, final String productName, final String shadeName,
                           final String skuGUID, final String skuItemGUID, final String featureType,
                           final String productLink, final String cropRule, final List<String> hexColors) {
            this.skuType = skuType;
            this.shadeId = shadeId;
            this.productIcon = productIcon;
            this.brandName = brandName;
            this.productName = productName;
            this.shadeName = shadeName;

            this.skuGUID = skuGUID;
            this.skuItemGUID = skuItemGUID;
            this.featureType = featureType;
            this.shopURL = productLink;
            this.cropRule = cropRule;
            this.hexColorCodes = hexColors;
            subProducts = null;
        }

        /**
         * Deep copy: the color list is copied and every sub-product is copied recursively, so
         * setProductIcon on the copy or on its sub-products leaves the source untouched.
         */
        public ProductInfo(final ProductInfo info) {
            this.skuType = info.skuType;
            this.shadeId = info.shadeId;
            this.productIcon = info.productIcon;
            this.brandName = info.brandName;
            this.productName = info.productName;
            this.shadeName = info.shadeName;

            this.skuGUID = info.skuGUID;
            this.skuItemGUID = info.skuItemGUID;
            this.featureType = info.featureType;
            this.shopURL = info.shopURL;
            this.cropRule = info.cropRule;

            if (info.hexColorCodes != null) {
                this.hexColorCodes = Lists.newArrayList(info.hexColorCodes);
            } else {
                this.hexColorCodes = null;

            }
            if (info.subProducts != null) {
                subProducts = new ArrayList<>();
                for (final ProductInfo subProduct: info.subProducts) {
                    subProducts.add(new ProductInfo(subProduct));
                }
            } else {
                subProducts = null;
            }
        }

        public void setProductIcon(final String productIcon) {
            this.productIcon = productIcon;
        }

        public String getProductIcon() {
            return productIcon;
        }

        public List<ProductInfo> getSubProducts() {
            return subProducts;
        }

        /**
         * Formats the two corners as (x,y):(x,y) using the float toString form, for example
         * (0.0,0.0):(1.0,0.75).
         */
        private static String formatCropRule(final PointF leftTop, final PointF rightBottom) {
            return formatPoint(leftTop) + ":" + formatPoint(rightBottom);
        }

        private static String formatPoint(final PointF point) {
           return "(" + point.x + "," + point.y + ")";
        }

        private final String skuType;
        private final String shadeId;
        /**
         * The only non-final field, so icon paths can be swapped for uploaded URLs on copies.
         */
        private String productIcon;
        private final String brandName;
        private final String productName;
        private final String shadeName;

        private final String skuGUID;
        private final String skuItemGUID;
        private final String featureType;
        private final String shopURL;
        private final String cropRule;
        private final List<String> hexColorCodes;
        private final List<ProductInfo> subProducts;
    }

    /**
     * Serialised as photoURL, products (the recommended items) and mayAlsoLikes.
     */
    @JsonModel
    class CollageResult {

        public CollageResult(List<String> photoURL, List<ProductInfo> products, List<ProductInfo> mayAlsoLikes) {
            this.photoURL = photoURL;
            this.products = products;
            this.mayAlsoLikes = mayAlsoLikes;
        }

        private final List<String> photoURL;
        private final List<ProductInfo> products;
        private final List<ProductInfo> mayAlsoLikes;

        public String toJson() {
            return new Gson().toJson(this);
        }

    }

    /**
     * The keys email, getPhotoURL and smtpServer match the field names; only the receive flag has
     * a custom key. Missing strings default to empty.
     */
    @JsonModel
    static final class EmailRequest {

        EmailRequest() {
            getPhotoURL = "";
            email = "";
            smtpServer = "";
        }

        String getPhotoURL;
        String email;
        @SerializedName("receiveflag")
        boolean receiveFlag;

        String smtpServer;

    }

    /**
     * Parsed from the sendMail params; absent values default to 0, false and null.
     */
    @JsonModel
    private static final class EmailShareRequest {
        @SerializedName("photonumber")
        int photoNumber;
        @SerializedName("receiveflag")
        boolean receiveFlag;
        String email;
    }

    @JsonModel
    private static final class PhotoTargetRequest {
        /**
         * targetId is passed back unchanged in every reply built from this request.
         */
        @SerializedName("targetid")
        String targetId;
        @SerializedName("photonumber")
        int photoNumber;

        PhotoTargetRequest() {
            this.targetId = "";
        }
    }

    @JsonModel
    private static final class ShareTargetRequest {
        @SerializedName("targetmedia")
        String targetMedia;
        @SerializedName("photonumber")
        int photoNumber;

        ShareTargetRequest() {
            this.targetMedia = "";
        }

        /**
         * Upper-cases with Locale.US before the lookup, so "fb" and "Fb" both give FACEBOOK_ME; a
         * name that is not in the map gives null.
         */
        private Target getTarget() {
            return TARGETS_BY_MEDIA.get(targetMedia.toUpperCase(Locale.US));
        }

        private static final Map<String, Target> TARGETS_BY_MEDIA = ImmutableMap
            .<String, Target>builder()
            .put("FB", Target.FACEBOOK_ME)
            .put("IG", Target.INSTAGRAM)
            .put("U", Target.U)
            .put("WECHAT", Target.WECHAT)
            .put("WECHATMOMENTS", Target.WECHAT_MOMENT)
            .put("TWITTER", Target.TWITTER)
            .put("WEIBO", Target.WEIBO)
            .put("EMAIL", Target.EMAIL)
            .build();
    }

    @JsonModel
    private static final class TargetIdRequest {
        @SerializedName("targetid")
        String targetId;

        /**
         * Defaults targetId to empty when the key is absent.
         */
        TargetIdRequest() {
            this.targetId = "";
        }
    }

    /**
     * Builds JSON arrays of {"url":...} objects by serialising a wrapper and keeping only its urls
     * member, so the page receives the bare array.
     */
    @JsonModel
    private static final class UrlListPayload {
        private List<UrlItem> urls;

        private UrlListPayload() {
            this.urls = new ArrayList<>();
        }

        /**
         * Returns an empty string, not [], when no collage has a path, which callers treat as
         * nothing to send.
         */
        private static String toJson(final CollagePagerAdapter collagePagerAdapter, final Gson gson) {
            final List<UrlItem> items = collectUrlItems(collagePagerAdapter);
            if (CollectionUtils.isEmpty(items)) {
                return "";
            }

            final UrlListPayload payload = new UrlListPayload();
            payload.urls = items;
            return gson.toJsonTree(payload).getAsJsonObject().get("urls").toString();
        }

        private static List<UrlItem> collectUrlItems(final CollagePagerAdapter collagePagerAdapter) {
            final List<UrlItem> items = new ArrayList<>();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                final String path = collagePagerAdapter.getCollagePath(i);
                if (!TextUtils.isEmpty(path)) {
                    final UrlItem item = new UrlItem();
                    item.url = "file://" + path;
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * Same filtering as collectUrlItems, but returns plain strings.
         */
        private static List<String> collectFileUrls(final CollagePagerAdapter collagePagerAdapter) {
            final List<String> items = new ArrayList<>();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                final String path = collagePagerAdapter.getCollagePath(i);
                if (!TextUtils.isEmpty(path)) {
                    items.add("file://" + path);
                }
            }
            return items;
        }

        private static String toJson(final String path, final Gson gson) {
            final List<UrlItem> items = new ArrayList<>();
            UrlItem urlItem = new UrlItem();
            urlItem.url = path;
            items.add(urlItem);

            final UrlListPayload payload = new UrlListPayload();
            payload.urls = items;
            return gson.toJsonTree(payload).getAsJsonObject().get("urls").toString();
        }

        /**
         * Skips null and empty URLs, so failed uploads reported as null drop out; unlike the
         * adapter overload, it returns [] when nothing is left.
         */
        private static String toJson(final Iterable<String> urls, final Gson gson) {
            final List<UrlItem> items = new ArrayList<>();
            for (final String url: urls) {
                if (!TextUtils.isEmpty(url)) {
                    UrlItem urlItem = new UrlItem();
                    urlItem.url = url;
                    items.add(urlItem);
                }
            }

            final UrlListPayload payload = new UrlListPayload();
            payload.urls = items;
            return gson.toJsonTree(payload).getAsJsonObject().get("urls").toString();
        }

        @JsonModel
        private static final class UrlItem {
            private String url;

            private UrlItem() {
                this.url = "";
            }
        }
    }
}
