/*
 * Evaluates a token list while parsing it, by recursive descent, so each precedence level returns
 * a computed value rather than a tree. evaluate first records an optional "name =" prefix, then
 * parseExpression descends through the additive, multiplicative, unary and primary levels. The
 * primary level handles literals through parseLiteral and parenthesised subexpressions; anything
 * else goes to parseReference. parseReference walks dotted identifiers to resolve variables,
 * classes, fields, method calls, inner classes, constructor calls and "*" queries through
 * ObjectFactory. Every level shares the single position cursor, so an instance is meant to parse
 * its token list once.
 */
package app.expression;

import app.expression.Tokenizer.Token;
import app.expression.Tokenizer.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parser for expressions. This class parses the sequence of tokens.
 */
public class ExpressionParser {

    /**
     * Raw list of Token objects, cast on each read; the parser only reads it and never adds or
     * removes tokens.
     */
    private final List tokens;
    /**
     * Index of the next unconsumed token, advanced by every parse method; evaluate may start it at
     * 2 to skip an assignment prefix.
     */
    private int position = 0;
    /**
     * Looked up only for the first identifier of a reference; a Class value there turns the
     * reference into static access on that class.
     */
    private final Map variables;

    // assignment
    private String assignee = null;

    /**
     * Constructs a new ExpressionParser with the specified tokens.
     * @param tokens the list of tokens to parse
     * @param variables mapping for variables
     */
    ExpressionParser(final List tokens, final Map variables) {
        // Keeps the given list and map references; this class only calls get and containsKey on
        // the map.
        this.tokens = tokens;
        this.variables = variables;
    }

    /**
     * Operator negative.
     *
     * @param value - value
     * @return negative of value
     * @throws ReflectionException if the value is not a number
     */
    private Object negate(Object value) throws ReflectionException {
        // Check if value is a number
        if (value instanceof Number) {
            // Only Integer, Long, Float and Double are matched; Short, Byte and other Number
            // subclasses fall through to the exception below.
            if (value instanceof Integer) {
                // Integer negation follows Java overflow rules, so negating Integer.MIN_VALUE
                // yields Integer.MIN_VALUE again.
                return -((Integer) value);
            }
            if (value instanceof Long) {
                return -((Long) value);
            }
            if (value instanceof Float) {
                return -((Float) value);
            }
            if (value instanceof Double) {
                return -((Double) value);
            }
        }
        // Non-numeric operands, including null, end here; the message names the runtime class or
        // the word null.
        throw ReflectionException.fromMessage(
            String.format(
                "Cannot apply unary '-' operator to %s",
                value != null ? value.getClass().getName() : "null"
            )
        );
    }

    /**
     * Parses the additive expression (+ and -).
     *
     * @return result of additive expression
     */
    private Object parseAdditive() throws ReflectionException {
        // The left operand comes from the tighter multiplicative level, so in "2 + 3 * 4" the 3 *
        // 4 is already 12 when the addition sees it.
        Object left = parseMultiplicative();

        // Folds left to right, so "8 - 3 - 2" is computed as (8 - 3) - 2 = 3.
        while (position < tokens.size()) {
            final Token token = (Token) tokens.get(position);
            // Any other token, such as ")" or ",", ends the loop and stays unconsumed for the
            // caller that expects it.
            if (token.type == TokenType.OPERATOR && (token.text.equals("+") || token.text.equals("-"))) {
                final String operator = token.text;
                // The operator is consumed before the right operand is parsed, so that
                // parseMultiplicative starts on the operand's first token.
                position++;
                final Object right = parseMultiplicative();

                if (operator.equals("+")) {
                    left = add(left, right);
                } else if (operator.equals("-")) {
                    left = subtract(left, right);
                }
            } else {
                break;
            }
        }

        return left;
    }

