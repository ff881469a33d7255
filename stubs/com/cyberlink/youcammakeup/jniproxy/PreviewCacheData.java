// Stand-in for com.cyberlink.youcammakeup.jniproxy.PreviewCacheData (the native makeup engine's Java face).
package com.cyberlink.youcammakeup.jniproxy;

public class PreviewCacheData {}
