/*
 * Empty class with no members.
 */
package com.dialog;

public class ProgressDialog {
}
