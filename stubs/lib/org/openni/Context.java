// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The OpenNI context, created from the XML script (SamplesConfig.xml). The sensor's frames are the
 * lines of the file (or named pipe) that -Dstandin.depth names, read at the depth node's frame rate:
 * "serial SN" gives the sensor's serial number; a frame line lists the users in view as
 * "ID X Y Z" (the head's real-world position in mm; the other joints 300 mm below it),
 * users separated by ";", an empty line being a frame with nobody in view; a part "NAME X Y Z"
 * is a gesture NAME (e.g. Wave) ending at that point, or, named "hand", the tracked hand's position.
 * A wait with no new frame for 2 s fails with OpenNI's timeout status.
 */
public class Context {
    final List<Generator> nodes = new CopyOnWriteArrayList<>();
    volatile int frameId;
    String serial = "00000000";
    private boolean mirror;
    private boolean generating;
    private BufferedReader frames;
    private boolean released;

    private Context() {
    }

    /**
     * Only checks that the script file can be read; OpenNI builds the script's production nodes,
     * but here a node exists only once its own create call adds it.
     */
    public static Context createFromXmlFile(String xmlFile, OutArg<ScriptNode> scriptNode) throws GeneralException {
        if (!new File(xmlFile).canRead()) {
            throw new GeneralException("Failed to open file " + xmlFile);
        }
        Context context = new Context();
        scriptNode.value = new ScriptNode();
        String source = System.getProperty("standin.depth");
        if (source != null) {
            try {
                context.frames = new BufferedReader(new FileReader(source));
                context.frames.mark(256);
                String first = context.frames.readLine();
                if (first != null && first.startsWith("serial ")) {
                    context.serial = first.substring(7).trim();
                } else {
                    context.frames.reset();
                }
            } catch (IOException e) {
                throw new GeneralException("Device not connected: " + e.getMessage());
            }
        }
        return context;
    }

    /**
     * Gives an identity hash code, not the native context handle that OpenNI returns.
     */
    public long toNative() {
        return System.identityHashCode(this);
    }

    public void setGlobalMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void startGeneratingAll() {
        generating = true;
        for (Generator g : nodes) g.startGenerating();
    }

    public void stopGeneratingAll() {
        generating = false;
        for (Generator g : nodes) g.stopGenerating();
    }

    public void release() {
        released = true;
        try {
            if (frames != null) frames.close();
        } catch (IOException e) {
            // closed already
        }
    }

    public void dispose() {
        nodes.clear();
    }

    /**
     * The node argument is ignored and any frame ends the wait, where OpenNI waits for that node's
     * update.
     */
    public void waitOneUpdateAll(Generator node) {
        waitAnyUpdateAll();
    }

    /** Waits for the next frame and hands it to the user generators, whose events fire here. */
    public void waitAnyUpdateAll() {
        String line = null;
        try {
            int fps = 30;
            for (Generator g : nodes) {
                if (g instanceof DepthGenerator) fps = Math.max(1, g.getMapOutputMode().getFPS());
            }
            Thread.sleep(1000 / fps);
            if (frames != null && !released) line = frames.readLine();
        } catch (IOException | InterruptedException e) {
            line = null;
        }
        if (line == null || !generating) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The timeout StatusException is thrown unchecked, so this method declares no throws
            // clause, while OpenNI's declares StatusException.
            throw sneaky(new StatusException("A timeout has occurred when waiting for new data!"));
        }
        frameId++;
        Map<Integer, Map<SkeletonJoint, Point3D>> users = new HashMap<>();
        Map<String, Point3D> named = new HashMap<>();
        for (String user : line.split(";")) {
            String[] f = user.trim().split("\\s+");
            if (f.length < 4) continue;
            if (!f[0].matches("\\d+")) {
                named.put(f[0], new Point3D(Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3])));
                continue;
            }
            float x = Float.parseFloat(f[1]);
            float y = Float.parseFloat(f[2]);
            float z = Float.parseFloat(f[3]);
            Map<SkeletonJoint, Point3D> joints = new EnumMap<>(SkeletonJoint.class);
            for (SkeletonJoint j : SkeletonJoint.values()) {
                joints.put(j, new Point3D(mirror ? -x : x, j == SkeletonJoint.HEAD ? y : y - 300f, z));
            }
            users.put(Integer.parseInt(f[0]), joints);
        }
        for (Generator g : nodes) {
            if (g instanceof UserGenerator) ((UserGenerator) g).onFrame(users);
            if (g instanceof GestureGenerator) ((GestureGenerator) g).onFrame(named);
            if (g instanceof HandsGenerator) ((HandsGenerator) g).onFrame(named);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable e) throws E {
        throw (E) e;
    }
}
