/*
 * Reports failures of reflective lookups and calls made while evaluating expressions. Each
 * exception carries a numeric code and, where known, the path, class and member name involved.
 * Static factories build the message text and choose the code for each kind of failure.
 */
package app.expression;

public final class ReflectionException extends Exception {
    /**
     * Codes set by the factories: 1 plain message, 2 missing class or inner class, 3 missing
     * field, 4 failed reflective access, 6 missing method, 7 missing constructor.
     */
    public final int errorCode;
    public final String path;
    public final Class targetClass;
    public final String memberName;

    public ReflectionException(int errorCode, String message, String path, Class targetClass, String memberName) {
        super(message);
        this.errorCode = errorCode;
        this.path = path;
        this.targetClass = targetClass;
        this.memberName = memberName;
    }

    /**
     * Example: class Foo, member bar, path p and cause message m give "Access Foo.bar[p] failed:
     * m"; constructors pass an empty member name, giving "Access Foo.[p] failed: m".
     */
    public static ReflectionException accessFailure(ReflectiveOperationException cause, String path, Class targetClass, String memberName) {
        return new ReflectionException(4, String.format("Access %s.%s[%s] failed: %s", targetClass.getName(), memberName, path, cause.getMessage()), path, targetClass, memberName);
    }

    /**
     * Code 1 with no path, class or member; all three fields stay null.
     */
    public static ReflectionException fromMessage(String message) {
        return new ReflectionException(1, message, (String)null, (Class)null, (String)null);
    }

    /**
     * The class is unknown here, so targetClass and memberName are null.
     */
    public static ReflectionException noClassFound(String path) {
        return new ReflectionException(2, String.format("No class found for path: %s", path), path, (Class)null, (String)null);
    }

    public static ReflectionException noInnerClass(String path, Class targetClass, String innerName) {
        return new ReflectionException(2, String.format("No inner class[%s] found in class[%s], path:%s", innerName, targetClass.getName(), path), path, targetClass, innerName);
    }

    public static ReflectionException noConstructor(String path, Class targetClass) {
        return new ReflectionException(7, String.format("No constructor found in class[%s], path:%s", targetClass.getName(), path), path, targetClass, (String)null);
    }

    public static ReflectionException noField(String path, Class targetClass, String fieldName) {
        return new ReflectionException(3, String.format("No field[%s] found in class[%s], path:%s", fieldName, targetClass.getName(), path), path, targetClass, fieldName);
    }

    public static ReflectionException noMethod(String path, Class targetClass, String methodName) {
        return new ReflectionException(6, String.format("No method[%s] found in class[%s], path:%s", methodName, targetClass.getName(), path), path, targetClass, methodName);
    }

    /**
     * Builds the same exception as noField, with code 3 and the same text, for an instance field
     * read without a target.
     */
    public static ReflectionException noInstanceField(String path, Class targetClass, String fieldName) {
        return noField(path, targetClass, fieldName);
    }
}
