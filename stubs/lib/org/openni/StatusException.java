// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** An OpenNI status other than OK, e.g. a wait that timed out. */
public class StatusException extends GeneralException {
    public StatusException(String message) {
        super(message);
    }
}
