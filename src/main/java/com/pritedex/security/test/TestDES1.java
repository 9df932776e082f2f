/*
 * Declares an empty public class with no fields or methods.
 */
package com.pritedex.security.test;

public class TestDES1 {
}
