package com.quatelin.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * <p>Java Collection reflection utility to quickly determine if an 
 * Object is contained within the Collection.</p>
 * 
 * <p>Provides reflection utilities for extracting field and method
 * values via respective Java reflection and determining if the given
 * field or method has a value contained within the Collection.</p>
 *
 */
public class CollectionUtils {

	/**
	 * Retrieve the first value for a given method signature (with no parameters)
	 * that matches the expected value within the provided Collection, null 
	 * otherwise.
	 * 
	 * @param collection Collection to search
	 * @param methodName Method name to invoke that requires no parameters
	 * @param expected Expected value
	 * @param start Start index from which to begin the search of the Collection,
	 * i.e., specify zero (0) if no calling context.
	 * @return Object matching in signature, i.e., method name of invocation of 
	 * expected value, null otherwise.
	 * @throws Exception 
	 */
	public static <T> T methodContains(List<T> collection, 
			                           String methodName, 
			                           Object expected,
			                           int start) throws Exception {
		
		// check for empty conditions
		if (collection == null || collection.size() == 0)
			return null;
		
		// examine the type
		Object obj = collection.get(0);
		
		// Reads the first element's class; getDeclaredMethod finds no inherited methods.
		Method m = obj.getClass().getDeclaredMethod(methodName);
		Object parameters[] = new Object[]{};
		
		for (int i = start; i < collection.size(); i++) {
			T v = collection.get(i);
			try {
				// Elements of other classes or with a null result throw and are skipped.
				Object value = m.invoke(v, parameters);
				if (value.equals(expected))
					return v;
			} catch (Exception e) {
				continue; //ignore
			}
		}
		return null;
	}
	
	/**
	 * Retrieve the first element whose given field matches the expected
	 * value within the provided Collection, null otherwise.
	 * 
	 * @param collection Collection to search
	 * @param fieldName Field name to read
	 * @param expected Expected value
	 * @param start Start index from which to begin the search of the Collection,
	 * i.e., specify zero (0) if no calling context.
	 * @return Element whose field holds the expected value, null otherwise.
	 * @throws Exception 
	 */
	public static <T> T fieldContains(List<T> collection, 
			                           String fieldName,
			                           Object expected,
			                           int start) throws Exception {
		
		// check for empty conditions
		if (collection == null || collection.size() == 0)
			return null;
		
		// examine the type
		Object obj = collection.get(0);
		
		// setup field access
		Field f = obj.getClass().getDeclaredField(fieldName);
		f.setAccessible(true);
		
		for (int i = start; i < collection.size(); i++) {
			T v = collection.get(i);
			try {
				Object value = f.get(v);
				if (value.equals(expected))
					return v;
			} catch (Exception e) {
				continue; //ignore
			}
		}
		return null;
	}
	
}
