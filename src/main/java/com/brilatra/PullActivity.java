/*
 * Declares an empty class with no fields, methods or superclass besides Object.
 */
package com.brilatra;

public class PullActivity {
}
