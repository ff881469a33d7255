package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.FileUtils;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchFlags;

public final class ConsultationUrls {

	private static final String TAG = "Test_Log";
	private static final String CONSULTATION_WEB_PAGE_FOLDER = "consultation_web_page";
	private static final String QR_CODE_PAGE = "QR_CODE_PAGE";
	private static final String SHARE_PAGE = "SHARE_PAGE";
	private static final String IBON_PAGE = "IBON_PAGE";
	private static final String EXPIRED_BRAND_PAGE = "EXPIRED_BRAND_PAGE";
	private static final String VIRTUAL_TRYON_FILTER_PAGE = "VIRTUAL_TRYON_FILTER_PAGE";
	private static final String INDEX_HTML = "index.html";

	/**
	 * Downloads every configured page concurrently and calls listener.onConfirm once per finished
	 * page. The true argument delays errors, so one failed page does not cancel the others; the
	 * error arrives after all tasks end.
	 */
	static Completable downloadWebPages(final ConsultationModeUnit.ActionListener listener) {
		ConsultationModeUnit.logConsultationEvent(TAG, "start download web page");
		return io.reactivex.Observable.just(ConsultationModeUnit.getConsultationItem())
				.flatMapIterable(new Function<ConsultationModeUnit.BrandSetting, Iterable<PageDownloadTask>>() {
					@Override
					public Iterable<PageDownloadTask> apply(ConsultationModeUnit.BrandSetting item) throws Exception {
						return createDownloaders(item);
		}}).flatMapCompletable(new Function<PageDownloadTask, CompletableSource>() {
					@Override
					public CompletableSource apply(final PageDownloadTask task) throws Exception {
						return downloadPage(listener, task);
					}

				}, true)
				.doOnError(downloadFailConsumer())
				.doFinally(downloadCompleteAction());
	}

	/**
	 * Logs, then returns the list from createTasks unchanged.
	 */
	private static Iterable createDownloaders(ConsultationModeUnit.BrandSetting item) throws Exception {
		ConsultationModeUnit.logConsultationEvent(TAG, "start create web page downloader from setting");
		return createTasks(item);
	}

	private static CompletableSource downloadPage(final ConsultationModeUnit.ActionListener listener, final PageDownloadTask task) throws Exception {
		return task.download()
				.ignoreElement()
				.doOnComplete(new Action() {
					@Override
					public void run() throws Exception {
						listener.onConfirm();
					}
				});
	}

	private static Action downloadCompleteAction() {
		return new Action() {
			@Override
			public void run() throws Exception {
				logDownloadFinish();
			}
		};
	}

	private static Consumer<Throwable> downloadFailConsumer() {
		return new Consumer<Throwable>() {
			@Override
			public void accept(Throwable th) throws Exception {
				logDownloadError(th);
			}
		};
	}

	private static void logDownloadError(Throwable e) throws Exception {
		ConsultationModeUnit.logConsultationError(TAG, "download web page failed", e);
	}

	private static void logDownloadFinish() throws Exception {
		ConsultationModeUnit.logConsultationEvent(TAG, "download web page finish");
	}

	/**
	 * Downloads the ibon page from the given URL, or reuses it if it is already stored, and emits
	 * IBON_PAGE on success.
	 */
	public static Single<String> downloadIbonPage(final String url) {
		return new PageDownloadTask(IBON_PAGE, url, ibonPageCache()).download();
	}

	/**
	 * Counts the QR code, share, expired brand and virtual try-on filter pages, as createTasks
	 * downloads them.
	 */
	static Single<Integer> countWebPages() {
		// Uses the same four link checks as createTasks, so the count equals the number of tasks
		// downloadWebPages runs; with only the QR and share links set it is 2.
		ConsultationModeUnit.logConsultationEvent(TAG, "Start create web page download count single");
		final ConsultationModeUnit.BrandSetting item = ConsultationModeUnit.getConsultationItem();
		int count = 0;

		if (!TextUtils.isEmpty(item.getQrCodePageLink())) {
			count++;
		}

		if (!TextUtils.isEmpty(item.getSharePageLink())) {
			count++;
		}

		if (!TextUtils.isEmpty(item.getExpiredBrandPageLink())) {
			count++;
		}

		if (!TextUtils.isEmpty(item.getVirtualTryonFilterPageLink())) {
			count++;
		}

		ConsultationModeUnit.logConsultationEvent(TAG, "Finish create web page download count single");
		return Single.just(count);
	}

