// Stand-in for the TV vendor's SDK (tvapi, not on any registry): only the members PlayerImpl calls.
package dtv;

/** Events of the digital tuner. */
public interface DtvEventListener {
}
