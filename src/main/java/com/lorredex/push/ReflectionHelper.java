/*
 * Reaches classes and methods by name through reflection, so the code runs whether or not optional
 * libraries such as the Google Play services advertising-ID client are present. The advertising-ID
 * helpers, loadClass and createInstance turn any failure into null, while invokeMethod and
 * readField pass exceptions to the caller.
 */
package com.lorredex.push;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class ReflectionHelper {
    /**
     * Calls the static getAdvertisingIdInfo(Context) with a null target; Class.forName throws if
     * the library is absent.
     */
    private static Object fetchAdvertisingIdInfo(Context context) throws Exception {
        Class<?>[] cArr = new Class[]{Context.class};
        Object[] objArr = new Object[]{context};
        return invokeMethod(Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient"), "getAdvertisingIdInfo", null, cArr, objArr);
    }

    static String getAdvertisingId(Context context) {
        try {
            return (String) invokeMethod(fetchAdvertisingIdInfo(context), "getId");
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns the inverse of the limit-ad-tracking flag, so true means tracking is allowed. It
     * returns null when the info or the flag is unavailable.
     */
    static Boolean isAdTrackingEnabled(Context context) {
        try {
            Boolean b = (Boolean) invokeMethod(fetchAdvertisingIdInfo(context), "isLimitAdTrackingEnabled");
            if (b == null) {
                return null;
            }
            return !b;
        } catch (Throwable th) {
            return null;
        }
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Any failure, such as a missing class or constructor, returns null.
     */
    public static Object createInstance(String className, Class<?>[] parameterTypes, Object... arguments) {
        try {
            return Class.forName(className).getConstructor(parameterTypes).newInstance(arguments);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Looks up a public method by name with no parameter types, so it matches only methods taking
     * no arguments.
     */
    static Object invokeMethod(Object object, String methodName, Object... arguments) throws Exception {
        return invokeMethod(object.getClass(), methodName, object, null, arguments);
    }

    private static Object invokeMethod(Class<?> clazz, String methodName, Object object, Class<?>[] parameterTypes, Object... arguments) throws Exception {
        Method method = clazz.getMethod(methodName, parameterTypes);
        if (method == null) {
            return null;
        }
        return method.invoke(object, arguments);
    }

    /**
     * Reads a public static field. A missing class gives null, while a missing field throws
     * NoSuchFieldException.
     */
    public static Object readField(String className, String fieldName) throws Exception {
        Class cls = loadClass(className);
        if (cls == null) {
            return null;
        }
        Field f = cls.getField(fieldName);
        if (f == null) {
            return null;
        }
        return f.get(null);
    }
}