    /**
     * Parses the list of arguments to a method call or constructor.
     *
     * @return result of parsed arguments
     */
    private Object[] parseArguments() throws ReflectionException {
        // When the cursor is not on "(", the method below returns an empty array and consumes
        // nothing, so a call site can treat a missing list as no arguments.
        final List args = new ArrayList();

        // Check if the next token is an opening parenthesis
        if (position >= tokens.size() || ((Token) tokens.get(position)).type != TokenType.SEPARATOR || !((Token) tokens.get(position)).text.equals("(")) {
            // No arguments
            return new Object[0];
        }

        // Move past the opening parenthesis
        position++;

        // Check for empty argument list
        if (position < tokens.size() && ((Token) tokens.get(position)).type == TokenType.SEPARATOR && ((Token) tokens.get(position)).text.equals(")")) {
            // For "()", both parentheses are consumed and the result is an empty array.
            position++;
            return new Object[0];
        }

        // Parse the arguments
        while (position < tokens.size()) {
            // Save the current position to detect no progress
            final int startPos = position;

            // Parse an argument
            args.add(parseExpression());

            // Check for end of arguments or next argument
            if (position >= tokens.size()) {
                // An argument that runs into the end of the tokens has no closing ")".
                throw ReflectionException.fromMessage("Unexpected end of input while parsing arguments");
            }

            // After each argument the cursor must sit on "," or ")"; each argument is a full
            // expression, so "a, b+1" splits at the comma only.
            final Token t = (Token) tokens.get(position);
            if (t.type == TokenType.SEPARATOR && t.text.equals(",")) {
                // The comma is consumed so that the next parseExpression starts on the next
                // argument.
                position++; // Skip comma

                // Check if we're making progress
                if (position == startPos) {
                    // If not, move forward to avoid infinite loop
                    position++;
                }
            } else if (t.type == TokenType.SEPARATOR && t.text.equals(")")) {
                // Consuming ")" leaves the cursor on whatever follows the call, such as a "." for
                // chaining.
                position++; // Skip closing parenthesis
                break;
            } else {
                // Any other token here, such as a second operand without a comma, is rejected.
                throw ReflectionException.fromMessage("Expected ',' or ')' in argument list, found: " + t.text);
            }
        }

        // For tokens "(1, 2+3)" the array is [1, 5], in source order.
        return args.toArray();
    }

    /**
     * Parses a constructor call.
     *
     * @return instantiated object
     */
    private Object parseConstructorCall(final Object object) throws ReflectionException {
        // Precondition: the cursor is on the "new" identifier.
        position++; // Skip 'new' token

        // Get the class name
        final StringBuilder className = new StringBuilder();
        // With an enclosing object, the name starts with the object's class plus "$", the JVM
        // binary form of a nested class: an a.Outer instance with "new Inner" gives
        // "a.Outer$Inner".
        if (object != null) {
            className.append(object.getClass().getName());
            className.append("$");
        }
        // Collects dotted identifiers, so "new java.util.ArrayList" yields "java.util.ArrayList";
        // the loop stops after an identifier that has no following dot, leaving the cursor on "(".
        while (position < tokens.size() && ((Token) tokens.get(position)).type == TokenType.IDENTIFIER) {
            className.append(((Token) tokens.get(position)).text);
            position++;

            // Check for dot notation
            if (position < tokens.size() && ((Token) tokens.get(position)).type == TokenType.SEPARATOR && ((Token) tokens.get(position)).text.equals(".")) {
                className.append(".");
                position++; // Skip .
            } else {
                break;
            }
        }

        // Load the class
        Class clazz;
        try {
            // A missing class is reported as noClassFound with the assembled name.
            clazz = Class.forName(className.toString());
        } catch (ClassNotFoundException e) {
            throw ReflectionException.noClassFound(className.toString());
        }

        // Parse the arguments
        Object[] args = parseArguments();
        // A non-static inner class constructor takes the enclosing instance as a hidden first
        // parameter, so arguments [x] become [outer, x].
        if (object != null) {
            // First argument is an object, which is outer class in case of constructor call.
            final Object[] newArgs = new Object[args.length + 1];
            // The enclosing object goes first, then the parsed arguments are shifted up by one.
            newArgs[0] = object;
            System.arraycopy(args, 0, newArgs, 1, args.length);
            args = newArgs;
        }

        // Create the instance
        return ObjectFactory.newInstance(clazz, args, null, className.toString());
    }

    /**
     * Parses the expression.
     *
     * @return result of evaluation of expression.
     */
    private Object parseExpression() throws ReflectionException {
        // The lowest precedence level; there is no level for comparison or assignment, because
        // evaluate handles assignment before it gets here.
        return parseAdditive();
    }

