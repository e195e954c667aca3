// Test: MagicShellClient binds the shell stand-in, reaches state 3 and carries a setProperty and a
// shell command (whose output it reads back) to their modules.
package shell.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ashy.earl.magicshell.StandInMagicShell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagicShellClientTest {
    @Test
    public void readyShellCarriesSetPropertyAndCommandToItsModules() {
        Application app = RuntimeEnvironment.getApplication();
        SystemPropertiesModule properties = SystemPropertiesModule.getInstance();
        List<Integer> states = new ArrayList<>();
        boolean[] ran = new boolean[1];
        MagicShellClient client = MagicShellClient.getInstance();
        // Records every state the client reports after this point, in order.
        client.addStateListener(states::add);
        // The task is queued while the shell app is still absent. ran proves it runs only once the
        // client becomes ready.
        MagicShellClient.runWhenReady(() -> ran[0] = true);
        // MApplication installed the client at start, before the shell app came: the stand-in
        // announces the package as the system does.
        StandInMagicShell.install(app);
        // Running the main looper delivers the package broadcast and the bind, which moves the
        // client from state 2 to state 3.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(2, 3), states);
        assertEquals(3, client.getState());
        assertEquals(StandInMagicShell.VERSION, client.getServiceVersion());
        assertTrue(ran[0]);
        // The client is already connected, so this returns true well within the 100 ms bound.
        assertTrue(client.waitForConnected(100));
        assertTrue(properties.setProperty("persist.usbota", "1"));
        // A property written through the module reads back as the int 1, so the getInt default of
        // 0 is not used.
        assertEquals(1, SystemPropertiesModule.getInt("persist.usbota", 0));
        // runShell returns the command's output as it is, trailing newline included.
        assertEquals("hi\n", RuntimeModule.getInstance().runShell("echo hi"));
    }
}
