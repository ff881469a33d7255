// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.YouCamEvent: the app's events to
// its web pages, each sent as a message {"eid": name, "payload": {...}} (see JsBridge). Registered
// bridges also get the checkout info set for them.
package com.cyberlink.beautycircle.utility.js;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YouCamEvent {

    private static final List<WebBridge> registered = new CopyOnWriteArrayList<>();

    private YouCamEvent() {
    }

    public static void register(WebBridge bridge) {
        registered.add(bridge);
    }

    public static void unregister(WebBridge bridge) {
        registered.remove(bridge);
    }

    public static void loadUrl(WebBridge bridge, String url) {
        send(bridge, "loadUrl", "url", url);
    }

    public static void sendAccountId(WebBridge bridge, String accountId) {
        send(bridge, "accountId", "accountId", accountId);
    }

    public static void sendCartInfo(WebBridge bridge, String cartId, int totalQuantity) {
        send(bridge, "cartInfo", "cartId", cartId, "totalQuantity", totalQuantity);
    }

    public static void sendResume(WebBridge bridge) {
        send(bridge, "resume");
    }

    public static void sendLogin(WebBridge bridge, long userId, String account, String source, String from) {
        send(bridge, "login", "userId", userId, "account", account, "source", source, "from", from);
    }

    public static void sendLogout(WebBridge bridge) {
        send(bridge, "logout");
    }

    /** Hands the cart's cookie to the page, when the bridge is registered. */
    public static void setCheckoutInfo(WebBridge bridge, String key, String value) {
        if (registered.contains(bridge)) {
            send(bridge, "checkoutInfo", "key", key, "value", value);
        }
    }

    private static void send(WebBridge bridge, String eid, Object... keysAndValues) {
        if (bridge == null) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("eid", eid);
        message.put("payload", payload);
        JsBridge.send(bridge, message);
    }
}
