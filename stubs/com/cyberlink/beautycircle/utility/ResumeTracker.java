// Stand-in for the maker's com.cyberlink.beautycircle.utility.ResumeTracker.
package com.cyberlink.beautycircle.utility;

public class ResumeTracker {
}
