// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.JsBridge: sends an object to the
// page as a message (its JSON, through window.postMessage), for the page's scripts to receive.
package com.cyberlink.beautycircle.utility.js;

import com.google.gson.Gson;

public final class JsBridge {

    private static final Gson GSON = new Gson();

    private JsBridge() {
    }

    public static void send(WebBridge bridge, Object message) {
        String json = GSON.toJson(message);
        bridge.execute(() -> "javascript:window.postMessage(" + json + ",'*')");
    }
}