    /**
     * Parses multiplicative expression (*, /).
     *
     * @return result of multiplicative expression
     */
    private Object parseMultiplicative() throws ReflectionException {
        // Binds tighter than the additive level and folds left to right in the same way: "12 / 3 /
        // 2" is (12 / 3) / 2 = 2.
        Object left = parseUnary();

        while (position < tokens.size()) {
            final Token token = (Token) tokens.get(position);
            if (token.type == TokenType.OPERATOR && (token.text.equals("*") || token.text.equals("/"))) {
                final String operator = token.text;
                position++;
                final Object right = parseUnary();

                if (operator.equals("*")) {
                    left = multiply(left, right);
                } else if (operator.equals("/")) {
                    left = divide(left, right);
                }
            } else {
                break;
            }
        }

        return left;
    }

    /**
     * Parses a reference. A reference can be a class name, an attribute name or a method call.
     *
     * @return result with reference
     */
    private Object parseReference() throws ReflectionException {
        // result is the current object, clazz is its class or the class for static access, and
        // name accumulates the dotted text used for class loading and messages.
        Object result = null;

        final StringBuilder name = new StringBuilder();
        Class clazz = null;
        // Keeps the last failed class load, so a package prefix can keep growing: "java" fails,
        // "java.util" fails, and "java.util.List" then loads.
        ReflectionException lastEx = null;
        // Set after each identifier is handled; the next token must then be "." to continue the
        // chain, and any other token ends the reference.
        boolean identifyNext = false;
        while (position < tokens.size()) {
            Token token = (Token) tokens.get(position);
            // A query is valid only once a class is known, and it returns a description at once,
            // ending the reference.
            if (token.type == TokenType.QUERY) {
                if (clazz == null) {
                    throw ReflectionException.fromMessage("No class reference available for " + name);
                }

                switch (token.text) {
                    case "*c":
                        return ObjectFactory.describeConstructors(clazz);

                    case "*f":
                        return ObjectFactory.describeFields(clazz);

                    case "*i":
                        return ObjectFactory.describeInnerClasses(clazz);

                    case "*m":
                        return ObjectFactory.describeMethods(clazz);

                    default:
                        throw ReflectionException
                            .fromMessage("Unknown query: " + token.text);
                }

            } else if (token.type == TokenType.IDENTIFIER) {
                final String text = token.text;

                // "new" counts as a constructor only when another token follows it; the current
                // result, which may be null, becomes the enclosing instance.
                if ("new".equals(text) && position + 1 < tokens.size()) {
                    // Constructor call
                    result = parseConstructorCall(result);
                    // Further dots resolve members of the newly created object.
                    clazz = result.getClass();
                } else if (name.length() == 0 && variables.containsKey(text)) {
                    // Variable
                    result = variables.get(text);
                    // A variable holding a Class gives static access: with M mapped to Math.class,
                    // "M.abs" calls the static method with no target object.
                    if (result instanceof Class) {
                        clazz = (Class) result;
                        result = null;
                    } else if (result != null) {
                        clazz = result.getClass();
                    }
                    // The variable name becomes the start of name, so later messages and
                    // inner-class lookups include it.
                    name.append(text);
                    position++;
                } else {
                    // This branch either extends a class name that is still being built or
                    // resolves a member of clazz.
                    if (name.length() > 0) {
                        name.append(".");
                    }
                    name.append(text);

                    final String className = name.toString();
                    // No class is known yet, so the dotted text so far is tried as a fully
                    // qualified class name.
                    if (clazz == null) {
                        // This is the initial reference, either to a class or object
                        try {
                            // Try to load as a class first
                            clazz = Class.forName(className);
                            // The loaded class has no instance, so the identifiers that follow
                            // resolve as static members.
                            result = null; // No object to invoke methods on
                            position++;
                        } catch (ClassNotFoundException e) {
                            // save exception
                            lastEx = ReflectionException.noClassFound(className);
                            // The failure is only stored; the next identifier extends name and
                            // retries, because clazz is still null.
                            position++;
                        }
                    } else {
                        // This is a further reference, could be a field or method
                        // Check if the next token is an opening parenthesis (method call)
                        if (position + 1 < tokens.size() &&
                            (token = (Token) tokens.get(position + 1)).type == TokenType.SEPARATOR &&
                            token.text.equals("(")) {
                            // Method call
                            position++; // Skip to open parenthesis
                            // The cursor moves from the method name to "(", and parseArguments
                            // consumes the whole list; the return value becomes the new target.
                            result = ObjectFactory.invokeMethod(clazz, result, text, parseArguments(), className);
                            // A null return clears clazz, so nothing typed remains to resolve a
                            // further member against.
                            if (result != null) {
                                clazz = result.getClass();
                            } else {
                                clazz = null;
                            }
                        } else {
                            try {
                                // Field access
                                result = ObjectFactory.getFieldValue(clazz, result, text, className);
                                if (result != null) {
                                    clazz = result.getClass();
                                } else {
                                    clazz = null;
                                }
                                // The field's identifier is consumed only after the lookup
                                // succeeds.
                                position++;
                            } catch (ReflectionException e) {
                                // maybe inner class
                                try {
                                    // For example, clazz java.util.Map and text Entry load
                                    // "java.util.Map$Entry", which then serves static access.
                                    clazz = Class.forName(clazz.getName() + "$" + text);
                                    result = null;
                                    position++;
                                } catch (ClassNotFoundException e2) {
                                    // Neither a field nor a nested class matched, so the reference
                                    // fails with the full dotted name.
                                    throw ReflectionException.noInnerClass(className, clazz, text);
                                }
                            }
                        }
                    }
                }

                // next must be a dot or parenthesis or just nothing
                identifyNext = true;
                // Skips the final break so the loop reads the next token.
                continue;

            } else {
                // Not an attribute nor method
                if (identifyNext) {
                    // The dot is consumed and identifyNext is cleared, so the next identifier is
                    // accepted.
                    if (token.type == TokenType.SEPARATOR && token.text.equals(".")) {
                        position++; // Skip the dot
                        identifyNext = false;
                        continue;
                    } else {
                        // Any token other than ".", including "(", falls to the break and is left
                        // for the caller.
                        if (token.type == TokenType.SEPARATOR && token.text.equals("(")) {
                            // nothing is done for an opening parenthesis here
                        }
                    }
                } else if (!name.toString().isEmpty()) {
                    // A non-identifier right after a dot, as in "a.+", is an error; with an empty
                    // name the loop just ends.
                    throw ReflectionException.fromMessage("Expected identifier, found: " + token.text);
                }
            }
            // Ends the reference and leaves the current token unconsumed.
            break;
        }

        // Results are returned in order: an object, else a class, else the saved class-load
        // failure, else null. Unknown "foo" therefore throws noClassFound("foo").
        if (result != null) {
            return result;
        } else if (clazz != null) {
            return clazz;
        } else {
            if (lastEx != null) {
                throw lastEx;
            }
            // Reached when nothing resolved and no load failed, for example after a method
            // returned null or when no identifier was found.
            return result;
        }
    }

