/*
 * Matches a method by name and exact parameter types while bytecode is scanned, and records its
 * receiver slot and argument slot count. matchMethod is fed each method's access flags, name and
 * descriptor; the first match is kept in result and every later call returns null. getExceptions
 * reads from that stored match, while checkMarker sets the matched flag on its own when the
 * ProxyMarker descriptor is seen.
 */
package bytecode;

import org.objectweb.asm.Type;

import proxy.ProxyMarker;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link MethodFinder}通过字节码分析方法得到其参数个数.
 */
public class MethodFinder {

    /**
     * Set only by checkMarker, independent of whether result was ever found.
     */
    protected boolean matched;
    protected MethodMatch result;
    /**
     * Holds the descriptor form (L, slash-separated name, semicolon), so checkMarker matches
     * descriptors, not dotted names.
     */
    private static String markerClassName = Type.getDescriptor(ProxyMarker.class);
    private static final Map<String, String> PRIMITIVE_DESCRIPTORS = new HashMap<String, String>() {
        {
            put("int", "I");
            put("boolean", "Z");
            put("byte", "B");
            put("char", "C");
            put("short", "S");
            put("float", "F");
            put("long", "J");
            put("double", "D");
        }
    };

    private final String methodName;
    private final Class<?>[] parameterTypes;

    /**
     * @param methodName    要查找的方法名
     * @param parameterTypes 要查找的方法参数类型
     */
    public MethodFinder(String methodName, Class<?>[] parameterTypes) {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.result = null;
    }

    protected MethodMatch matchMethod(int access, String name, String desc) {
        // Only the first match counts; once result is set every further method is rejected.
        if (this.result != null) return null;
        if (!name.equals(methodName)) return null;

        Type[] argTys = Type.getArgumentTypes(desc);

        int argSlots = 0;
        //计算long和double类型的参数 需要两个字节码的插槽的 +1
        for (Type argTy : argTys) {
            String dp = argTy.getClassName();
            // Example: (JLjava/lang/String;D)V gives argSlots 2 plus 3 arguments, so the match
            // reports 5 slots.
            if (dp.equals("long") || dp.equals("double")) argSlots += 1;
        }

        //通过方法参数的各种类型判别
        if (argTys.length != this.parameterTypes.length) return null;
        for (int i = 0; i < argTys.length; i++) {
            if (!this.matchesType(argTys[i], this.parameterTypes[i].getName())) return null;
        }
        // First value is 0 for static methods and 1 otherwise, the slot taken by the receiver.
        return this.result = new MethodMatch(Modifier.isStatic(access) ? 0 : 1, argSlots + argTys.length);
    }

    /**
     * 检查参数类型的名字和defaultClassValue是否一样
     *
     * @param type              .class的类型
     * @param defaultClassValue 方法的类型名字，比如：java.lang.String
     */
    private boolean matchesType(Type type, String defaultClassValue) {
        String javaTypeDescription = type.getClassName();
        StringBuilder arrayPrefix = new StringBuilder();
        while (javaTypeDescription.endsWith("[]")) {
            javaTypeDescription = javaTypeDescription.substring(0, javaTypeDescription.length() - 2);
            arrayPrefix.append('[');
        }
        if (arrayPrefix.length() != 0) {
            if (PRIMITIVE_DESCRIPTORS.containsKey(javaTypeDescription)) {
                javaTypeDescription = arrayPrefix.append(PRIMITIVE_DESCRIPTORS.get(javaTypeDescription)).toString();
            } else {
                javaTypeDescription = arrayPrefix.append('L').append(javaTypeDescription).append(';').toString();
            }
        }
        return javaTypeDescription.equals(defaultClassValue);
    }

    /**
     * 得到目标类中目标方法需要抛出的异常
     *
     * @return String[]
     */
    public String[] getExceptions() {
        if (this.result != null && this.result.hasExceptions) {
            // Names are stored comma-joined in the match; with no match or none recorded an empty
            // array is returned.
            return this.result.getExceptionNames().split(",");
        } else {
            return new String[0];
        }
    }

    public boolean isMatched() {
        return this.matched;
    }

    public void checkMarker(String className) {
        // Marker found, set the match flag to true;
        if (markerClassName.equals(className)) {
            this.matched = true;
        }
    }
}
