// Stand-in for the maker's com.pf.common.cache.CachePolicy (one home for the names PreferenceCache,
// CacheOptions and CacheInfo): whether a cached entry is expired. A policy built on a preference
// file and key also keeps the entry there, with the time it was written; it is expired once older
// than expireAfter, or when one of its conditions says so. A plain Builder() policy only carries
// the expired flag it is given.
package com.pf.common.cache;

import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CachePolicy {
    public final boolean expired;
    private final PreferenceStore preferences;
    private final String key;
    private final List<Condition> conditions;

    private CachePolicy(boolean expired, PreferenceStore preferences, String key, List<Condition> conditions) {
        this.expired = expired;
        this.preferences = preferences;
        this.key = key;
        this.conditions = conditions;
    }

    /** The entry kept under the key, or null. */
    public String read() {
        return preferences.getString(key, null);
    }

    /** Keeps the value under the key, stamps the time and refreshes every condition. */
    public void write(String value) {
        preferences.edit().putString(key, value).putLong(timeKey(key), System.currentTimeMillis()).apply();
        for (Condition condition : conditions) {
            condition.refresh();
        }
    }

    /** Removes the entry and its time stamp. */
    public void evict() {
        preferences.edit().remove(key).remove(timeKey(key)).apply();
    }

    /** Removes every entry of the preference file. */
    public void evictAll() {
        preferences.edit().clear().apply();
    }

    /** Removes every entry of the preference file before returning. */
    public void evictAllNow() {
        preferences.edit().clear().commit();
    }

    /** The preference key that holds the time an entry was written. */
    public static String timeKey(String key) {
        return key + "_cached_at";
    }

    public static final class Builder {
        private final PreferenceStore preferences;
        private final String key;
        private boolean expired;
        private long lifetimeMillis;
        private final List<ConditionFactory> factories = new ArrayList<>();

        public Builder() {
            this(null, null);
        }

        public Builder(PreferenceStore preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public Builder expired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public Builder expireAfter(long duration, TimeUnit unit) {
            this.lifetimeMillis = unit.toMillis(duration);
            return this;
        }

        public Builder addCondition(ConditionFactory factory) {
            factories.add(factory);
            return this;
        }

        public CachePolicy build() {
            boolean isExpired = expired;
            List<Condition> conditions = new ArrayList<>();
            if (preferences != null) {
                long writtenAt = preferences.getLong(timeKey(key), -1);
                isExpired |= lifetimeMillis > 0
                        && (writtenAt < 0 || System.currentTimeMillis() - writtenAt > lifetimeMillis);
                for (ConditionFactory factory : factories) {
                    Condition condition = factory.create(preferences, key);
                    conditions.add(condition);
                    isExpired |= condition.isExpired();
                }
            }
            return new CachePolicy(isExpired, preferences, key, conditions);
        }
    }

    /** A further reason for expiry, with its own state in the preference file. */
    public abstract static class Condition {
        protected final PreferenceStore preferences;
        protected final String key;

        protected Condition(PreferenceStore preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        protected abstract boolean isExpired();

        /** Called when a fresh entry is written. */
        protected abstract void refresh();
    }

    public interface ConditionFactory {
        Condition create(PreferenceStore preferences, String key);
    }
}