    /**
     * Parses a primary expression, which can be a literal, a parenthesized expression or a reference.
     *
     * @return result of primary expression
     */
    private Object parsePrimary() throws ReflectionException {
        // An operator or a call with nothing after it ends up here.
        if (position >= tokens.size()) {
            throw ReflectionException.fromMessage("Unexpected end of expression");
        }

        Token token = (Token) tokens.get(position);

        // Handle literals
        if (token.type == TokenType.NUMBER || token.type == TokenType.STRING_LITERAL ||
                token.type == TokenType.CHAR_LITERAL || token.type == TokenType.LITERAL) {

            // The token is consumed before the attempt; if parseLiteral cannot read it, the
            // decrement below puts the cursor back so the same token is handled as a reference.
            position++;
            try {
                // Only MarkerException is caught; the IllegalArgumentException for a bad character
                // literal passes through to the caller.
                return parseLiteral(token.text);
            } catch (ObjectFactory.MarkerException ex) {
                position--;
            }
        }

        // Handle parenthesized expressions
        if (token.type == TokenType.SEPARATOR && token.text.equals("(")) {
            // The inner expression restarts at the lowest precedence, so "(2 + 3) * 4" gives 20.
            position++;
            final Object result = parseExpression();

            if (position >= tokens.size() ||
                    ((Token) tokens.get(position)).type != TokenType.SEPARATOR ||
                    !((Token) tokens.get(position)).text.equals(")")) {
                // A missing or wrong closing token is reported here, not inside parseExpression.
                throw ReflectionException.fromMessage("Expected ')' after expression");
            }

            position++; // Skip closing parenthesis
            return result;
        }

        // Identifiers and any other tokens go to reference resolution, which may return null
        // without consuming anything.
        return parseReference();
    }

