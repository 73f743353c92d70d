package com.quatelin.utils;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;
import com.quatelin.log.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This utility class provides conversions between a JavaBean and
 * JSON objects assuming JavaBean property names and JSON key names
 * are case sensitive.
 * 
 */
public class BeanUtils {

	/**
	 * The one shared formatter is used by getValueAs to parse dates; SimpleDateFormat keeps state,
	 * so getValueAs parses with it under its lock.
	 */
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy"); 
	
	/**
	 * Use this annotation on a given method of bean when the method
	 * should be excluded from generating JSON
	 *
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface BeanTransient{};
	
	/**
	 * Use this annotation on a given method of a bean when the method
	 * should be deeply transformed into a JSONObject or JSONArray (when
	 * the method, via being annotated, indicates that what it returns
	 * is an Iterable or array).
	 * 
	 * If the reference generating the JSONObject belongs to the class of
	 * the given annotated method, then no other methods of that class
	 * should have this annotation (to prevent infinite looping due to
	 * circular references within Java objects).
	 * 
	 * Otherwise, declare fields that are referenced as a filed in a
	 * containing JSON field as transient {@link BeanTransient}.
	 *
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AsJSONObject{};
	
	/**
	 * Converts a given object into a JSONObject assuming the passed in
	 * object follows the JavaBean convention. That is, the object has
	 * setter and getter methods all beginning with <tt>set</tt> (for
	 * writable properties) and <tt>get</tt> (for readable properties). The
	 * first three letters of the method's name are stripped, then the first
	 * remaining letter is set to be lower case, and the result is used as the 
	 * JSON key name. For example the <tt>setSomeObjectName(String someValue)</tt>
	 * method has a <tt>JSON key = "someObjectName" and value = "someValue"</tt>.
	 * Hence, <tt>getSomeObjectName()</tt> maps to 
	 * <tt>key = "someObjectName" and value="someValue"</tt>.
	 * 
	 * If the object contains other objects that contain setters and getters
	 * then the value returned by the getter is assumed to be JSONizable. That
	 * is, the returned object's getters and setters following the JavaBean
	 * property convention are also added to the tree as JSON keys and values.
	 * In general, we can also have more complicated results returned by getters,
	 * for example a map, iterable or any nesting collection of heterogeneous 
	 * objects, in the case the result does not meet the JSON specification, 
	 * simply the toString() of this object is deemed its JSON value.
	 * 
	 * For example:
	 * <pre><code>
	 * 	// root object...
	 * 	public void setName(String name){this.name = name;}
	 * 	public String getName(){return this.name;}
	 * 
	 * 	public void setAge(int age){this.age = age;}
	 * 	public int getAge(){return this.age;}
	 * 
	 * 	public void setSocialInfo(SocialInfo info){this.info = info;}
	 * 	public SocialInfo getSocialInfo(){return this.info;}
	 * 
	 *  // also, consider the SocialInfo collection object
	 *  // containing setters and getters
	 *  public void setFacebookID(String id){this.fbid = id};
	 *  public String getFacebookID(){return fbid;}
	 * 
	 *  // create a JSONObject from the root object
	 *  JSONObject json = BeanUtils.beanToJSON(rootObject);
	 * </code></pre>
	 * The following JSON tree is formed:
	 * <pre>
	 * {
	 *  "name" : "John Doe",
	 *  "age" : 54,
	 *  "socialInfo" : { "facebookID" : "jdoe" }
	 * }
	 * </pre>
	 * 
	 * 
	 * @param obj
	 * @return a JSONObject; getters that fail to map are left out
	 */
	public static JSONObject beanToJSON(Object obj) {
		return beanToJSON(obj, null);
	}
	
