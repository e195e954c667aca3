/*
 * Base for shell commands, each with a CmdInfo (name, description, help lines) and a MessageLoop
 * to run on, by default the app main task. A call enters through handleCmdInner, which answers a
 * lone --help with the help text or hands over to the subclass's handleCmd. Results go back
 * through CmdOutput, which forwards every message to a ShellHandler callback tagged with the
 * command name and a per-output id. Args splits argv into flags, options and positional values,
 * and AbortableTask gives long work an abort that can succeed once and records why.
 */
package com.dorsazo.shell;

import android.os.SystemClock;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.task.MessageLoop;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellData;
import com.dorsazo.module.shell.ShellHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class ShellCommand {

    public final MessageLoop runLoop;
    public final CmdInfo cmdInfo;

    protected ShellCommand(CmdInfo cmdInfo, MessageLoop task) {
        this.cmdInfo = cmdInfo;
        this.runLoop = task;
    }

    protected ShellCommand(String cmd, String desc, String ...help) {
        this(new CmdInfo(cmd, desc, help), App.getMainTask());
    }

    public void getDesc(StringBuilder out) {
        if(out == null) out = new StringBuilder();
        final CmdInfo cmdInfo = this.cmdInfo;
        out.append(cmdInfo.cmd).append(": ");
        // A command "ls" with no description gives "ls: : <NO DESC>".
        if(TextUtils.isEmpty(cmdInfo.desc)){
            out.append(": ").append("<NO DESC>");
        }else {
            out.append(cmdInfo.desc);
        }
    }

    public String getHelp() {
        final StringBuilder cmdHelp = new StringBuilder();
        // Help is the description line followed by each help line on its own line, e.g. "ls: list
        // files\nusage: ls path".
        getDesc(cmdHelp);

        for(String help:cmdInfo.helps) {
            cmdHelp.append('\n').append(help);
        }

        return cmdHelp.toString();
    }

    protected final void handleCmdInner(CmdOutput output, Args args) {

        // Help is shown only when "--help" is the sole argument; "ls --help path" has two and
        // reaches handleCmd with the flag set.
        if(args.flags.contains("--help") && args.args.length == 1) {
            postHelp(output);
        }else {
            handleCmd(output, args);
        }
    }

    protected void postHelp(CmdOutput output) {
        // Help is reported through the error path, so its success flag is false.
        output.sendError(getHelp());
    }

    /**
     * 处理命令执行, {@link CmdOutput}可能会一直输出, 直到执行成功, 也可能在执行失败时输出
     */
    protected abstract void handleCmd(CmdOutput output, Args args);


    public static class ShellException extends IOException {
        public final String message;

        public ShellException(String message) {
            // The IOException is built without a message, so getMessage() returns null and the
            // text lives only in this field.
            this.message = message;
        }
    }

    public static class CmdOutput {
        public final String cmdName;
        final String id;
        private final ShellHandler.HandlerCallback callback;

        public CmdOutput(String id, String cmdName, ShellHandler.HandlerCallback cb) {
            // The identity hash makes two outputs created with the same id distinct, e.g.
            // "42#12345678".
            this.id = id + "#"+hashCode();
            this.cmdName = cmdName;
            callback = cb;
        }

        public void sendOk(String out) {
            // The only sender that passes true; every other sender reports false.
            callback.onData(cmdName, id, true, out, null);
        }

        public void sendError(String error) {
            callback.onData(cmdName,id, false,error, null);
        }

        public void sendData(String tips, ShellData data) {
            callback.onData(cmdName, id, false, tips, data);
        }

        public void sendFile(String tips,File data) {
            ShellData fD = null;
            if(data != null) {
                // A missing or unreadable file is swallowed, and the tips are sent with null data.
                try {
                    fD = new ShellData(data);
                } catch (FileNotFoundException ignored) {
                }
            }
            callback.onData(cmdName, id, false, tips, fD);
        }

    }

    /**
     * 解析命令参数：
     * 1. 以"--"开始的为标记, 以'-'开始的为选项, 其余为普通参数
     * 2. 选项后面紧跟着选项的值
     * 3. 如"ls --help path"这个命令中, "--help"是标记，"path"是普通参数
     */
    public static class Args {

        private final HashMap<String, String> options = new HashMap<>();

        public final ArrayList<String> positional = new ArrayList<>();

        public final HashSet<String> flags = new HashSet<>();

        public final String[] args;

        public Args(String[] argv) {
            // A null argv becomes an empty array, so args.length is always usable.
            args = argv == null ? new String[0] : argv;
            if(argv == null || argv.length == 0) return;
            String nextOption = null;
            for(String a: argv) {
                // "--" is tested first because such words also start with "-";
                // ["-n","5","--all","x","-v"] gives option -n=5, flag --all, positional x, and the
                // trailing "-v" is dropped.
                if(a.startsWith("--")) {
                    flags.add(a);
                }else if(a.startsWith("-")) {
                    // A second option before a value replaces the first, so "-a -b 1" stores only
                    // -b=1.
                    nextOption = a;
                }else if(nextOption == null) {
                    positional.add(a);
                }else {
                    options.put(nextOption, a);
                    nextOption = null;
                }
            }
        }

        public String getOption(String key, String def) {
            if(options.isEmpty()) return def;
            final String val = options.get(key);
            return val == null ? def : val;
        }

        public int getIntOption(String key, int def) {
            final String val = getOption(key, null);
            if(val == null) return def;
            try {
                // A missing or non-numeric value returns def, so "-n abc" yields def.
                return Integer.parseInt(val);
            }catch (NumberFormatException ignored) {
                return def;
            }
        }
    }

    public abstract static class AbortableTask {
        public final String name;
        public final long startTime;
        private String abortReason;

        protected AbortableTask(String name) {
            this.name = name;
            // Uptime since boot, which stops during deep sleep.
            startTime = SystemClock.uptimeMillis();
        }

        public void abort(String reason) throws ShellException{
            // Checked and set under the lock, so only the first abort wins and a second throws
            // naming the first reason; onAbort then runs once, outside the lock.
            synchronized (this) {
                if(abortReason != null) {
                    throw new ShellException("Already abort by " + abortReason);
                }
                abortReason = reason;
            }
            onAbort(reason);
        }

        public synchronized String getAbortReason() {
            return abortReason;
        }

        protected abstract void onAbort(String reason);
    }
}
