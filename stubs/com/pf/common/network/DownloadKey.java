// Stand-in for the maker's com.pf.common.network.DownloadKey: identifies a download in
// DownloadManager.
package com.pf.common.network;

public interface DownloadKey {
    /** A key made of an item guid (or any other string). */
    final class Guid implements DownloadKey {
        private final String value;

        private Guid(String value) {
            this.value = value;
        }

        public static Guid of(String value) {
            return new Guid(value);
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Guid && ((Guid) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
