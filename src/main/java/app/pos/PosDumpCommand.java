/*
 * Registers the "pos" remote-shell command, which reports the state of every PosManager module.
 * Each invocation runs a DumpJob task. Without the --dump flag the job replies at once with the
 * text dump. With the flag it writes a detailed dump to posDump.txt and then, on the db task,
 * appends the storage tables. It then copies the log_ files into posTemp, zips everything into
 * posDump.zip and sends that file. The open dump stream is kept in currentStream so every exit
 * path can close it; the last close and cancel are posted to the main task.
 */
package app.pos;

import app.util.CommonUtils;
import app.util.IoUtils;
import app.util.Logger;
import app.zip.ZipUtils2;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.Task;

import com.dorsazo.shell.ShellCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class PosDumpCommand extends ShellCommand {
    protected PosDumpCommand() {
        super("pos", "dump pos info","pos [--dump]: dump with detail");
    }

    @Override
    protected void handleCmd(CmdOutput output, Args args) {
        // Each invocation gets its own job; the job ends itself through cancel once a reply has
        // been sent.
        new DumpJob(output, args).start();
    }

    private static class DumpJob extends Task {
        /**
         * Matches files whose name starts with "log_"; the directory argument is not checked.
         */
        private static final FilenameFilter LOG_FILTER = new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.startsWith("log_");
            }
        };
        /**
         * Staging directory under the files dir that receives copies of the log files before
         * zipping; onStart creates it if missing.
         */
        private final File tempDir;
        /**
         * Dump file stream, shared between onStart and the db-task callback; null when no stream
         * is open.
         */
        private FileOutputStream currentStream;

        private final Args args;
        private final CmdOutput output;

        public DumpJob(CmdOutput output, Args args) {
            super("pcj");
            this.output = output;
            this.args = args;

            tempDir = new File(App.requireContext().getFilesDir(), "posTemp");
        }

        /**
         * Called on each exit path once the stream may have been opened, and nulls the field so
         * later calls see no open stream.
         */
        private void closeStream() {
            IoUtils.close(currentStream);
            currentStream = null;
        }

        private static void writeString(FileOutputStream stream, String string) throws IOException {
            // getBytes() with no argument encodes with the platform default charset.
            byte[] bytes = string.getBytes();
            stream.write(bytes, 0, bytes.length);
        }

        /**
         * Runs on the db task after the storage dump. A log file that fails to copy is printed and
         * skipped, and the rest still go into the zip.
         */
        private void zipDump(File dumpFile) {
            File zipFile = new File(App.requireContext().getFilesDir(), "posDump.zip");
            File[] logFiles = App.requireContext().getFilesDir().listFiles(LOG_FILTER);

            List<File> zipFiles = new ArrayList<>();
            zipFiles.add(dumpFile);
            if (logFiles != null) {
                for (File logFile : logFiles) {
                    try {
                        File copyFile = new File(tempDir, logFile.getName());
                        ZipUtils2.copyFile(logFile, copyFile);
                        zipFiles.add(copyFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            mark("copy-logs-finish");

            // The archive holds the dump file plus whichever log copies succeeded.
            ZipUtils2.zipFiles(zipFile, zipFiles.toArray(new File[0]));
            // A missing or empty zip is reported as an error, and nothing is sent.
            if (!zipFile.exists() || zipFile.length() == 0) {
                output.sendError("No content ziped, abort!");
                closeStream();
                return;
            }
            output.sendFile("Collect finished: " + CommonUtils.formatSize(zipFile.length()) + " dump file.", zipFile);
            // The stream is closed and the job cancelled on the main task, after the file has been
            // handed to output.
            App.getMainTask().post(new CancelableTask() {
                @Override
                public void run() {
                    closeStream();
                    DumpJob.this.cancel("ok");
                }
            });
        }

        @Override
        protected void mark(String msg) {
            super.mark(msg);
            // Every step is also logged; the "" + msg turns a null message into the text "null".
            Logger.debug("PosCmdJob", "" + msg);
        }

        @Override
        protected void onStart() {
            mark("start");
            // The job stops early if the staging directory for the log copies can't be made.
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                Logger.errorFormat("PosCmdJob", "%s~ onStart, can't create dir: %s", "PosCmdJob", tempDir);
                output.sendError("Can't create dir:" + tempDir);
                return;
            }
            StringBuilder dumpString = new StringBuilder();
            // Only the "--dump" flag asks for detail; without it the dump omits record lines and
            // is the whole reply.
            boolean detail = args.flags.contains("--dump");
            final PosManager manager = PosManager.getInstance();
            // Each module's dump asserts the main thread, so with any module registered this call
            // must run there.
            manager.dumpAll(dumpString, detail);

            if (!detail) {
                output.sendOk(dumpString.toString());
                cancel("ok");
                return;
            }

            final File dumpFile = new File(App.requireContext().getFilesDir(), "posDump.txt");
            try {
                // The old file is removed first because createNewFile returns false when the file
                // already exists.
                if (dumpFile.exists()) {
                    if (!dumpFile.delete()) {
                        output.sendError("Can't delete " + dumpFile);
                        closeStream();
                        return;
                    }
                }
                if (!dumpFile.createNewFile()) {
                    output.sendError("Can't create " + dumpFile);
                    closeStream();
                    return;
                }
                final FileOutputStream stream = new FileOutputStream(dumpFile);
                // Remembered so the error paths and the final cleanup in zipDump can close it.
                currentStream = stream;
                writeString(stream, dumpString.toString());

                // The storage section is written on the same db task that PosTable posts its reads
                // and writes to.
                App.getDbTask().post(new CancelableTask() {
                    @Override
                    public void run() {
                        try {
                            writeString(stream, "\n\n============== storage db ===============");
                            manager.dumpStorage(stream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        zipDump(dumpFile);
                    }
                });
            } catch (IOException e) {
                // Any failure while creating or writing the dump file is sent back as the
                // exception text, and the stream is closed.
                e.printStackTrace();
                output.sendError("" + e);
                closeStream();
            }
        }
    }
}
