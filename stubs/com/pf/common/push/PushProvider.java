// Stand-in for the maker's com.pf.common.push.PushProvider.
package com.pf.common.push;

public class PushProvider {
}