    /**
     * Tries keywords, quoted strings, quoted characters, hexadecimal and decimal forms in that
     * order; a MarkerException means not a literal, not a malformed one.
     */
    static Object parseLiteral(final String text) throws ObjectFactory.MarkerException {
        switch (text) {
            case "null": return null;
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
        }

        // String literal
        if (text.startsWith("\"") && text.endsWith("\"")) {
            // The surrounding quotes are removed before the escapes are resolved.
            return unescapeString(text.substring(1, text.length() - 1));
        }

        // Char literal
        if (text.startsWith("'") && text.endsWith("'")) {
            final String content = text.substring(1, text.length() - 1);
            if (content.length() == 0) {
                throw new IllegalArgumentException("Empty character literal: " + text);
            }
            // The content still starts with its backslash, e.g. "\n", which unescapeChar expects.
            if (content.startsWith("\\")) {
                return unescapeChar(content);
            }
            if (content.length() == 1) {
                return content.charAt(0);
            }
            // More than one unescaped character, as in 'ab', is rejected.
            throw new IllegalArgumentException("Invalid character literal: " + text);
        }

        // hex
        if (text.startsWith("0x") || text.startsWith("0X")) {
            try {
                final String hex = text.substring(2);
                if (hex.isEmpty()) {
                    throw new NumberFormatException("Empty hex literal");
                }

                // Determine if it's a long or int based on length
                if (hex.length() <= 8) {
                    return Integer.parseInt(hex, 16);
                } else {
                    return Long.parseLong(hex, 16);
                }
            } catch (NumberFormatException e) {
                // not hex
            }
        }

        try {
            // A suffix picks the type: "10L" gives Long 10, "1.5f" gives Float 1.5 and "2d" gives
            // Double 2.0.
            if (text.endsWith("L") || text.endsWith("l")) {
                return Long.parseLong(text.substring(0, text.length() - 1));
            }
            if (text.endsWith("F") || text.endsWith("f")) {
                return Float.parseFloat(text.substring(0, text.length() - 1));
            }
            if (text.endsWith("D") || text.endsWith("d")) {
                return Double.parseDouble(text.substring(0, text.length() - 1));
            }

            // If no suffix is provided, use the default type
            if (text.contains(".") || text.toLowerCase().contains("e")) {
                // With no suffix, a dot or an exponent gives a double: "1.5" and "1e3" both give
                // Double.
                return Double.parseDouble(text);
            } else {
                // For integer literals, try int first, then long if necessary
                try {
                    // "42" becomes Integer 42 while "3000000000" stays Long; a value too large for
                    // long reaches the catch below and is read as a double.
                    long value = Long.parseLong(text);
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                        return (int) value;
                    } else {
                        return value;
                    }
                } catch (NumberFormatException e) {
                    // If it doesn't fit in a long, use double
                    return Double.parseDouble(text);
                }
            }
        } catch (NumberFormatException e) {
            // not a number
        }