	/**
	 * Getters are found through getMethods, so only public ones, inherited ones included, become
	 * keys; excludeList holds getter names such as "getName", not key names.
	 */
	public static JSONObject beanToJSON(Object obj, Vector<String> excludeList) {
		JSONObject json = new JSONObject();
		
		// A null obj throws NullPointerException here, unlike jsonToBean, which checks first.
		Class<?> clazz = obj.getClass();
		
		for (Method m : clazz.getMethods()) {
			
			// given method must not be annotated transient
			if (m.getAnnotation(BeanTransient.class) != null)
				continue;
			
			// given method name must follow the 'get' naming convention
			String methodName = m.getName();
			// The key is the name minus "get" with its first letter lowercased, so "getSomeName"
			// gives "someName"; a method named exactly "get" throws at charAt(3) and is logged and
			// skipped.
			if (methodName.equals("getClass") || 
					!methodName.startsWith("get") ||
					Modifier.isStatic(m.getModifiers()) || 
					(m.getParameterTypes().length != 0) ||
					(excludeList != null && excludeList.contains(methodName))) {
				continue;
			}
			
			// A null return makes val.getClass() throw, so properties whose getter returns null
			// never appear in the output.
			try {
				// invoke the given getter with no arguments
				Object val = m.invoke(obj);
				if (m.getAnnotation(AsJSONObject.class) != null) {
					
					// if the getter is annotated as @AsJSONObject then
					// we should recursively make this a JSONObject in this tree.
					if (val instanceof Iterable) {
						
						// if the getter returns something Iterable, then we guarantee
						// the return value is a JSONArray
						JSONArray arr = new JSONArray();
						// Each element is converted on its own without an exclude list, and a
						// self-reference recurses until the stack overflows.
						for (Object i : (Iterable)val) {
							// if the Iterator is the outer class, then
							// the outer class's other @AsJSONObject annotated
							// method should be annotated @BeanTransient
							// to prevent infinite looping.
							arr.put(beanToJSON(i));
						}
						
						// prepare key name
						json.put(
								Character.toLowerCase(methodName.charAt(3)) + 
									methodName.substring(4), 
								arr);
						
					} else if (val.getClass().isArray()) {
						
						// guarantee JSONArray return value
						JSONArray array = new JSONArray(val);
						json.put(
								Character.toLowerCase(methodName.charAt(3)) + 
										methodName.substring(4), 
								array);
						
					} else {
						// just make this key is JSONObject
						JSONObject iterObject = beanToJSON(val);
						json.put(
								Character.toLowerCase(methodName.charAt(3)) + 
									methodName.substring(4), 
								iterObject);
					}
					
					
				} else {
					
					// Make sure if the return value is of array type that it
					// is represented as an array when put into a JSONObject.
					if (val.getClass().isArray()) 
						json.put(
								Character.toLowerCase(methodName.charAt(3)) + 
									methodName.substring(4), 
								new JSONArray(val));	
					else						
						// since the return type is not an array and
						// the method is not to be represented as another
						// JSONObject, just map this key to a given value.
						json.put(
							Character.toLowerCase(methodName.charAt(3)) + 
									methodName.substring(4),
							val);	
				}
				
			} catch (Exception e) {
				// just drop this method's value from the tree
				Log.globalLog(Log.LogLevel.DEBUG, "Could not map bean method" +
							methodName + " to json: " + e);
			}
		}
		
		return json;
	}

	/**
	 * Fills obj from json through its public setters; keys with no matching setter are logged and
	 * skipped, not thrown.
	 */
	public static void jsonToBean(JSONObject json, Object obj) throws Exception {
		jsonToBean(json, obj, null);
	}
	
	/**
	 * excludeList holds JSON key names here, not setter names.
	 */
	public static void jsonToBean(JSONObject json, Object obj, Vector<String> excludeList) throws Exception {
		if (obj == null || json == null)
			throw new Exception("Null JSONObject or Object");

		// Empty objects return with nothing set.
		final String[] keys = JSONObject.getNames(json);
		
		if (keys == null || keys.length == 0) return;

		for (String s : keys) {
			
			if (excludeList != null)
				if (excludeList.contains(s))
					continue;
			
			// An empty key makes charAt(0) throw; it is caught below and logged like any unmatched
			// key.
			try {
			// build the setter name following the JavaBean convention,
			// that is, the first letter of the key name is upper case
			String methodName = 
					"set" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
			
			boolean found = false;
			
			// extract values from JSON
			Object value = json.get(s);
			
			// The exact value class is tried first, so a setter taking the wrapper wins over
			// coerced types; a primitive setter such as setAge(int) only matches in the fallback.
			Method m = null;
			try {
				// first pass, assume a one-to-one signature mapping between
				//  the value type and the expected method signature type
				m = obj.getClass().getMethod(methodName, value.getClass());
				
				// A transient setter matched in this pass is skipped silently with no fallback
				// attempt.
				if (m.getAnnotation(BeanTransient.class) == null) {
					// we found the method matching a setter signature
					m.invoke(obj, value);
				}
				
			} catch(Exception e) {
				// try other method signatures based on funky coercible types
				// of data values extract from json
				
				Class<?>[] signatures = getMethodSignatures(value.getClass());
				// Candidates are tried in array order and the first public non-transient setter
				// wins, so order in getMethodSignatures sets priority.
				for (Class<?> clazz : signatures) {
					try {
						m = obj.getClass().getMethod(methodName, clazz);
						if (m.getAnnotation(BeanTransient.class) == null) {
							// we found the method matching a setter signature
							m.invoke(obj, getValueAs(clazz, value));
							found = true;
							break;
						}
						
					} catch (Exception ie) {
						/* ignore, try next candidate type */
					}
				}
				
				// The empty exception has no message, so the log below shows "null" for the
				// reason.
				if (!found) // pass up as exception condition
					throw new Exception();
			}
			} catch (Exception e) {
				// report the setter method that is ill formated
				Log.globalLog(Log.LogLevel.DEBUG, "Could not map JSON field " +
						s + " to a valid setter method: " + e.getMessage());
			}
		
		} // end-for
	
	}
	
