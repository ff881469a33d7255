// Stand-in for the maker's com.pf.common.network FileDownloadRequest (one home for the request
// callers imported from several packages): downloads a URI into a file over HTTP, reporting
// progress, with retries, on a NetworkTaskManager.
package com.pf.common.network.download;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.io.IO;
import com.pf.common.network.DownloadCallback;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.report.DownloadCompleteReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.SingleSubject;

public final class FileDownloadRequest {
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    private URI uri;
    private File destination;
    private File targetFolder;
    private NetworkTaskManager networkTaskManager;
    private int retryLimit;
    private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    private DownloadCallback callback;
    private DownloadKey key;

    public FileDownloadRequest setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /** The file to write. Without one, the file takes the URI's name in the target folder. */
    public FileDownloadRequest setDestination(File destination) {
        this.destination = destination;
        return this;
    }

    /**
     * With a destination, a zip downloaded there is unpacked into the target folder; a destination
     * without a file extension is a folder instead: the file is downloaded into the target folder,
     * a zip unpacked (any other file copied) into the destination, which the report names.
     */
    public FileDownloadRequest setTargetFolder(File targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }

    public FileDownloadRequest setNetworkTaskManager(NetworkTaskManager networkTaskManager) {
        this.networkTaskManager = networkTaskManager;
        return this;
    }

