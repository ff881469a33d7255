// Stand-in for the maker's ycl.socket.msg.model.SocketMessage: a message on the wire, its type name
// and its JSON body.
package ycl.socket.msg.model;

import ycl.socket.msg.Message;

public class SocketMessage extends Message {
    public String type;
    public String data;

    @Override
    public String toString() {
        return "{type=" + type + ", data=" + data + "}";
    }
}
