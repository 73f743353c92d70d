/*
 * Converts Celsius to Fahrenheit; for example 100 gives 900/5+32 = 212.
 */
package com.quatelin.utils;

public class TemperatureUtils {
	
	public static double celsiusToFahrenheit(double celsius) {
		return (9 * celsius / 5) + 32;
	}

}
