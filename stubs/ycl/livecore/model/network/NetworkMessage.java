// Stand-in for the maker's ycl.livecore.model.network.NetworkMessage: the priority queues of a live
// room's messages, each under its own path.
package ycl.livecore.model.network;

public final class NetworkMessage {

    private NetworkMessage() {
    }

    public enum Priority {
        HI("hi"), LO("lo");

        private final String path;

        Priority(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
