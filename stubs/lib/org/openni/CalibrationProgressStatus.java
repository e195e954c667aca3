// Placeholder for [12/14] (depth camera / OpenNI, not served by any registry): only what
// ExternalDeviceService and DepthSkeletonTask call; with no depth camera it reports none.
package org.openni;

public enum CalibrationProgressStatus {
    OK,
    NO_USER
}
