/*
 * Holds one mutable static base value for application resource IDs.
 */
package resources;

public abstract class ResourceIds {

    /**
     * Application resource ID.
     */
    public static int resourceIdBase = 2131623936;

}
