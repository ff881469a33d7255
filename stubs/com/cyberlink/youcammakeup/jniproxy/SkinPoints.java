// Stand-in for com.cyberlink.youcammakeup.jniproxy.SkinPoints (the native makeup engine's Java face).
package com.cyberlink.youcammakeup.jniproxy;

public class SkinPoints {}
