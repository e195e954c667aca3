/*
 * Creates the OpenNI user generator on the AstraContext's OpenNI context, takes its skeleton and
 * pose-detection capabilities from it and asks for all joints. The other methods pass straight on
 * to those objects, keyed by OpenNI user id: observers learn of new users, detected poses and
 * finished calibration, and the start, stop, calibrate and track calls act on one user. close
 * disposes the generator and drops it.
 */
package com.selvalix.astrastartlibs;

import com.selvalix.astrakernel.AstraContext;

import org.openni.CalibrationProgressEventArgs;
import org.openni.IObserver;
import org.openni.Point3D;
import org.openni.PoseDetectionCapability;
import org.openni.PoseDetectionEventArgs;
import org.openni.SkeletonCapability;
import org.openni.SkeletonJoint;
import org.openni.SkeletonProfile;
import org.openni.UserEventArgs;
import org.openni.UserGenerator;

/**
 * The users in front of the sensor and their skeletons: OpenNI's user generator of the context, with
 * its skeleton (all joints) and pose-detection capabilities.
 */
public class UserTracker {
    private UserGenerator userGenerator;
    private final SkeletonCapability skeletonCapability;
    private final PoseDetectionCapability poseDetectionCapability;

    public UserTracker(AstraContext context) {
        // The generator is made on the context's OpenNI context, and this object owns it until
        // close disposes it.
        userGenerator = UserGenerator.create(context.m_opennicontext);
        skeletonCapability = userGenerator.getSkeletonCapability();
        poseDetectionCapability = userGenerator.getPoseDetectionCapability();
        // ALL tracks every joint, so any SkeletonJoint can be passed to getJointPos.
        skeletonCapability.setSkeletonProfile(SkeletonProfile.ALL);
    }

    public String getSkeletonCalibrationPose() {
        return skeletonCapability.getSkeletonCalibrationPose();
    }

    public void addUserDetectObserver(IObserver<UserEventArgs> observer) {
        // Observers run for each user OpenNI newly detects; the ids they receive are the ones the
        // per-user methods take.
        userGenerator.getNewUserEvent().addObserver(observer);
    }

    public void addPositionObserver(IObserver<PoseDetectionEventArgs> observer) {
        poseDetectionCapability.getPoseDetectedEvent().addObserver(observer);
    }

    public void addCalibrationObserver(IObserver<CalibrationProgressEventArgs> observer) {
        skeletonCapability.getCalibrationCompleteEvent().addObserver(observer);
    }

    public boolean needPoseForCalibration() {
        return skeletonCapability.needPoseForCalibration();
    }

    public void startPoseDetection(String pose, int user) {
        poseDetectionCapability.startPoseDetection(pose, user);
    }

    public void stopPoseDetection(int user) {
        poseDetectionCapability.stopPoseDetection(user);
    }

    public void requestSkeletonCalibration(int user, boolean force) {
        skeletonCapability.requestSkeletonCalibration(user, force);
    }

    public void startTracking(int user) {
        skeletonCapability.startTracking(user);
    }

    public int[] getUsers() {
        // Ids of the users the generator currently sees; the per-user calls take these.
        return userGenerator.getUsers();
    }

    public boolean isSkeletonTracking(int user) {
        return skeletonCapability.isSkeletonTracking(user);
    }

    /** The joint's real-world position (mm). */
    public Point3D getJointPos(int user, SkeletonJoint joint) {
        // Only the position is returned; the confidence held by the joint position is dropped.
        return skeletonCapability.getSkeletonJointPosition(user, joint).getPosition();
    }

    public void close() {
        // The null check lets close run more than once; later calls that use userGenerator would
        // hit the null field.
        if (userGenerator != null) {
            userGenerator.dispose();
            userGenerator = null;
        }
    }
}
