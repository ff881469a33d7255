// Stand-in for the maker's com.pf.heartbeat.HeartbeatClient, which posts heartbeat payloads to the maker's
// heartbeat server (not available): logs the payload and hands it back.
package com.pf.heartbeat;

import android.util.Log;

import java.util.Map;

import io.reactivex.Single;

public final class HeartbeatClient {
    private HeartbeatClient() {
    }

    public static Single<Map<String, String>> send(final Map<String, String> payload) {
        return Single.fromCallable(() -> {
            Log.i("HeartbeatClient", "heartbeat " + payload);
            return payload;
        });
    }
}
