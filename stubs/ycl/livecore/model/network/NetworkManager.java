// Stand-in for the maker's ycl.livecore.model.network.NetworkManager.
package ycl.livecore.model.network;

public class NetworkManager {
}
