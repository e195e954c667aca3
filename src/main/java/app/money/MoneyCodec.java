package app.money;

import g0.e_2;

import json.parse.a_2;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.money.Monetary;

import k0.B0_2;

import l0.O_2;
import l0.a0_2;
import l0.k0_2;

import org.javamoney.moneta.Money;

public class MoneyCodec implements a0_2, B0_2
{

    public static final MoneyCodec INSTANCE = new MoneyCodec();
    
    @Override
    public Object a(a_2 parser, Type type, Object fieldName) {
        e_2 jsonObject = parser.b0();
        Object currency = jsonObject.get("currency");
        String currencyCode = currency instanceof e_2 
                ? ((e_2) currency).D("currencyCode")
                : currency instanceof String 
                        ? (String)currency : null;
        Object number = jsonObject.get("numberStripped");
        if (number instanceof BigDecimal || number instanceof Integer 
                || number instanceof BigInteger) {
            return Money.of((Number)number, Monetary.getCurrency(currencyCode));   
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public int c() {
        return 0;
    }

    @Override
    public void d(O_2 serializer, Object object, Object fieldName, Type fieldType, int features) {
        Money money = (Money)object;
        if (money == null) {
            serializer.z();
            return;
        }
        k0_2 out = serializer.k;
        out.Q('{', "numberStripped", money.getNumberStripped());
        out.P(',', "currency", money.getCurrency().getCurrencyCode()); 
        out.write((int) '}');
    }
    
}
