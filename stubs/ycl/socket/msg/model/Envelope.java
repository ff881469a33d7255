// Stand-in for the maker's ycl.socket.msg.model.Envelope.
package ycl.socket.msg.model;

public class Envelope {
}
