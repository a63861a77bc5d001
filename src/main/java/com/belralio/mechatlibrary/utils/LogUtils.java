/*
 * Each of i, d and e has an empty body, printing nothing.
 */
package com.belralio.mechatlibrary.utils;

/**
 * LogUtils.java日志相关的类
 */
public class LogUtils {

	public static void i(String TAG, String str) {
	}
	public static void d(String TAG, String str) {
	}
	public static void e(String TAG, String str) {
	}
}
