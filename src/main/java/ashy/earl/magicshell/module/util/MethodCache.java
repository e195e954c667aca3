/*
 * Finds a method by name and parameter types through reflection once, caches it and invokes it on
 * later calls. The first invoke searches the declared methods of the target class, then each
 * superclass up to but not including Object. Parameter types must match exactly unless a position
 * holds AnyTypeMarker. A failed search is stored and rethrown on every later call, and methods
 * with that name are logged to help find the cause.
 */
package ashy.earl.magicshell.module.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import reflect.AnyTypeMarker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MethodCache<Clazz, Return> {

    private final Class targetClass;
    private final String methodName;
    private final Class[] parameterTypes;

    /**
     * Null until the first invoke finds the method; after that every call reuses it.
     */
    private Method cachedMethod;

    private RuntimeException lastError;

    public MethodCache(Class targetClass, String methodName, Class... parameterTypes) {
        this.targetClass = targetClass;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    /**
     * each wanted entry is an exact class or AnyTypeMarker
     *
     * @param argu  wanted args
     * @param argu2 actual
     * @return match or not
     */
    private static boolean matchParameterTypes(Class[] argu, Class[] argu2) {
        // A null or empty wanted list matches only methods with no parameters; for example, no
        // types given for myUserId matches myUserId().
        if (argu == null || argu.length == 0) {
            return (argu2 == null || argu2.length == 0);
        }
        if (argu.length != argu2.length) {
            return false;
        }
        for (int i = 0; i < argu.length; i++) {
            Log.w("ddd", "-> " + argu[i] + " vs " + argu2[i]);
            // AnyTypeMarker.class accepts any type at its position; other entries must be the
            // identical Class object, so a subclass or boxed type does not match.
            if (argu[i] != argu2[i] && argu[i] != AnyTypeMarker.class) {
                return false;
            }
        }
        return true;
    }

    private static Method findMethod(Class clazz, String name, Class... parameterTypes) {
        if (clazz == null || TextUtils.isEmpty(name)) {
            return null;
        }
        for (Method method : clazz.getDeclaredMethods()) {
            if (name.equals(method.getName()) && matchParameterTypes(parameterTypes, method.getParameterTypes())) {
                return method;
            }
        }
        Class superclass = clazz.getSuperclass();
        // Methods declared by Object are never searched. For an interface, getSuperclass returns
        // null, and the recursive call returns null from its guard.
        if (superclass == Object.class) {
            return null;
        }
        return findMethod(superclass, name, parameterTypes);
    }

    /**
     * Used only for the failure log: collects every method with this name declared on the class
     * itself, ignoring parameter types and superclasses.
     */
    private static List findMethods(Class clazz, String name) {
        if (clazz == null || TextUtils.isEmpty(name)) {
            return null;
        }
        List result = new ArrayList();
        for (Method method : clazz.getDeclaredMethods()) {
            if (name.equals(method.getName())) {
                result.add(method);
            }
        }
        return result;
    }

    private static void logMatchingMethods(Class clazz, String name) {
        List methods = findMethods(clazz, name);
        if (methods == null || methods.isEmpty()) {
            Log.e("MethodCache", "no method found by name:" + name);
            return;
        }

        Log.e("MethodCache", "-------------------------------------------------\n" + name + " for " + clazz);

        Iterator it = methods.iterator();
        while (it.hasNext()) {
            Method method = (Method) it.next();
            Log.e("MethodCache", " - " + method);
        }
    }

    @Keep
    private void notExist() {
        throw new RuntimeException("stub!");
    }

    public Object invoke(Object receiver, Object... args) {
        // After a failed lookup, the same exception instance is thrown again without searching.
        if (lastError != null) {
            throw lastError;
        }
        if (cachedMethod == null) {
            // The null test is repeated under the lock so that two threads racing on the first
            // call do not both run the search.
            synchronized (this) {
                if (cachedMethod == null) {
                    cachedMethod = findMethod(targetClass, methodName, parameterTypes);
                    if (cachedMethod == null) {
                        // remember the failure for later calls
                        lastError = new RuntimeException(
                            new NoSuchMethodException()
                        );
                        logMatchingMethods(targetClass, methodName);
                        throw lastError;
                    } else {
                        // setAccessible lets private and protected methods be invoked as well.
                        cachedMethod.setAccessible(true);
                    }
                }
            }
        }

        try {
            return cachedMethod.invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // A SecurityException thrown by the target method is rethrown unwrapped; other target
            // exceptions and access failures are wrapped in RuntimeException.
            if (e.getCause() instanceof SecurityException) {
                throw (SecurityException) e.getCause();
            }
            throw new RuntimeException(e);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

}