	/**
	 * Despite the name, this clears the cached pages and stored URLs so they download again next
	 * time, including the virtual try-on filter page.
	 */
	static Completable downloadAllPages() {
		// Each clearCache is lazy, so nothing is deleted until the merged Completable is
		// subscribed. merge then runs all five and completes when all have finished.
		return Completable.merge(ImmutableList.of(
				qrCodePageCache().clearCache(),
				sharePageCache().clearCache(),
				ibonPageCache().clearCache(),
				expiredBrandPageCache().clearCache(),
				virtualTryonFilterPageCache().clearCache())
		).subscribeOn(Schedulers.io());
	}

	public static File getQrCodeFile() {
		return qrCodePageCache().getCachedFile();
	}

	public static String getQrCodePath() {
		final File cachedFile = qrCodePageCache().getCachedFile();
		// Returns an empty string, not null, when no recorded file exists on disk.
		return cachedFile != null ? cachedFile.getAbsolutePath() : "";
	}

	/**
	 * True only when the recorded QR page path exists on disk.
	 */
	static boolean hasQrCode() {
		return getQrCodeFile() != null;
	}

	public static File getSharePageFile() {
		return sharePageCache().getCachedFile();
	}

	public static File getIbonPageFile() {
		return ibonPageCache().getCachedFile();
	}

	public static File getExpiredBrandPageFile() {
		return expiredBrandPageCache().getCachedFile();
	}

	public static File getVirtualTryonFilterPageFile() {
		return virtualTryonFilterPageCache().getCachedFile();
	}

	public static String getIbonPageUrl() {
		final File file = getIbonPageFile();
		return file != null ? "file://" + file + "?locale=" + Value.getLocale() : "";
	}

	public static String getSharePageUrl() {
		final File file = getSharePageFile();
		// Adds android=1 after the locale, and returns an empty string when the page is not on
		// disk.
		return file != null ? "file://" + file + "?locale=" + QuickLaunchFlags.getLanguage() + "&android=1" : "";
	}

	public static String getExpiredBrandPageUrl() {
		final File file = getExpiredBrandPageFile();
		return file != null ? "file://" + file + "?locale=" + QuickLaunchFlags.getLanguage() : "";
	}

	public static String getVirtualTryonFilterPageUrl() {
		final File file = getVirtualTryonFilterPageFile();
		// No query string is added for this page.
		return file != null ? "file://" + file : "";
	}

	/**
	 * Adds tasks in a fixed order and skips each link that TextUtils finds null or empty; the ibon
	 * page is never included.
	 */
	private static Iterable<PageDownloadTask> createTasks(ConsultationModeUnit.BrandSetting item) {
		final Collection<PageDownloadTask> tasks = new ArrayList<>();
		final String qrCodePage = item.getQrCodePageLink();
		if (!TextUtils.isEmpty(qrCodePage)) {
			tasks.add(new PageDownloadTask(QR_CODE_PAGE, qrCodePage, qrCodePageCache()));
		}

		final String googlePlayPage = item.getSharePageLink();
		if (!TextUtils.isEmpty(googlePlayPage)) {
			tasks.add(new PageDownloadTask(SHARE_PAGE, googlePlayPage, sharePageCache()));
		}

		final String brandPage = item.getExpiredBrandPageLink();
		if (!TextUtils.isEmpty(brandPage)) {
			tasks.add(new PageDownloadTask(EXPIRED_BRAND_PAGE, brandPage, expiredBrandPageCache()));
		}

		final String virtualTryonFilterPage = item.getVirtualTryonFilterPageLink();
		if (!TextUtils.isEmpty(virtualTryonFilterPage)) {
			tasks.add(new PageDownloadTask(VIRTUAL_TRYON_FILTER_PAGE, virtualTryonFilterPage, virtualTryonFilterPageCache()));
		}
		return tasks;
	}

