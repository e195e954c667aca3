// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** The scene analyser node (floor and user labels) of the context. */
public class SceneAnalyzer extends Generator {
    private SceneAnalyzer(Context context) {
        super(context, 2);
    }

    public static SceneAnalyzer create(Context context) {
        return new SceneAnalyzer(context);
    }
}
