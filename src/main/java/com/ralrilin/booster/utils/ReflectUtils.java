/*
 * Reads, writes and calls fields and methods by reflection, including private ones, by looking
 * each member up on the exact class given and forcing it accessible. Every failure is logged at
 * debug level with its stack trace and swallowed, so callers get null or no effect and no
 * exception.
 */
package com.ralrilin.booster.utils;

import android.util.Log;

import com.tormerio.commons.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
    /**
     * getDeclaredField sees only fields declared on clazz itself, not inherited ones; pass null as
     * instance for a static field. A null result means either failure or a field that holds null.
     */
    public static Object getField(Class<?> clazz, String field, Object instance) {
        Object result = null;
        try {
            Field declaredField = clazz.getDeclaredField(field);
            declaredField.setAccessible(true);
            result = declaredField.get(instance);
        } catch (Exception e) {
            Logger.debug(Log.getStackTraceString(e));
        }
        return result;
    }

    public static void setField(Class<?> clazz, String field, Object instance, Object value) {
        try {
            Field declaredField = clazz.getDeclaredField(field);
            declaredField.setAccessible(true);
            declaredField.set(instance, value);
        } catch (Exception e) {
            Logger.debug(Log.getStackTraceString(e));
        }
    }

    /**
     * argsCls must match the declared parameter types exactly; the result is null on failure and
     * for void methods.
     */
    public static Object invokeMethod(Class<?> clazz, String method, Class<?>[] argsCls, Object instance, Object... args) {
        Object result = null;
        try {
            Method declaredMethod = clazz.getDeclaredMethod(method, argsCls);
            declaredMethod.setAccessible(true);
            result = declaredMethod.invoke(instance, args);
        } catch (Exception e) {
            Logger.debug(Log.getStackTraceString(e));
        }
        return result;
    }
}
