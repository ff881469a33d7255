/*
 * Reacts to custom tab navigation events. Loading and loaded events go to the optional listener
 * and, when a start time was given, to a BrowserLoadEvent. Shown and hidden events keep a count of
 * open tabs: the first show binds the custom tabs service, and the count returning to zero unbinds
 * it. Analytics sessions are started on show and ended one second after a hide, on the main
 * thread. After a service disconnect, the count is reconciled so that each show gets a matching
 * end.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.controller.clflurry.BrowserLoadEvent;
import com.pf.common.customtabs.CustomTabsHelper;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CLFlurryAgentHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKClickFeatureRoomPromotionButtonEvent;

/**
 * Tracks the loading state and visibility of a Chrome custom tab.
 */
public class CustomTabCallback extends CustomTabsHelper.SessionCallback
{
    private final String logTag = "BaseCallback";

    /**
     * Bound to the main looper, so the delayed end of session always runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Number of shown tabs not yet hidden; onTabHidden never lets it go below zero.
     */
    private int openTabCount;

    /**
     * Guards startSessionOnce so its body runs once per callback object.
     */
    private boolean sessionStarted;

    private YMKClickFeatureRoomPromotionButtonEvent.TabEventListener listener;

    /**
     * Zero means no start time was given, and then no BrowserLoadEvent is created.
     */
    private long eventStartTime = 0L;

    public CustomTabCallback(YMKClickFeatureRoomPromotionButtonEvent.TabEventListener listener, long eventStartTime)
    {
        this.listener = listener;
        this.eventStartTime = eventStartTime;
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras)
    {
        switch (navigationEvent)
        {
            case 2: // page loaded
                if (listener != null)
                {
                    listener.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    listener.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED).build().send();
                    // Clearing the listener means the loaded report is sent at most once; later
                    // events skip the listener.
                    listener = null;
                }

                if (eventStartTime != 0)
                {
                    new BrowserLoadEvent(BrowserLoadEvent.toEventTime(System.currentTimeMillis()), eventStartTime, "loaded");
                }
                break;
            case 1: // page loading
                // A repeated loading event is not reported again while the listener's status is
                // already LOADING.
                if (listener != null && listener.getBrowserStatus() != YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING)
                {
                    listener.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    listener.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING).build().send();
                }

                if (eventStartTime != 0)
                {
                    new BrowserLoadEvent(BrowserLoadEvent.toEventTime(System.currentTimeMillis()), eventStartTime, "loading");
                }
                break;
            case 6: // tab hidden
                Log.info(logTag, "TAB_HIDDEN");
                onTabHidden();
                break;
            case 5: // tab shown
                Log.info(logTag, "TAB_SHOWN");
                // first open tab
                if (++openTabCount == 1)
                    bindCustomTabsService(this);
                CLFlurryAgentHelper.startSession(getAppContext());
                startSessionOnce();
                break;
        }
    }

    private void onTabHidden()
    {
        // A hide with no recorded show is ignored, which keeps the counter from going negative.
        if (openTabCount <= 0)
            return;
        --openTabCount;
        if (openTabCount == 0)
            unbindCustomTabsService(this);

        // Each hide that passes the guard schedules one end of session 1000 ms later.
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                CLFlurryAgentHelper.endSession(getAppContext());
            }
        }, 1000);
    }

    private Context getAppContext()
    {
        return Globals.getInstance();
    }

    @Override
    protected void onServiceDisconnected()
    {
        // Recovery runs only when tabs were open. With openTabCount 3, the loop ends two sessions
        // and lowers the count to 1. onTabHidden then drops it to 0, unbinds the service and
        // schedules the third end one second later.
        if (openTabCount <= 0)
            return;
        Log.debug(logTag, "Service lost. Recover the session counter. (counter=" + openTabCount + ")");
        for (; openTabCount > 1; --openTabCount)
            CLFlurryAgentHelper.endSession(getAppContext());
        onTabHidden();
        startSessionOnce();
    }

    private void startSessionOnce()
    {
        if (sessionStarted)
            return;
        sessionStarted = true;
        CLFlurryAgentHelper.endSession(Globals.getInstance().getApplicationContext());
    }
}