	/**
	 * Uses the folder rootPath/consultation_web_page/QR_CODE_PAGE. Its flag stores the path of the
	 * found index.html, not the remote link.
	 */
	private static PageCache qrCodePageCache() {
		return new FilePageCache(
				new File(DownloadFolderHelper.getRootPath() + "/" + CONSULTATION_WEB_PAGE_FOLDER + "/" + QR_CODE_PAGE),
				new PageSettings() {
					@Override
					public String getUrl() {
						return QuickLaunchFlags.getQrCodePage();
					}

					@Override
					public void setUrl(final String url) {
						QuickLaunchFlags.setQrCodePage(url);
					}

					@Override
					public void clearUrl() {
						QuickLaunchFlags.clearQrCodePage();
					}

				});
	}

	private static PageCache sharePageCache() {
		return new FilePageCache(
				new File(DownloadFolderHelper.getRootPath() + "/" + CONSULTATION_WEB_PAGE_FOLDER + "/" + SHARE_PAGE),
				new PageSettings() {
					@Override
					public String getUrl() {
						return QuickLaunchFlags.getSharePage();
					}

					@Override
					public void setUrl(final String url) {
						QuickLaunchFlags.setSharePage(url);
					}

					@Override
					public void clearUrl() {
						QuickLaunchFlags.clearSharePage();
					}

				});
	}

	/**
	 * Only downloadIbonPage fills this cache; createTasks never adds an ibon task.
	 */
	private static PageCache ibonPageCache() {
		return new FilePageCache(
				new File(DownloadFolderHelper.getRootPath() + "/" + CONSULTATION_WEB_PAGE_FOLDER + "/" + IBON_PAGE),
				new PageSettings() {
					@Override
					public String getUrl() {
						return QuickLaunchFlags.getIbonPage();
					}

					@Override
					public void setUrl(final String url) {
						QuickLaunchFlags.setIbonPage(url);
					}

					@Override
					public void clearUrl() {
						QuickLaunchFlags.clearIbonPage();
					}

				});
	}

	private static PageCache expiredBrandPageCache() {
		return new FilePageCache(
				new File(DownloadFolderHelper.getRootPath() + "/" + CONSULTATION_WEB_PAGE_FOLDER + "/" + EXPIRED_BRAND_PAGE),
				new PageSettings() {
					@Override
					public String getUrl() {
						return QuickLaunchFlags.getExpiredBrandPage();
					}

					@Override
					public void setUrl(final String url) {
						QuickLaunchFlags.setExpiredBrandPage(url);
					}

					@Override
					public void clearUrl() {
						QuickLaunchFlags.clearExpiredBrandPage();
					}

				});
	}

	private static PageCache virtualTryonFilterPageCache() {
		return new FilePageCache(
				new File(DownloadFolderHelper.getRootPath() + "/" + CONSULTATION_WEB_PAGE_FOLDER + "/" + VIRTUAL_TRYON_FILTER_PAGE),
				new PageSettings() {
					@Override
					public String getUrl() {
						return QuickLaunchFlags.getVirtualTryonFilterPage();
					}

					@Override
					public void setUrl(final String url) {
						QuickLaunchFlags.setVirtualTryonFilterPage(url);
					}

					@Override
					public void clearUrl() {
						QuickLaunchFlags.clearVirtualTryonFilterPage();
					}
				});
	}

	/**
	 * Storage for one page. getDirectory is the download target, getCachedFile returns the
	 * recorded index file when it exists, setUrl records a new path, and clearCache removes both
	 * the path and the folder.
	 */
	interface PageCache {
		File getDirectory();

		void setUrl(String url);

		File getCachedFile();

		Completable clearCache();
	}

	/**
	 * Persists the recorded index path of one page.
	 */
	interface PageSettings {
		String getUrl();

		void setUrl(String url);

		void clearUrl();
	}

	/**
	 * Downloads one page into its cache folder unless it is already present, finds its index.html
	 * and records it, and the Single emits name. Null arguments fail at construction.
	 */
	static final class PageDownloadTask {
		private final String name;
		private final String url;
		private final PageCache cache;

