/*
 * Shows a dialog of swipeable collage templates built from the current edited photo, and lets the
 * user save, share, print or get a QR code for the collage on the current page. initialize() reads
 * the arguments into the mode and flags, loads the session key and fills collageItems from SKU,
 * classic and magazine sources, while network or Rx requests add more templates to the front of
 * the adapter. onActivityCreated builds the pager, adapter and page indicator, and onStart appends
 * collageItems to the back of the adapter. Every action goes through savePhoto, which reuses a
 * photo id cached for the page or exports the page bitmap, then passes the file URI to a share,
 * contest, QR or toast callback. The Mode, taken from argument booleans, chooses the layout, the
 * buttons and the analytics events, and consultation settings lay out the bottom buttons.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.AppContext;
import com.google.common.base.Preconditions;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseDialogFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.ClflurryLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKBeforeAfterEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKPhoto_QrcodeEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKResultPagePopupEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKShareToEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ShareActionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.BrandCampaignPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.collage.CollagePagerAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.ContestShareHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuStyle;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewAnimationUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign.ShareUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LandscapePhotoQRCodeActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.Marker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.PhotoQRCodeActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.CollageDownloadHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource;

import widget.IndicatorView;
import widget.LoadingCircleView;

/**
 * Most state is per instance and is filled in stages: initialize() before the view exists,
 * onActivityCreated for views and the adapter, onStart for the adapter contents, and release2 from
 * onDestroyView to drop them.
 */
public class SaveMyLookCollageShareDialog extends BaseDialogFragment {
    /**
     * Created once when the class loads, so every dialog in the process shares it; the same id is
     * passed when the image ids are set in loadCollageData and when they are cleared in release2.
     */
    public static final UUID SESSION_ID = UUID.randomUUID();
    /**
     * Templates gathered before the adapter exists; registerAdapterObserver and refillCollageItems
     * append them to the back of the adapter, getIndicatorCount sizes the first indicator from
     * them, and onTemplatesLoadFailed checks whether it is empty.
     */
    private final List<CollageTemplateSource.CollageTemplate> collageItems = new LinkedList<>();
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Holds the consultation template subscription; onDestroyView clears it, which disposes it, so
     * the main-thread consumer no longer runs once the view is gone.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * The three consultation flags are read once, when the dialog is constructed; changes to the
     * consultation item made later are not seen by this instance.
     */
    private final boolean consultationShareable = ConsultationModeUnit.getConsultationItem().isShareEnabled();
    private final boolean consultationPhotoable = ConsultationModeUnit.getConsultationItem().isGetPhotoEnabled();
    /**
     * Print also requires that PrintHelper reports system print support, so on a device without it
     * the print option counts as off even when the consultation item enables it.
     */
    private final boolean printEnabled = ConsultationModeUnit.getConsultationItem().isPrintEnabled() && PrintHelper.systemSupportsPrint();
    private final View.OnClickListener backListener;
    private final View.OnClickListener doneListener;
    private final View.OnClickListener homeListener;
    private final View.OnClickListener shareListener;
    private final View.OnClickListener printListener;
    private final View.OnClickListener qrCodeListener;
    /**
     * True only when share, get-photo and print are all on; setupBottomButtons then shows home
     * plus three buttons, otherwise useSimpleButtons routes it to setupConsultationButtons.
     */
    private final boolean allConsultationOptions;
    private final boolean useSimpleButtons;
    /**
     * onStart runs on every start of the fragment, but this flag limits the observer registration
     * and the adding of templates to the first start.
     */
    private boolean started;
    private ViewPager collageViewPager;
    private View leftButton;
    private View middleButton;
    private View rightButton;
    private CollagePagerAdapter collageAdapter;
    private DataSetObserver adapterObserver;
    /**
     * Stays NORMAL unless readArguments finds a campaign key, so getLayoutResId and onCreateDialog
     * depend on initialize() having run first.
     */
    private SaveMyLookCollageShareDialog.Mode mode = SaveMyLookCollageShareDialog.Mode.NORMAL;
    private String eventId = "";
    /**
     * Key of the last page reported by trackPageEvent; onPageSelected compares against it to avoid
     * sending a second event for the same template, and campaign popup events send it as the
     * template key.
     */
    private String lastSelectedKey = "";
    private boolean fromCameraActivity;
    private boolean showSaveButton;
    /**
     * Set when SKU or classic templates are already in collageItems; createTemplateCallback copies
     * both flags so a network response does not add the same kind of templates again.
     */
    private boolean remoteTemplateUsed;
    private boolean hasRemoteTemplates;
    /**
     * Maps a page index to the photo id exported for it, so a second save, share or QR on the same
     * page reuses the first export; release2 sets it to null.
     */
    private SparseArray<Long> savedPhotoIds = new SparseArray<>();
    /**
     * Starts at the default SKU order; loadCollageData replaces it with the one SKU common to the
     * edit, or with -2 when a session key is present.
     */
    private long selectedSkuId = SkuStyle.DEFAULT.getOrder();
    private String sessionKey = "";
    /**
     * The SKU info value found by getSelectedSkuInfo; when it is not empty, getTemplatesForSku
     * narrows the SKU templates to the one with this key.
     */
    private String selectedTemplateKey = "";
    /**
     * True until the adapter first reports a change while a template sits at the current page;
     * that first change sends the opening page event.
     */
    private boolean initialPageSelection = true;
    private PanelDataCenter.LookType lookType;

