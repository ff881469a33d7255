// Stand-in for the maker's ycl.socket.msg.Message: the base of the messages a messenger sends.
package ycl.socket.msg;

public abstract class Message {
}
