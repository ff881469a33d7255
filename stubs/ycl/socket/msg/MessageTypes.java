// Stand-in for the maker's ycl.socket.msg.MessageTypes: the type name a message travels under (its
// class's simple name) and the Gson that writes its body.
package ycl.socket.msg;

import com.google.gson.Gson;

public final class MessageTypes {

    public static final Gson serializer = MessageJson.GSON;

    private MessageTypes() {
    }

    public static String typeOf(Class<?> type) {
        return type.getSimpleName();
    }
}
