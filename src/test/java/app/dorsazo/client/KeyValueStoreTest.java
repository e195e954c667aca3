/*
 * Tests that KeyValueStore writes reach its files. Through the shared instance it writes a string,
 * a list of strings encoded with a codec built from kotlinx.serialization's list serializer, and a
 * key that is then removed. A second store built from the same kv directory must read back the
 * string and the list and find the removed key absent.
 */
package app.dorsazo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ashy.earl.common.app.App;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.StringCompanionObject;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    /** A store built as getInstance builds it in a new process: nothing but the files it reads. */
    private static KeyValueStore afterRestart() {
        File dir = new File(App.getAppContext().getFilesDir(), "kv");
        // Calls the constructor that takes the directory by reflection, so the new store starts
        // with nothing in memory.
        return ReflectionHelpers.callConstructor(KeyValueStore.class, ClassParameter.from(File.class, dir));
    }

    @Test
    public void valuesOutliveARestart() {
        KeyValueStore kv = KeyValueStore.getInstance();
        // The codec wraps the list serializer over Kotlin's built-in String serializer, reached
        // from Java through StringCompanionObject.
        KSerializer<List<String>> codec = kv.codecOf(BuiltinSerializersKt.ListSerializer(
                BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE)));
        kv.putString("zigbee_mac_address", "00124B0001020304", null);
        kv.put("netcore_dns_servers", codec, Arrays.asList("223.5.5.5", "119.29.29.29"), null);
        kv.putString("zigbee_name", "gone", null);
        // A key that was written and then removed must be absent after the restart, not show its
        // earlier value.
        kv.remove("zigbee_name");

        KeyValueStore restarted = afterRestart();
        assertEquals("00124B0001020304", restarted.getString("zigbee_mac_address"));
        assertEquals(Arrays.asList("223.5.5.5", "119.29.29.29"), restarted.get("netcore_dns_servers", codec));
        assertNull(restarted.getString("zigbee_name"));
    }
}
