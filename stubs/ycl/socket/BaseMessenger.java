// Stand-in for the maker's ycl.socket.BaseMessenger.
package ycl.socket;

public class BaseMessenger {
}
