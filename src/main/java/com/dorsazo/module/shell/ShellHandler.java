/*
 * Handler contract: handle receives a HandlerCallback plus the command type, name and args, and
 * returns a String reply.
 */
package com.dorsazo.module.shell;

public interface ShellHandler {
    interface HandlerCallback {
        void attach(ShellHandler handler, String cmd, CmdInfo info);
        String getName();
        void onData(String type, String cmd, boolean maybeBack, String cmdAndArgs, ShellData data);
    }

    String handle(HandlerCallback cb, String type, String name, String cmd, String[] args);
}
