// Stand-in for the maker's ycl.livecore.model.Live.
package ycl.livecore.model;

public class Live {
}
