// Stand-in for the maker's ycl.socket.msg.Message.
package ycl.socket.msg;

public class Message {
}
