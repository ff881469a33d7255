// Stand-in for com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement (the native makeup engine's Java face).
package com.cyberlink.youcammakeup.jniproxy;

public class AccessoryPlacement {}
