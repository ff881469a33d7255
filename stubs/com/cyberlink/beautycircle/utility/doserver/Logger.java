// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.Logger: appends timestamped
// lines to a log file of the app (files/logs/log-<kind>.txt); NO_OP writes nothing.
package com.cyberlink.beautycircle.utility.doserver;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger implements ServerLogger, LogWriter {

    public static final Logger NO_OP = new Logger(null);

    private final File file;

    private Logger(File file) {
        this.file = file;
    }

    /** The log of the kind (one file per kind). */
    public static Logger create(Context context, int kind) {
        File folder = new File(context.getFilesDir(), "logs");
        folder.mkdirs();
        return new Logger(new File(folder, "log-" + kind + ".txt"));
    }

    @Override
    public void write(String tag, String message) {
        append("D", tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        append("D", tag, message);
    }

    @Override
    public void error(String tag, String message) {
        append("E", tag, message);
    }

    private synchronized void append(String level, String tag, String message) {
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer out = new FileWriter(file, true)) {
            out.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // The log can't be written: the line is dropped.
        }
    }
}
