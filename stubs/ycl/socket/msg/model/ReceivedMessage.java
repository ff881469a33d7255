// Stand-in for the maker's ycl.socket.msg.model.ReceivedMessage.
package ycl.socket.msg.model;

public class ReceivedMessage {
}
