// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.StringVector: a list of
// strings the native side fills (a java.util list here).
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;

public class StringVector extends ArrayList<String> {
}
