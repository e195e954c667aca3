/*
 * Runs a tracking loop over a depth sensor. Each time the context reports new data, it asks the
 * user tracker for users. For every user whose skeleton is tracked, it projects fifteen joints
 * from real-world to projective coordinates and sends the head point to every callback registered
 * with ExternalDeviceService. The loop runs until AppState.stopRequested is set, either from
 * outside or by the task itself when waiting for data times out. From then on the task owns the
 * context, depth data and tracker passed in, and close2 closes them when the loop ends.
 */
package app.hardware.arduino;

import android.os.RemoteException;

import app.device2.ParcelPoint;
import app.hardware.arduino.message.BaseReceiver;
import state.AppState;
import com.dorsazo.hardware.arduino.service.ExternalDeviceService;
import com.selvalix.astrakernel.AstraContext;
import com.selvalix.astrastartlibs.DepthData;
import com.selvalix.astrastartlibs.UserTracker;
import hardware.HardwareLog;

import java.util.ArrayList;
import java.util.List;

import org.openni.Point3D;
import org.openni.SkeletonJoint;

public class DepthSkeletonTask extends BaseReceiver {

    private AstraContext context;
    private UserTracker tracker;
    private DepthData depthData;

    /**
     * Package-private, so only code in this package such as
     * ArduinoController.startSkeletonTracking builds it. The constructor does no null checks, so
     * problems with the objects passed in show up as exceptions inside execute's loop.
     */
    DepthSkeletonTask(AstraContext context, DepthData depthData, UserTracker tracker) {
        this.context = context;
        this.tracker = tracker;
        this.depthData = depthData;
    }

