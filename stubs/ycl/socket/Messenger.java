// Stand-in for the maker's live-stream socket library, ycl.socket.Messenger: a channel that sends
// messages and hands the ones it receives to the listeners of their type.
package ycl.socket;

import com.google.common.util.concurrent.ListenableFuture;

import ycl.socket.msg.Message;

public interface Messenger {

    interface Listener<T> {
        void onMessage(Messenger source, T message);
    }

    <T> void addListener(Class<T> type, Listener<T> listener);

    ListenableFuture<Void> sendMessage(Message message);

    void close();
}
