package com.melteto.activities;

/**
 * This class holds a boolean variable which is true if the settings are 
 * set to Fahrenheit and false if it is not.  Other classes can use this
 * file for retrieving settings information.
 * 
 *
 */
public class IsFahrenheit {
	/**
	 * This is shared global state. It stays false until some code sets it.
	 */
	public static boolean isFahrenheit;
}
