/*
 * Lazily created singleton that holds commands by name and keeps them registered with the shell
 * module across reconnects. addHandler stores a command and registers it at once if a module is
 * connected; onModuleConnected registers the callback, then every stored command. execute looks
 * the command up, posts its work to the command's runLoop and returns the output id without
 * waiting; output later comes back through onData and is published to the module. The lock on this
 * guards commands and module, and remote calls are made outside it.
 */
package com.dorsazo.shell;

import android.os.IBinder;
import android.os.RemoteException;

import app.dorsazo.api.ServerApi;
import app.dorsazo.client.DorsazoServerClient;
import app.dorsazo.client.ServiceModule;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellCallback;
import com.dorsazo.module.shell.ShellData;
import com.dorsazo.module.shell.ShellHandler;
import com.dorsazo.module.shell.ShellModule;

import java.util.HashMap;

/**
 * The registry of this app's shell commands, joined to the server's "shell" module. Each added
 * command is declared to the module under the package name; the module runs one through the
 * callback's execute, which answers the id that the command's output is then published under.
 */
public class RemoteShell extends ServiceModule<ShellModule> implements ShellHandler.HandlerCallback {
    private static RemoteShell sInstance;

    /**
     * Keyed by cmdInfo.cmd; adding a second command with the same name replaces the first.
     */
    private final HashMap<String, ShellCommand> commands = new HashMap<>();
    /**
     * Null until onModuleConnected and again after the remote goes away; read under the lock, then
     * used outside it.
     */
    private ShellModule module;

    private final ShellCallback.ShellCallbackStub callback = new ShellCallback.ShellCallbackStub() {
        @Override
        public String execute(String tag, String type, String[] args) {
            final ShellCommand cmd;
            // Locked because addHandler may change the map from another thread while a call
            // arrives.
            synchronized (RemoteShell.this) {
                cmd = commands.get(type);
            }
            // An unknown command answers no id, so nothing is published for it.
            if (cmd == null) return null;
            // Built before posting so its id can be returned at once, before the command has run.
            final ShellCommand.CmdOutput output = new ShellCommand.CmdOutput(tag, type, RemoteShell.this);
            final ShellCommand.Args cmdArgs = new ShellCommand.Args(args);
            // The command runs later on its own loop; execute never waits for it.
            cmd.runLoop.post(new CancelableTask() {
                @Override
                public void run() {
                    cmd.handleCmdInner(output, cmdArgs);
                }
            });
            return output.id;
        }
    };

    private RemoteShell() {
        super("shell");
    }

    /**
     * Synchronized so only one instance is made and registered with the client, however many
     * threads call first.
     */
    public static synchronized RemoteShell getInstance() {
        if (sInstance == null) {
            sInstance = new RemoteShell();
            DorsazoServerClient.Companion.getInstance().registerModule(sInstance);
        }
        return sInstance;
    }

    public void addHandler(ShellCommand cmd) {
        final ShellModule m;
        synchronized (this) {
            commands.put(cmd.cmdInfo.cmd, cmd);
            // Copied under the lock, then called outside it; if no module is connected yet,
            // onModuleConnected registers the stored command later.
            m = module;
        }
        if (m != null) m.registerCommand(getName(), cmd.cmdInfo);
    }

    @Override
    protected ShellModule asInterface(IBinder binder) {
        return ShellModule.ShellModuleStub.asInterface(binder);
    }

    @Override
    protected void onModuleConnected(ShellModule module) throws RemoteException {
        final ShellCommand[] cmds;
        synchronized (this) {
            this.module = module;
            // Snapshot taken under the lock so the remote calls below run without it while
            // addHandler can go on.
            cmds = commands.values().toArray(new ShellCommand[0]);
        }
        // The callback is registered before the commands, so the module can reach execute once it
        // knows them.
        module.register(getName(), callback, 0);
        for (ShellCommand cmd : cmds) {
            module.registerCommand(getName(), cmd.cmdInfo);
        }
    }

    @Override
    protected void onRemoteChanged(ServerApi remote) {
        // Only a lost remote clears the module; a new remote waits for onModuleConnected to set it
        // again.
        if (remote == null) {
            synchronized (this) {
                module = null;
            }
        }
    }

    /**
     * Commands come as ShellCommand through addHandler; this program has no other ShellHandler.
     */
    @Override
    public void attach(ShellHandler handler, String cmd, CmdInfo info) {
        // Always throws: commands can only come in as ShellCommand.
        throw new UnsupportedOperationException("add a ShellCommand through addHandler");
    }

    @Override
    public String getName() {
        // The package name is the name used in every call to the module.
        return App.getPackageName();
    }

    /**
     * Output of a running command (CmdOutput): type is the command name, cmd the id execute
     * answered; only sendOk's output (maybeBack true) is not an error.
     */
    @Override
    public void onData(String type, String cmd, boolean maybeBack, String cmdAndArgs, ShellData data) {
        final ShellModule m;
        synchronized (this) {
            m = module;
        }
        // Output arriving while disconnected is dropped.
        if (m == null) return;
        try {
            // Published as an error unless maybeBack is true.
            m.publish(getName(), cmd, !maybeBack, cmdAndArgs, data);
        } catch (RemoteException e) {
            // A failed publish is only printed; that piece of output is lost.
            e.printStackTrace();
        }
    }
}
