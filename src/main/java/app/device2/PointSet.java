/*
 * Collects PolarPoint readings in a HashSet, together with X and Y offsets set through their
 * setters.
 */
package app.device2;

import java.util.HashSet;
import java.util.Set;

public class PointSet {

    private Set<PolarPoint> points = new HashSet<PolarPoint>();
    private float offsetX;
    private float offsetY;

    public void addPoint(PolarPoint polarPoint){
        // PolarPoint defines no equals or hashCode, so the set compares by identity: two separate
        // points with equal angle and distance are both kept.
        points.add(polarPoint);
    }

    public Set<PolarPoint> getPoints() {
        // Returns the live set, so changes made by callers alter this object.
        return points;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n");
        // HashSet iteration order is unspecified, so points may print in a different order from
        // the one they were added in.
        for(PolarPoint p : points) {
            sb.append(p.toString());
        }
        sb.append("\r\n");
        return sb.toString();
    }
}
