// Stand-in for the maker's ycl.socket.msg.model.Envelope: a received message carrying its body.
package ycl.socket.msg.model;

public class Envelope<T> extends ReceivedMessage {

    public T data;

    /** An envelope whose body is a socket message. */
    public static class Message extends Envelope<SocketMessage> {
    }
}