    /** How many times a failed attempt is tried again. */
    public FileDownloadRequest setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
        return this;
    }

    public FileDownloadRequest setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public FileDownloadRequest setCallback(DownloadCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Registers the download in DownloadManager under this key while it runs. */
    public FileDownloadRequest setKey(DownloadKey key) {
        this.key = key;
        return this;
    }

    /** Starts the download on the task manager set with setNetworkTaskManager. */
    public Single<DownloadCompleteReport> asSingle() {
        return submit(networkTaskManager).observeComplete();
    }

    public DownloadHandle submit(NetworkTaskManager manager) {
        if (uri == null) {
            throw new IllegalStateException("uri not set");
        }
        if (manager == null) {
            throw new IllegalStateException("network task manager not set");
        }
        Download download = new Download(this);
        if (key != null) {
            DownloadManager.put(key, download);
        }
        download.callback.onRequested();
        download.future = manager.submit(download::run, download::cancelled, priority);
        return download;
    }

    private boolean isIntoFolder() {
        return destination != null && targetFolder != null && !destination.getName().contains(".");
    }

    private File resolveFile() {
        if (destination != null && !isIntoFolder()) {
            return destination;
        }
        File folder = targetFolder != null ? targetFolder : new File(System.getProperty("java.io.tmpdir"), "downloads");
        String name = new File(uri.getPath() == null ? "" : uri.getPath()).getName();
        return new File(folder, name.isEmpty() ? "download" : name);
    }

    private static final class Download implements DownloadHandle {
        private final URI uri;
        private final File file;
        private final File unpackFolder;
        private final boolean intoFolder;
        private final DownloadKey key;
        private final int retryLimit;
        private final DownloadCallback callback;
        private final SingleSubject<DownloadCompleteReport> result = SingleSubject.create();
        /** Never completed, so an observer that comes after the end still gets the last event. */
        private final BehaviorSubject<DownloadEvent> progress = BehaviorSubject.create();
        private final MultiPartTaskManager.TaskSet timeouts = new MultiPartTaskManager.TaskSet();
        private volatile double fraction;
        private volatile boolean cancelled;
        volatile Future<?> future;

        Download(FileDownloadRequest request) {
            uri = request.uri;
            file = request.resolveFile();
            intoFolder = request.isIntoFolder();
            unpackFolder = intoFolder ? request.destination : request.destination != null ? request.targetFolder : null;
            key = request.key;
            retryLimit = Math.max(0, request.retryLimit);
            callback = request.callback != null ? request.callback : NO_CALLBACK;
            timeouts.tasks.add(new MultiPartTaskManager.PartTask());
        }

        void cancelled() {
            cancelled = true;
            callback.onCancelled();
            finish(null);
        }

        void run() {
            callback.onDownloadStarted();
            Throwable error = null;
            for (int attempt = 0; attempt <= retryLimit && !cancelled; attempt++) {
                try {
                    fetch();
                    error = null;
                    break;
                } catch (SocketTimeoutException e) {
                    MultiPartTaskManager.PartTask part = timeouts.tasks.get(0);
                    part.connectionTimeouts.add(CONNECT_TIMEOUT_MS);
                    part.readTimeouts.add(READ_TIMEOUT_MS);
                    error = e;
                } catch (InterruptedIOException e) {
                    error = new CancellationException("download cancelled");
                    break;
                } catch (Throwable e) {
                    error = e;
                }
            }
            finish(error);
        }

        private synchronized void finish(Throwable error) {
            if (result.hasValue() || result.hasThrowable()) {
                return;
            }
            if (key != null) {
                DownloadManager.remove(key, this);
            }
            if (cancelled) {
                error = new CancellationException("download cancelled");
            }
            if (error == null) {
                callback.onDownloadCompleted();
                callback.onAvailable();
                result.onSuccess(new DownloadCompleteReport(key, uri, intoFolder ? unpackFolder : file));
                return;
            }
            if (!timeouts.tasks.get(0).readTimeouts.isEmpty()) {
                callback.onTimeout(timeouts);
            }
            callback.onError(error);
            result.onError(error);
        }

        private void fetch() throws IOException {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File part = new File(file.getPath() + ".part");
            URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            try {
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code / 100 != 2) {
                        throw new IOException("HTTP " + code + " for " + uri);
                    }
                }
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException();
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (length > 0) {
                            report((double) done / length);
                        }
                    }
                }
                if (file.exists() && !file.delete() || !part.renameTo(file)) {
                    throw new IOException("Can't move download to " + file);
                }
                if (unpackFolder != null && isZip(file)) {
                    com.pf.common.downloader.UnzipHelper.unzip(file, unpackFolder);
                } else if (intoFolder) {
                    unpackFolder.mkdirs();
                    java.nio.file.Files.copy(file.toPath(), new File(unpackFolder, file.getName()).toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                report(1);
            } finally {
                part.delete();
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        private static boolean isZip(File file) throws IOException {
            try (InputStream in = new java.io.FileInputStream(file)) {
                return in.read() == 'P' && in.read() == 'K' && in.read() == 3 && in.read() == 4;
            }
        }

        private void report(double value) {
            fraction = value;
            progress.onNext(new DownloadEvent(key, value));
        }

        @Override
        public boolean hasAnyFinished() {
            return result.hasValue();
        }

        @Override
        public Single<DownloadCompleteReport> observeComplete() {
            return result;
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress) {
            return observeProgress(onProgress, null);
        }

        @Override
        public Single<DownloadCompleteReport> observeProgress(Consumer<DownloadEvent> onProgress, Scheduler scheduler) {
            return Single.defer(() -> {
                Disposable disposable = (scheduler != null ? progress.observeOn(scheduler) : progress)
                        .subscribe(onProgress, e -> { });
                return result.doFinally(disposable::dispose);
            });
        }

        @Override
        public double getProgress() {
            return fraction;
        }

        @Override
        public boolean cancel() {
            if (result.hasValue() || result.hasThrowable() || cancelled) {
                return false;
            }
            cancelled = true;
            callback.onCancelled();
            Future<?> running = future;
            if (running != null) {
                running.cancel(true);
            }
            return true;
        }
    }

    private static final DownloadCallback NO_CALLBACK = new DownloadCallback() {
        @Override public void onRequested() { }
        @Override public void onDownloadStarted() { }
        @Override public void onDownloadCompleted() { }
        @Override public void onError(Throwable e) { }
        @Override public void onAvailable() { }
        @Override public void onCancelled() { }
        @Override public void onTimeout(MultiPartTaskManager.TaskSet item) { }
    };
}