	/**
	 * Lists a JavaBean's public getters under a header line.
	 * @param obj
	 * @return The header line and the getter names, each followed by a line separator.
	 */
	public static String introspectBean(Object obj) {
		final String NL = System.getProperty("line.separator");
		
		String introspection = "Available Getters: " + NL;
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().startsWith("get") && !m.getName().equals("getClass")
					&& !Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0)
				introspection += m.getName() + NL;
		}
		return introspection;
	}
	
	/**
	 * Lists the alternate setter parameter types a JSON value class may be coerced into; other
	 * classes get none, so they match only exactly.
	 */
	private static Class<?>[] getMethodSignatures(Class<?> classToCheck) {
		// Integer to short or byte narrows without range check, e.g. 300 becomes (byte)44.
		if (classToCheck == Integer.class) {
			return new Class<?>[]{int.class, short.class, Short.class, 
					              byte.class, Byte.class, Long.class, 
					              long.class, BigDecimal.class, double.class, Double.class,
					              float.class, Float.class};
		}
		
		if (classToCheck == Boolean.class) {
			return new Class<?>[]{boolean.class};
		}
		
		if (classToCheck == Double.class) {
			return new Class<?>[]{double.class, float.class, Float.class, BigDecimal.class};
		}
		
		if (classToCheck == Long.class) {
			return new Class<?>[]{long.class, BigDecimal.class, double.class, Double.class,
					              float.class, Float.class};
		}
		
		// A String may feed a char setter (first character) or a Date setter parsed with the
		// shared format.
		if (classToCheck == String.class) {
			return new Class<?>[]{char.class, Character.class, Date.class};
		}
		
		return new Class<?>[]{  };
	}

	/**
	 * Converts value to clazz where a rule exists and otherwise returns value unchanged, leaving
	 * invoke to reject a mismatch.
	 */
	public static Object getValueAs(Class<?> clazz, Object value) throws Exception {
		Class<?> valueClass = value.getClass();
		Object obj = value;
		
		// special casing for numeric types
		if (clazz == Float.class || clazz == float.class) {
			// Double to float may lose precision. Whole numbers arrive as Integer or Long.
			if (value instanceof Number)
				obj = ((Number)value).floatValue();
		}
		else if (clazz == Long.class || clazz == long.class) {
			if (valueClass == Integer.class)
				obj = ((Integer)value).longValue();
		}
		else if (clazz == Double.class || clazz == double.class) {
			if (value instanceof Number)
				obj = ((Number)value).doubleValue();
		}
		else if (clazz == Short.class || clazz == short.class) {
			if (valueClass == Integer.class || valueClass == int.class)
				obj = (short)((Integer)value).intValue();
		}
		else if (clazz == Byte.class || clazz == byte.class) {
			if (valueClass == Integer.class || valueClass == int.class)
				obj = (byte)((Integer)value).intValue();
		}
		else if (clazz == Character.class || clazz == char.class) {
			if (valueClass == String.class) {
				// An empty string becomes the zero character rather than failing.
				if (((String)value).length() > 0)
					obj = new Character(((String)value).charAt(0));
				else
					obj = new Character((char) 0);
			}
		}
		else if (clazz == BigDecimal.class) {
			if (valueClass == Integer.class)
				obj = new BigDecimal(((Integer)value).intValue());
			else if (valueClass == Long.class)
				obj = new BigDecimal(((Long)value).longValue());
			else if (valueClass == Double.class)
				obj = new BigDecimal(((Double)value).doubleValue());
			else if (valueClass == Float.class)
				obj = new BigDecimal(((Float)value).floatValue());
		}
		else if (clazz == Date.class) {
			// Throws ParseException for text not in the pattern, which makes that candidate fail.
			synchronized (simpleDateFormat) {
				obj = simpleDateFormat.parse(value.toString());
			}
		}
		return obj;
	}
}
