/*
 * Declares the operations of a JSON lexer. They cover moving through input characters and tokens,
 * reading the current token as strings, numbers, bytes or enums, and scanning symbols and field
 * names. Scanning goes through a SymbolTable, and the interface also covers feature flags, locale,
 * time zone and a limit setting. No behavior is defined here; implementations decide how the
 * position, token type and buffer change between calls.
 */
package json.parse;

import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.TimeZone;

public interface JsonScanner {
    void clearBuffer();

    void close();

    byte[] bytesValue();

    char currentChar();

    String currentText();

    BigDecimal decimalValue();

    float floatValue();

    boolean hasFeature(Feature feature);

    boolean hasMore();

    int indexOf(char c);

    boolean isEnabled(int i);

    boolean isEndOfInput();

    long longValue();

    boolean matches(char c);

    char next();

    int lineNumber();

    void nextToken();

    Number numberValue();

    int position();

    void skipComment();

    void skipWhitespaceChars();

    void consumeChar();

    String stringLiteral();

    String stringValue();

    Enum scanEnum(Class cls, SymbolTable symbolTable, char c);

    String scanSymbol(SymbolTable symbolTable, char c);

    String scanSymbolName(SymbolTable symbolTable);

    int tokenLength();

    int tokenType();

    float scanFloat(char c);

    double scanDouble(char c);

    long scanLong(char c);

    BigDecimal scanDecimal(char c);

    Number scanNumber(boolean flag);

    String scanStringFrom(SymbolTable symbolTable);

    String nextString();

    String scanStringValue(char c);

    String scanFieldName(SymbolTable symbolTable);

    TimeZone getTimeZone();

    Locale getLocale();

    void resetStringBuffer();

    void setFeatures(int i);

    void setLimit(int i);
}
