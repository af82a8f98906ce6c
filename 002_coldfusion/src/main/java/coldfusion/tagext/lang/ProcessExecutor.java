/*
 * Builds a ProcessBuilder from the command array and routes each output stream either to a file or
 * to a Collector thread that reads it into memory. It then returns right after start or waits
 * until a deadline. Call setTimeout before execute. Only a waited run that ends in time fills
 * result and error. A run that times out or is interrupted is killed and raises
 * ProcessTimedOutException.
 */
package coldfusion.tagext.lang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs an operating system program for cfexecute. Its standard output goes to the output file or
 * is collected as the result, its error output to the error file or is collected as the error.
 * With a timeout of 0 the program is started and left to run; otherwise it is waited for that
 * many milliseconds and killed when it takes longer.
 */
public class ProcessExecutor {
    /**
     * Program and arguments as separate entries, handed to ProcessBuilder as they are, with no
     * shell in between.
     */
    private final String[] command;
    private final String outFile;
    private final String errFile;
    private int timeout;
    private String result;
    private String error;

    public ProcessExecutor(String[] command, String outFile, String errFile) {
        this.command = command;
        this.outFile = outFile;
        this.errFile = errFile;
    }

    /** Milliseconds to wait for the program; 0 doesn't wait. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The program's standard output, or null when it went to a file or wasn't waited for. */
    public String getResult() {
        return result;
    }

    /** The program's error output, or null when it went to a file or wasn't waited for. */
    public String getError() {
        return error;
    }

    public void execute() throws IOException, ProcessTimedOutException {
        ProcessBuilder pb = new ProcessBuilder(command);
        // Any value of 0 or less means no wait, so a timeout of -5 behaves like 0.
        boolean wait = timeout > 0;
        // A given file receives the stream in every case; without one, an unwaited run discards
        // it, since nothing would read the pipe and a full pipe can block the program.
        if (outFile != null)
            pb.redirectOutput(target(outFile));
        else if (!wait)
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (errFile != null)
            pb.redirectError(target(errFile));
        else if (!wait)
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        // The program gets no input: its standard input is closed at once, so a read from it sees
        // end of file.
        p.getOutputStream().close();
        if (!wait)
            return;
        // The readers start before waitFor, so the program can't stall on a full pipe while it is
        // being waited for.
        Collector out = outFile == null ? new Collector(p.getInputStream()) : null;
        Collector err = errFile == null ? new Collector(p.getErrorStream()) : null;
        try {
            // waitFor returns false when the time ran out; the process is then killed, and result
            // and error stay null.
            if (!p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                throw new ProcessTimedOutException();
            }
            // text() joins the reader, which finishes once the stream reaches end of file after
            // the process exits.
            if (out != null)
                result = out.text();
            if (err != null)
                error = err.text();
        } catch (InterruptedException e) {
            // An interrupted wait is handled like a timeout: the program is killed and
            // ProcessTimedOutException is raised.
            p.destroyForcibly();
            throw new ProcessTimedOutException();
        }
    }

    /**
     * Checks where the file would go before the program starts: a path naming a directory, or one
     * whose parent directory doesn't exist, fails; "logs/out.txt" passes only if logs is a
     * directory.
     */
    private static File target(String path) throws OutFileNotFoundException {
        File f = new File(path);
        File dir = f.getAbsoluteFile().getParentFile();
        if (f.isDirectory() || dir == null || !dir.isDirectory())
            throw new OutFileNotFoundException(path);
        return f;
    }

    /** Reads a stream of the program to its end on a thread of its own. */
    private static class Collector extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Collector(InputStream in) {
            this.in = in;
            // As a daemon, the reader doesn't keep the JVM alive; it starts from the constructor,
            // so reading begins as soon as it is made.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                // Reads until the program closes the stream; an IO error ends the read and keeps
                // whatever was gathered.
                in.transferTo(data);
            } catch (IOException e) {
                // the program ended or was killed
            }
        }

        /**
         * Waits for the reader to finish, then decodes the bytes in the platform's default
         * charset.
         */
        String text() throws InterruptedException {
            join();
            return data.toString();
        }
    }

    /** The program ran longer than the timeout and was killed. */
    public static class ProcessTimedOutException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /** The output or error file can't be written: its directory doesn't exist. */
    public static class OutFileNotFoundException extends IOException {
        private static final long serialVersionUID = 1L;
        private final String file;

        public OutFileNotFoundException(String file) {
            super(file);
            this.file = file;
        }

        public String getFile() {
            return file;
        }
    }
}
