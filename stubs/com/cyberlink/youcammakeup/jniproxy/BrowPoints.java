// Stand-in for com.cyberlink.youcammakeup.jniproxy.BrowPoints (the native makeup engine's Java face).
package com.cyberlink.youcammakeup.jniproxy;

public class BrowPoints {}
