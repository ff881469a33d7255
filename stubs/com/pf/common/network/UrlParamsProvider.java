// Stand-in for the maker's com.pf.common.network.UrlParamsProvider: describes a request; get() builds its
// URL and parameters when the request is sent, so they reflect the settings of that moment.
package com.pf.common.network;

import com.pf.common.utility.UrlParams;

public interface UrlParamsProvider {
    UrlParams get();
}
