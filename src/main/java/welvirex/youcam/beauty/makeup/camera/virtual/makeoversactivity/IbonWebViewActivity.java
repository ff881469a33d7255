/*
 * Hosts a web page that prepares collage images, lets the page fetch them, and uploads one chosen
 * page for a QR code. On start it resets two preset image slots, loads collage templates for the
 * stored template id, renders them through a pager adapter, and crops each rendered page to a 0.65
 * width/height ratio, saving it over its own file. The page calls back through a JavaScript object
 * named "control". setAllCollage waits on the cached preparation and then pushes file URLs and a
 * unique id; ibonUpload saves a page to a share file, uploads it and returns the URI. Share files
 * and directories are tracked in two fields and deleted in onDestroy. Back handling first walks
 * web history, then fires and clears the static dismiss listener, blanks the WebView, and finishes
 * or opens the launcher according to intent flags.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.collage.CollagePagerAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.CollageDownloadHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationJsCommands;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationShareImageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView.CollageTemplateSource;

import widget.dialogs.AlertDialog;

public class IbonWebViewActivity extends WebViewerExActivity {
    /**
     * Static, so one listener is shared by every instance; handleBackPressed calls it once and
     * then clears it.
     */
    private static DialogInterface.OnDismissListener dismissListener;
    private CollagePagerAdapter collagePagerAdapter;
    /**
     * Set to Front in the constructor and passed to addTemplates in buildCollage.
     */
    private final CollagePagerAdapter.AddDirection addDirection;
    /**
     * Cached preparation chain: prepareCollage starts it and setAllCollage subscribes again,
     * receiving the stored result instead of running the work a second time.
     */
    private io.reactivex.Completable completable;
    /**
     * Last collage file saved by createCollageSingle; onDestroy deletes it.
     */
    private volatile File shareImageFile;
    /**
     * Synchronized because createShareFile adds to it from the WebView's JavaScript bridge thread,
     * while onDestroy reads it on the main thread.
     */
    private final List<File> shareImageDirs = Collections.synchronizedList(new ArrayList<File>());
    private final ConsultationShareImageUnit shareImageUnit;
    /**
     * Set to true only by backToLauncher, just before it calls handleBackPressed.
     */
    private boolean launchLauncherOnBack;
    /**
     * When true, shouldOverrideUri returns true for every URI.
     */
    private boolean hideTopBar;
    /**
     * When true, back with no web history finishes directly; it is checked before
     * launchLauncherOnBack.
     */
    private boolean finishOnBack;

    public IbonWebViewActivity() {
        super();
        this.addDirection = CollagePagerAdapter.AddDirection.Front;
        this.shareImageUnit = ConsultationShareImageUnit.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras leave both flags false, so back falls through to the superclass unless
        // the launcher flag is set later.
        Intent intent = this.getIntent();
        if(intent != null) {
            this.hideTopBar = intent.getBooleanExtra("HideTopBar", false);
            this.finishOnBack = intent.getBooleanExtra(this.getString(R.string.BACK_TARGET_FINISH), false);
        }

        if(this.webView != null) {
            // Pins text zoom at 100% so the system font-size setting does not rescale the page.
            this.webView.getSettings().setTextZoom(100);
        }

        // The adapter must exist before prepareCollage, because buildCollage registers its finish
        // listener on it.
        this.collagePagerAdapter = new CollagePagerAdapter(this);
        this.prepareCollage();
        // Resizes the web content when the keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        this.collagePagerAdapter.release();
        if(this.shareImageFile != null) {
            com.pf.common.utility.FileUtils.deleteRecursively(this.shareImageFile);
        }
        // A synchronized list locks only single calls, so iteration has to hold the list's own
        // lock while the bridge thread may still be adding.
        synchronized(this.shareImageDirs) {
            for(File dir : this.shareImageDirs) {
                com.pf.common.utility.FileUtils.deleteRecursively(dir);
            }
        }

        super.onDestroy();
    }

    public static void setDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dismissListener = onDismissListener;
    }

    @Override
    protected boolean handleBackPressed() {
        // Goes back in web history first and returns true, so the activity stays open while
        // history remains.
        if(this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            // Called with a null dialog, then cleared so it fires at most once.
            if(dismissListener != null) {
                dismissListener.onDismiss((DialogInterface)null);
                dismissListener = null;
            }

            // Clears cache and history and loads about:blank so the page stops running before the
            // activity leaves.
            if(this.webView != null) {
                this.webView.clearCache(true);
                this.webView.clearHistory();
                this.webView.clearView();
                this.webView.loadUrl("about:blank");
            }

            // finishOnBack wins over launchLauncherOnBack; with both false the superclass decides.
            if(this.finishOnBack) {
                this.finish();
                return true;
            } else if(this.launchLauncherOnBack) {
                this.startActivity(new Intent(this.getApplicationContext(), LauncherActivity.class));
                this.finish();
                return true;
            } else {
                return super.handleBackPressed();
            }
        }
    }

    private void prepareCollage() {
        // doOnTerminate closes this busy indicator on both success and error.
        final BusySession busySession = this.support.showDefaultBusy();
        this.completable = this.createCollageCompletable();
        // Work runs on the io scheduler and results arrive on the main thread; errors are only
        // logged here, since the user-facing dialog comes from doOnError inside
        // createCollageCompletable.
        this.support.addDisposable(io.reactivex.Completable.wrap(this.completable).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnTerminate(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                busySession.close();
            }
        }).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                this.onError((Throwable) o);
            }

            public void onError(Throwable throwable) throws Exception {
                Log.debug("IbonWebViewActivity", "prepare image failed", throwable);
            }
        }));
    }

    /**
     * Chain order: reset the preset images, load templates for the preferred id, then
     * buildCollage, which completes once every page is cropped and saved. Errors switch to the
     * main thread and show a "no collage" dialog whose OK runs handleBackPressed. cache() runs the
     * chain once and replays its outcome to each later subscriber.
     */
    private io.reactivex.Completable createCollageCompletable() {
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // Resets the images stored under these two preset tags for this viewer instance
                // before new collages are built.
                ImmutableList<Long> presetTags = ImmutableList.of(Long.valueOf(-10L), Long.valueOf(-11L));
                StatusManager.getInstance().resetImages(presetTags, WebViewerExActivity.instanceId);
            }
        }).andThen(CollageDownloadHelper.getTemplates(PreferenceHelper.getCollageTemplateId())).flatMapCompletable(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return this.toCompletable((List) o);
            }

            public CompletableSource toCompletable(List<CollageTemplateSource.CollageTemplate> templates) throws Exception {
                return IbonWebViewActivity.this.buildCollage(templates);
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnError(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                this.onError((Throwable) o);
            }

            public void onError(Throwable throwable) throws Exception {
                // The dialog is shown only when the permission check for this activity passes.
                if(PermissionChecker.forActivity(IbonWebViewActivity.this).pass()) {
                    (new AlertDialog.Builder(IbonWebViewActivity.this)).withoutTitle().setMessage(R.string.consultation_no_collage).setPositiveButton(R.string.dialog_Ok, PermissionChecker.guard(PermissionChecker.forActivity(IbonWebViewActivity.this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IbonWebViewActivity.this.handleBackPressed();
                        }
                    })).show();
                }

            }
        }).cache();
    }

    /**
     * Bridges the adapter's finish callback to a CompletableSubject: addTemplates starts
     * rendering, and onFinish completes or errors the subject that is returned at once.
     */
    private CompletableSource buildCollage(List<CollageTemplateSource.CollageTemplate> collageTemplateList) {
        final CompletableSubject subject = CompletableSubject.create();
        this.collagePagerAdapter.setOnFinishListener(new CollagePagerAdapter.OnFinishListener() {
            @Override
            public void onFinish() {
                // If this check fails, the subject is neither completed nor errored, so the
                // preparation stays pending.
                if(PermissionChecker.forActivity(IbonWebViewActivity.this).pass()) {
                    if(IbonWebViewActivity.this.collagePagerAdapter.getCount() > 0) {
                        List completables = Lists.newArrayList();

                        // Builds one Completable per page; each decodes the page file, crops it
                        // and writes it back.
                        for(int i = 0; i < IbonWebViewActivity.this.collagePagerAdapter.getCount(); ++i) {
                            final String s = IbonWebViewActivity.this.collagePagerAdapter.getImagePath(i);
                            // BitmapFactory.decodeFile returns null when the file cannot be
                            // decoded, and fromCallable turns a null result into an error, so an
                            // unreadable page fails this Completable.
                            io.reactivex.Completable completable = Single.fromCallable(new Callable() {
                                @Override
                                public Object call() throws Exception {
                                    return BitmapFactory.decodeFile(s);
                                }
                            }).map(new Function() {
                                @Override
                                public Object apply(Object o) throws Exception {
                                    return this.cropAndSave((Bitmap) o);
                                }

                                public File cropAndSave(Bitmap bitmap) throws Exception {
                                    // crop the center to the target aspect ratio when the image is too wide
                                    if ((float)bitmap.getWidth() / bitmap.getHeight() > 0.65F) {
                                        float desired = 0.65F;
                                        int newWidth = (int) (bitmap.getHeight() * desired);
                                        int cropStartX = (bitmap.getWidth() - newWidth) / 2;
                                        bitmap = Bitmap.createBitmap(bitmap, cropStartX, 0, newWidth, bitmap.getHeight());
                                    }
                                    // Overwrites the source path, so later getImagePath calls
                                    // point to the cropped image.
                                    File file = new File(Objects.requireNonNull(s));
                                    Bitmaps.Saver.DEFAULT.save(bitmap, file);
                                    return file;
                                }
                            }).ignoreElement();
                            completables.add(completable);
                        }
                        // The subject completes only after every page has been cropped and saved.
                        // If any page errors, the subject is errored with that failure.
                        io.reactivex.Completable.concat(completables).subscribe(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                subject.onComplete();
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                subject.onError((Throwable) o);
                            }
                        });
                    } else {
                        // Zero pages errors the subject, which reaches the "no collage" dialog in
                        // createCollageCompletable.
                        subject.onError(new RuntimeException("collagePagerAdapter return empty collage"));
                    }

                }
            }
        });
        // Rendering starts here; the returned subject stays pending until onFinish runs.
        this.collagePagerAdapter.addTemplates(this.addDirection, collageTemplateList);
        return subject;
    }

    @Override
    protected void initWebView(WebView webView) {
        super.initWebView(webView);
        // The page reaches JsBridge as the global object "control" and calls control.action(name,
        // params).
        webView.addJavascriptInterface(new IbonWebViewActivity.JsBridge(), "control");
    }

    @Override
    protected boolean shouldOverrideUri(Uri uri) {
        // With hideTopBar set, every URI is overridden whatever the superclass would decide.
        return this.hideTopBar || super.shouldOverrideUri(uri);
    }

    @Override
    protected String getWebTag() {
        return "SharePageWebViewActivity";
    }

    @com.pf.common.annotation.Keep
    private static final class ShareUrlsHolder {
        private List<IbonWebViewActivity.ShareUrlsHolder.ImageUrl> urls = new ArrayList();

        private ShareUrlsHolder() {
        }

        private static String toJson(CollagePagerAdapter collagePagerAdapter, com.google.gson.Gson gson) {
            List imageUrls = collectImageUrls(collagePagerAdapter);
            if(CollectionUtils.isEmpty((Collection)imageUrls)) {
                return "";
            } else {
                IbonWebViewActivity.ShareUrlsHolder shareUrlsHolder = new IbonWebViewActivity.ShareUrlsHolder();
                shareUrlsHolder.urls = imageUrls;
                return gson.toJsonTree(shareUrlsHolder).getAsJsonObject().get("urls").toString();
            }
        }

        /**
         * Pages with an empty path are skipped, so list positions can differ from page indices.
         */
        private static List<IbonWebViewActivity.ShareUrlsHolder.ImageUrl> collectImageUrls(CollagePagerAdapter collagePagerAdapter) {
            ArrayList imageUrls = new ArrayList();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                String path = collagePagerAdapter.getImagePath(i);
                if (!TextUtils.isEmpty(path)) {
                    ShareUrlsHolder.ImageUrl imageUrl = new ShareUrlsHolder.ImageUrl();
                    imageUrl.url = "file://" + path;
                    imageUrls.add(imageUrl);
                }

            }
            return imageUrls;
        }

        @com.pf.common.annotation.Keep
        private static final class ImageUrl {
            private String url;

            private ImageUrl() {
                this.url = "";
            }
        }
    }

    @com.pf.common.annotation.Keep
    private static final class PhotoRequest {
        /**
         * Parsed from JSON such as {"photonumber":1,"targetid":"x"}; a missing photonumber leaves
         * 0.
         */
        @com.google.gson.annotations.SerializedName("photonumber")
        private int photoNumber;
        @com.google.gson.annotations.SerializedName("targetid")
        private String targetId;

        private PhotoRequest() {
            this.targetId = "";
        }
    }

    @com.pf.common.annotation.Keep
    private static final class TargetRequest
    {
        /**
         * Only targetid is read; it is echoed back with the collage URLs.
         */
        @com.google.gson.annotations.SerializedName("targetid")
        private String targetId;

        private TargetRequest() {
            this.targetId = "";
        }
    }

    private class JsBridge {
        private final com.google.gson.Gson gson;
        private final SparseArray<Single<File>> collageCache;

        private JsBridge() {
            // HTML escaping is off so characters such as < > = & reach the page unescaped in the
            // JSON.
            this.gson = (new com.google.gson.GsonBuilder()).disableHtmlEscaping().create();
            this.collageCache = new SparseArray();
        }

        @JavascriptInterface
        public void action(String action, String params) {
            Log.debug("IbonWebViewActivity", "action command " + action + " params " + params);
            // Action names match without regard to case; unknown actions are only logged.
            if("setAllCollage".equalsIgnoreCase(action)) {
                this.setAllCollage(params);
            } else if("backToCamera".equalsIgnoreCase(action)) {
                this.backToCamera();
            } else if("backToLauncher".equalsIgnoreCase(action)) {
                this.backToLauncher();
            } else if("ibonUpload".equalsIgnoreCase(action)) {
                this.ibonUpload(params);
            }

        }

        private void setAllCollage(String params) {
            // Subscribing to the shared cached preparation makes the reply wait if the collages
            // are still being built; if preparation failed, the error is dropped and nothing is
            // sent. On success the URLs are sent first when any exist, then the unique id.
            final IbonWebViewActivity.TargetRequest request = this.gson.fromJson(params, IbonWebViewActivity.TargetRequest.class);
            IbonWebViewActivity.this.support.addDisposable(IbonWebViewActivity.this.completable.subscribe(new io.reactivex.functions.Action() {
                @Override
                public void run() throws Exception {
                    final String urlsJson = IbonWebViewActivity.ShareUrlsHolder.toJson(IbonWebViewActivity.this.collagePagerAdapter, IbonWebViewActivity.JsBridge.this.gson);
                    if(!TextUtils.isEmpty(urlsJson)) {
                        IbonWebViewActivity.this.runJsCommand(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                return ConsultationJsCommands.collageUrls(urlsJson, request.targetId);
                            }
                        });
                    }

                    IbonWebViewActivity.this.runJsCommand(new Callable() {

                        @Override
                        public Object call() throws Exception {
                            return ConsultationJsCommands.uniqueId(UMAUniqueID.getId(IbonWebViewActivity.this));
                        }
                    });
                }
            }, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }

        private void backToCamera() {
            // handleBackPressed touches the WebView, so it is posted to the UI thread from the
            // bridge thread.
            AppContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    IbonWebViewActivity.this.handleBackPressed();
                }
            });
        }

        private void backToLauncher() {
            AppContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Setting the flag first makes back open the launcher when no history is left
                    // and finishOnBack is false.
                    IbonWebViewActivity.this.launchLauncherOnBack = true;
                    IbonWebViewActivity.this.handleBackPressed();
                }
            });
        }

        private void ibonUpload(String params) {
            IbonWebViewActivity.PhotoRequest request = this.gson.fromJson(params, IbonWebViewActivity.PhotoRequest.class);
            // Nothing happens when busyController reports blocked for the 400 ms window.
            if(!IbonWebViewActivity.this.busyController().isBlocked(400L, TimeUnit.MILLISECONDS, (View)null)) {
                // A new share directory is created on each accepted call; once a page's Single is
                // cached, later calls reuse the file saved on the first call, while their new
                // directories are still deleted in onDestroy.
                final File shareFile = this.createShareFile();
                IbonWebViewActivity.this.support.addDisposable(this.getOrCreateCollage(request.photoNumber, shareFile).flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return this.upload((File) o);
                    }

                    public SingleSource<Uri> upload(File file) throws Exception {
                        return IbonWebViewActivity.this.shareImageUnit.upload(file);
                    }
                }).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        this.onUploaded((Uri) o);
                    }

                    public void onUploaded(final Uri uri) throws Exception {
                        // Sends the uploaded URI together with the unique id to the page.
                        IbonWebViewActivity.this.runJsCommand(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                return ConsultationJsCommands.setIbonQRCode(uri.toString(), UMAUniqueID.getId(IbonWebViewActivity.this));
                            }
                        });
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        this.onError((Throwable) o);
                    }

                    // Failures are only printed; the page receives no reply.
                    public void onError(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                }));
            }

        }

        /**
         * Produces a path like <root>/consultation_share_image/<nanoTime>/look_detail.jpg; the
         * nanoTime folder keeps calls apart, and the folder is recorded for deletion in onDestroy.
         */
        private File createShareFile() {
            String baseFolder = DownloadFolderHelper.getRootPath();
            long ts = System.nanoTime();
            File shareFile = new File(baseFolder + "/consultation_share_image/" + ts + "/" + "look_detail" + ".jpg");
            shareFile.getParentFile().mkdirs();
            IbonWebViewActivity.this.shareImageDirs.add(shareFile.getParentFile());
            return shareFile;
        }

        private synchronized void removeCollageCache(int photoNumber) {
            this.collageCache.remove(photoNumber);
        }

        /**
         * Synchronized with removeCollageCache so the lookup and append cannot interleave with
         * error cleanup.
         */
        private synchronized Single<File> getOrCreateCollage(int photoNumber, File outputFile) {
            Single<File> single = this.collageCache.get(photoNumber);
            if(single == null) {
                single = this.createCollageSingle(photoNumber, outputFile);
                this.collageCache.append(photoNumber, single);
            }

            return single;
        }

        /**
         * defer reads the path and decodes at subscription time; cache() saves once and replays
         * the file, and doOnError drops the entry so the next request rebuilds it.
         */
        private Single<File> createCollageSingle(final int photoNumber, final File outputFile) {
            return Single.defer(new Callable()
            {
                @Override
                public Object call() throws Exception {
                    return this.createSource();
                }

                public SingleSource<File> createSource() throws Exception {
                    final String path = IbonWebViewActivity.this.collagePagerAdapter.getImagePath(photoNumber);
                    // An empty path errors this Single, which also removes its cache entry.
                    if(TextUtils.isEmpty(path)) {
                        return Single.error(new RuntimeException("collage image path is empty"));
                    }
                    // If decodeFile returns null, Single.just throws inside the deferred callable
                    // and defer turns that into an error.
                    return Single.just(BitmapFactory.decodeFile(path)).map(new Function() {

                        @Override
                        public Object apply(Object o) throws Exception {
                            return this.saveBitmap((Bitmap) o);
                        }

                        public File saveBitmap(Bitmap bitmap) throws Exception {
                            File file;
                            if(outputFile == null) {
                                String baseFolder = Exporter.getSaveFolder();
                                File dir = new File(baseFolder);
                                // The folder check is skipped when Exporter says so; otherwise a
                                // failed check aborts the save.
                                if(!Exporter.skipSaveFolderCheck() && !Exporter.checkSaveFolder((SettableFuture)null, dir)) {
                                    throw new RuntimeException("Create out put folder failed");
                                }
                                file = new File(Exporter.getNewFilePath());
                            } else {
                                file = outputFile;
                            }
                            Bitmaps.Saver.DEFAULT.save(bitmap, file);
                            return file;
                        }
                    });
                }
            }).doOnSuccess(new Consumer()
            {

                @Override
                public void accept(Object o) throws Exception {
                    this.rememberShareFile((File) o);
                }

                public void rememberShareFile(File file) throws Exception {
                    // Records only the last file saved; onDestroy deletes it along with every share directory.
                    IbonWebViewActivity.this.shareImageFile = file;
                }
            }).doOnError(new Consumer()
            {

                @Override
                public void accept(Object o) throws Exception {
                    this.onError((Throwable) o);
                }

                public void onError(Throwable throwable) throws Exception {
                    // Removing the failed Single lets the next getOrCreateCollage build a fresh
                    // one instead of replaying the error.
                    IbonWebViewActivity.JsBridge.this.removeCollageCache(photoNumber);
                }
            }).cache();
        }
    }
}
