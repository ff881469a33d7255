// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.JsCommand.
package com.cyberlink.beautycircle.utility.js;

public class JsCommand {
    public static class Result {
    }
}
