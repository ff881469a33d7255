// Stand-in for the maker's com.pf.common.network.ResponseConverter: turns a response body into the
// request's result.
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface ResponseConverter<T> {
    T convert(String response);

    /** The body as it is. */
    final class StringConverter implements ResponseConverter<String> {
        @Override
        public String convert(String response) {
            return response;
        }
    }

    /** The body parsed as JSON into the token's type. */
    final class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        public GsonConverter(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String response) {
            return gson.fromJson(response, type.getType());
        }
    }
}
