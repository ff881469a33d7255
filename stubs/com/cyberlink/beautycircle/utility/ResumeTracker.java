// Stand-in for the maker's com.cyberlink.beautycircle.utility.ResumeTracker: told when one of the
// app's own screens resumes, for the community library's session bookkeeping, which has no
// stand-in: nothing is kept.
package com.cyberlink.beautycircle.utility;

public final class ResumeTracker {

    private ResumeTracker() {
    }

    public static void onOtherActivityResumed() {
    }
}
