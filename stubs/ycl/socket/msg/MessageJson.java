// Stand-in for the maker's ycl.socket.msg.MessageJson: the Gson that reads and writes socket messages.
package ycl.socket.msg;

import com.google.gson.Gson;

public final class MessageJson {

    public static final Gson GSON = new Gson();

    private MessageJson() {
    }
}