		PageDownloadTask(final String name, final String url, final PageCache cache) {
			this.name = Objects.requireNonNull(name);
			this.url = Objects.requireNonNull(url);
			this.cache = Objects.requireNonNull(cache);
		}

		Single<String> download() {
			return Single.just(cache.getDirectory())
					.flatMap(new Function<File, SingleSource<String>>() {
						@Override
						public SingleSource<String> apply(final File path) throws Exception {
							return resolvePage(path);
						}

						public SingleSource<String> resolvePage(File path) throws Exception {
							final File file = cache.getCachedFile();
							// Reuse needs both the folder and the recorded file on disk. If either
							// is gone, for example after the flag was cleared, the page is
							// downloaded again into the same folder.
							if (path.exists() && file != null && file.exists()) {
								return Single.just(path.getPath());
							}

							return downloadPage(path);
						}

						private SingleSource<String> downloadPage(final File path) throws IOException {
							// URI.create throws IllegalArgumentException for a malformed link,
							// which fails the Single.
							final URI uri = URI.create(url);
							return new FileDownloadRequest()
									.setUri(uri)
									.setTargetFolder(DownloadFolderHelper.getFolderFor(uri))
									.setDestination(path)
									.setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
									.asSingle()
									.map(new Function<DownloadCompleteReport, String>() {
										@Override
										public String apply(final DownloadCompleteReport report) throws Exception {
											return getFilePath(report);
										}

										public String getFilePath(final DownloadCompleteReport report) throws Exception {
											// The index search starts from the file that the
											// download report names.
											return report.getFile().getPath();
										}

									});
						}

					}).map(new Function<String, String>() {
						@Override
						public String apply(final String page) throws Exception {
							return findIndexPage(page);
						}

						public String findIndexPage(final String path) throws Exception {
							// If no index.html is found the Single errors, and no path is
							// recorded.
							final File file = findFile(new File(path), INDEX_HTML);
							if (file == null) {
								throw new FileNotFoundException("index html is missing");
							}

							// Recording the path is what lets getCachedFile, and so the URL
							// getters and the reuse check, see this page.
							cache.setUrl(file.getAbsolutePath());
							return name;
						}

						// Depth-first search. In a folder, only the children whose name matches
						// ignoring case are searched if any exist; otherwise all children are. A
						// folder holding style.css and site/index.html has no match at the top
						// level, so the search descends into site. A plain file matches only on an
						// exact, case-sensitive name.
						private File findFile(final File cacheFolder, final String fileName) {
							if (cacheFolder.isDirectory()) {
								final File[] files = cacheFolder.listFiles((file, s) -> matchesFileName(fileName, file, s));
								final File[] list = files != null && files.length > 0 ? files : cacheFolder.listFiles();

								for (File file : list) {
									File find = findFile(file, fileName);
									if (find != null) {
										return find;
									}
								}

								return null;
							}

							return !TextUtils.equals(cacheFolder.getName(), fileName) ? null : cacheFolder;
						}

						private boolean matchesFileName(final String fileName, final File file, final String s) {
							return s.equalsIgnoreCase(fileName);
						}

					});
		}

	}

	static final class FilePageCache implements PageCache {
		private final File directory;
		private final PageSettings settings;

		FilePageCache(final File directory, final PageSettings settings) {
			this.directory = Objects.requireNonNull(directory);
			this.settings = Objects.requireNonNull(settings);
		}

		@Override
		public File getDirectory() {
			return directory;
		}

		@Override
		public File getCachedFile() {
			// A recorded path counts only if the file still exists on disk; otherwise this returns
			// null.
			final File cached = new File(settings.getUrl());
			if (cached.exists()) {
				return cached;
			}

			return null;
		}

		@Override
		public void setUrl(final String url) {
			settings.setUrl(url);
		}

		@Override
		public Completable clearCache() {
			// Runs only when subscribed, and the flag is cleared before the folder is deleted.
			return Completable.fromRunnable(new Runnable() {
				@Override
				public void run() {
					settings.clearUrl();
					FileUtils.deleteRecursively(directory);
				}

			});
		}
	}

}
