// Stand-in for the maker's ycl.livecore.LiveCoreConfig.
package ycl.livecore;

public class LiveCoreConfig {
}
