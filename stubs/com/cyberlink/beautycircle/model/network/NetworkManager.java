// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkManager: the community
// server's init answer (its own addresses), asked for once.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;

import java.util.concurrent.ExecutionException;

public final class NetworkManager {

    /** The community server's init answer. */
    public static class InitResponse extends Model {
        public Post post;

        public static class Post extends Model {
            public String listPostByLookAct;
        }
    }

    private static final NetworkManager INSTANCE = new NetworkManager();

    /** The init answer; null until init has been answered. */
    public static volatile InitResponse initResponse;

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /** Asks for the init answer unless there is one, and waits for it; a failure leaves it null and is thrown. */
    public synchronized void awaitInitialized() throws InterruptedException, ExecutionException {
        if (initResponse == null) {
            initResponse = CommunityRequest.<InitResponse>query("init", InitResponse.class).get();
        }
    }
}
