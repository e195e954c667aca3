// Stand-in for the TV vendor's SDK (tvapi, not on any registry): only the members PlayerImpl calls.
package listener;

/** Events of the TV as a whole. */
public interface TvEventListener {
}
