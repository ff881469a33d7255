// Stand-in for the maker's ycl.socket.msg.MessageJson.
package ycl.socket.msg;

public class MessageJson {
}
