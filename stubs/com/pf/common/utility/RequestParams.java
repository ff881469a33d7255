// Stand-in for the maker's com.pf.common.utility.RequestParams: the UrlParams that RequestBuilderHelper's
// providers return (same URL and parameters).
package com.pf.common.utility;

public class RequestParams extends UrlParams {
    public RequestParams(String url) {
        super(url);
    }
}
