// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.WebBridge: runs script commands
// in a web page. Commands given before the page says it is ready wait, and run in order once it is.
package com.cyberlink.beautycircle.utility.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class WebBridge {

    /** A script to run in the page, such as "javascript:setEnv('prod')". */
    public interface Command {
        String getScript();
    }

    private final WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Command> pending = new ArrayList<>();
    private boolean ready;
    private boolean released;

    public WebBridge(WebView webView) {
        this.webView = webView;
    }

    public void execute(Command command) {
        synchronized (pending) {
            if (!ready) {
                pending.add(command);
                return;
            }
        }
        run(command);
    }

    /** The page is ready: runs the waiting commands. */
    public void notifyWebReady() {
        List<Command> waiting;
        synchronized (pending) {
            ready = true;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Command command : waiting) {
            run(command);
        }
    }

    /** The page is going away: waiting commands are dropped and later ones no longer run. */
    public void release() {
        synchronized (pending) {
            released = true;
            pending.clear();
        }
    }

    private void run(Command command) {
        if (webView != null && command != null && !released) {
            main.post(() -> webView.loadUrl(command.getScript()));
        }
    }
}
