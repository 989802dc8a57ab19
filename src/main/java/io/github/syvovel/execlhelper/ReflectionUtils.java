package io.github.syvovel.execlhelper;

import java.lang.reflect.Field;

public class ReflectionUtils {

    /**
     * The field of that name declared on clazz or one of its superclasses; null when none.
     */
    public static Field findField(Class<?> clazz, String name) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    public static Object getField(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
