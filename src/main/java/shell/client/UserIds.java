// The Android user this process runs as, for shell module calls that take a user id.
package shell.client;

import android.os.UserHandle;

public class UserIds {
    /**
     * Takes the user id from UserHandle.myUserId in this process, with no shell call.
     */
    public static int getUserId() {
        return UserHandle.myUserId();
    }
}
