// Stand-in for the maker's ycl.livecore.pages.live.fragment.AudienceFragment.
package ycl.livecore.pages.live.fragment;

public class AudienceFragment {
}
