// Stand-in for the maker's ycl.livecore.model.Live: live-stream data; here the message offsets of a
// room's two message queues.
package ycl.livecore.model;

public final class Live {

    private Live() {
    }

    public static class MessageOffset {
        public long hi;
        public long lo;
    }
}
