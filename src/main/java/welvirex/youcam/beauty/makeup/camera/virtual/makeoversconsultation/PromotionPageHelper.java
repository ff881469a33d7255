/*
 * Downloads promotion pages named by action URLs, stores each under the download folder in
 * consultation_promotion_page/<page name> and records its index.html in QuickLaunchFlags under
 * that name. It reuses ConsultationUrls.PageDownloadTask and FilePageCache. fetchPageResponse asks
 * the server for the page's entry, fetchPageUrl takes its download URL, and downloadPage runs the
 * task. countPromotionPages and downloadPromotionPage(listener) test the same brand URL, so the
 * count is 1 exactly when that call downloads a page. downloadAllPages clears every page folder
 * found on disk.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.PromotionPagesResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public final class PromotionPageHelper {

    private static final String TAG = "Test_Log";

    /**
     * A brand URL that is not an action URL completes at once with no finish log. Otherwise its
     * converted form is used as the page name.
     */
    static Completable downloadPromotionPage(final ConsultationModeUnit.ActionListener listener) {
        final String url = ConsultationModeUnit.getConsultationItem().getBrandUrl();
        if (!ActionUrlHelper.isActionUrl(url)) {
            ConsultationModeUnit.logConsultationEvent(TAG, "download promotion page complete with empty result");
            return Completable.complete();
        }
        ConsultationModeUnit.logConsultationEvent(TAG, "start download promotion page");
        return downloadPage(ActionUrlHelper.toActionUrl(url), listener)
                .doOnError(promotionFailConsumer())
                .doFinally(promotionCompleteAction());
    }

    private static Action promotionCompleteAction() {
        return new Action() {
            @Override
            public void run() throws Exception {
                logDownloadFinish();
            }
        };
    }

    private static Consumer<Throwable> promotionFailConsumer() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                logDownloadError(t);
            }
        };
    }

    private static void logDownloadError(Throwable e) throws Exception {
        ConsultationModeUnit.logConsultationError(TAG, "download promotion page failed", e);
    }

    private static void logDownloadFinish() throws Exception {
        ConsultationModeUnit.logConsultationEvent(TAG, "download promotion page finish");
    }


    /**
     * Same download, with no listener callback and no logging.
     */
    public static Completable downloadPromotionPage(String pageName) {
        return downloadPage(pageName, ConsultationModeUnit.ActionListener.NO_OP);
    }

    /**
     * Looks up the page's download URL, then downloads or reuses the page. listener.onConfirm runs
     * only after index.html is found and recorded.
     */
    private static Completable downloadPage(final String pageName, final ConsultationModeUnit.ActionListener listener) {
        return fetchPageUrl(pageName)
                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final String url) throws Exception {
                        return new ConsultationUrls.PageDownloadTask(pageName, url, createPageCache(pageName))
                                .download()
                                .ignoreElement()
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        listener.onConfirm();
                                    }
                                });
                    }
                });
    }


    /**
     * Null when no recorded index file exists on disk.
     */
    public static File getPromotionPageFile(String pageName) {
        return createPageCache(pageName).getCachedFile();
    }

    /**
     * Despite the name, this clears rather than downloads: each subfolder name under
     * consultation_promotion_page is taken as a page name, and that page's flag and folder are
     * cleared. A missing or empty folder, or a null listing, gives an empty list, and merging no
     * Completables completes at once.
     */
    static Completable downloadAllPages() {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return listPageDirs();
            }

            private List<String> listPageDirs() throws Exception {
                final File list = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page");

                if (list.exists()) {
                    final String[] children = list.list();
                    if (children != null && children.length > 0) {
                        return Lists.newArrayList(children);
                    }
                }
                return Collections.emptyList();
            }
        }).flatMapCompletable(new Function<List<String>, CompletableSource>() {
            @Override
            public CompletableSource apply(final List<String> pageNames) throws Exception {
                return downloadPages(pageNames);

            }

            private CompletableSource downloadPages(List<String> pageNames) throws Exception {
                List<Completable> completableList = Lists.newArrayList();
                for (String pageName : pageNames) {
                    final Completable completable = createPageCache(pageName).clearCache();
                    completableList.add(completable);
                }
                return Completable.merge(completableList).subscribeOn(Schedulers.io());
            }
        });
    }

    /**
     * Only the first log line runs when the Single is created; the brand URL is read on
     * subscription. Emits 1 for an action URL and 0 otherwise.
     */
    static Single<Integer> countPromotionPages() {
        ConsultationModeUnit.logConsultationEvent(TAG, "start create promotion page download count single");
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return countPages();
            }

            private Integer countPages() throws Exception {
                ConsultationModeUnit.logConsultationEvent(TAG, "promotion page download count single begin");
                final String brandUrl = ConsultationModeUnit.getConsultationItem().getBrandUrl();
                if (ActionUrlHelper.isActionUrl(brandUrl)) {
                    ConsultationModeUnit.logConsultationEvent(TAG, "promotion page download count single return 1");
                    return 1;
                }
                ConsultationModeUnit.logConsultationEvent(TAG, "promotion page download count single return 0");
                return 0;
            }
        });
    }

    /**
     * Maps the server entry for this page name to its download URL.
     */
    private static Single<String> fetchPageUrl(final String pageName) {
        return fetchPageResponse(pageName).map(new Function<PromotionPagesResponse.PromotionPages, String>() {
            @Override
            public String apply(PromotionPagesResponse.PromotionPages ae) throws Exception {
                return getPageUrl(ae);
            }

            public String getPageUrl(PromotionPagesResponse.PromotionPages i) throws Exception {
                return i.getItem(pageName).downloadUrl;
            }
        });
    }

    /**
     * observeOn moves the downstream work, including the page download, onto the io scheduler.
     */
    public static Single<PromotionPagesResponse.PromotionPages> fetchPageResponse(final String pageName) {
        return new NetworkCacheRequests.PromotionPageRequest(ImmutableList.of(pageName))
                .request()
                .observeOn(Schedulers.io());
    }

    /**
     * Both the folder and the flag are keyed by pageName, so each page name gets its own folder
     * path.
     */
    private static ConsultationUrls.PageCache createPageCache(final String pageName) {
        return new ConsultationUrls.FilePageCache(
                new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + pageName),
                new ConsultationUrls.PageSettings() {
                    @Override
                    public String getUrl() {
                        return QuickLaunchFlags.getPromotionPage(pageName);
                    }

                    @Override
                    public void setUrl(final String url) {
                        QuickLaunchFlags.setPromotionPage(pageName, url);
                    }

                    @Override
                    public void clearUrl() {
                        QuickLaunchFlags.clearPromotionPage(pageName);
                    }

                });
    }
}
