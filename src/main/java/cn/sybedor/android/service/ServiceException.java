/*
 * Checked exception type that adds no members of its own.
 */
package cn.sybedor.android.service;

public class ServiceException extends Exception {

}
