// Stand-in for the Bukkit server API: a logger printing "[name] message" to standard output.
package org.bukkit.plugin;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PluginLogger extends Logger {
    public PluginLogger(String name) {
        super(name, null);
        // Bukkit's PluginLogger hands prefixed records to the server logger; this one skips parent
        // handlers and prints to standard output.
        setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (System.out) {
                    System.out.println("[" + name + "] " + formatter.formatMessage(record));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(System.out);
                    }
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }
}
