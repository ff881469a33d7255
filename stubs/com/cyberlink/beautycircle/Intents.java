// Stand-in for the maker's com.cyberlink.beautycircle.Intents.
package com.cyberlink.beautycircle;

public class Intents {
}
