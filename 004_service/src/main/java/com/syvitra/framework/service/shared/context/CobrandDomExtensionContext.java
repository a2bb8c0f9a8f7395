/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvitra.framework.service.shared.context;

public class CobrandDomExtensionContext {
}
