/*
 * Shows the preview after a live or hair camera capture: the effect image sits over the original,
 * a long press on the preview shows the original until the finger lifts, and buttons retake, save,
 * share, open the editor, run a frame action or start account sign-in. Save, share and register
 * all go through exportAndSave. It checks on a background thread whether the look changed, saves
 * both bitmaps through LookSaver, caches the result in savedResult and shows a one-second saved
 * overlay before its future completes. The constructor sets the static
 * ShareActionProvider.shareLookInfo, a save fills it with look data, and dismiss clears it. A
 * static count of showings decides whether the register banner appears.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.ActivityResumeObserver;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.functions.Consumer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseDialogFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Meri_Add_Wali_Class;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.BeautyModeChecker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairCamPreviewpage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamPreviewpage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKResultPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSaveEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSavingPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKShareToEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ShareActionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.UpdateRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CloudAlbumStorageWarning;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit.LookSaver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ShareDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

import widget.dialogs.AlertDialog;
import widget.dialogs.BaseDialog;

/**
 * Instances are made only through Builder, because the constructor is private.
 */
public final class SharePhotoDialog extends BaseDialog {

    /**
     * The register banner is shown only when showCount equals one of these values exactly, so with
     * no account token it appears on the 1st, 5th and 10th showing and is hidden on every other
     * one, including the 11th and later.
     */
    private static final Set<Integer> promptCounts = ImmutableSet.of(1, 5, 10);

    /**
     * Both bitmaps are handed to LookSaver.save on export; the effect bitmap's size also drives
     * the preview padding and the panel background.
     */
    private final Bitmap effectBitmap;
    private final Bitmap originalBitmap;
    /**
     * When true, the editor button moves the live captured frame into the view engine and opens
     * the editor with IS_EFFECT_FLATTENED set.
     */
    private final boolean flattened;
    private final Callback callback;
    private final Runnable collageAction;
    private final boolean showFrameButton;

    private View previewArea;
    private ImageView originalPreview;
    private ImageView effectPreview;
    private View shareButton;
    private View retakeButton;
    private View frameButton;
    private View makeupButton;
    private View saveButton;
    private View registerBenefits;

    /**
     * Created in onCreate and released in dismiss, so dismiss must not run before onCreate.
     */
    private ActivityResumeObserver dismissHelper;
    /**
     * The first successful export is kept here so that later save, share or register clicks reuse
     * it instead of saving again.
     */
    private Exporter.ExportResult savedResult;

    // Set once the editor is opened; later clicks are ignored.
    boolean busy;

    /**
     * Static, so it counts showings across all instances of this dialog for the life of the
     * process. bindViews adds one and each counted activity resume adds another.
     */
    private static int showCount;
    /**
     * Set only after a save started from the register banner, so a second banner click goes
     * straight to account sign-in.
     */
    boolean saved;

    /**
     * Set before the account flow starts so that the next activity resume is not counted as a new
     * showing of the preview.
     */
    private boolean skipLayout;
    /**
     * Holds the most recent export future from save, share or register; dismiss cancels it if it
     * is still running.
     */
    ListenableFuture<Exporter.ExportResult> pendingSave;

    Meri_Add_Wali_Class meraAD;

