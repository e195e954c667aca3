// Stand-in for the TV vendor's SDK (tvapi, not on any registry): only the members PlayerImpl calls.
package source;

/** The TV's input sources. */
public enum InputSourceType {
    E_INPUT_SOURCE_ATV,
    E_INPUT_SOURCE_DTV,
    E_INPUT_SOURCE_HDMI,
    E_INPUT_SOURCE_STORAGE
}
