// Stand-in for io.fotoapparat.log.LoggersKt (Fotoapparat camera library): logcat, file and combined
// loggers.
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class LoggersKt {
    private LoggersKt() {
    }

    public static Logger loggers(final Logger... loggers) {
        return message -> {
            for (Logger logger : loggers) {
                logger.log(message);
            }
        };
    }

    public static Logger logcat() {
        return message -> Log.d("Fotoapparat", message);
    }

    /** Appends each message as a line to fotoapparat.log in the app's external files folder. */
    public static Logger fileLogger(Context context) {
        final File file = new File(context.getExternalFilesDir(null), "fotoapparat.log");
        return message -> {
            synchronized (LoggersKt.class) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(message + "\n");
                } catch (IOException ignored) {
                    // like the library, a log line that cannot be written is dropped
                }
            }
        };
    }
}
