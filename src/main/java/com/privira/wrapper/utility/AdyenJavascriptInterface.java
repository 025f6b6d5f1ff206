/*
 * Declares a public class that has no fields or methods of its own.
 */
package com.privira.wrapper.utility;

public class AdyenJavascriptInterface {
}