    /**
     * Besides copying the builder's values, this replaces the static shareLookInfo with a fresh
     * builder for the given share source. It also sets the static isHairCam from the activity's
     * intent, which every instance and logPreviewShown then read.
     */
    private SharePhotoDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_share_photo);
        effectBitmap = builder.effectBitmap;
        originalBitmap = builder.originalBitmap;
        flattened = builder.flattened;
        callback = builder.callback;
        collageAction = builder.frameAction;
        showFrameButton = builder.showFrameButton;
        ShareActionProvider.shareLookInfo = new ShareActionProvider.ShareLookInfo.ShareLookInfoBuilder(builder.shareSource);
        isHairCam = CameraCtrl.isHairCam(builder.activity.getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be bound before listeners are attached and before the panel
        // background is set, and the dismiss helper logs the first showing.
        super.onCreate(savedInstanceState);
        bindViews();
        bindTouchAndClicks();
        applyPanelBackground();
        initDismissHelper();
        meraAD = new Meri_Add_Wali_Class(getContext());
    }

    @Override
    public void dismiss() {
        // After the dialog closes, any running export is cancelled so its callbacks do not act on
        // a dismissed dialog. Then the resume observer is released.
        super.dismiss();
        if (pendingSave != null && !pendingSave.isCancelled()) {
            pendingSave.cancel(true);
        }
        dismissHelper.release();
        // Clear the pending share info
        ShareActionProvider.shareLookInfo = null;
    }

    private void initDismissHelper() {
        logPreviewShown();
        // Each resume of the host activity counts as a new showing: it logs the preview event,
        // bumps showCount and re-evaluates the banner. A resume directly after onShareWithAccount
        // is skipped once, and the flag is reset.
        dismissHelper = new ActivityResumeObserver(getActivity()) {

            @Override
            protected void onResumed() {
                if (skipLayout) {
                    skipLayout = false;
                    return;
                }
                logPreviewShown();
                showCount ++;
                updateRegisterBanner();
            }
        };
    }

    static boolean isHairCam;
    /**
     * Static, and it reads the static isHairCam, so it logs whichever camera the most recently
     * constructed dialog came from.
     */
    private static void logPreviewShown() {
        if(isHairCam) {
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHOW).send();
        } else {
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHOW).send();
        }
    }

    private void bindViews() {
        previewArea = findViewById(R.id.previewArea);

        // The original starts hidden beneath the effect; PreviewTouchListener and the touch
        // handler toggle the two.
        originalPreview = (ImageView) findViewById(R.id.previewOriginal);
        originalPreview.setImageBitmap(originalBitmap);
        originalPreview.setVisibility(View.INVISIBLE);

        effectPreview = (ImageView) findViewById(R.id.previewEffect);
        effectPreview.setImageBitmap(effectBitmap);
        effectPreview.setVisibility(View.VISIBLE);

        shareButton = findViewById(R.id.shareButton);
        retakeButton = findViewById(R.id.videoRetakeButton);
        frameButton = findViewById(R.id.frameButton);
        makeupButton = findViewById(R.id.makeupButton);
        saveButton = findViewById(R.id.saveButton);

        frameButton.setVisibility(showFrameButton ? View.VISIBLE : View.GONE);
        // Every click listener is wrapped by the host activity's busy controller as well as
        // checking the busy flag itself.
        frameButton.setOnClickListener(getHostActivity().busyController().wrap(this::onCollageClick));

        // Counts this showing before the banner is evaluated, so the first dialog ever shown sees
        // showCount 1 and shows the banner if there is no account token.
        showCount ++;
        registerBenefits = findViewById(R.id.registerBenefits);
        updateRegisterBanner();

        // Padding needs the preview's measured size, which is not known until the first layout.
        // The listener removes itself so the padding is applied once, using the effect bitmap's
        // dimensions.
        originalPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                originalPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyPadding(effectBitmap.getWidth(), effectBitmap.getHeight());
            }
        });
    }

    /**
     * Runs the action from setFrameAction. The frame button is only visible when setFrameAction
     * passed true, so a null action is only reachable if the button is shown without one.
     */
    private void onCollageClick(View v) {
        if (busy) {
            return;
        }

        new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.COLLAGE).send();
        collageAction.run();
    }

    private void bindTouchAndClicks() {
        // The gesture detector only reports the long press. Lifting or cancelling the touch is
        // handled here directly so the effect image always returns even after a long press.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new PreviewTouchListener());
        previewArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        originalPreview.setVisibility(View.INVISIBLE);
                        effectPreview.setVisibility(View.VISIBLE);
                        break;
                }
                // The detector's result is returned; because PreviewTouchListener.onDown returns
                // true, the preview keeps receiving the rest of the gesture.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Retake only records the event source and dismisses the dialog; dismiss also cancels any
        // running export.
        retakeButton.setOnClickListener(getHostActivity().busyController().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if(isHairCam) {
                    YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                    new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.RETAKE).send();
                } else {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                    new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.RETAKE).send();
                }
                dismiss();
            }
        }));

        saveButton.setOnClickListener(getHostActivity().busyController().wrap(onSaveClick));
        makeupButton.setOnClickListener(getHostActivity().busyController().wrap(onMakeupClick));
        shareButton.setOnClickListener(getHostActivity().busyController().wrap(onShareClick));
        registerBenefits.setOnClickListener(getHostActivity().busyController().wrap(onRegisterClick));
    }

    /**
     * Saves the look and, once the saved overlay has closed, dismisses the dialog and reports
     * success. A repeated save reuses savedResult.
     */
    private final View.OnClickListener onSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            if(isHairCam) {
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SAVE).send();
            } else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
            }

            pendingSave = exportAndSave(YMKSaveEvent.SaveButton.SAVE);
            AsyncHelper.addCallback(pendingSave, new ResultCallback2<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    handleShareSaved(result);
                }

                // Dismiss comes first, then meraAD.ADD_Chalao and the success callback. This runs
                // about a second after the export because exportAndSave completes only after the
                // saved overlay closes.
                public void handleShareSaved(Exporter.ExportResult result) {
                    dismiss();
                    meraAD.ADD_Chalao();
                    callback.onSuccessAction();
                }

                @Override
                public void onFailure(Throwable error) {
                    // Error messages are matched by substring against the codec error codes; a
                    // disk-full or file-not-found code shows a space warning. Any failure,
                    // matching or not, still reports cancel.
                    String message = error.getMessage();
                    if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) ||
                            message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
                        showShareSpaceWarning(R.string.save_my_look_not_enough_space_warning);
                    }
                    callback.onCancelAction();
                }

                private void showShareSpaceWarning(int resId) {
                    new AlertDialog.Builder(getActivity())
                            .withoutTitle()
                            .setMessage(resId)
                            .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> dialog.dismiss())
                            .show();
                }
            });
        }
    };

    /**
     * Opens the editor and clears the current task. busy is set first so further clicks on any
     * button are ignored while the activity switch happens.
     */
    private final View.OnClickListener onMakeupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            busy = true;
            if(isHairCam) {
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.HAIR_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
            } else {
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.LIVE_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
            }
            // Hand the captured live frame over to the editor as a flattened image.
            if (flattened) {
                // The captured live frame is put into a new ViewBuffer stored in ViewEngine under
                // id -7L, the same id that is set on StatusManager just above. The default look is
                // then applied and live makeup display turned off.
                ViewBuffer viewBuffer = new ViewBuffer();
                viewBuffer.setFrame(LiveMakeupCtrl.getCapturedFrame());
                StatusManager.getInstance().setImageId(-7L, (UUID) null);
                ViewEngine.getInstance().putBuffer(-7L, viewBuffer);

                BeautifierHolder.DefaultLookHolder.apply(BeautifierHolder.DefaultLookHolder.getDefault());

                StatusManager.getInstance().setShowingLiveMakeup(false);
                StatusManager.getInstance().setIntentFromCamera(true);

                // The host intent's extras are copied so the editor gets the same launch data.
                // NEW_TASK together with CLEAR_TASK makes the editor the root of a fresh task,
                // finishing the activities already in it.
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class).putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("IS_EFFECT_FLATTENED", true)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                getActivity().startActivity(intent);
            } else {
                // This is the same launch as the flattened branch but without IS_EFFECT_FLATTENED
                // and without touching the view engine or status manager.
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class).putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Exports the look (or reuses the cached export), then opens the share sheet for the saved
     * file and checks for an app update to refresh the share list.
     */
    private final View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            if(isHairCam) {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.HAIR_CAM_PREVIEW);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHARE).send();
            } else {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.LIVE_CAM_PREVIEW);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHARE).send();
            }

            pendingSave = exportAndSave(YMKSaveEvent.SaveButton.SHARE);
            AsyncHelper.addCallback(pendingSave, new ResultCallback2<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    // The URI is built from Globals' last export path, which exportAndSave sets on
                    // success; a missing album record yields null and the action is reported as
                    // cancelled.
                    Parcelable uri = buildShareUri();
                    if (uri == null) {
                        callback.onCancelAction();
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_KEY_TITLE", ShareDialog.TitleType.DEFAULT.title);
                    bundle.putString("BUNDLE_KEY_MESSAGE", null);
                    bundle.putParcelable("BUNDLE_KEY_URI", uri);
                    final ShareDialog shareDialog = new ShareDialog();
                    shareDialog.setArguments(bundle);

                    showDialogFragment(getActivity(), shareDialog, "ShareDialog");
                    // Success is reported as soon as the share dialog is requested, not when the
                    // user finishes sharing.
                    callback.onSuccessAction();
                    UpdateRequests.checkUpdate().subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean o) throws Exception {
                            onUpdateChecked(o);
                        }

                        public void onUpdateChecked(Boolean o) throws Exception {
                            // A true result from the update check refreshes the share dialog's
                            // list. On error the stack trace is printed and the stored latest
                            // version is overwritten.
                            if (o) {
                                shareDialog.refreshShareList();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable o) throws Exception {
                            onUpdateCheckFailed(o);
                        }

                        public void onUpdateCheckFailed(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            PreferenceHelper.setLatestVersion("");
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    callback.onCancelAction();
                }

                // The dialog is shown only if the permission check passes and the activity is a
                // FragmentActivity. Any fragment already under the same tag is removed in the same
                // transaction, so at most one share dialog is added.
                private void showDialogFragment(Activity activity, BaseDialogFragment dialogFragment, String tagName) {
                    if (PermissionChecker.forActivity(activity).pass() &&
                            activity instanceof FragmentActivity) {
                        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                        if (fm == null || fm.isDestroyed()) {
                            return;
                        }

                        FragmentTransaction ft = fm.beginTransaction();
                        Fragment prev = fm.findFragmentByTag(tagName);
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        // Committing a transaction after the fragment manager has saved its state
                        // throws an IllegalStateException, so in that case nothing is shown and
                        // the begun transaction is left uncommitted.
                        if (!fm.isStateSaved()) {
                            ft.addToBackStack(null);
                            dialogFragment.show(ft, tagName);
                        }
                    }
                }
            });
        }
    };

    /**
     * Opens the Me tab once an account token is received, and shows a toast on failure or cancel.
     * skipLayout is set before the request so the return to this activity is not counted as a
     * showing.
     */
    void onShareWithAccount() {
        CallEvents.source = "livecam_preview";
        skipLayout = true;
        AccountManager.requestAccountToken(getActivity(), "", new AccountManager.AccountTokenCallback() {
            @Override
            public void onTokenReceived(String extensionToken) {
                Intents.openMainTab(getActivity(), MainActivity.TabPage.ME);
            }

            @Override
            public void onFailure() {
                ToastUtils.show("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                ToastUtils.show("Get AccountToken Cancel");
            }
        });
    }

    /**
     * With no save done from the banner yet, it first saves the look, then marks the dialog saved
     * and starts the account flow. Once saved, a click goes straight to the account flow.
     */
    private final View.OnClickListener onRegisterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            if (saved) {
                onShareWithAccount();
                return;
            }
            if(isHairCam) {
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            } else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            }
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
            pendingSave = exportAndSave(YMKSaveEvent.SaveButton.SAVE);
            AsyncHelper.addCallback(pendingSave, new ResultCallback2<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    handleSaved(result);
                }

                public void handleSaved(Exporter.ExportResult result) {
                    saved = true;
                    onShareWithAccount();
                }

                @Override
                public void onFailure(Throwable error) {
                    // Same failure handling as the save button: a disk-full or file-not-found
                    // message shows the space warning, and every failure reports cancel.
                    String message = error.getMessage();
                    if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) ||
                            message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
                        showSpaceWarning(R.string.save_my_look_not_enough_space_warning);
                    }
                    callback.onCancelAction();
                }

                private void showSpaceWarning(int resId) {
                    new AlertDialog.Builder(getActivity())
                            .withoutTitle()
                            .setMessage(resId)
                            .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> dialog.dismiss())
                            .show();
                }
            });
        }
    };

    /**
     * The pair is swapped so the width is always the shorter side; a 1920 by 1080 bitmap is laid
     * out as width 1080 and height 1920.
     */
    private void applyPadding(int width, int height) {
        int W = originalPreview.getWidth();
        int H = originalPreview.getHeight();

        if (width > height) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        Rect p = computePadding(width, height, W, H);
        previewArea.setPadding(p.left, p.top, p.right, p.bottom);
    }

    /**
     * iH is the image height when scaled to the view width. For a 1080 by 1920 view and a 1080 by
     * 1440 image, iH is 1440 and the bottom padding is 480. When the image is taller than the view
     * and the bottom panel starts above iH, it is fitted to height instead: iW is H times width
     * over height and the leftover width is split, with the right side taking any odd pixel.
     */
    private Rect computePadding(int width, int height, int W, int H) {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;

        int iH = W * height / width;
        if (findViewById(R.id.shareBottomPanel).getTop() >= iH) {
            b = H - iH;
        } else if (H >= iH) {
            b = H - iH;
        } else {
            int iW = H * width / height;
            l = (W - iW) / 2;
            r = W - iW - l;
        }

        // Within 0.1 of 16:9 the horizontal padding is replaced by equal top and bottom padding. W
        // - 2l is the fitted width iW, give or take a pixel, so H*W/(W-2l) is about iH and t and b
        // become half of H - iH. Since l is positive only when iH exceeds H, this value is
        // negative.
        if (Math.abs((float) height / width - 16f / 9f) <= 0.1) {
            // wide aspect ratio image, remove extra horizontal padding
            if (l > 0) {
                t = b = (H - H * W / (W - l * 2)) / 2;
                l = 0;
                r = 0;
            }
        }

        return new Rect(l, t, r, b);
    }

    private void applyPanelBackground() {
        // Unlike computePadding's 0.1 tolerance, this compares exactly: 1920/1080 rounds to the
        // same float as 16f/9f, but 1921/1080 does not, so only an exact 16:9 bitmap gets the
        // half-transparent panel.
        float ratio = (float) effectBitmap.getHeight() / effectBitmap.getWidth();
        boolean wideAspect = (Float.compare(ratio, 16f / 9f) == 0);
        if (wideAspect) {
            findViewById(R.id.shareBottomPanel).setBackgroundColor(getActivity().getResources().getColor(R.color.camera_panel_background_half_transparent));
        }
    }

    /**
     * The pipeline runs in three steps. A task reads the current makeup data on the thread pool to
     * see whether anything changed, finishSave saves through LookSaver, and the saved overlay is
     * shown on the main thread. The busy indicator closes when the save completes, whether it
     * succeeds or fails. A cached result skips all of this and returns at once, without the
     * overlay.
     */
    private ListenableFuture<Exporter.ExportResult> exportAndSave(final YMKSaveEvent.SaveButton saveButton) {
        if (savedResult != null) {
            return Futures.immediateFuture(savedResult);
        }

        final BusySession busySession = getHostActivity().showDefaultBusy();
        final DataEditCenter dataEditCenter = LiveMakeupDataProvider.getCurrentMakeupData();

        // ListenableFutureTask does nothing until run; the explicit execute on AsyncTask's thread
        // pool below is what starts the check.
        ListenableFuture<Boolean> isChanged = ListenableFutureTask.create(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isSaveAllowed(dataEditCenter);
            }
        });
        ListenableFuture<Exporter.ExportResult> waitForLogEvent =
                Futures.transformAsync(isChanged, new AsyncFunction<Boolean, Exporter.ExportResult>() {
                    @Override
                    public ListenableFuture<Exporter.ExportResult> apply(Boolean input) throws Exception {
                        return finishSave(saveButton, dataEditCenter, input);
                    }
                }, CallingThread.ANY);

        AsyncTask.THREAD_POOL_EXECUTOR.execute((Runnable) isChanged);
        ListenableFuture<Exporter.ExportResult> result = AsyncHelper.addCallback(waitForLogEvent, new ResultCallback2<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                onSaved(result);
            }

            // Stores the output as Globals' last export, which buildShareUri reads, caches the
            // result for later clicks, and attaches the look data to shareLookInfo if dismiss has
            // not cleared it.
            public void onSaved(Exporter.ExportResult exportResult) {
                new CloudAlbumStorageWarning();
                Globals.getInstance().setLastExport(exportResult.getOutput());
                savedResult = exportResult;
                if (ShareActionProvider.shareLookInfo != null) {
                    ShareActionProvider.shareLookInfo.setLookData(dataEditCenter);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.error("SharePhotoDialog", "saveImage", error);
            }

            @Override
            public void onComplete() {
                busySession.close();
            }
        });
        return Futures.transformAsync(result, new AsyncFunction<Exporter.ExportResult, Exporter.ExportResult>() {
            @Override
            public ListenableFuture<Exporter.ExportResult> apply(Exporter.ExportResult input) throws Exception {
                return showSavedDialog(input);
            }
        }, CallingThread.MAIN);
    }

    private static Boolean isSaveAllowed(final DataEditCenter dataEditCenter) throws Exception {
        return BeautyModeChecker.hasChanges(dataEditCenter, false);
    }

    private ListenableFuture finishSave(final YMKSaveEvent.SaveButton saveButton,
            final DataEditCenter dataEditCenter, Boolean changed) throws Exception {
        // A null change result is recorded as false in the save event.
        dataEditCenter.setSaveEvent(new YMKSaveEvent(YMKSaveEvent.Page.LIVE_CAM_PREVIEW,saveButton, changed==null?false:changed));
        return LookSaver.save(dataEditCenter, originalBitmap, effectBitmap);
    }

    /**
     * Shows an overlay holding the saved-dialog layout and returns a future that completes with
     * the same export result once a task posted 1000 ms later closes the overlay. Callers
     * therefore see success only after the overlay is gone.
     */
    private ListenableFuture<Exporter.ExportResult> showSavedDialog(Exporter.ExportResult exportResult) {
        View dialogView = View.inflate(getActivity(), R.layout.image_share_photo_saved_dialog, null);
        final WindowOverlay saveInfoDialog = (WindowOverlay) getHostActivity().showBusy(0L, 0);
        saveInfoDialog.attach(dialogView);
        ListenableFutureTask<Exporter.ExportResult> task
                = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                saveInfoDialog.close();
            }

        }, exportResult);
        Globals.postDelayed(task, 1000L);
        return task;
    }

    /**
     * Assumes the dialog's activity is a MakeoverScreen; any other activity makes this cast throw
     * ClassCastException.
     */
    private MakeoverScreen getHostActivity() {
        return (MakeoverScreen) getActivity();
    }

    /**
     * Looks up the album record for the last exported file by path. If there is no record, the
     * user sees a file-not-found toast and null is returned; otherwise a file URI of the record's
     * path is returned.
     */
    private Parcelable buildShareUri() {
        long photoId = AlbumRepository.getPhotoFileDao().getId(Globals.getInstance().getLastExport());
        PhotoFile photoFile = AlbumRepository.getPhotoFileDao().getPhotoFile(photoId);
        if (photoFile == null) {
            ToastUtils.show(getActivity().getResources().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        }
        String uri = "file://" + photoFile.getPath();
        return Uri.parse(uri);
    }

    /*-========================-*
     * Private Classes & Methods
     *-========================-*/
    private final class PreviewTouchListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            originalPreview.setVisibility(View.VISIBLE);
            effectPreview.setVisibility(View.INVISIBLE);
        }

        /**
         * Returning true claims the gesture from its first touch, without which the detector would
         * not go on to report the long press.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    private void updateRegisterBanner() {
        // The banner is shown only for a user with no account token on a counted showing listed in
        // promptCounts; otherwise it is removed from layout.
        if (AccountManager.getAccountToken() == null && promptCounts.contains(showCount)) {
            registerBenefits.setVisibility(View.VISIBLE);
        } else {
            registerBenefits.setVisibility(View.GONE);
        }
    }

    public static final class Builder {
        private final Activity activity;
        private final Bitmap effectBitmap;
        private final Bitmap originalBitmap;
        private boolean flattened;
        /**
         * Defaults to the no-op callback so the dialog can report results even when setCallback is
         * never called.
         */
        private Callback callback = Callback.EMPTY;
        private ShareActionProvider.ShareLookInfo.ShareSource shareSource;
        private boolean showFrameButton;
        private Runnable frameAction;

        public Builder(Activity activity, Bitmap effectBitmap, Bitmap originalBitmap) {
            this.activity = activity;
            this.effectBitmap = effectBitmap;
            this.originalBitmap = originalBitmap;
        }

        public SharePhotoDialog.Builder setFlattened(boolean flattened) {
            this.flattened = flattened;
            return this;
        }

        public SharePhotoDialog.Builder setCallback(SharePhotoDialog.Callback callback) {
            this.callback = callback;
            return this;
        }

        public SharePhotoDialog.Builder setShareSource(ShareActionProvider.ShareLookInfo.ShareSource shareSource) {
            this.shareSource = shareSource;
            return this;
        }

        /**
         * The action is run when the frame button is clicked, and the button is visible only when
         * showFrameButton is true.
         */
        public SharePhotoDialog.Builder setFrameAction(boolean showFrameButton, Runnable frameAction) {
            this.showFrameButton = showFrameButton;
            this.frameAction = frameAction;
            return this;
        }

        public SharePhotoDialog build() {
            return new SharePhotoDialog(this);
        }
    }

    public interface Callback {
        void onSuccessAction();
        void onCancelAction();

        /**
         * A shared no-op implementation used as the builder's default.
         */
        final Callback EMPTY = new Callback() {
            @Override
            public void onSuccessAction() {}

            @Override
            public void onCancelAction() {}
        };
    }
}
