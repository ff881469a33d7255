// Stand-in for the maker's com.pf.heartbeat.WorkInfo: the state of one periodic work of PfWorkManager.
package com.pf.heartbeat;

public class WorkInfo {
    final String action;
    volatile boolean enable;
    volatile long lastSuccessTime;
    volatile long nextWakeupTime;

    WorkInfo(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public boolean isEnable() {
        return enable;
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public long getNextWakeupTime() {
        return nextWakeupTime;
    }
}
