// Stand-in for the maker's ycl.socket.msg.model.ReceivedMessage: a message received, with its sender.
package ycl.socket.msg.model;

public abstract class ReceivedMessage {
    public long userId;
}
