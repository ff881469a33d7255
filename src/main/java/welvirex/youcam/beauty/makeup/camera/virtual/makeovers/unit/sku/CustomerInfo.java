/*
 * Builds a customer record step by step through Builder and freezes it; two records are equal only
 * when id, logo address and change time all match.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

/** A brand customer of the consultation mode: its id, its logo's address and when it changed. */
public final class CustomerInfo {
    public final long customerId;
    public final String imageUrl;
    public final long lastModified;

    /**
     * Copies the builder's three values, so later setter calls on the same builder leave this
     * record unchanged.
     */
    CustomerInfo(Builder builder) {
        customerId = builder.customerId;
        imageUrl = builder.imageUrl;
        lastModified = builder.lastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomerInfo)) {
            return false;
        }
        final CustomerInfo other = (CustomerInfo) o;
        // The logo address can still be null when setImageUrl(null) was called, so it is compared
        // null-safely.
        return customerId == other.customerId && lastModified == other.lastModified
                && (imageUrl == null ? other.imageUrl == null : imageUrl.equals(other.imageUrl));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping both consistent; a null
        // address hashes without failing.
        return java.util.Arrays.hashCode(new Object[]{customerId, imageUrl, lastModified});
    }

    public static final class Builder {
        private long customerId;
        /**
         * An unset address stays "" rather than null; an unset id and change time stay 0.
         */
        private String imageUrl = "";
        private long lastModified;

        public Builder setCustomerId(long customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public CustomerInfo build() {
            return new CustomerInfo(this);
        }
    }
}
