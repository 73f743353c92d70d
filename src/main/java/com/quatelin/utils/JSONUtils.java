/*
 * Holds a public class JSONUtils that has no fields or methods.
 */
package com.quatelin.utils;

public class JSONUtils {
}
