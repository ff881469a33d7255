// Stand-in for the maker's ycl.socket.msg.MessageTypes.
package ycl.socket.msg;

public class MessageTypes {
}
