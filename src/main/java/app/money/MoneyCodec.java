/*
 * fastjson serializer and deserializer for Moneta Money values. write emits {"numberStripped":
 * number, "currency": code}, and deserialze reads that shape back with Monetary.getCurrency.
 */
package app.money;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.money.Monetary;

import org.javamoney.moneta.Money;

public class MoneyCodec implements ObjectDeserializer, ObjectSerializer
{

    public static final MoneyCodec INSTANCE = new MoneyCodec();
    
    @Override
    public Object deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        JSONObject jsonObject = parser.parseObject();
        Object currency = jsonObject.get("currency");
        // Accepts currency either as a nested object carrying currencyCode or as a bare code
        // string, the form write produces. Any other form leaves the code null.
        String currencyCode = currency instanceof JSONObject 
                ? ((JSONObject) currency).getString("currencyCode")
                : currency instanceof String 
                        ? (String)currency : null;
        Object number = jsonObject.get("numberStripped");
        // Only these exact numeric types are accepted. Any other type, or a missing
        // numberStripped, ends in UnsupportedOperationException.
        if (number instanceof BigDecimal || number instanceof Integer 
                || number instanceof Long || number instanceof BigInteger) {
            return Money.of((Number)number, Monetary.getCurrency(currencyCode));   
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        Money money = (Money)object;
        // A null Money is written as JSON null instead of an object.
        if (money == null) {
            serializer.writeNull();
            return;
        }
        SerializeWriter out = serializer.out;
        // Writes the field layout by hand, opening the brace with the first field and closing it
        // after the second. For example, 12.50 in a currency with code EUR becomes
        // {"numberStripped":12.5,"currency":"EUR"}.
        out.writeFieldValue('{', "numberStripped", money.getNumberStripped());
        out.writeFieldValue(',', "currency", money.getCurrency().getCurrencyCode()); 
        out.write((int) '}');
    }
    
}
