package com.quatelin.utils;

import java.util.ArrayList;

/**
 * Various utility methods for strings
 *
 */
public class StringUtils {
	
	
	/**
	 * Finds a value that is assigned to a key by an '=' sign.  I.E. key="value" would search for key in the incoming source and return the
	 * text value not in quotes.
	 */
	public static String findQuotedAssignment(String source, String key) {
		// Source and key are both lowercased, so the key matches in any case. The value is taken
		// from the first pair of quotes after the key, even if no '=' is present.
		int idx = source.toLowerCase().indexOf(key.toLowerCase());
		if ( idx != -1 ) {
			int openQuote = source.indexOf("\"", idx);
			if ( openQuote != -1 ) {
				int closeQuote = source.indexOf("\"", openQuote+1);
				if ( closeQuote != -1 ) {
					return source.substring(openQuote+1,closeQuote);
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Retrieves the last character of a string
	 */
	public static char getLastChar(String s) {
		// Throws StringIndexOutOfBoundsException on an empty string.
		return s.charAt(s.length()-1);
	}
	
	
	

	/**
	 * Splits a delimeted string by a delimeter but allows for the delimeters to
	 * be in quotes as well
	 */
	public static String[] splitQuotedString(String string,char delimeter) {
       
		ArrayList<String> parts = new ArrayList<String>();
		
        char[] chars = string.toCharArray();
        
        StringBuffer buffer = new StringBuffer();
        
        boolean inQuote = false;
        
        for ( int i = 0; i < chars.length; i++ ) {
        	
        	if ( chars[i] == '"' ){ 
        		// A quote ends a quoted field only when followed by the delimiter, e.g. "a,b",c
        		// splits into [a,b] and [c]; i++ skips that delimiter.
        		if (	inQuote && chars[(i == chars.length-1) ? i : i + 1] == delimeter) {
        			parts.add(buffer.toString());
        			buffer.delete(0, buffer.length());
        			inQuote = false;
        			i++;
        		} else if ( !inQuote && ( i == 0 || chars[(i == 0) ? 0:i-1] == delimeter ) ) {
        			inQuote = true;
        		}
        	} else {
        		if ( chars[i] == delimeter && !inQuote ) { 
        			if ( !inQuote ) {
        				parts.add(buffer.toString());
        				buffer.delete(0, buffer.length());
        			}
        		} else {
        			buffer.append(chars[i]);
        		}
        	}
        }
        
        // A trailing empty field is not added, so "a," gives only [a].
        if ( buffer.length() > 0 ) {
			parts.add(buffer.toString());
		}
		
		String[] data = new String[parts.size()];
		return parts.toArray(data);
	}
	

}
