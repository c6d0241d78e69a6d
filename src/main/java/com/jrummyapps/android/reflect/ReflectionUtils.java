/*
 * Looks up and uses methods and fields by name through reflection, taking either an object or a
 * Class as the receiver. findMethod and findField walk up the superclass chain, make the member
 * accessible and store hits in a shared LruCache keyed by buildCacheKey. Misses are not cached and
 * are searched again each time. The invoke, get and set helpers catch failures, print them, and
 * return null or false instead of throwing.
 */
package com.jrummyapps.android.reflect;

import android.util.LruCache;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class ReflectionUtils {

    /**
     * Holds at most 100 found members, and is accessed only under its own lock.
     */
    private static final LruCache<String, AccessibleObject> cache = new LruCache<>(100);

    /**
     * Null means the method was not found, the call threw, or the method itself returned null;
     * callers cannot tell these cases apart.
     */
    public static <T> T invokeMethod(Object receiver, String methodName, Class[] types, Object... args) {
        try {
            Method method = findMethod(receiver, methodName, types);
            if (method != null) {
                //noinspection unchecked
                return (T) method.invoke(receiver, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T invokeMethodAutoTypes(Object receiver, String methodName, Object... args) {
        // Parameter types come from the runtime classes of the arguments, and getDeclaredMethod
        // needs exact types, so passing 5 looks for an Integer parameter, not an int.
        Class[] types = new Class[args == null ? 0 : args.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args != null ? args[i].getClass() : null;
        }
        return invokeMethod(receiver, methodName, types, args);
    }

    public static <T> T getFieldValue(Object receiver, String fieldName) {
        Field field = findField(receiver, fieldName);
        if (field != null) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            try {
                //noinspection unchecked
                return (T) field.get(receiver);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The argument order differs from getFieldValue: the field name comes before the receiver.
     */
    public static boolean setFieldValue(String fieldName, Object receiver, Object value) {
        Field field = findField(receiver, fieldName);
        if (field != null) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            try {
                field.set(receiver, value);
                return true;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static Method findMethod(final Object receiver, final String name,
            final Class<?>... parameterTypes) {
        if(receiver == null) return null;
        // A Class receiver searches that class, which covers static members; any other receiver
        // searches its runtime class.
        Class<?> searchType = receiver instanceof Class ? (Class<?>)receiver : receiver.getClass();
        final String key = buildCacheKey(receiver, name, parameterTypes);
        Method method = getCachedMember(key);
        if (method == null) {
            while (searchType != null) {
                try {
                    // getDeclaredMethod sees private members but only those of one class, so the
                    // loop climbs the superclasses until it finds a match or runs past Object.
                    method = searchType.getDeclaredMethod(name, parameterTypes);
                    if (method != null) {
                        if (!method.isAccessible()) {
                            method.setAccessible(true);
                        }
                        break;
                    }
                } catch (NoSuchMethodException e) { /* ignore */ }
                searchType = searchType.getSuperclass();
            }
            cacheMember(key, method);
        }
        return method;
    }

    public static Field findField(final Object receiver, final String name) {
        if(receiver == null) return null;
        Class<?> searchType = receiver instanceof Class ? (Class<?>)receiver : receiver.getClass();
        final String key = buildCacheKey(receiver, name, (Class[])null);
        Field field = getCachedMember(key);
        if (field == null) {
            // Stops at the first class up the chain that declares the name, so a subclass field
            // hides a field of the same name in a superclass.
            do {
                try {
                    field = searchType.getDeclaredField(name);
                    if (field != null && !field.isAccessible()) {
                        field.setAccessible(true);
                    }
                } catch (NoSuchFieldException e) { /* ignore */ }
                if (field == null) {
                    searchType = searchType.getSuperclass();
                }
            } while (field == null && searchType != null);
            cacheMember(key, field);
        }
        return field;
    }

    @SuppressWarnings("unchecked")
    private static <T extends AccessibleObject> T getCachedMember(final String key) {
        synchronized (cache) {
            return (T) cache.get(key);
        }
    }

    private static void cacheMember(final String key, final AccessibleObject member) {
        if (member != null) {
            synchronized (cache) {
                cache.put(key, member);
            }
        }
    }

    /**
     * Example: a com.x.Foo receiver, name bar and types String and int give
     * "com.x.Foo#bar(java.lang.String, int)". A field lookup passes null types and gives
     * "com.x.Foo#bar", so it cannot collide with the no-argument method key "com.x.Foo#bar()". The
     * key uses the receiver's class, so a member found in a superclass is cached under the
     * subclass name.
     */
    private static String buildCacheKey(Object receiver, String name, Class<?>... parameterTypes) {
        Class<?> searchType = receiver instanceof Class ? (Class<?>)receiver : receiver.getClass();
        StringBuilder builder = new StringBuilder(searchType.getName()).append('#').append(name);
        if(parameterTypes != null) {
            builder.append('(');
            for (int i = 0, length = parameterTypes.length; i < length; i++) {
                builder.append(parameterTypes[i].getName());
                if(i < length - 1) {
                    builder.append(", ");
                }
            }
            builder.append(')');
        }
        return builder.toString();
    }

}
