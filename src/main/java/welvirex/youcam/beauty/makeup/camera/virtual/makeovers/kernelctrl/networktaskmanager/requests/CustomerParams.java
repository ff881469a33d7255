/*
 * Builds the query for the SKU-series URL from customer ids and parses the reply into a
 * CustomerResponseParser. customerParams joins the ids with its own joinIds helper instead of
 * CollectionJoiner. The converter rethrows any construction failure through
 * ThrowableUtils.asUnchecked.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import java.util.Collection;
import java.util.Iterator;

import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlParamsProvider;
import com.pf.common.utility.UrlParams;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CustomerResponseParser;

public final class CustomerParams{
  public static UrlParamsProvider customerParams (final Collection<String> customerIds) {
    return new UrlParamsProvider() {
      @Override
      public UrlParams get() {
        final UrlParams params = new UrlParams(YMKNetworkAPI.getSkuSeriesUrl());
        // The ids are joined on every get(), so a null collection fails here with a
        // NullPointerException when the request is built, not when the provider is made.
        params.add("customerIds", joinIds(customerIds));
        return params;
      }
    };
  }

  static ResponseConverter<CustomerResponseParser> customerResponseParser() {
    return new ResponseConverter<CustomerResponseParser>() {

      @Override
      public CustomerResponseParser convert(String rawResponse) {
        try {
          return new CustomerResponseParser(rawResponse);
        } catch (Throwable e) {
          throw ThrowableUtils.asUnchecked(e);
        }
      }
    };
  }

  /** Joins the ids with commas; an empty collection gives an empty string. */
  private static String joinIds(final Collection<String> ids) {
    if (ids.size() <= 0) {
      return "";
    }
    final Iterator<String> iterator = ids.iterator();
    final StringBuilder builder = new StringBuilder();
    builder.append(iterator.next());
    // Example: ids a, b, c give "a" first, then ",b" and ",c", so "a,b,c"; a single id gives just
    // that id with no comma.
    while (iterator.hasNext()) {
      builder.append(",");
      builder.append(iterator.next());
    }
    return builder.toString();
  }
}
