// Stand-in for the maker's com.pf.common.network.Strategy: how DownloadHandle.toFuture waits.
// No caller names a value.
package com.pf.common.network;

public enum Strategy {
}
