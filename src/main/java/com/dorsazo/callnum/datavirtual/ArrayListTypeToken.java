package com.dorsazo.callnum.datavirtual;

import java.util.ArrayList;

// Gson type token for a list of arbitrary objects.
class ArrayListTypeToken extends com.google.gson.reflect.TypeToken<ArrayList<Object>> {}
