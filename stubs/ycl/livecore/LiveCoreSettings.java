// Stand-in for the maker's ycl.livecore.LiveCoreSettings.
package ycl.livecore;

public class LiveCoreSettings {
}
