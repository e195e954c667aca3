package app.resource;

/** Marks a hardware source that holds resources (CombinedSelector). */
public interface Releasable {
}
