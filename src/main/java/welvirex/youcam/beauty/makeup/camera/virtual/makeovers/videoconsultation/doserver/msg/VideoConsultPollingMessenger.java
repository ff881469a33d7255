/*
 * Carries video-consultation chat messages over HTTP polling instead of a socket. Outgoing
 * messages are queued until init supplies the room info, then sent one at a time on a
 * single-thread executor, with each caller's future completed on the main thread. Incoming packs
 * are downloaded by numeric offset from roomUrl/<priority path>/<offset> into cache files and
 * parsed on a pool. They are then put back into offset order in pendingMessages and published
 * through BaseMessenger, leaving out the user's own messages. init must run before restartPolling;
 * restartPolling and close both go through stopPolling, which ends the download chain.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkLogger;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility.VideoConsultLog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.MeetingStates;

import ycl.livecore.model.Live;
import ycl.livecore.model.network.NetworkManager;
import ycl.livecore.model.network.NetworkMessage;
import ycl.livecore.model.network.downloader.task.DownloadTask;
import ycl.socket.BaseMessenger;
import ycl.socket.msg.Message;
import ycl.socket.msg.MessageTypes;
import ycl.socket.msg.model.ReceivedMessage;

public class VideoConsultPollingMessenger extends BaseMessenger {

    private static final String TAG = "VideoConsultPollingMessenger";

    private static final Executor sendExecutor;
    private static final Executor parseExecutor;

    static {
        // A single thread makes sends go out one by one in the order they were submitted, while
        // parsing may run on up to 20 threads at once.
        sendExecutor = Executors.newFixedThreadPool(1);
        parseExecutor = Executors.newFixedThreadPool(20);
    }

    private MeetingStates.StateInfo joinRoomInfo;
    /**
     * hi is the next offset due to be published; packs that arrive ahead of it wait in
     * pendingMessages.
     */
    private volatile Live.MessageOffset firstMsgOffset;
    private String roomUrl;
    /**
     * hi is the highest offset already requested; each successful HI download advances it by one
     * and fetches that offset.
     */
    private volatile DoNetworkCall.MsgOffset msgOffset;
    // flag for enable/disable polling
    private volatile boolean canPolling;
    /**
     * Bound to the Looper of the constructing thread; the delayed retry fetches run there.
     */
    private final Handler handler = new Handler();
    private Runnable pollingRunnable;
    private final Queue<Pair<Message, SettableFuture<Void>>> pendingSends = new ArrayDeque<>();
    /**
     * Keyed by offset so that the publish loop can find the next expected pack directly.
     */
    private final SortedMap<Long, MessagePack> pendingMessages = Collections.synchronizedSortedMap(new TreeMap<Long, MessagePack>());
    private volatile boolean messengerReady;
    /**
     * Offsets at or below this value have been given up on, so a failed download of one moves on
     * instead of retrying.
     */
    private volatile long skipBelowOffset = -1;
    /**
     * Counts HI packs that arrived ahead of the expected offset; being static, it is shared by
     * every instance.
     */
    private static int missCount;
    private final DoNetworkLogger debugLogger;

    VideoConsultPollingMessenger() {
        debugLogger = DoNetworkManager.getLogger();
    }

    /**
     * messengerReady is checked again inside the pendingSends lock, because flushPendingSends sets
     * it while holding that lock; this stops a message from being queued after the queue has
     * already been drained.
     */
    public synchronized ListenableFuture<Void> sendMessage(final Message msg) {
        final SettableFuture<Void> future = SettableFuture.create();
        final Pair<Message, SettableFuture<Void>> sendPair = new Pair<>(msg, future);

        if (!messengerReady) {
            synchronized (pendingSends) {
                if (!messengerReady) {
                    pendingSends.add(sendPair);
                    return future;
                }
            }
        }

        sendPendingMessage(sendPair);
        return future;
    }

    /**
     * Drains the queue in FIFO order and sets messengerReady only after that, under the lock, so
     * later sends cannot overtake queued ones.
     */
    private void flushPendingSends() {
        synchronized (pendingSends) {
            Pair<Message, SettableFuture<Void>> pendingSend;
            while ((pendingSend = pendingSends.poll()) != null) {
                sendPendingMessage(pendingSend);
            }
            messengerReady = true;
        }
    }

    /**
     * On null info or an empty download URL, nothing is started and messengerReady stays false, so
     * sends keep queueing; joinRoomInfo must be set before the flush because sendPendingMessage
     * reads it.
     */
    void init(final MeetingStates.StateInfo info) {
        if (info == null || TextUtils.isEmpty(info.msgDownloadUrl)) {
            DoNetworkManager.getLogger().e("VideoConsultPollingMessenger", "initJoinRoomPolling failed! info: " + info);
            ToastUtils.show("initJoinRoomPolling failed!" + info);
            return;
        }
        this.joinRoomInfo = info;
        debugLogger.info(TAG, "start VideoConsultPollingMessenger: " + joinRoomInfo.callId);
        flushPendingSends();
        roomUrl = info.msgDownloadUrl;
        startPollingFrom(info.msgOffset);
    }

    /**
     * The passed offset object becomes the shared counter and is mutated from here on.
     */
    private void startPollingFrom(DoNetworkCall.MsgOffset offset) {
        msgOffset = offset;
        debugLog("initJoinRoomPolling onSuccess! Set mCanPolling true");
        canPolling = true;
        missCount = 0;
        firstMsgOffset = new Live.MessageOffset();
        firstMsgOffset.hi = msgOffset.hi;
        // Keeps two HI downloads in flight; e.g. hi = 10 fetches 10 and 11, hi ends at 12, and the
        // decrement leaves it at 11, so the next success fetches 12.
        for (int i = 0; i < 2; i++) {
            fetchMessage(NetworkMessage.Priority.HI, msgOffset.hi++);
        }
        --msgOffset.hi;
    }

    /**
     * Synchronized together with schedulePolling and stopPolling, so a restart cannot interleave
     * with a retry being scheduled.
     */
    synchronized void restartPolling(DoNetworkCall.MsgOffset msgOffset) {
        VideoConsultLog.info("VideoConsultPollingMessenger", "[restartPolling]");
        if (joinRoomInfo == null) {
            VideoConsultLog.warn("VideoConsultPollingMessenger", "Restart failed, can not restart before init");
            return;
        }
        stopPolling();
        startPollingFrom(msgOffset);
    }

    private void sendPendingMessage(final Pair<Message, SettableFuture<Void>> sendPair) {
        VideoConsultLog.info("VideoConsultPollingMessenger", "sendMsg");

        final Message message = sendPair.first;
        final SettableFuture<Void> result = sendPair.second;
        // The blocking get() runs on the send thread; the result is delivered on the main thread,
        // where success completes the future with null and failure shows a toast and fails it.
        Completable
                .fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        DoNetworkCall.sendMessage(
                                joinRoomInfo.isGuest,
                                joinRoomInfo.callId,
                                joinRoomInfo.callToken,
                                joinRoomInfo.participantId,
                                joinRoomInfo.userId,
                                MessageTypes.typeOf(message.getClass()),
                                MessageTypes.serializer.toJson(message))
                                .get();
                    }
                })
                .subscribeOn(Schedulers.from(sendExecutor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        VideoConsultLog.info("VideoConsultPollingMessenger", "send message succeed: " + message);
                        result.set(null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        ToastUtils.show("send message failed: " + e + "\nmessage:" + message);
                        VideoConsultLog.warn("VideoConsultPollingMessenger", "send message failed: " + e + "\nmessage:" + message);
                        result.setException(e);
                    }
                });
    }

    /**
     * Creates an empty file at cache/VideoConsultPollingMessenger/<path>/<offset> and then
     * downloads into it with 10-second timeouts; HI requests use the manager's high-priority
     * queue.
     */
    private void fetchMessage(final NetworkMessage.Priority priority, final long msgOffset) {
        final String localPathname = NetworkManager.getCacheFolder() + File.separator
                + "VideoConsultPollingMessenger" + File.separator
                + priority.getPath() + File.separator
                + msgOffset;
        final File dstFile = new File(localPathname);
        {
            // mkdirs makes the parent directories first; a failure to create the file is only
            // logged and the download still starts.
            new File(dstFile.getParent()).mkdirs();
            try {
                dstFile.createNewFile();
            } catch (IOException e) {
                VideoConsultLog.error(TAG, "" + e);
            }
        }

        debugLog("fetchMessage start! " + priority.getPath() + " " + msgOffset);
        final NetworkManager networkManager = NetworkManager.INSTANCE;
        final URI uri = URI.create(roomUrl + File.separator + priority.getPath() + File.separator + msgOffset);
        DownloadTask task = new DownloadTask(uri, dstFile, 10000, 10000);
        AsyncHelper.addCallback(priority == NetworkMessage.Priority.HI ? networkManager.addHighPriorityTask(task) : networkManager.addTask(task), new ResultCallback2<File>() {
            @Override
            public void onSuccess(final File result) {
                this.handleDownloaded(result);
            }

            void handleDownloaded(File result) {
                debugLog("fetchMessage got: " + result.getAbsolutePath());
                // Errors from parsing are logged and swallowed, so the finally block always
                // continues the chain.
                try {
                    parseAndPublish(priority, msgOffset, result);
                } catch (Throwable e) {
                    debugLog("parseResult(priority, msgOffset, result) priority=" + priority
                            + " msgOffset=" + msgOffset + " result=" + result + " " + e);
                } finally {
                    // A successful download, even an unparsable one, moves on to the next offset;
                    // checking canPolling stops the chain after stopPolling.
                    if (canPolling) {
                        switch (priority) {
                            case HI:
                                fetchMessage(priority, ++VideoConsultPollingMessenger.this.msgOffset.hi);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Throwable e) {
                debugLog("Download failure: " + priority.getPath() + " " + msgOffset + " " + e.getMessage());
                try {
                    FileUtils.deleteRecursively(dstFile);
                } catch (Throwable deleteError) {
                    debugLog("FileUtils.deleteRecursively(dstFile) dstFile=" + dstFile + " " + deleteError);
                } finally {
                    if (canPolling) {
                        switch (priority) {
                            case HI:
                                // Example: with skipBelowOffset = 5, a failure at offset 5 skips
                                // ahead to msgOffset.hi + 1, while a failure at offset 6 retries 6
                                // after 500 ms.
                                if (msgOffset <= skipBelowOffset) {
                                    schedulePolling(priority, ++VideoConsultPollingMessenger.this.msgOffset.hi);
                                    missCount = 0;
                                }
                                else {
                                    schedulePolling(priority, msgOffset);
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                debugLog("fetchMessage onFinish " + priority.getPath() + " " + msgOffset);
            }
        });
    }

    /**
     * Reads the whole file as UTF-8 on the parse pool and hands the parsed pack to
     * onMessageReceived; the file is deleted in every case.
     */
    private void parseAndPublish(final NetworkMessage.Priority priority, final long msgOffset, final File result) {
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                final Long t = System.nanoTime();
                String content = null;
                try {
                    FileInputStream inputStream = new FileInputStream(result);
                    // The buffer is sized by available() and filled by a single read; if the read
                    // throws, content stays null and is still passed to MessagePack.parse.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    content = new String(buffer, "UTF-8");
                } catch (IOException e) {
                    Log.error(TAG, "", e);
                }
                debugLog("Got json message " + priority.getPath() + " " + msgOffset + " " + content);
                try {
                    onMessageReceived(priority, msgOffset, MessagePack.parse(content));

                    return true;
                } catch (InvalidObjectException e) {
                    Log.debug(TAG, "Ignoring " + e.getMessage() + ": " + content);

                    return false;
                } finally {
                    FileUtils.deleteRecursively(result);
                    debugLog("publish " + priority.getPath() + " " + msgOffset + " need: " + (System.nanoTime() - t) / 1e6 + "ms");
                }
            }
        }.executeOnExecutor(parseExecutor);
    }

    /**
     * Called only from the ordered loop in onMessageReceived, so packs are published in offset
     * order.
     */
    private void publishMessages(MessagePack messagePack) {
        for (ReceivedMessage message : messagePack.getMessages()) {
            // ignore self message
            if (message.userId == joinRoomInfo.userId) {
                continue;
            }

            super.publish(message);
        }
    }

    /**
     * Example: expected = 5; pack 6 arrives, missCount becomes 1 and 6 is stored; pack 5 arrives,
     * missCount resets, then 5 and 6 are published and expected becomes 7. If 5 never arrives, the
     * fourth early arrival sets skipBelowOffset to 5 and expected to 6, and each further early
     * arrival advances it again until one matches.
     */
    private void onMessageReceived(NetworkMessage.Priority priority, long msgOffset, MessagePack msg) {
        if (msg == null) {
            return;
        }

        switch (priority) {
            case HI:
                synchronized (pendingMessages) {
                    if (msgOffset > firstMsgOffset.hi) {
                        missCount++;
                        if (missCount > 3) {
                            skipBelowOffset = firstMsgOffset.hi;
                            firstMsgOffset.hi++;
                        }
                    } else if (msgOffset == firstMsgOffset.hi) {
                        missCount = 0;
                    }

                    // Packs older than the expected offset, whether late or duplicate, are dropped
                    // here.
                    if (msgOffset >= firstMsgOffset.hi) {
                        pendingMessages.put(msgOffset, msg);
                    }
                    debugLog("onMessageReceived: put HI " + msgOffset + " mFirstMsgOffset.hi: " + firstMsgOffset.hi);
                    // Publishes the contiguous run starting at the expected offset and stops at
                    // the first gap.
                    while (pendingMessages.containsKey(firstMsgOffset.hi)) {
                        MessagePack registered = pendingMessages.remove(firstMsgOffset.hi);
                        debugLog("onMessageReceived: publish HI " + firstMsgOffset.hi);
                        if (registered != null) {
                            publishMessages(registered);
                        }
                        firstMsgOffset.hi++;
                    }
                }

                break;
        }
    }

    /**
     * Retries after 500 ms; pollingRunnable keeps only the latest runnable, so stopPolling also
     * clears the whole handler queue.
     */
    private synchronized void schedulePolling(final NetworkMessage.Priority priority, final long offset) {
        switch (priority) {
            case HI:
                pollingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        debugLog("startPolling hi " + offset);
                        fetchMessage(NetworkMessage.Priority.HI, offset);
                    }
                };
                handler.postDelayed(pollingRunnable, 500);
                break;
        }
    }

    /**
     * canPolling is cleared first so that in-flight download callbacks stop chaining new fetches;
     * cancels running and waiting tasks on the shared NetworkManager.INSTANCE and drops both
     * buffered packs and queued sends.
     */
    private synchronized void stopPolling() {
        debugLog("stopPolling! Set mCanPolling false");
        canPolling = false;
        NetworkManager.INSTANCE.cancelRunningTasks();
        NetworkManager.INSTANCE.cancelWaitingTasks();
        handler.removeCallbacks(pollingRunnable);
        handler.removeCallbacksAndMessages(null);
        pendingMessages.clear();
        pendingSends.clear();
    }

    /**
     * Stays silent while polling is off, so log lines from late callbacks after stopPolling are
     * not written.
     */
    private void debugLog(String message) {
        if (!canPolling) {
            return;
        }

        if (debugLogger != null) {
            debugLogger.info(TAG, "Debug Log:" + message);
        }
    }

    /**
     * Stops polling before the base class closes; joinRoomInfo may still be null if init never
     * ran.
     */
    @Override
    public void close() {
        debugLog("close VideoConsultPollingMessenger: " + (joinRoomInfo == null ? "never init." : joinRoomInfo.callId));
        stopPolling();
        super.close();
    }
}
