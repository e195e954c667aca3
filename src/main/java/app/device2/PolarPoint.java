/*
 * Holds a polar reading, a distance and an angle in degrees, and projects it to x and y
 * components. Each compute method first rejects distances outside its range by logging and
 * returning -1. It then picks one of four 90-degree quadrants and applies sine or cosine to the
 * angle's offset within that quadrant. The result is also stored in the x or y field.
 */
package app.device2;

import android.util.Log;

public class PolarPoint {

    private static final String logTag = "g";
    private float distance;
    private float angle;
    private float x;
    private float y;

    public PolarPoint(float distance, float angle) {
        this.distance = distance;
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    public float getDistance() {
        return distance;
    }

    // Projection is taken relative to the quadrant the angle falls in
    public float computeX() {
        // Accepts distances from 0 up to but not including 10000; a distance of -5 or 10000 logs a
        // warning and returns -1.
        if (!(distance >= 0 && distance < 10000)) {
            Log.w(logTag, "[Distance Out Range]");
            return -1;
        }
        // Yields magnitudes only: at distance 10 and angle 30, x is 10*sin(30°)=5; at angle 120,
        // the offset 30 gives 10*cos(30°)≈8.66, with no sign change for the quadrant.
        if (angle < 90) {
            x = (float) (distance * Math.sin((angle * 1.0 / 180) * Math.PI));
        } else if (angle >= 90 && angle < 180) {
            x = (float) (distance * Math.cos(((angle - 90) * 1.0 / 180) * Math.PI));
        } else if (angle >= 180 && angle < 270) {
            x = (float) (distance * Math.sin(((angle - 180) * 1.0 / 180) * Math.PI));
        } else if (angle >= 270 && angle < 360) {
            x = (float) (distance * Math.cos(((angle - 270) * 1.0 / 180) * Math.PI));
        }

        // Angles of 360 or more match no branch, so the x stored last (0 before any computation)
        // is returned.
        return x;
    }

    public float computeY() {
        // Only the upper bound is checked here, so negative distances go on to the projection.
        if (!(distance < 10000)) {
            Log.w(logTag, "[Distance Out Range]");
            return -1;
        }
        if (angle < 90) {
            // At distance 10 and angle 30, y is 10*cos(30°)≈8.66, pairing with the x of 5 from
            // computeX.
            y = (float) (distance * Math.cos((angle * 1.0 / 180) * Math.PI));
        } else if (angle >= 90 && angle < 180) {
            y = (float) (distance * Math.sin(((angle - 90) * 1.0 / 180) * Math.PI));
        } else if (angle >= 180 && angle < 270) {
            y = (float) (distance * Math.cos(((angle - 180) * 1.0 / 180) * Math.PI));
        } else if (angle >= 270 && angle < 360) {
            y = (float) (distance * Math.sin(((angle - 270) * 1.0 / 180) * Math.PI));
        }

        return y;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "[Angle:" + getAngle() + " Distance:" + getDistance() + "]\r\n";
    }
}
