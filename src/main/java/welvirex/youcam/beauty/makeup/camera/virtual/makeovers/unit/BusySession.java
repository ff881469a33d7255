/*
 * A closable busy-indicator handle, with a do-nothing EMPTY instance and a holder that keeps one
 * session reference and closes it on demand.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import com.pf.common.utility.Log;

public interface BusySession extends AutoCloseable {
    BusySession EMPTY = new BusySession() {
        public void close() {
        }
    };

    /**
     * Redeclared without a throws clause, so callers, including try-with-resources blocks, need
     * not catch Exception.
     */
    void close();

    public static final class BusySessionHolder implements BusySession {
        private BusySession session;

        public BusySessionHolder() {
        }

        /**
         * A previous session that is still open is only logged, not closed, before its reference
         * is replaced.
         */
        public void set(BusySession session) {
            if (this.hasSession()) {
                Log.error("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }

            this.session = session;
        }

        public boolean hasSession() {
            return this.session != null;
        }

        /**
         * Calling close twice is harmless, because the reference is cleared after the first close.
         */
        public void close() {
            if (this.hasSession()) {
                this.session.close();
                this.session = null;
            }

        }
    }
}
