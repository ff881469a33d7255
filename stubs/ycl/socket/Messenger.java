// Stand-in for the maker's ycl.socket.Messenger.
package ycl.socket;

public class Messenger {
}
