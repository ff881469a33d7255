// Stand-in for the maker's com.pf.common.expiry.ExpirationPolicy.
package com.pf.common.expiry;

public class ExpirationPolicy {
}