    /**
     * Closes the depth data, then the tracker, then the context, logging each one. Every field is
     * set to null after closing, so a second call only logs; this matters because both the timeout
     * path and the normal exit call it.
     */
    private void close2() {
        HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask][close()]");
        if (depthData != null) {
            depthData.close();
            depthData = null;
            HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask][Release DepthData]");
        }
        if (tracker != null) {
            tracker.close();
            tracker = null;
            HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask][Release UserTracker]");
        }
        if (context != null) {
            context.close();
            context = null;
            HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask][Release AstraContext]");
        }
        HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask]Close Depth Read Data Thread]");
    }

    @Override
    public void execute() {
        HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask][doWork()]");
        // The shared stop flag is read here, before each user and after each frame, so a stop set
        // elsewhere ends the loop within one frame once the blocking wait below returns.
        while (!AppState.stopRequested) {
            try {
                // Blocks until the sensor has a new frame; a timeout arrives as an exception whose
                // message is matched in the catch block.
                context.waitAnyUpdateAll();
                // Without a tracker the frame is skipped, and the loop goes back to waiting for
                // the next update.
                if (tracker == null) {
                    continue;
                }

                // An empty user array means no one is detected, so the loop waits for the next
                // frame.
                int[] users = tracker.getUsers();
                int numUsers = users.length;
                if (numUsers < 1) {
                    continue;
                }

                for (int i = 0; i < numUsers; ++i) {
                    if (AppState.stopRequested) {
                        break;
                    }
                    // Users who are detected but not skeleton-tracked are skipped; joint positions
                    // are read only for tracked users.
                    if (tracker.isSkeletonTracking(users[i])) {
                        SkeletonJoint head = SkeletonJoint.HEAD;
                        // Each joint is read in real-world coordinates and converted through
                        // depthData to projective ones, giving image x and y plus depth z.
                        Point3D headPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], head));

                        SkeletonJoint joint = SkeletonJoint.LEFT_ELBOW;
                        Point3D leftElbowPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.LEFT_FOOT;
                        Point3D leftFootPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.LEFT_HAND;
                        Point3D leftHandPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.LEFT_HIP;
                        Point3D leftHipPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.LEFT_KNEE;
                        Point3D leftKneePt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.LEFT_SHOULDER;
                        Point3D leftShoulderPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.RIGHT_SHOULDER;
                        Point3D rightShoulderPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.TORSO;
                        Point3D torsoPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.NECK;
                        Point3D neckPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.RIGHT_ELBOW;
                        Point3D rightElbowPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.RIGHT_FOOT;
                        Point3D rightFootPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.RIGHT_HAND;
                        Point3D rightHandPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.RIGHT_HIP;
                        Point3D rightHipPt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                        joint = SkeletonJoint.RIGHT_KNEE;
                        Point3D rightKneePt = depthData.convertRealWorldToProjective(tracker.getJointPos(users[i], joint));

                            // A new list is built for each tracked user on every frame, holding
                            // all fifteen points under the names given below.
                            List<ParcelPoint> pointList = new ArrayList<>();

                            ParcelPoint parcelPoint = new ParcelPoint("HEAD", headPt.getX(), headPt.getY(), headPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("left_elbow", leftElbowPt.getX(), leftElbowPt.getY(), leftElbowPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("left_foot", leftFootPt.getX(), leftFootPt.getY(), leftFootPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("left_hand", leftHandPt.getX(), leftHandPt.getY(), leftHandPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("left_hip", leftHipPt.getX(), leftHipPt.getY(), leftHipPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("left_knee", leftKneePt.getX(), leftKneePt.getY(), leftKneePt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("left_shoulder", leftShoulderPt.getX(), leftShoulderPt.getY(), leftShoulderPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("right_shoulder", rightShoulderPt.getX(), rightShoulderPt.getY(), rightShoulderPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("torso", torsoPt.getX(), torsoPt.getY(), torsoPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("neck", neckPt.getX(), neckPt.getY(), neckPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("right_elbow", rightElbowPt.getX(), rightElbowPt.getY(), rightElbowPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("right_foot", rightFootPt.getX(), rightFootPt.getY(), rightFootPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("right_hand", rightHandPt.getX(), rightHandPt.getY(), rightHandPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("right_hip", rightHipPt.getX(), rightHipPt.getY(), rightHipPt.getZ());
                            pointList.add(parcelPoint);

                            parcelPoint = new ParcelPoint("right_knee", rightKneePt.getX(), rightKneePt.getY(), rightKneePt.getZ());
                            pointList.add(parcelPoint);

                            // only the head position is broadcast to the registered callbacks
                            synchronized (ExternalDeviceService.mCallbacks) {
                                // beginBroadcast returns the number of registered callbacks and
                                // must be paired with finishBroadcast; holding the list's lock
                                // keeps two threads from overlapping a broadcast.
                                int numSubscribers = ExternalDeviceService.mCallbacks.beginBroadcast();
                                for (int j = 0; j < numSubscribers; ++j) {
                                    // A RemoteException from one callback is printed and the loop
                                    // moves on, so a failing subscriber does not stop delivery to
                                    // the rest.
                                    try {
                                        ExternalDeviceService.mCallbacks.getBroadcastItem(j).onPositionChanged(headPt.getX(), headPt.getY(), headPt.getZ());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                ExternalDeviceService.mCallbacks.finishBroadcast();
                            }
                    }
                }

                // Checked after each frame so that a stop raised during the user loop exits before
                // the next blocking wait.
                if (AppState.stopRequested) {
                    break;
                }
            } catch (Exception ex) {
                // Every exception is printed and logged; only the exact timeout message below ends
                // the loop, and any other leaves it to retry the wait on the next pass.
                ex.printStackTrace();
                HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask][Exception]" + ex.getMessage());
                // on a data timeout release the sensor and request a stop
                if ("A timeout has occurred when waiting for new data!".equals(ex.getMessage())) {
                    close2();
                    AppState.stopRequested = true;
                }
            }
        }
        // Runs on every exit from the loop; after a timeout the fields are already null, so this
        // call only logs.
        close2();
        HardwareLog.logInfo("Hardware", "[Arduino][DepthSkeletonThread][DepthSkeletonTask]DepthSkeletonTask Exit");
    }
}