        // Reached by identifiers and other text that no numeric form accepts; parsePrimary treats
        // it as a signal to try a reference.
        throw new ObjectFactory.MarkerException();
    }

    /**
     * Parses unary expression (+ and -).
     *
     * @return result of unary expression
     */
    private Object parseUnary() throws ReflectionException {
        // At most one sign is read, and it applies to a primary, so "-2 * 3" is (-2) * 3.
        if (position < tokens.size() &&
                ((Token) tokens.get(position)).type == TokenType.OPERATOR) {

            final String operator = ((Token) tokens.get(position)).text;

            if (operator.equals("+") || operator.equals("-")) {
                position++;
                final Object value = parsePrimary();

                if (operator.equals("+")) {
                    // Unary plus returns the operand unchanged, with no numeric check.
                    return value;
                } else if (operator.equals("-")) {
                    return negate(value);
                }
            }
        }

        return parsePrimary();
    }

    /**
     * The result type follows the widest operand, ranked int, long, float, then double.
     */
    private Object add(final Object left, final Object right) throws ReflectionException {
        // Handle string concatenation
        if (left instanceof String || right instanceof String) {
            // If either side is a String, Java string concatenation applies, so "a" + 1 gives "a1"
            // and a null operand prints as "null".
            return "" + left + right;
        }

        // Handle numeric addition
        if (left instanceof Number && right instanceof Number) {
            // Use the most appropriate type based on operands
            if (left instanceof Integer && right instanceof Integer) {
                // Two ints stay an int and wrap on overflow, following Java rules.
                return ((Integer) left) + ((Integer) right);
            }
            if ((left instanceof Long || left instanceof Integer) &&
                    (right instanceof Long || right instanceof Integer)) {
                // A mix of int and long widens to long: 1 + 2L gives 3L.
                return ((Number) left).longValue() + ((Number) right).longValue();
            }
            if ((left instanceof Float || right instanceof Float) &&
                    !(left instanceof Double) && !(right instanceof Double)) {
                // A float with no double present stays a float: 1 + 2.5f gives 3.5f.
                return ((Number) left).floatValue() + ((Number) right).floatValue();
            }
            // Any other numeric pair, including Short or Byte operands, is added as double.
            return ((Number) left).doubleValue() + ((Number) right).doubleValue();
        }

        throw ReflectionException.fromMessage(
            String.format(
                "Cannot apply '+' operator to %s and %s",
                left != null ? left.getClass().getName() : "null",
                right != null ? right.getClass().getName() : "null"
            )
        );
    }

    /**
     * Has the same type ladder as add, but rejects non-numbers, including Strings.
     */
    private Object divide(final Object left, final Object right) throws ReflectionException {
        if (!(left instanceof Number) || !(right instanceof Number)) {
            throw ReflectionException.fromMessage(
                String.format(
                    "Cannot apply '/' operator to %s and %s",
                    left != null ? left.getClass().getName() : "null",
                    right != null ? right.getClass().getName() : "null"
                )
            );
        }

        // The zero test uses doubleValue, so 0, 0L and 0.0f divisors are all rejected, even in
        // float math where Java would yield Infinity.
        if (((Number) right).doubleValue() == 0.0) {
            throw ReflectionException.fromMessage("Division by zero");
        }

        // Use the most appropriate type based on operands
        if (left instanceof Integer && right instanceof Integer) {
            // Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
            return ((Integer) left) / ((Integer) right);
        }
        if ((left instanceof Long || left instanceof Integer) &&
                (right instanceof Long || right instanceof Integer)) {
            return ((Number) left).longValue() / ((Number) right).longValue();
        }
        if ((left instanceof Float || right instanceof Float) &&
                !(left instanceof Double) && !(right instanceof Double)) {
            return ((Number) left).floatValue() / ((Number) right).floatValue();
        }
        return ((Number) left).doubleValue() / ((Number) right).doubleValue();
    }

    /**
     * Has the same type ladder as add, but both operands must be numbers.
     */
    private Object multiply(final Object left, final Object right) throws ReflectionException {
        if (!(left instanceof Number) || !(right instanceof Number)) {
            throw ReflectionException.fromMessage(
                String.format(
                    "Cannot apply '*' operator to %s and %s",
                    left != null ? left.getClass().getName() : "null",
                    right != null ? right.getClass().getName() : "null"
                )
            );
        }

        // Use the most appropriate type based on operands
        if (left instanceof Integer && right instanceof Integer) {
            return ((Integer) left) * ((Integer) right);
        }
        if ((left instanceof Long || left instanceof Integer) &&
                (right instanceof Long || right instanceof Integer)) {
            return ((Number) left).longValue() * ((Number) right).longValue();
        }
        if ((left instanceof Float || right instanceof Float) &&
                !(left instanceof Double) && !(right instanceof Double)) {
            return ((Number) left).floatValue() * ((Number) right).floatValue();
        }
        return ((Number) left).doubleValue() * ((Number) right).doubleValue();
    }

    /**
     * Has the same type ladder as add, but with no string case, so "a" - 1 is rejected.
     */
    private Object subtract(final Object left, final Object right) throws ReflectionException {
        if (!(left instanceof Number) || !(right instanceof Number)) {
            throw ReflectionException.fromMessage(
                String.format(
                    "Cannot apply '-' operator to %s and %s",
                    left != null ? left.getClass().getName() : "null",
                    right != null ? right.getClass().getName() : "null"
                )
            );
        }

        // Use the most appropriate type based on operands
        if (left instanceof Integer && right instanceof Integer) {
            return ((Integer) left) - ((Integer) right);
        }
        if ((left instanceof Long || left instanceof Integer) &&
                (right instanceof Long || right instanceof Integer)) {
            return ((Number) left).longValue() - ((Number) right).longValue();
        }
        if ((left instanceof Float || right instanceof Float) &&
                !(left instanceof Double) && !(right instanceof Double)) {
            return ((Number) left).floatValue() - ((Number) right).floatValue();
        }
        return ((Number) left).doubleValue() - ((Number) right).doubleValue();
    }

    /**
     * Takes character-literal content without quotes; a single character is returned as is.
     */
    private static char unescapeChar(final String value) {
        if (value.length() == 1) {
            return value.charAt(0);
        }

        // Called only with content that starts with a backslash, so the next character selects the
        // escape.
        if (value.charAt(0) == '\\') {
            char escape = value.charAt(1);

            switch (escape) {
                case 'b':
                    return '\b';
                case 't':
                    return '\t';
                case 'n':
                    return '\n';
                case 'f':
                    return '\f';
                case 'r':
                    return '\r';
                case '"':
                    return '"';
                case '\'':
                    return '\'';
                case '\\':
                    return '\\';
                case 'u':
                    if (value.length() >= 6) {
                        final String hex = value.substring(2, 6);
                        try {
                            return (char) Integer.parseInt(hex, 16);
                        } catch (NumberFormatException e) {
                            // Invalid or missing hex digits give the letter u itself.
                            return escape;
                        }
                    }
                    return escape;
                default:
                    // An unknown escape such as "\q" returns the escaped letter without the
                    // backslash.
                    return escape;
            }
        }

        return value.charAt(0);
    }

    /**
     * Scans one character at a time; slash marks that the previous character was an unconsumed
     * backslash.
     */
    private static String unescapeString(final String value) {
        final StringBuilder res = new StringBuilder(value.length());

        boolean slash = false;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (slash) {
                switch (c) {
                    case 'b':
                        res.append('\b');
                        break;
                    case 't':
                        res.append('\t');
                        break;
                    case 'n':
                        res.append('\n');
                        break;
                    case 'f':
                        res.append('\f');
                        break;
                    case 'r':
                        res.append('\r');
                        break;
                    case '"':
                        res.append('"');
                        break;
                    case '\'':
                        res.append('\'');
                        break;
                    case '\\':
                        res.append('\\');
                        break;
                    case 'u':
                        // Unicode escape; the four following characters are consumed either way
                        if (i + 4 < value.length()) {
                            final String hex = value.substring(i + 1, i + 5);
                            try {
                                char unicode = (char) Integer.parseInt(hex, 16);
                                res.append(unicode);
                            } catch (NumberFormatException e) {
                                // Unparseable digits are kept as "u" plus the four characters,
                                // without the backslash.
                                res.append('u');
                                res.append(hex);
                            }
                            i += 4;
                        } else {
                            // With fewer than four characters left, only "u" is added and the rest
                            // is copied normally.
                            res.append('u');
                        }
                        break;
                    default:
                        // An unknown escape keeps the character and drops the backslash.
                        res.append(c);
                }
                slash = false;
            } else if (c == '\\') {
                slash = true;
            } else {
                res.append(c);
            }
        }

        // A trailing lone backslash is kept as written, because no character followed it.
        if (slash) {
            res.append('\\');
        }

        return res.toString();
    }

    /**
     * Null unless evaluate found a "name =" prefix, so read it only after evaluate.
     */
    String getAssignee() {
        return assignee;
    }

    /**
     * For "x = 1 + 2", assignee becomes x, parsing starts at index 2 and 3 is returned; storing
     * the value is left to the caller, since this method never writes to variables.
     */
    Object evaluate() throws ReflectionException {
        if (tokens.size() >= 3 &&
                ((Token) tokens.get(0)).type == TokenType.IDENTIFIER &&
                ((Token) tokens.get(1)).type == TokenType.OPERATOR &&
                ((Token) tokens.get(1)).text.equals("=")) {

            assignee = ((Token) tokens.get(0)).text;
            position = 2;  // Skip the variable name and equals sign
        }

        // Parse the expression
        return parseExpression();
    }
}
