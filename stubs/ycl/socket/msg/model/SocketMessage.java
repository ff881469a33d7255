// Stand-in for the maker's ycl.socket.msg.model.SocketMessage.
package ycl.socket.msg.model;

public class SocketMessage {
}
