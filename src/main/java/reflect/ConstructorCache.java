/*
 * Resolves a class by name and a declared constructor by parameter types once, then caches both
 * for repeated newInstance calls. loadClass and the constructor lookup use double-checked locking
 * on this object. AnyTypeMarker in the requested types matches any parameter type. A lookup
 * failure is stored in error and thrown again by every later newInstance.
 */
package reflect;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ConstructorCache {
    private Constructor constructor;
    private final String className;
    private final Class[] paramTypes;
    private Class clazz;
    /**
     * Holds the first class-loading or lookup failure; once set, newInstance throws it
     * immediately.
     */
    private RuntimeException error;

    public ConstructorCache(String className, Class... paramTypes) {
        this.className = className;
        this.paramTypes = paramTypes;
    }

    /**
     * For example, requested types {String, AnyTypeMarker} match (String, int) but not (String) or
     * (Object, int); null or empty requested types match only a no-argument constructor.
     */
    private static boolean matchParamTypes(Class[] paramTypes, Class[] types) {
        if (paramTypes == null || paramTypes.length == 0) {
            return types == null || types.length == 0;
        }
        if (paramTypes.length != types.length) {
            return false;
        }
        for (int i = 0; i < paramTypes.length; i++) {
            Class pt = paramTypes[i];
            if (pt != types[i] && pt != AnyTypeMarker.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first match in getDeclaredConstructors order, which the JDK does not specify, so
     * a pattern with several matches may pick any of them.
     */
    private static Constructor findConstructor(Class clazz, Class... paramTypes) {
        if (clazz == null) {
            return null;
        }
        Constructor[] methods = clazz.getDeclaredConstructors();
        for (Constructor m : methods) {
            Class[] types = m.getParameterTypes();
            if (matchParamTypes(paramTypes, types)) {
                return m;
            }
        }
        return null;
    }

    private static void logConstructors(Class clz) {
        Log.e("ConstructorCache", "-------------------------------------------------\n" + " for " + clz);
        Constructor[] ms = clz.getDeclaredConstructors();
        for (Constructor m : ms) {
            Log.e("ConstructorCache", " - " + m);
        }
    }

    /**
     * On ClassNotFoundException, it returns null and records the error, and clazz stays null, so a
     * later call tries loading again.
     */
    public Class loadClass() {
        if (clazz != null) {
            return clazz;
        }
        synchronized (this) {
            if (clazz == null) {
                try {
                    clazz = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    error = new RuntimeException(e);
                }
            }
        }
        return clazz;
    }

    public Object newInstance(Object... args) {
        if (error != null) throw error;
        if (constructor == null) {
            synchronized (this) {
                if (constructor == null) {
                    Class clz = loadClass();
                    constructor = findConstructor(clz, paramTypes);
                    if (constructor == null) {
                        error = new RuntimeException(new NoSuchMethodException());
                        // All declared constructors are logged so that the expected signature can
                        // be compared with the ones the class really has.
                        logConstructors(clz);
                        throw error;
                    }
                }
            }
        }
        try {
            return constructor.newInstance(args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // A SecurityException thrown inside the constructor reaches the caller unwrapped,
            // while every other cause is wrapped in a RuntimeException.
            if (e.getCause() instanceof SecurityException) {
                throw (SecurityException) e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

}
