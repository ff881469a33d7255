// Stand-in for com.cyberlink.youcammakeup.jniproxy.AccessoryMesh (the native makeup engine's Java face).
package com.cyberlink.youcammakeup.jniproxy;

public class AccessoryMesh {}
