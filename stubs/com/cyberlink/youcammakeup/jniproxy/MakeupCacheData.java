// Stand-in for com.cyberlink.youcammakeup.jniproxy.MakeupCacheData (the native makeup engine's Java face).
package com.cyberlink.youcammakeup.jniproxy;

public class MakeupCacheData {}
