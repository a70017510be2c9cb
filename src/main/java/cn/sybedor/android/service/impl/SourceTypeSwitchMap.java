/*
 * Declares an empty package-private class with no fields or methods.
 */
package cn.sybedor.android.service.impl;

class SourceTypeSwitchMap {}
