package com.quatelin.JSON;

/**
 * The JSONString interface allows a toJSONString() method
 * so that a class can change the behavior of
 * JSONObject.toString(), JSONArray.toString(),
 * JSONWriter.value(object), and JSONWriter.join(array).
 * The toJSONString method will be used instead of the default behavior
 * of using the Object's toString() method and quoting the result.
 */
public interface JSONString {
   /**
    * The <code>toJSONString</code> method allows a class to produce its own JSON
    * serialization.
    * 
    * @return A strictly syntactically correct JSON text.
    */
   public String toJSONString();
}
