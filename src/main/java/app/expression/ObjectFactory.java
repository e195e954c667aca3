/*
 * Evaluates text expressions against a table of named objects and provides the reflection helpers
 * used to build objects, read fields and call methods by name. resolve turns the text into tokens
 * with PathParser, hands them to ExpressionParser together with a snapshot of the preset and
 * created objects, and stores the result under the assignee name if the expression has one.
 * newInstance and invokeMethod score each candidate with matchArguments, which uses
 * convertPrimitive to coerce numbers and boxes. The describe methods build text listings of a
 * class and its superclasses. One shared instance comes from getInstance, and its two maps are
 * guarded by its own monitor.
 */
package app.expression;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

public class ObjectFactory {
    /**
     * Stays null until the first getInstance call creates the single instance.
     */
    private static ObjectFactory instance = null;
    /**
     * Names set through setPreset; resolve refuses to store an assignment under any of these
     * names. Guarded by this.
     */
    private final HashMap presetObjects = new HashMap();
    /**
     * Results of expressions that named an assignee, keyed by that name; a later assignment to the
     * same name replaces the value. Guarded by this.
     */
    private final HashMap createdObjects = new HashMap();
    /**
     * Used by resolve outside any lock, so every resolve call shares this one parser.
     */
    private final PathParser pathParser = new PathParser();

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ObjectFactory() {
    }

