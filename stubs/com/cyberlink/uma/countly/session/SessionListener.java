// Stand-in for the maker's com.cyberlink.uma.countly.session.SessionListener: told when an
// analytics session starts and ends.
package com.cyberlink.uma.countly.session;

public interface SessionListener {
    void onSessionStart(String sessionId, String sessionIndex);

    void onSessionEnd(String sessionId, String sessionIndex);
}
