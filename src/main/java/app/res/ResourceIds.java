package app.res;

/**
 * Holds one static id; it is not final, so it can be reassigned.
 */
public abstract class ResourceIds {
    // Android resource id
    public static int resourceId = 2131427356;
}
