// Stand-in for the maker's ycl.livecore.model.network.NetworkMessage.
package ycl.livecore.model.network;

public class NetworkMessage {
}
