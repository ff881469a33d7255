// Stand-in for the maker's com.pf.common.push.PushProvider: the push service a message came through. No caller
// names a value.
package com.pf.common.push;

public enum PushProvider {
}
