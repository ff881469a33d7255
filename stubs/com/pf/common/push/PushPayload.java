// Stand-in for the maker's com.pf.common.push.PushPayload.
package com.pf.common.push;

public class PushPayload {
}
