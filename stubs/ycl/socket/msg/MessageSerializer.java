// Stand-in for the maker's ycl.socket.msg.MessageSerializer: writes a message as its JSON text.
package ycl.socket.msg;

public enum MessageSerializer {
    INSTANCE;

    public String serialize(Object message) {
        return MessageJson.GSON.toJson(message);
    }
}
