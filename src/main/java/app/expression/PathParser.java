/*
 * Creates a new Tokenizer for every call, so no tokenizing state carries over between expressions.
 */
package app.expression;

import java.util.List;

/**
 * Turns an expression or dotted path into the token list ExpressionParser evaluates.
 */
class PathParser {

    List resolve(String expression) throws ReflectionException {
        return new Tokenizer(expression).tokenize();
    }
}
