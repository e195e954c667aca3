// Stand-in for the TV vendor's SDK (tvapi, not on any registry): only the members PlayerImpl calls.
package atv;

/** Events of the analogue tuner. */
public interface AtvEventListener {
}
