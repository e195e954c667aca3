/*
 * Immutable pairing of a tag string with an enabled flag; the constructor overwrites the field
 * initializers and is the only way to set them.
 */
package app.device2;

public class TagState {

    private String tag = "";
    private boolean enabled = false;

    public TagState(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public String getTag() {
        return tag;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
