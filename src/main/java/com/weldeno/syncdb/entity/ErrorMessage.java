/*
 * Defines one shared constant holding the parameter-error message text.
 */
package com.weldeno.syncdb.entity;

public class ErrorMessage {
	public static final String PARAMERROR="参数错误!";
}
