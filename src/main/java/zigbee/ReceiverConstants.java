/*
 * Fixed strings for the status broadcast: its log tag, its intent action and the extra key
 * carrying the status.
 */
package zigbee;

/** Names of the call-number ZigBee status broadcast (callnumzigbee MyReceiver). */
public class ReceiverConstants {
    public static final String TAG = "CallnumZigbee";
    public static final String ACTION_STATUS = "com.dorsazo.callnumzigbee.action.STATUS";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
}
