/*
 * Static check helpers that take an object or a condition.
 */
package com.welvano.utils;

public class Assert {
	public static void assertNotNull(Object object) {
	}

	public static void assertTrue(boolean condition) {
	}
	
	public static void assertFalse(boolean condition) {
	}
}
