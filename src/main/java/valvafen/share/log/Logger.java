package valvafen.share.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * A log file with a level: a message is written when its level is at most the log's level.
 */
public class Logger {
    private File file;
    private int level;

    public Logger(File file, int level) {
        this.file = file;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public synchronized void write(int level, String message) {
        if (level > this.level) {
            return;
        }
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new Date() + " [" + level + "] " + message + "\n");
        } catch (IOException e) {
            throw new RuntimeException("Logger - cannot write " + file + ": " + e.getMessage());
        }
    }
}
