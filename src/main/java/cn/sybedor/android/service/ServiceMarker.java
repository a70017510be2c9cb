/*
 * Package-private class with no fields or methods.
 */
package cn.sybedor.android.service;

class ServiceMarker {
}
