// Stand-in for the maker's com.pf.common.expiry.ExpirationPolicy: a period that starts at refresh() and is
// kept in preferences (under the given key), so it holds across restarts. Never refreshed means expired.
package com.pf.common.expiry;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public final class ExpirationPolicy {
    private final SharedPreferences preferences;
    private final String key;
    private final long periodMillis;

    private ExpirationPolicy(Builder builder) {
        preferences = builder.preferences;
        key = builder.key;
        periodMillis = builder.periodMillis;
    }

    public boolean isExpired() {
        long refreshed = preferences.getLong(key, -1L);
        long now = System.currentTimeMillis();
        return refreshed < 0 || now < refreshed || now - refreshed >= periodMillis;
    }

    public void refresh() {
        preferences.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    public static final class Builder {
        private final SharedPreferences preferences;
        private final String key;
        private long periodMillis;

        public Builder(SharedPreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public Builder period(long duration, TimeUnit unit) {
            periodMillis = unit.toMillis(duration);
            return this;
        }

        public ExpirationPolicy build() {
            return new ExpirationPolicy(this);
        }
    }
}
