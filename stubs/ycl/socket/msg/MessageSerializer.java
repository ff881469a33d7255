// Stand-in for the maker's ycl.socket.msg.MessageSerializer.
package ycl.socket.msg;

public class MessageSerializer {
}