    public SaveMyLookCollageShareDialog() {
        // Options that are not all enabled fall back to the simpler button layout, which works out
        // the bottom buttons case by case.
        allConsultationOptions = consultationShareable && consultationPhotoable && printEnabled;
        useSimpleButtons = !allConsultationOptions;
        lookType = PanelDataCenter.LookType.NONE;
        backListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Reports the key of the template on the current page, or an empty string when the
                // adapter has no pages, because getTemplate is only called with a page present.
                String backType = SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0 ? SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem()).key : "";
                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, backType)).send();
                // The back event is sent before dismissing, so it still reads the pager and
                // adapter before onDestroyView releases them.
                SaveMyLookCollageShareDialog.this.dismiss();
            }
        };
        doneListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Done dismisses first and then navigates: back to the camera when the dialog was
                // opened from it, otherwise through the consultation deep link.
                SaveMyLookCollageShareDialog.this.dismiss();
                String backType = SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0 ? SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem()).key : "";
                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, backType)).send();
                if (SaveMyLookCollageShareDialog.this.fromCameraActivity) {
                    // When the host is already the camera activity, dismissing is enough;
                    // otherwise the camera is launched with IGNORE_ON_NEW_INTENT set to true.
                    if (!(SaveMyLookCollageShareDialog.this.getActivity() instanceof CameraActivity)) {
                        ActivityLauncher.launchCamera(SaveMyLookCollageShareDialog.this.getActivity(), (new Intent()).putExtra("IGNORE_ON_NEW_INTENT", true));
                    }
                } else {
                    ConsultationModeUnit.openDeeplink(SaveMyLookCollageShareDialog.this.getActivity());
                }

            }
        };
        homeListener = new View.OnClickListener() {
            // Home sends its own HOME event and opens the consultation deep link without
            // dismissing this dialog.
            public void onClick(View v) {
                String backType = SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0 ? SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem()).key : "";
                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.HOME, backType)).send();
                ConsultationModeUnit.openDeeplink(SaveMyLookCollageShareDialog.this.getActivity());
            }
        };
        shareListener = new View.OnClickListener() {
            public void onClick(final View v) {
                String shareType = SaveMyLookCollageShareDialog.this.collageAdapter.getCount() > 0 ? SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem()).key : "";
                (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHARE, shareType)).send();
                // The button stays disabled for the whole flow and is enabled again on failure,
                // after a direct share, or when the ShareDialog it opens is dismissed.
                v.setEnabled(false);
                SaveMyLookCollageShareDialog.this.showWaitingCursor();
                SaveMyLookCollageShareDialog.this.savePhoto(new SaveMyLookCollageShareDialog.PhotoSavedCallback() {
                    public void onPhotoSaved(Uri imageUri) {
                        // Sharing continues only with a URI and when both the fragment and the
                        // activity permission gates pass; otherwise the cursor is hidden and the
                        // button enabled again.
                        ActivityUtils.FeatureGate gate = PermissionChecker.forFragment(SaveMyLookCollageShareDialog.this);
                        if (imageUri != null && PermissionChecker.allOf(PermissionChecker.forActivity(SaveMyLookCollageShareDialog.this.getActivity()), gate).pass()) {
                            SaveMyLookCollageShareDialog.this.hideWaitingCursor();
                            // In consultation mode a configured email subject is added to the URI
                            // as query parameters, together with the email content.
                            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                                if (!TextUtils.isEmpty(ConsultationModeUnit.getConsultationItem().getEmailSubject())) {
                                    imageUri = imageUri.buildUpon().appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getConsultationItem().getEmailSubject()).appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getConsultationItem().getEmailContent()).build();
                                }

                                // With exactly one configured share action type, the image goes
                                // straight to that target through ShareUtils and no ShareDialog is
                                // shown.
                                if (ConsultationModeUnit.getConsultationItem().getShareActionTypes(ShareActionProvider.ShareActionType.class).size() == 1) {
                                    ShareActionProvider.ShareActionType type = ConsultationModeUnit.getConsultationItem().getShareActionTypes(ShareActionProvider.ShareActionType.class).get(0);
                                    ShareUtils.ShareContent shareContent = (new ShareUtils.ShareContent.ShareContentBuilder()).setSubject(ConsultationModeUnit.getConsultationItem().getEmailSubject()).setBody(ConsultationModeUnit.getConsultationItem().getEmailContent()).setImageUri(imageUri).setTarget(ShareUtils.targetOf(type)).build();
                                    ShareUtils.share(SaveMyLookCollageShareDialog.this.getActivity(), shareContent);
                                    v.setEnabled(true);
                                    return;
                                }
                            }

                            // The generic ShareDialog gets the default title and the image URI in
                            // its arguments.
                            Bundle args = new Bundle();
                            args.putString("BUNDLE_KEY_TITLE", ShareDialog.TitleType.DEFAULT.title);
                            args.putParcelable("BUNDLE_KEY_URI", imageUri);
                            final ShareDialog shareDialog = new ShareDialog();
                            shareDialog.setArguments(args);
                            shareDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    v.setEnabled(true);
                                }
                            });
                            FragmentManager fragMgr = SaveMyLookCollageShareDialog.this.getFragmentManager();
                            // Nothing is shown when the fragment manager is gone or destroyed.
                            if (fragMgr != null && !fragMgr.isDestroyed()) {
                                FragmentTransaction transaction = fragMgr.beginTransaction();
                                // Any ShareDialog already shown under the same tag is removed in
                                // the same transaction, so at most one of them is on screen.
                                Fragment existingDialog = fragMgr.findFragmentByTag("ShareDialog");
                                if (existingDialog != null) {
                                    transaction.remove(existingDialog);
                                }

                                // The dialog is only shown while the state is not saved, because
                                // committing a transaction after onSaveInstanceState throws an
                                // IllegalStateException.
                                if (!fragMgr.isStateSaved()) {
                                    transaction.addToBackStack(null);
                                    shareDialog.show(transaction, "ShareDialog");
                                }

                            }
                        } else {
                            SaveMyLookCollageShareDialog.this.hideWaitingCursor();
                            v.setEnabled(true);
                        }
                    }
                });
            }
        };
        printListener = new View.OnClickListener() {
            public void onClick(View v) {
                SaveMyLookCollageShareDialog.this.onPrintClicked(v);
            }
        };
        qrCodeListener = new View.OnClickListener() {
            public void onClick(View v) {
                SaveMyLookCollageShareDialog.this.onQrCodeClicked(v);
            }
        };
    }

    /**
     * Static entry to postToast, used by the export failure callback to show the error text on the
     * UI thread.
     */
    static void showMessage(String message) {
        postToast(message);
    }

    /**
     * Order matters: readArguments sets mode and eventId, and loadSessionKey sets sessionKey,
     * before loadCollageData uses all of them to choose and request templates.
     */
    public final void initialize() {
        this.readArguments();
        this.loadSessionKey();
        this.loadCollageData();
    }

    private void readArguments() {
        if (this.getArguments() != null) {
            // The mode comes from boolean keys named after each Mode key, checked by
            // getModeFromArguments.
            this.mode = getModeFromArguments(this.getArguments());
            this.eventId = this.getArguments().getString("eventId", "");
            // True only when COLLAGE_DONE_TARGET holds the camera activity's class name; the done
            // button then goes back to the camera instead of the deep link.
            this.fromCameraActivity = CameraActivity.class.getName().equals(this.getArguments().getString("COLLAGE_DONE_TARGET"));
            // A missing key reads as false, so the save button stays hidden.
            this.showSaveButton = this.getArguments().getBoolean("SHOW_SAVE_BUTTON");
        }

    }

    private void loadSessionKey() {
        this.sessionKey = QuickLaunchPreferenceHelper.QuickLaunchFlags.getSessionKey();
    }

    private void loadCollageData() {
        // Without a session state or edit center, the SKU id stays at the default and the template
        // key stays empty.
        SessionState stats = StatusManager.getInstance().getCurrentImageState().getSessionState();
        DataEditCenter createDataEditCenter = stats != null ? stats.getDataEditCenter() : null;
        if (createDataEditCenter != null) {
            // Example: SKU ids [default, 7, 7] give 7, while [7, 9] give the default, since only
            // one shared SKU is used.
            List<Long> skuIds = collectSkuIds(createDataEditCenter, this.mode);
            this.selectedSkuId = pickCommonSkuId(skuIds);
            // Runs after selectedSkuId is set, because getSelectedSkuInfo matches edit items
            // against that field.
            this.selectedTemplateKey = this.getSelectedSkuInfo(createDataEditCenter);
        }

        // Templates are gathered and requested only when EventUnit has a collage buffer; otherwise
        // collageItems stays empty and the indicator starts at one dot.
        if (EventUnit.hasCollageBuffer()) {
            List<Long> list = new ArrayList<>();
            // The two fixed ids -10 and -11 are registered with StatusManager under SESSION_ID;
            // release2 clears them again with null.
            list.add(-10L);
            list.add(-11L);
            StatusManager.getInstance().setImageIds(list, SESSION_ID);
            // A session key means the templates come from the session, not from a SKU
            if (!TextUtils.isEmpty(this.sessionKey)) {
                this.selectedSkuId = -2L;
            }
            // ImmutableList.copyOf copies the combined sources and throws a NullPointerException
            // if any template in them is null.
            List<CollageTemplateSource.CollageTemplate> templates = ImmutableList.copyOf(collectCollageItems(this.mode, this.selectedSkuId));
            this.collectionItemsAddAll(templates);
            // Campaign modes mark remote templates as present whatever was found, so the network
            // callback never adds the classic templates through its first branch.
            if (Mode.isCampaignMode(this.mode)) {
                this.hasRemoteTemplates = true;
            }

            CollageTemplateRequest.CollageDownloadCallback callback = null;
            // The request is still sent with a null callback when a remote template is already in
            // use.
            if (!this.remoteTemplateUsed) {
                callback = createTemplateCallback();
            }

            // Consultation mode loads its collages through the Rx query and sends no
            // CollageTemplateRequest, so the callback built above goes unused.
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                loadConsultationTemplates();
            } else {
                // Without a network connection no request is made and only the templates collected
                // above are shown.
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    CollageTemplateRequest.request(this.selectedSkuId, this.eventId, this.sessionKey, callback, ConsultationModeUnit.ActionListener.NO_OP);
                }

            }
        }
    }

    private void collectionItemsAddAll(Collection<? extends CollageTemplateSource.CollageTemplate> items) {
        this.collageItems.addAll(items);
    }

    private void loadConsultationTemplates() {
        // onTemplatesLoaded is declared to throw Exception, which Consumer.accept allows, so the
        // lambda can call it directly.
        io.reactivex.functions.Consumer<List<CollageTemplateSource.CollageTemplate>> consumer = templates -> onTemplatesLoaded(templates);
        // The query runs on the io scheduler and delivers on the main thread; the disposable is
        // kept so onDestroyView can cancel it.
        this.addDisposable((new CollageDownloadHelper.CollageQueryBuilder())
                .buildCollageCollection()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(consumer, this::onTemplatesLoadFailed));
    }

    private void onTemplatesLoaded(List templates) throws Exception {
        // Templates that arrive before onActivityCreated creates the adapter, or after release2
        // drops it, are not kept anywhere.
        if (this.collageAdapter != null)
            this.collageAdapter.addTemplates(CollagePagerAdapter.AddDirection.Front, templates);
    }

    private void onTemplatesLoadFailed(Throwable t) {
        Log.error("SaveMyLookCollageShareDialog", "", t);
        // The dialog's own templates, when it has any, still show; only a dialog without them waits.
        if (!this.collageItems.isEmpty()) {
            return;
        }
        // Without any templates the busy spinner is hidden and a toast tells the user no collage
        // is available.
        if (this.getView() != null) {
            this.getView().findViewById(R.id.collageBusyIndicator).setVisibility(View.INVISIBLE);
        }
        postToast(AppContext.getContext().getString(R.string.consultation_no_collage));
    }

    /**
     * The callback keeps its own copies of the two flags, taken when it is created, and updates
     * only those copies; one instance may serve both the SKU response and the follow-up default
     * response, so its downloadedItems build up across both.
     */
    private CollageTemplateRequest.CollageDownloadCallback createTemplateCallback() {
        return new CollageTemplateRequest.CollageDownloadCallback() {
            private final List<CollageTemplateSource.CollageTemplate> downloadedItems = new ArrayList<>();
            private boolean hasRemote;
            private boolean remoteUsed;

            {
                this.hasRemote = SaveMyLookCollageShareDialog.this.hasRemoteTemplates;
                this.remoteUsed = SaveMyLookCollageShareDialog.this.remoteTemplateUsed;
            }

            // Example with SKU 7 selected and nothing found locally: the SKU 7 response puts its
            // templates first and sets remoteUsed, then requests the default templates with this
            // callback; the default response adds the classic templates, sets hasRemote, and the
            // whole list is added to the front of the adapter.
            public void onDownloaded(long templateSkuId, String sessionkey, CollageTemplateRequest.CollageDownloadResult result) {
                this.appendItems(templateSkuId);
                boolean needDefaultRequest = true;
                // Only when both kinds are present are the gathered items pushed to the adapter,
                // and no further callback is passed to the default request.
                if (this.hasRemote && this.remoteUsed) {
                    needDefaultRequest = false;
                    if (SaveMyLookCollageShareDialog.this.collageAdapter != null) {
                        SaveMyLookCollageShareDialog.this.collageAdapter.addTemplates(CollagePagerAdapter.AddDirection.Front, this.downloadedItems);
                    }

                    // refillCollageItems returns at once unless the list is empty and the dialog
                    // is in a campaign mode or on SKU -2.
                    SaveMyLookCollageShareDialog.this.refillCollageItems(this.downloadedItems, true);
                }

                // Responses for the default SKU or for -2 stop the chain, so at most one extra
                // default request follows a SKU response.
                if (templateSkuId != SkuStyle.DEFAULT.getOrder() && templateSkuId != -2L) {
                    CollageTemplateRequest.request(SkuStyle.DEFAULT.getOrder(), "", "", needDefaultRequest ? this : null, ConsultationModeUnit.ActionListener.NO_OP);
                }

            }

            private void appendItems(long skuId) {
                // The classic templates are added only while the callback has no remote templates
                // yet and the response is for the default SKU; remoteUsed is set only if the
                // default SKU is also the selected one.
                if (!this.hasRemote && skuId == SkuStyle.DEFAULT.getOrder()) {
                    List<CollageTemplateSource.CollageTemplate> items = SaveMyLookCollageShareDialog.getClassicTemplates();
                    if (!CollectionUtils.isEmpty(items)) {
                        this.downloadedItems.addAll(items);
                        this.hasRemote = true;
                        if (skuId == SaveMyLookCollageShareDialog.this.selectedSkuId) {
                            this.remoteUsed = true;
                        }
                    }
                } else if (!this.remoteUsed && skuId == SaveMyLookCollageShareDialog.this.selectedSkuId) {
                    Collection<CollageTemplateSource.CollageTemplate> items = SaveMyLookCollageShareDialog.this.getTemplatesForSku();
                    this.downloadedItems.addAll(0, items);
                    this.remoteUsed = true;
                    // For SKU -2 the hasRemote flag is also set, which stops the classic branch
                    // from adding anything later.
                    if (skuId == -2L) {
                        this.hasRemote = true;
                    }
                }

            }
        };
    }

    /**
     * The order in the pager starts with SKU templates, then the preloaded classic ones, then
     * magazine ones; the first two helpers also update the remote flags.
     */
    private Collection<CollageTemplateSource.CollageTemplate> collectCollageItems(SaveMyLookCollageShareDialog.Mode mode, long selectedSkuId) {
        Collection<CollageTemplateSource.CollageTemplate> collections = new ArrayList<>();
        collections.addAll(this.getSkuTemplates());
        collections.addAll(this.getPreloadedTemplates(mode));
        collections.addAll(getMagazineTemplates(mode, selectedSkuId));
        return collections;
    }

    private void refillCollageItems(Collection<CollageTemplateSource.CollageTemplate> templates, boolean addBackToAdapter) {
        // Continues only when the templates are empty and the dialog is either in a campaign mode
        // or on SKU -2; any other call returns without change.
        if (!Mode.isCampaignMode(this.mode) && this.selectedSkuId != -2L || !templates.isEmpty()) {
            return;
        }
        // The fallback resets the flags and switches to the default SKU, then collects templates
        // as NORMAL mode would, so classic and magazine templates can appear.
        this.hasRemoteTemplates = false;
        this.remoteTemplateUsed = false;
        this.selectedSkuId = SkuStyle.DEFAULT.getOrder();
        this.collageItems.addAll(ImmutableList.copyOf(this.collectCollageItems(Mode.NORMAL, this.selectedSkuId)));
        // When asked, all of collageItems, not just the new ones, is appended to the back of the
        // adapter.
        if (addBackToAdapter) {
            this.addCollageItemsBack();
        }

        // A fresh callback requests the default templates unless getPreloadedTemplates already
        // found classic templates for the default SKU and set both flags.
        if (!this.hasRemoteTemplates || !this.remoteTemplateUsed) {
            CollageTemplateRequest.request(this.selectedSkuId, "", "", this.createTemplateCallback(), ConsultationModeUnit.ActionListener.NO_OP);
        }

    }

    /**
     * Magazine templates are used only in NORMAL mode and not for SKU -2, taken from the list
     * stored under key 2 of the MAGAZINE map, and empty when that map is absent.
     */
    private static Collection<? extends CollageTemplateSource.CollageTemplate> getMagazineTemplates(SaveMyLookCollageShareDialog.Mode mode, long selectedSkuId) {
        List<CollageTemplateSource.CollageTemplate> templates = Collections.emptyList();
        if (mode == SaveMyLookCollageShareDialog.Mode.NORMAL && selectedSkuId != -2L) {
            HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> typeTemplateMap = CollageTemplateSource.getInstance().templates.get(CollageTemplateSource.ItemType.MAGAZINE);
            if (typeTemplateMap != null) {
                templates = typeTemplateMap.get(2);
            }
        }

        return templates;
    }

    private Collection<? extends CollageTemplateSource.CollageTemplate> getPreloadedTemplates(SaveMyLookCollageShareDialog.Mode mode) {
        // Classic templates are preloaded only in NORMAL mode, not for SKU -2, and not while a
        // default request for the same event and session is in flight, since that response would
        // add them.
        if (mode == SaveMyLookCollageShareDialog.Mode.NORMAL && this.selectedSkuId != -2L && !CollageTemplateRequest.isRequesting(SkuStyle.DEFAULT.getOrder(), this.eventId, this.sessionKey)) {
            List<CollageTemplateSource.CollageTemplate> classicTemplates = getClassicTemplates();
            if (!CollectionUtils.isEmpty(classicTemplates)) {
                // Finding classic templates marks remote templates as present; they count as used
                // only when the selected SKU is the default one.
                this.hasRemoteTemplates = true;
                if (this.selectedSkuId == SkuStyle.DEFAULT.getOrder()) {
                    this.remoteTemplateUsed = true;
                }
            }

            return classicTemplates;
        } else {
            return Collections.emptyList();
        }
    }

    private static List<CollageTemplateSource.CollageTemplate> getClassicTemplates() {
        List<CollageTemplateSource.CollageTemplate> templates = Collections.emptyList();
        // Loads the local templates on each call before reading the CLASSIC map; the result is the
        // list under key 2, or an empty list when the map is absent.
        CollageTemplateSource.getInstance().loadLocalTemplates();
        HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> typeTemplateMap = CollageTemplateSource.getInstance().localTemplates.get(CollageTemplateSource.ItemType.CLASSIC);
        if (typeTemplateMap != null) {
            templates = typeTemplateMap.get(Integer.valueOf(2));
        }

        return templates;
    }

    private Collection<? extends CollageTemplateSource.CollageTemplate> getSkuTemplates() {
        Collection<CollageTemplateSource.CollageTemplate> templates = Collections.emptyList();
        // Skipped for the default SKU and while a request for this SKU, event and session is
        // pending; finding templates sets both flags so the response callback does not add them
        // again.
        if (this.selectedSkuId != SkuStyle.DEFAULT.getOrder() && !CollageTemplateRequest.isRequesting(this.selectedSkuId, this.eventId, this.sessionKey)) {
            templates = this.getTemplatesForSku();
            if (!templates.isEmpty()) {
                this.remoteTemplateUsed = true;
                this.hasRemoteTemplates = true;
            }
        }

        return templates;
    }

    private static List<Long> collectSkuIds(DataEditCenter dataEditCenter, SaveMyLookCollageShareDialog.Mode mode) {
        List skuIds;
        switch (mode) {
            // Both campaign modes ignore the SKUs in the edit and use only the default id, so
            // pickCommonSkuId returns the default.
            case BRAND_CAMPAIGN:
            case BC_CONTEST:
                skuIds = Collections.singletonList(SkuStyle.DEFAULT.getOrder());
                break;
            default:
                skuIds = dataEditCenter.getSkuIds();
        }

        return skuIds;
    }

    // Returns the one SKU id shared by all entries, or the default id if they differ
    private static long pickCommonSkuId(Iterable<Long> iterable) {
        // Example: [null, 5, default, 5] gives 5, [5, 8] gives the default, and an empty list
        // gives the default.
        long commonSkuId = SkuStyle.DEFAULT.getOrder();
        for (Long skuId : iterable) {
            // Null entries and default entries neither set nor reset the result.
            if (skuId == null || skuId.equals(SkuStyle.DEFAULT.getOrder())) {
                continue;
            }
            if (commonSkuId == SkuStyle.DEFAULT.getOrder()) {
                commonSkuId = skuId;
                continue;
            }
            // The first SKU that differs from the one already held resets the result to the
            // default and ends the loop.
            if (commonSkuId != skuId.longValue()) {
                commonSkuId = SkuStyle.DEFAULT.getOrder();
                break;
            }
        }

        return commonSkuId;
    }

    /**
     * An event id takes priority and gives the event's collage templates; otherwise the source is
     * asked by SKU and session key.
     */
    private Collection<CollageTemplateSource.CollageTemplate> getTemplatesForSku() {
        if (!TextUtils.isEmpty(this.eventId)) {
            return PanelDataCenter.getEventCollageTemplates(this.eventId);
        } else {
            List<CollageTemplateSource.CollageTemplate> templates = CollageTemplateSource.getInstance().getTemplatesForSku(this.selectedSkuId, this.sessionKey);
            if (templates.isEmpty()) {
                return templates;
            } else {
                // With a selected template key the list shrinks to one template, chosen by
                // findTemplateByKey.
                return !TextUtils.isEmpty(this.selectedTemplateKey) ? Collections.singletonList(this.findTemplateByKey(templates)) : templates;
            }
        }
    }

    private CollageTemplateSource.CollageTemplate findTemplateByKey(List<CollageTemplateSource.CollageTemplate> list) {
        // Falls back to the first template when no key matches; the caller checks first that the
        // list is not empty, so get(0) has an element.
        CollageTemplateSource.CollageTemplate result = list.get(0);

        for (CollageTemplateSource.CollageTemplate template : list) {
            if (template.key.equals(this.selectedTemplateKey)) {
                result = template;
                break;
            }
        }

        return result;
    }

    private String getSelectedSkuInfo(DataEditCenter dataEditCenter) {
        SkuManager skuManager = SkuManager2.getCurrentSkuManager();
        String selectedInfo = "";
        // Walks the SKU features in the order BeautyMode gives them; the first edit item whose SKU
        // id equals selectedSkuId supplies the info value, and the result stays empty when none
        // matches.
        for (BeautyMode beautyMode : BeautyMode.getSkuFeatures()) {
            DataEditCenter.DataEditItem dataEditItem = dataEditCenter.getItem(beautyMode);
            if (dataEditItem != null && dataEditItem.getSku() != null) {
                SkuMetadata sku = dataEditItem.getSku();
                Long skuguid = sku.getSkuId();
                // Unboxes the SKU id, so an item whose SKU has a null id would throw here.
                if (skuguid.longValue() == selectedSkuId) {
                    selectedInfo = skuManager.getSkuInfoValue(sku.getGuid(), dataEditItem.getItemGuid());
                    break;
                }
            }
        }
        return selectedInfo;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Campaign modes use their own window animation; checkNotNull throws if the dialog has no
        // window.
        if (Mode.isCampaignMode(this.mode)) {
            Preconditions.checkNotNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.SaveMyLookCollageDialogAnimation;
        }

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the swipe flag for each new view; onPageSelected sets it again, so the flag
        // reports swipes made in this view.
        YMKBeforeAfterEvent.setSwiped(false);
        return inflater.inflate(this.getLayoutResId(), container);
    }

    private int getLayoutResId() {
        // The contest layout carries the title edit field and pencil views that setupContestViews
        // looks up.
        if (this.mode == Mode.BC_CONTEST) {
            return R.layout.save_my_look_collage_share_dialog_with_edit;
        }

        return R.layout.save_my_look_collage_share_dialog;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseFragmentActivity, since the cast and the busy controller used to
        // wrap the listeners depend on it.
        BaseFragmentActivity activity = Preconditions.checkNotNull((BaseFragmentActivity) this.getActivity());
        YMKShareToEvent.setSource(YMKShareToEvent.Source.BEFORE_AFTER);
        // Without an inflated view, no pager, buttons or adapter are set up, and later calls that
        // use them are not prepared.
        if (this.getView() == null) {
            return;
        }
        this.collageViewPager = this.getView().findViewById(R.id.collageViewPager);
        this.collageViewPager.setPageMargin(ResourceUtils.getDimensionPixelSize(R.dimen.f20dp));
        // Uses a software layer for the pager.
        this.collageViewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.leftButton = this.getView().findViewById(R.id.collageLeftButtonText);
        this.middleButton = this.getView().findViewById(R.id.collageMiddleButtonText);
        this.rightButton = this.getView().findViewById(R.id.collageRightButtonText);
        View backBtn = this.getView().findViewById(R.id.collageBackBtn);
        TextView doneBtn = this.getView().findViewById(R.id.collageDoneBtn);
        View homeBtn = this.getView().findViewById(R.id.collageHomeButton);
        // In preview mode the back button is hidden but still takes up its space.
        backBtn.setVisibility(ConsultationModeUnit.isPreviewModeEnabled() ? View.INVISIBLE : View.VISIBLE);
        // The done button becomes a SAVE button only when SHOW_SAVE_BUTTON was passed; otherwise
        // it is removed.
        if (this.showSaveButton) {
            this.setupSaveButton(doneBtn);
        } else {
            doneBtn.setVisibility(View.GONE);
        }

        // Home stays hidden unless setupBottomButtons shows it for the full consultation layout.
        homeBtn.setVisibility(View.GONE);
        // Each of these setups acts only in its own mode; setupCloseButton hides the back and done
        // buttons in campaign modes, replacing what was chosen just above.
        this.setupCloseButton();
        this.setupBrandCampaignTitle();
        this.setupContestViews();
        final IndicatorView indicatorView = this.getView().findViewById(R.id.saveMyLookCollageViewPagerIndicator);
        final LoadingCircleView busyIndicator = this.getView().findViewById(R.id.collageBusyIndicator);
        // The spinner runs until the adapter-change callback sees at least one page.
        busyIndicator.start();
        indicatorView.setVisibility(View.INVISIBLE);
        // The adapter is created once and reused when the view is created again, unless release2
        // has dropped it.
        if (this.collageAdapter == null) {
            this.collageAdapter = new CollagePagerAdapter(this.getActivity());
            this.collageAdapter.setAdapterChangeCallback(new CollagePagerAdapter.AdapterChangeCallback() {
                public void adapterChanged(CollagePagerAdapter.AddDirection direction) {
                    // The first change that leaves a template at the current page sends the
                    // opening page event and records its key.
                    if (SaveMyLookCollageShareDialog.this.initialPageSelection) {
                        CollageTemplateSource.CollageTemplate currentTemplate = SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem());
                        if (currentTemplate != null) {
                            String eventKey = currentTemplate.key;
                            SaveMyLookCollageShareDialog.this.trackPageEvent(eventKey);
                            SaveMyLookCollageShareDialog.this.initialPageSelection = false;
                            SaveMyLookCollageShareDialog.this.lastSelectedKey = eventKey;
                        }
                    }

                    if (SaveMyLookCollageShareDialog.this.getView() != null) {
                        int adapterCount = SaveMyLookCollageShareDialog.this.collageAdapter.getCount();
                        int indicatorCount = indicatorView.getCount();
                        // A front insertion shifts the existing pages to the right, so the
                        // indicator count is raised by one and the pager moves one page right
                        // without animation; for example, at page 0 of 3 with one template added,
                        // the adapter holds 4 and page 1 is selected.
                        if (direction == CollagePagerAdapter.AddDirection.Front) {
                            int selectedIndex = SaveMyLookCollageShareDialog.this.collageViewPager.getCurrentItem() + 1;
                            ++indicatorCount;
                            indicatorView.setCount(indicatorCount);
                            indicatorView.setIndex(selectedIndex);
                            SaveMyLookCollageShareDialog.this.collageViewPager.setCurrentItem(selectedIndex, false);
                        }

                        // Any other difference between the adapter and the indicator is settled by
                        // taking the adapter's count.
                        if (adapterCount != indicatorCount) {
                            indicatorView.setCount(adapterCount);
                        }

                        // Dots show only with two or more pages, and the spinner hides once any
                        // page exists.
                        indicatorView.setVisibility(adapterCount > 1 ? View.VISIBLE : View.INVISIBLE);
                        busyIndicator.setVisibility(adapterCount > 0 ? View.INVISIBLE : View.VISIBLE);
                    }

                }
            });
        }

        // Only an empty pager gets the adapter, so the one already attached is not replaced.
        if (this.collageViewPager.getAdapter() == null) {
            this.collageViewPager.setAdapter(this.collageAdapter);
        }

        // The first dot count comes from collageItems, which onStart has not added to the adapter
        // yet, with a minimum of one dot.
        IndicatorView.setup(indicatorView, this.getIndicatorCount(), R.drawable.shape_indicator_dot_n, R.drawable.shape_indicator_dot_share_page_p);
        this.collageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // A selection caused by a front insertion keeps the same key, so the key check stops a
            // second page event for the template already shown.
            public void onPageSelected(int position) {
                YMKBeforeAfterEvent.setSwiped(true);
                String pageType = SaveMyLookCollageShareDialog.this.collageAdapter.getTemplate(position).key;
                if (!SaveMyLookCollageShareDialog.this.lastSelectedKey.equals(pageType)) {
                    SaveMyLookCollageShareDialog.this.trackPageEvent(pageType);
                    SaveMyLookCollageShareDialog.this.lastSelectedKey = pageType;
                }

                indicatorView.setIndex(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // The busy controller wraps the listener, as for every button in this dialog.
        backBtn.setOnClickListener(activity.busyController().wrap(this.backListener));
        // Only NORMAL mode gets Share here; the campaign setups above set their own right button,
        // and setupBottomButtons may replace it in consultation mode.
        if (this.mode == SaveMyLookCollageShareDialog.Mode.NORMAL) {
            this.setRightButton(R.string.common_Share, this.shareListener);
        }

        if (Mode.isCampaignMode(this.mode)) {
            ViewAnimationUtils.startAnimation(this.getView(), R.anim.slide_in_bottom);
        }

        // Runs last so the consultation buttons win over the buttons set earlier.
        this.setupBottomButtons();
    }

    private void showWaitingCursor() {
        if (this.getView() != null) {
            this.getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.VISIBLE);
        }

    }

    private void hideWaitingCursor() {
        if (this.getView() != null) {
            this.getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.GONE);
        }

    }

    /**
     * Called on the UI thread after a failed export; all three action buttons are enabled again,
     * skipping any not found in the layout.
     */
    private void onExportFailed() {
        this.hideWaitingCursor();
        for (View button : new View[]{this.leftButton, this.middleButton, this.rightButton}) {
            if (button != null) {
                button.setEnabled(true);
            }
        }
    }

    public void onStart() {
        super.onStart();
        // The started flag keeps the later starts from registering the observer or adding the
        // templates a second time.
        if (this.started) {
            return;
        }
        this.started = true;
        this.registerAdapterObserver();
        // A campaign dialog without a network connection will get no template response, so it
        // falls back to the default templates at once; the new items are added to the adapter only
        // if collageItems was empty before the fallback.
        if (Mode.isCampaignMode(this.mode) && !YMKNetworkAPI.isNetworkAvailable()) {
            this.refillCollageItems(Collections.emptyList(), this.collageItems.isEmpty());
        }

    }

    private int getIndicatorCount() {
        // Never below one, so the indicator has a dot even before any template exists.
        return this.collageItems.isEmpty() ? 1 : this.collageItems.size();
    }

    public void onResume() {
        Log.debug("SaveMyLookCollageShareDialog", "onResume");
        super.onResume();
        String resumeName = "";
        if (this.collageAdapter != null) {
            Log.debug("SaveMyLookCollageShareDialog", "collageViewAdapter.getCount() : " + this.collageAdapter.getCount());
            int pageNo = this.collageViewPager.getCurrentItem();
            // Before the adapter has pages the key is empty, and trackPageEvent then sends
            // nothing.
            resumeName = this.collageAdapter.getCount() > 0 ? this.collageAdapter.getTemplate(pageNo).key : "";
        }

        this.trackShowEvent(resumeName);
        this.trackPageEvent(resumeName);
        // Recording the key here keeps onPageSelected from sending the same page event again.
        this.lastSelectedKey = resumeName;
    }

    private void trackShowEvent(String pageName) {
        // Campaign modes report the popup with the event id instead of the page key.
        if (Mode.isCampaignMode(this.mode)) {
            (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHOW)).setEventId(this.eventId).send();
        } else {
            (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHOW, pageName)).send();
        }

    }

    private void trackPageEvent(String pageType) {
        boolean isValid = !pageType.isEmpty();
        // Empty keys and campaign modes send no page event.
        if (isValid && !Mode.isCampaignMode(this.mode)) {
            (new YMKBeforeAfterEvent(pageType)).send();
        }

    }

    public void onDestroyView() {
        Log.debug("SaveMyLookCollageShareDialog", "onDestroyView");
        // Releases the pager, adapter and cache before the subscription is disposed and the view
        // is destroyed.
        this.release2();
        disposables.clear();
        super.onDestroyView();
    }

    private void addDisposable(io.reactivex.disposables.Disposable disposable) {
        disposables.add(disposable);
    }

    public void savePhoto(final SaveMyLookCollageShareDialog.PhotoSavedCallback callback) {
        int pageNo = this.collageViewPager.getCurrentItem();
        // A page already exported reuses its photo id: it becomes the last saved photo, and the
        // callback gets its URI, or a success toast is shown when there is no callback.
        if (this.savedPhotoIds != null && this.savedPhotoIds.get(pageNo) != null) {
            Long savedPhotoId = this.savedPhotoIds.get(pageNo);
            Globals.getInstance().setLastSavedPhotoId(savedPhotoId);
            if (callback == null) {
                postToast(AppContext.getContext().getString(R.string.common_saved_successfully));
            } else {
                // getSavedPhotoUri returns null and shows a toast if the file record is gone, so
                // callbacks must accept a null URI.
                callback.onPhotoSaved(getSavedPhotoUri(savedPhotoId));
            }

        } else {
            Bitmap getImage = this.collageAdapter.getBitmap(pageNo);
            // An invalid page bitmap dismisses the dialog, and the callback is never called.
            if (BitmapUtils.isValid(getImage)) {
                this.exportBitmap(getImage, callback);
            } else {
                this.dismiss();
            }

        }
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The QR page cache is cleared on every dismiss before the outside listener is told.
        PhotoQRCodeActivity.clearCache();
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /** The collage page was opened over the camera: done returns to it. */
    public void enableCameraMode() {
        fromCameraActivity = true;
    }

    public static Uri getSavedPhotoUri(long photoId) {
        long fileId = AlbumRepository.getMediaRecordDao().getFileId(photoId);
        PhotoFile f = AlbumRepository.getPhotoFileDao().getPhotoFile(fileId);
        if (f == null) {
            postToast(AppContext.getContext().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        } else {
            return Uri.parse("file://" + f.getPath());
        }
    }

    private static void postToast(final String textMessage) {
        // Always posts to the UI thread, so it can be called from the exporter's callback thread.
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(textMessage);
            }
        });
    }

    private static void showToast(String textMessage) {
        ToastUtils.show(textMessage);
    }

    private void registerAdapterObserver() {
        // The dialog can't be cancelled until the adapter reports its first data set change, when
        // the observer makes it cancelable again.
        this.setCancelable(false);
        // An existing observer is removed first, so only one is ever registered; this needs the
        // adapter that onActivityCreated creates.
        if (this.adapterObserver != null) {
            this.collageAdapter.unregisterDataSetObserver(this.adapterObserver);
        }

        this.collageAdapter.registerDataSetObserver(this.adapterObserver = new DataSetObserver() {
            public void onChanged() {
                SaveMyLookCollageShareDialog.this.setCancelable(true);
            }
        });
        // The templates gathered in initialize() reach the adapter only here, added to the back.
        this.addCollageItemsBack();
    }

    private void addCollageItemsBack() {
        this.collageAdapter.addTemplates(CollagePagerAdapter.AddDirection.Back, this.collageItems);
    }

    private void exportBitmap(Bitmap image, final SaveMyLookCollageShareDialog.PhotoSavedCallback callback) {
        final ViewBuffer buffer = new ViewBuffer();
        buffer.setBitmap(image);
        Exporter.Defaults defaults = ViewEngine.getInstance().getExportDefaults(BeautifierHolder.statusManager.getImageId());
        // The page is read now, so a swipe during the export still stores the photo id under the
        // page that was exported.
        final int pageNo = this.collageViewPager.getCurrentItem();
        // The bitmap is exported unrotated in a ViewBuffer, using the export defaults for the
        // current image id; the buffer is released on success and on failure.
        AsyncHelper.addCallback(Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, buffer, false, defaults), new FutureCallback<Exporter.ExportResult>() {
            public void onSuccess(Exporter.ExportResult result) {
                this.onExported(result);
            }

            public void onFailure(Throwable t) {
                this.releaseBuffer();
                SaveMyLookCollageShareDialog.showMessage("error code: " + t.getMessage());
                // The failure message is shown first, then the buttons are enabled again on the UI
                // thread.
                Globals.runOnUiThread(SaveMyLookCollageShareDialog.this::onExportFailed);
            }

            private void releaseBuffer() {
                buffer.release();
            }

            private void onExported(final Exporter.ExportResult result) {
                this.releaseBuffer();
                // If release2 has already run, the photo id is neither cached nor passed on; only
                // an error is logged and the callback is never called.
                if (SaveMyLookCollageShareDialog.this.savedPhotoIds != null && SaveMyLookCollageShareDialog.this.collageViewPager != null) {
                    // The last saved id and the page cache are set before the callback is posted
                    // to the UI thread.
                    Globals.getInstance().setLastSavedPhotoId(result.getPhotoId());
                    SaveMyLookCollageShareDialog.this.savedPhotoIds.put(pageNo, result.getPhotoId());
                    Globals.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onPhotoSaved(SaveMyLookCollageShareDialog.getSavedPhotoUri(result.getPhotoId()));
                            }

                        }
                    });
                } else {
                    Log.error("SaveMyLookCollageShareDialog", "", new Throwable("call release() before image exported!!!"));
                }

            }
        });
    }

    public void release2() {
        if (this.collageViewPager != null) {
            // Detaching the adapter comes before releasing it, so the pager holds no released
            // adapter.
            this.collageViewPager.setAdapter(null);
            this.collageViewPager = null;
        }

        if (this.collageAdapter != null) {
            if (this.adapterObserver != null) {
                // The observer is removed before the adapter is released; without an adapter the
                // observer reference is simply dropped.
                this.collageAdapter.unregisterDataSetObserver(this.adapterObserver);
                this.adapterObserver = null;
            }

            this.collageAdapter.release();
            this.collageAdapter = null;
        } else {
            this.adapterObserver = null;
        }

        if (this.savedPhotoIds != null) {
            // Setting the cache to null also makes an export that finishes later skip its
            // callback.
            this.savedPhotoIds.clear();
            this.savedPhotoIds = null;
        }

        // Clears the image ids set in loadCollageData, under the same SESSION_ID.
        StatusManager.getInstance().setImageIds(null, SESSION_ID);
    }

    public void setLookType(PanelDataCenter.LookType lookType) {
        // Passed to the contest share helper when a contest post is launched.
        this.lookType = lookType;
    }

    private void setupCloseButton() {
        // Only campaign modes with a live activity get the close button; it is hidden in
        // consultation mode, where the done and back buttons are hidden too.
        if (Mode.isCampaignMode(this.mode) && ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            BaseFragmentActivity activity = (BaseFragmentActivity) this.getActivity();
            this.getView().findViewById(R.id.collageBackBtn).setVisibility(View.INVISIBLE);
            this.getView().findViewById(R.id.collageDoneBtn).setVisibility(View.GONE);
            View closeButton = this.getView().findViewById(R.id.collageCloseButton);
            int visibility = View.VISIBLE;
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                visibility = View.GONE;
            }

            closeButton.setVisibility(visibility);
            closeButton.setOnClickListener(activity.busyController().wrap(new View.OnClickListener() {
                public void onClick(View v) {
                    SaveMyLookCollageShareDialog.this.onCancelClicked(v);
                }
            }));
        }

    }

    private void onCancelClicked(View v) {
        (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.CANCEL)).setEventId(this.eventId).setTemplateKey(this.lastSelectedKey).send();
        this.dismiss();
    }

    private void setupBrandCampaignTitle() {
        if (this.mode == SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN && this.getView() != null) {
            // The title comes from the brand campaign preference and is hidden when that title is
            // empty.
            if (!TextUtils.isEmpty(BrandCampaignPreference.getInstance().getTitle())) {
                ((TextView) this.getView().findViewById(R.id.collageTitle)).setText(BrandCampaignPreference.getInstance().getTitle());
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
            } else {
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
            }

            // The share button takes a custom label from the preference when one is set.
            this.setRightButton(R.string.common_Share, new View.OnClickListener() {
                public void onClick(View v) {
                    SaveMyLookCollageShareDialog.this.onShareClicked(v);
                }
            });
            if (!TextUtils.isEmpty(BrandCampaignPreference.getInstance().getShareButtonText())) {
                ((TextView) this.getView().findViewById(R.id.collageRightButtonText)).setText(BrandCampaignPreference.getInstance().getShareButtonText());
            }

        }

    }

    private void onShareClicked(View v) {
        // The share is logged with the event id before the save starts.
        ClflurryLogger.logShareEvent(String.valueOf(this.eventId));
        (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)).setEventId(this.eventId).setTemplateKey(this.lastSelectedKey).send();
        this.showWaitingCursor();
        this.savePhoto(new SaveMyLookCollageShareDialog.PhotoSavedCallback() {
            public void onPhotoSaved(Uri imageUri) {
                SaveMyLookCollageShareDialog.this.shareUriToTarget(imageUri);
            }
        });
    }

    private void shareUriToTarget(Uri imageUri) {
        // The cursor is hidden before the null check, so a failed save also clears it.
        this.hideWaitingCursor();
        if (imageUri == null) {
            return;
        }
        // The share target is resolved from the target name and page id stored in
        // BrandCampaignPreference.
        EventUnit.ShareTo.Type target = EventUnit.ShareTo.Type.fromKeyAndPageIdType(BrandCampaignPreference.getInstance().getShareTargetName(), EventUnit.ShareTo.PageIdType.fromKey(BrandCampaignPreference.getInstance().getPageId()));
        ShareUtils.ShareContent shareContent = (new ShareUtils.ShareContent.ShareContentBuilder()).setBody(BrandCampaignPreference.getInstance().getShareContent()).setImageUri(imageUri).setTarget(target.getTarget()).build();
        ShareUtils.share(this.getActivity(), shareContent);
    }

    private void setupContestViews() {
        // Applies only to BC_CONTEST with a live activity and a view; an EMPTY event leaves the
        // layout as inflated.
        if (this.mode == SaveMyLookCollageShareDialog.Mode.BC_CONTEST && ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            BaseFragmentActivity activity = (BaseFragmentActivity) this.getActivity();
            final EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
            if (event == EventUnit.Event.EMPTY) {
                return;
            }

            // The slogan is shown as the title, or the title is hidden when there is no slogan.
            if (!TextUtils.isEmpty(event.getSlogan())) {
                ((TextView) this.getView().findViewById(R.id.collageTitle)).setText(event.getSlogan());
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
            } else {
                this.getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
            }

            final EditText editText = this.getView().findViewById(R.id.collageTitleEditText);
            // Any focus change, gained or lost, clears the title field.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    onTitleFocusChanged(editText, v, hasFocus);
                }
            });
            // The default post title fills the field after the focus listener is installed.
            editText.setText(event.getDefaultPostTitle());
            // The pencil only shows the soft keyboard for the title field; it does not move focus.
            this.getView().findViewById(R.id.collagePencil).setOnClickListener(activity.busyController().wrap(new View.OnClickListener() {
                public void onClick(View v) {
                    showKeyboard(editText, v);
                }
            }));
            // The contest share button takes the event's custom label when one is set.
            this.setRightButton(R.string.common_Share, new View.OnClickListener() {
                public void onClick(View v) {
                    SaveMyLookCollageShareDialog.this.onContestShare(editText, event, activity, v);
                }
            });
            if (!TextUtils.isEmpty(event.getShareButtonText())) {
                ((TextView) this.getView().findViewById(R.id.collageRightButtonText)).setText(event.getShareButtonText());
            }

        }
    }

    private static void onTitleFocusChanged(EditText editText, View v, boolean hasFocus) {
        // Ignores hasFocus and the view, so typed text is also lost when the field loses focus.
        editText.getText().clear();
    }

    private static void showKeyboard(EditText editText, View v) {
        // checkNotNull throws if the input method service is unavailable; SHOW_IMPLICIT asks for
        // the keyboard without forcing it.
        InputMethodManager imm = Preconditions.checkNotNull((InputMethodManager) Globals.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onContestShare(final EditText editText, final EventUnit.Event event, final BaseFragmentActivity activity, final View v) {
        (new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)).setEventId(this.eventId).setTemplateKey(this.lastSelectedKey).send();
        this.showWaitingCursor();
        // An empty title is restored to the default before saving, so the title passed on is empty
        // only if the default itself is empty.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setText(event.getDefaultPostTitle());
        }

        this.savePhoto(new SaveMyLookCollageShareDialog.PhotoSavedCallback() {
            public void onPhotoSaved(Uri imageUri) {
                SaveMyLookCollageShareDialog.this.launchContestEditor(activity, editText, imageUri);
            }
        });
    }

    private void launchContestEditor(BaseFragmentActivity activity, EditText editText, Uri imageUri) {
        this.hideWaitingCursor();
        // A failed save ends the flow once the cursor is hidden.
        if (imageUri == null) {
            return;
        }
        // The activity's intent is replaced by a copy of its extras with ImageURI and ContestTitle
        // added, before the login and share start.
        activity.setIntent(((new Intent()).putExtras(activity.getIntent())).putExtra("ImageURI", imageUri.toString()).putExtra("ContestTitle", editText.getText().toString()));
        ContestShareHelper.loginAndShare(activity, BeautifierHolder.statusManager.getCurrentLookGuid(), this.lookType);
    }

    private static SaveMyLookCollageShareDialog.Mode getModeFromArguments(Bundle arguments) {
        // The first mode whose key is set to true wins, with BRAND_CAMPAIGN checked first; for
        // example, {"BC_Contest": true} gives BC_CONTEST, both keys true give BRAND_CAMPAIGN, and
        // no keys give NORMAL.
        for (SaveMyLookCollageShareDialog.Mode candidate : new SaveMyLookCollageShareDialog.Mode[]{SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN, SaveMyLookCollageShareDialog.Mode.BC_CONTEST}) {
            if (arguments.getBoolean(candidate.getKey(), false)) {
                return candidate;
            }
        }

        return SaveMyLookCollageShareDialog.Mode.NORMAL;
    }

    private void setLeftButton(int textResId, View.OnClickListener listener) {
        // Does nothing once the activity is no longer alive.
        if (!ActivityUtils.isAlive(this.getActivity())) {
            return;
        }
        BaseFragmentActivity baseFragmentActivity = ((BaseFragmentActivity) this.getActivity());
        ((TextView) this.leftButton.findViewById(R.id.collageLeftButtonText)).setText(textResId);
        // A later call replaces both the text and the listener, which is how the mode and
        // consultation setups override each other.
        this.leftButton.setOnClickListener(baseFragmentActivity.busyController().wrap(listener));
        this.leftButton.setVisibility(View.VISIBLE);
    }

    private void setMiddleButton(int textResId, View.OnClickListener listener) {
        if (!ActivityUtils.isAlive(this.getActivity())) {
            return;
        }
        BaseFragmentActivity baseFragmentActivity = ((BaseFragmentActivity) this.getActivity());
        ((TextView) this.middleButton.findViewById(R.id.collageMiddleButtonText)).setText(textResId);
        this.middleButton.setOnClickListener(baseFragmentActivity.busyController().wrap(listener));
        this.middleButton.setVisibility(View.VISIBLE);
    }

    private void setRightButton(int textResId, View.OnClickListener listener) {
        if (!ActivityUtils.isAlive(this.getActivity())) {
            return;
        }
        BaseFragmentActivity baseFragmentActivity = ((BaseFragmentActivity) this.getActivity());
        ((TextView) this.rightButton.findViewById(R.id.collageRightButtonText)).setText(textResId);
        this.rightButton.setOnClickListener(baseFragmentActivity.busyController().wrap(listener));
        this.rightButton.setVisibility(View.VISIBLE);
    }

    private void setupSaveButton(TextView doneBtn) {
        if (!ActivityUtils.isAlive(this.getActivity())) {
            return;
        }
        BaseFragmentActivity baseAct = (BaseFragmentActivity) this.getActivity();
        // The permission gate is created now and checked on each click.
        ActivityUtils.FeatureGate baseResolver = PermissionChecker.forFragment(this);
        doneBtn.setOnClickListener(baseAct.busyController().wrap(new View.OnClickListener() {
            public void onClick(View v) {
                SaveMyLookCollageShareDialog.this.onSaveClicked(baseResolver, v);
            }
        }));
        doneBtn.setText(R.string.action_SAVE);
        doneBtn.setVisibility(View.VISIBLE);
    }

    private void onSaveClicked(ActivityUtils.FeatureGate baseResolver, View view) {
        // Without permission nothing happens, so no event is sent and nothing is saved.
        if (baseResolver.pass()) {
            String comment = this.collageAdapter.getCount() > 0 ? this.collageAdapter.getTemplate(this.collageViewPager.getCurrentItem()).key : "";
            (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SAVE, comment)).send();
            // The success toast is shown whether the page was just exported or reused from the
            // cache.
            this.savePhoto(new SaveMyLookCollageShareDialog.PhotoSavedCallback() {
                public void onPhotoSaved(Uri imageUri) {
                    postToast(AppContext.getContext().getString(R.string.common_saved_successfully));
                }
            });
        }

    }

    /**
     * Reached when not all three options are on; the left button is never set here.
     */
    private void setupConsultationButtons() {
        if (ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            BaseFragmentActivity activity = (BaseFragmentActivity) this.getActivity();
            // In consultation the done button always uses doneListener, replacing the SAVE handler
            // set in onActivityCreated.
            View doneBtn = this.getView().findViewById(R.id.collageDoneBtn);
            doneBtn.setOnClickListener(activity.busyController().wrap(doneListener));
            doneBtn.setVisibility(View.VISIBLE);
            // Share with get-photo gives Share and Get photo; share with print gives Share and
            // Print; share alone gives Share on the right.
            if (this.consultationShareable) {
                if (this.consultationPhotoable) {
                    this.setMiddleButton(R.string.common_Share, shareListener);
                    this.setRightButton(R.string.get_photo, qrCodeListener);
                } else if (this.printEnabled) {
                    this.setMiddleButton(R.string.common_Share, shareListener);
                    this.setRightButton(R.string.common_Print, printListener);
                } else {
                    this.setRightButton(R.string.common_Share, shareListener);
                }
            } else if (this.consultationPhotoable) {
                if (this.printEnabled) {
                    this.setMiddleButton(R.string.get_photo, qrCodeListener);
                    this.setRightButton(R.string.common_Print, printListener);
                } else {
                    this.setRightButton(R.string.get_photo, qrCodeListener);
                }
            } else {
                this.setRightButton(R.string.common_Print, printListener);
            }

        }
    }

    private void setupHomeButton() {
        if (ActivityUtils.isAlive(this.getActivity()) && this.getView() != null) {
            BaseFragmentActivity activity = (BaseFragmentActivity) this.getActivity();
            View homeBtn = this.getView().findViewById(R.id.collageHomeButton);
            homeBtn.setOnClickListener(activity.busyController().wrap(homeListener));
            homeBtn.setVisibility(View.VISIBLE);
        }
    }

    private void setupBottomButtons() {
        // Outside consultation mode the buttons set earlier stay unchanged.
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            return;
        }
        if (this.useSimpleButtons) {
            this.setupConsultationButtons();
        } else {
            // With all three options on, home appears and Share, Get photo and Print take the
            // left, middle and right buttons.
            this.setupHomeButton();
            this.setLeftButton(R.string.common_Share, this.shareListener);
            this.setMiddleButton(R.string.get_photo, qrCodeListener);
            this.setRightButton(R.string.common_Print, printListener);
        }
    }

    private void onPrintClicked(View view) {
        // The print event is sent before the bitmap is checked, so it is also sent when the print
        // then fails.
        String comment = this.collageAdapter.getCount() > 0 ? this.collageAdapter.getTemplate(this.collageViewPager.getCurrentItem()).key : "";
        (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.PRINT, comment)).send();
        PrintHelper helper = new PrintHelper(this.getActivity());
        // Color mode 1 selects monochrome printing, as the share page's collage print does.
        helper.setColorMode(1);
        Bitmap image = this.collageAdapter.getBitmap(this.collageViewPager.getCurrentItem());
        // The current page's bitmap is printed directly without being saved; an invalid bitmap
        // shows an error toast instead.
        if (BitmapUtils.isValid(image)) {
            helper.printBitmap("Youcam Beauty  Collage", image);
        } else {
            postToast(AppContext.getContext().getString(R.string.more_error));
        }

    }

    private void onQrCodeClicked(View view) {
        String comment = this.collageAdapter.getCount() > 0 ? this.collageAdapter.getTemplate(this.collageViewPager.getCurrentItem()).key : "";
        (new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.GET_QR_CODE, comment)).send();
        // The QR page needs a saved file, so the page is saved or its cached id reused first.
        this.savePhoto(new SaveMyLookCollageShareDialog.PhotoSavedCallback() {
            public void onPhotoSaved(Uri imageUri) {
                SaveMyLookCollageShareDialog.this.startQrCodeActivity(imageUri);
            }
        });
    }

    private void startQrCodeActivity(Uri imageUri) {
        // Skips the launch when the activity is no longer alive by the time the save finishes.
        if (!ActivityUtils.isAlive(this.getActivity())) {
            return;
        }
        // Hosts that implement Marker get the landscape QR page.
        Class qrcodeTarget = this.getActivity() instanceof Marker ? LandscapePhotoQRCodeActivity.class : PhotoQRCodeActivity.class;
        final Intent intent = (new Intent(this.getActivity(), qrcodeTarget)).putExtra("KEY_IMAGE_URI", imageUri);
        // Tags the intent with the before-and-after card as the QR event source.
        YMKPhoto_QrcodeEvent.Source.B_A_CARD.putTo(intent);
        this.getActivity().startActivity(intent);
    }

    /**
     * Gets a URI that may be null; after an export it is called on the UI thread, while a cached
     * page calls it on the caller's thread.
     */
    interface PhotoSavedCallback {
        void onPhotoSaved(Uri imageUri);
    }

    public static enum Mode {
        /**
         * Each key is the name of the boolean argument that selects the mode.
         */
        NORMAL("Normal"),
        BRAND_CAMPAIGN("Brand_Campaign"),
        BC_CONTEST("BC_Contest");

        private final String key;

        private Mode(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        public static boolean isCampaignMode(SaveMyLookCollageShareDialog.Mode mode) {
            // BRAND_CAMPAIGN and BC_CONTEST count as campaign modes and share the close button,
            // the animation and the popup events.
            return mode == BRAND_CAMPAIGN || mode == BC_CONTEST;
        }
    }
}