    /**
     * Considers only declared constructors whose parameter count equals the argument count, and
     * keeps the one whose score from matchArguments is lowest. A score of 0 ends the search at
     * once, and on equal scores the one met first wins. Throws noConstructor if none fits, and
     * accessFailure if the call fails, including when the constructor itself throws.
     */
    static Object newInstance(Class targetClass, Object[] args, Object outer, String path) throws ReflectionException {
        Constructor[] constructors = targetClass.getDeclaredConstructors();
        Constructor best = null;
        // a non-static inner class takes its enclosing instance as first constructor argument
        if (outer != null && targetClass.getEnclosingClass() != null && !Modifier.isStatic(targetClass.getModifiers())) {
            // Example: with outer o and args [5], the array becomes [o, 5], so only two-parameter
            // constructors are tried.
            Object[] withOuter = new Object[args.length + 1];
            withOuter[0] = outer;
            System.arraycopy(args, 0, withOuter, 1, args.length);
            args = withOuter;
        }

        // One above the highest possible score, where every argument needed conversion, so any
        // fitting candidate beats it; with 2 arguments the start is 3.
        int bestScore = args.length + 1;
        int count = constructors.length;
        Object[] callArgs = args;

        int index;
        for(index = 0; index < count; ++index) {
            Constructor candidate = constructors[index];
            Class[] paramTypes = candidate.getParameterTypes();
            if (paramTypes.length == args.length) {
                Object[] converted = new Object[args.length];
                int score = matchArguments(paramTypes, args, converted);
                if (score == 0) {
                    best = candidate;
                    // Score 0 means no argument needed conversion, so the caller's array is passed
                    // unchanged.
                    callArgs = args;
                    break;
                }

                // -1 marks a mismatch; the strict comparison keeps the earlier of two equal
                // scores.
                if (score != -1 && score < bestScore) {
                    best = candidate;
                    bestScore = score;
                    callArgs = converted;
                }
            }
        }

        if (best == null) {
            throw ReflectionException.noConstructor(path, targetClass);
        } else {
            // Allows private and package-private constructors to be called.
            best.setAccessible(true);

            try {
                return best.newInstance(callArgs);
            } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                throw ReflectionException.accessFailure(e, path, targetClass, "");
            }
        }
    }

    /**
     * Returns the value of the first field with this name found in the class or its superclasses,
     * checked nearest first, so a subclass field hides a superclass field of the same name,
     * private ones included. Static fields can be read with a null target; an instance field needs
     * a target.
     */
    static Object getFieldValue(Class targetClass, Object target, String fieldName, String path) throws ReflectionException {
        Class current = targetClass;

        Field field;
        // Ends once the field is found or after Object, whose superclass is null.
        for(field = null; current != null && field == null; current = current.getSuperclass()) {
            try {
                field = current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // not declared here, keep searching the superclasses
            }
        }

        if (field == null) {
            throw ReflectionException.noField(path, targetClass, fieldName);
        } else if (!Modifier.isStatic(field.getModifiers()) && target == null) {
            throw ReflectionException.noInstanceField(path, targetClass, fieldName);
        } else {
            field.setAccessible(true);

            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw ReflectionException.accessFailure(e, path, targetClass, fieldName);
            }
        }
    }

    /**
     * Uses the same scoring as newInstance, but over declared methods with the matching name,
     * class by class up the hierarchy. A static method is called with a null target; an instance
     * method without a target fails. Exceptions thrown by the invoked method come back wrapped by
     * accessFailure.
     */
    static Object invokeMethod(Class targetClass, Object target, String methodName, Object[] args, String path) throws ReflectionException {
        Object[] callArgs = args;
        int bestScore = args.length + 1;
        Class current = targetClass;
        Method best = null;

        // search upwards through the hierarchy, stopping at the first class with a usable overload
        while(current != null) {
            // Declared methods only, so each pass sees the overloads of one class, private ones
            // included.
            Method[] methods = current.getDeclaredMethods();
            int count = methods.length;

            for(int index = 0; index < count; ++index) {
                Method candidate = methods[index];
                if (candidate.getName().equals(methodName)) {
                    Class[] paramTypes = candidate.getParameterTypes();
                    if (paramTypes.length == args.length) {
                        Object[] converted = new Object[args.length];
                        int score = matchArguments(paramTypes, args, converted);
                        if (score == 0) {
                            callArgs = args;
                            best = candidate;
                            break;
                        }

                        if (score != -1 && score < bestScore) {
                            callArgs = converted;
                            best = candidate;
                            bestScore = score;
                        }
                    }
                }
            }

            // Once a class has any fitting overload, its superclasses are not searched, even if
            // they declare one with a lower score.
            if (best != null) {
                break;
            }

            current = current.getSuperclass();
        }

        if (best == null) {
            throw ReflectionException.noMethod(path, targetClass, methodName);
        }

        // Reflection ignores the target for static methods; it is cleared so the instance check
        // below does not reject a static call.
        if (Modifier.isStatic(best.getModifiers())) {
            target = null;
        } else if (target == null) {
            throw ReflectionException.fromMessage("Non-static method '" + methodName + "' cannot be called without an instance");
        }

        // Needed to call private methods found in the hierarchy.
        best.setAccessible(true);

        try {
            return best.invoke(target, callArgs);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw ReflectionException.accessFailure(e, path, targetClass, methodName);
        }
    }

    /**
     * Returns the value boxed to fit the given primitive type, or null if it cannot fit. A value
     * already in the matching box is returned as the same object, which matchArguments compares by
     * identity to tell no conversion from a conversion. Any Number is narrowed or widened: Double
     * 3.9 to int gives 3, and Integer 300 to byte gives 44. boolean and char accept only their own
     * box, null fails for every type, and a non-primitive type gives null.
     */
    private static Object convertPrimitive(Class type, Object value) {
        if (type == Integer.TYPE) {
            if (value instanceof Integer) {
                return value;
            } else {
                return !(value instanceof Number) ? null : ((Number)value).intValue();
            }
        } else if (type == Long.TYPE) {
            if (value instanceof Long) {
                return value;
            } else {
                return !(value instanceof Number) ? null : ((Number)value).longValue();
            }
        } else if (type == Float.TYPE) {
            if (value instanceof Float) {
                return value;
            } else {
                return !(value instanceof Number) ? null : ((Number)value).floatValue();
            }
        } else if (type == Double.TYPE) {
            if (value instanceof Double) {
                return value;
            } else {
                return !(value instanceof Number) ? null : ((Number)value).doubleValue();
            }
        } else if (type == Boolean.TYPE) {
            return value instanceof Boolean ? value : null;
        } else if (type == Character.TYPE) {
            return value instanceof Character ? value : null;
        } else if (type == Byte.TYPE) {
            if (value instanceof Byte) {
                return value;
            } else {
                return !(value instanceof Number) ? null : ((Number)value).byteValue();
            }
        } else if (type == Short.TYPE) {
            if (value instanceof Short) {
                return value;
            } else {
                return !(value instanceof Number) ? null : ((Number)value).shortValue();
            }
        } else {
            return null;
        }
    }

    /**
     * Lists nested classes one block per class, from the given class up to Object; for an
     * interface only the interface itself is listed, since its superclass is null.
     */
    static String describeInnerClasses(Class type) {
        StringBuilder builder = new StringBuilder();

        for(Class current = type; current != null; current = current.getSuperclass()) {
            builder.append("Inner classes in class[");
            builder.append(current);
            builder.append("]\n");
            Class[] innerClasses = current.getDeclaredClasses();
            int count = innerClasses.length;

            for(int index = 0; index < count; ++index) {
                Class inner = innerClasses[index];
                builder.append("  ");
                builder.append(inner);
                builder.append("\n");
            }

            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Lists only the given class, since constructors are not inherited.
     */
    static String describeConstructors(Class type) {
        StringBuilder builder = new StringBuilder();
        builder.append("Constructors in class[");
        builder.append(type);
        builder.append("]\n");
        Constructor[] constructors = type.getDeclaredConstructors();
        int count = constructors.length;

        for(int index = 0; index < count; ++index) {
            Constructor constructor = constructors[index];
            builder.append("  ");
            builder.append(constructor);
            builder.append("\n");
        }

        builder.append("\n");
        return builder.toString();
    }

    /**
     * Lists declared fields of every class in the superclass chain, one block each, nearest first.
     */
    static String describeFields(Class type) {
        StringBuilder builder = new StringBuilder();

        for(Class current = type; current != null; current = current.getSuperclass()) {
            builder.append("Fields in class[");
            builder.append(current);
            builder.append("]\n");
            Field[] fields = current.getDeclaredFields();
            int count = fields.length;

            for(int index = 0; index < count; ++index) {
                Field field = fields[index];
                builder.append("  ");
                builder.append(field);
                builder.append("\n");
            }

            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Lists declared methods of every class in the superclass chain, one block each, nearest
     * first.
     */
    static String describeMethods(Class type) {
        StringBuilder builder = new StringBuilder();

        for(Class current = type; current != null; current = current.getSuperclass()) {
            builder.append("Methods in class[");
            builder.append(current);
            builder.append("]\n");
            Method[] methods = current.getDeclaredMethods();
            int count = methods.length;

            for(int index = 0; index < count; ++index) {
                Method method = methods[index];
                builder.append("  ");
                builder.append(method);
                builder.append("\n");
            }

            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * The first read takes no lock. Creation happens only inside the class lock after a second
     * check, so threads racing on the first call still produce one instance.
     */
    public static ObjectFactory getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (ObjectFactory.class) {
                return instance == null ? (instance = new ObjectFactory()) : instance;
            }
        }
    }

    // Returns -1 if the arguments don't fit, else the number of arguments that needed a conversion.
    private static int matchArguments(Class[] paramTypes, Object[] args, Object[] converted) {
        // With no arguments every candidate scores 0, and converted is left empty.
        if (args != null && args.length != 0) {
            int conversions = 0;

            for(int index = 0; index < args.length; ++index) {
                Class paramType = paramTypes[index];
                Object arg = args[index];
                // A primitive parameter rejects null and anything convertPrimitive cannot map. An
                // argument already in the matching box passes without being counted, and any other
                // Number counts as one conversion.
                if (paramType.isPrimitive()) {
                    Object value = convertPrimitive(paramType, arg);
                    if (value == null) {
                        return -1;
                    }

                    converted[index] = value;
                    // An identity check: convertPrimitive returns the same object only when no
                    // conversion took place.
                    if (value == arg) {
                        continue;
                    }
                } else {
                    // null fits any reference parameter and is not counted.
                    if (arg == null) {
                        converted[index] = null;
                        continue;
                    }

                    // An instance of the parameter type or of a subtype passes as is, uncounted.
                    if (paramType.isAssignableFrom(arg.getClass())) {
                        converted[index] = arg;
                        continue;
                    }

                    // Only the eight box types can take a value of another type; any other
                    // unassignable reference type rejects the candidate.
                    if (paramType != Integer.class && paramType != Long.class && paramType != Float.class && paramType != Double.class && paramType != Boolean.class && paramType != Character.class && paramType != Byte.class && paramType != Short.class) {
                        return -1;
                    }

                    try {
                        // Reads the box class's static TYPE field to get its primitive class, for
                        // example Long to long, so convertPrimitive can be reused.
                        Class primitiveType = (Class)paramType.getField("TYPE").get((Object)null);
                        Object value = convertPrimitive(primitiveType, arg);
                        if (value == null) {
                            return -1;
                        }

                        // Re-boxes to the parameter's own box type; example: Long parameter with
                        // Integer 7 stores Long 7 and counts one conversion.
                        if (paramType == Integer.class) {
                            converted[index] = ((Number)value).intValue();
                        } else if (paramType == Long.class) {
                            converted[index] = ((Number)value).longValue();
                        } else if (paramType == Float.class) {
                            converted[index] = ((Number)value).floatValue();
                        } else if (paramType == Double.class) {
                            converted[index] = ((Number)value).doubleValue();
                        } else if (paramType == Boolean.class) {
                            converted[index] = (Boolean)value;
                        } else if (paramType == Character.class) {
                            converted[index] = (Character)value;
                        } else if (paramType == Byte.class) {
                            converted[index] = ((Number)value).byteValue();
                        } else if (paramType == Short.class) {
                            converted[index] = ((Number)value).shortValue();
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        return -1;
                    }
                }

                // Reached only after a conversion. Example: parameters (int, String) with
                // arguments (Long 2, "a") score 1.
                ++conversions;
            }

            return conversions;
        } else {
            return 0;
        }
    }

    /**
     * Drops only assigned names; presets stay.
     */
    public synchronized void clearCreated() {
        this.createdObjects.clear();
    }

    public Object evaluate(String expression) throws ReflectionException {
        return this.resolve(expression);
    }

    /**
     * Returns null for blank text without parsing. A null expression throws NullPointerException
     * from trim.
     */
    public Object resolve(String expression) throws ReflectionException {
        if (expression.trim().isEmpty()) {
            return null;
        } else {
            HashMap objects;
            // Snapshots both maps under the lock, then parses and evaluates the copy without
            // holding it. Created entries go in last, so if a name is in both maps, the created
            // value is the one seen.
            synchronized(this) {
                objects = new HashMap(this.presetObjects);
                objects.putAll(this.createdObjects);
            }

            List tokens = this.pathParser.resolve(expression);
            ExpressionParser expressionParser = new ExpressionParser(tokens, objects);
            Object result = expressionParser.evaluate();
            String assignee = expressionParser.getAssignee();
            // The preset-name check runs after evaluation, so the expression has already run when
            // the rejection is thrown. A null result is still stored under the name.
            if (assignee != null) {
                synchronized(this) {
                    if (this.presetObjects.containsKey(assignee)) {
                        throw ReflectionException.fromMessage("Object[" + assignee + "] is preset, you must use another name");
                    }

                    this.createdObjects.put(assignee, result);
                }
            }

            return result;
        }
    }

    /**
     * A fresh map each call, with created values overriding presets of the same name; the values
     * themselves are shared, not copied.
     */
    public synchronized HashMap getAllObjects() {
        HashMap objects = new HashMap(this.presetObjects);
        objects.putAll(this.createdObjects);
        return objects;
    }

    public synchronized HashMap getCreatedObjects() {
        return new HashMap(this.createdObjects);
    }

    public synchronized HashMap getPresetObjects() {
        return new HashMap(this.presetObjects);
    }

    /**
     * Replaces any preset of that name but leaves a created entry of the same name in place, which
     * then wins in resolve snapshots and getAllObjects.
     */
    public synchronized void setPreset(String name, Object value) {
        this.presetObjects.put(name, value);
    }

    public static final class MarkerException extends Exception {
    }
}
