package ch.dorlevan.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Static reflection helpers. Each method prints the stack trace and returns null on failure, so a
 * null result does not tell a failed call from a member whose value is null.
 */
public final class ReflectionHelper {

    /**
     * Invokes a declared no-argument method, even if it is not accessible.
     * The security manager stays installed; access is granted only through a privileged action.
     *
     * @return the method's return value, or null if the invocation failed
     */
    public static synchronized Object invokeDeclaredMethod(Class<?> clazz, Object delegateClassInstance, String methodName) {
        Object methodRetVal = null;

        try {
            // getDeclaredMethod finds only methods declared by clazz itself, not inherited ones.
            final Method localMethod = clazz.getDeclaredMethod(methodName);
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    localMethod.setAccessible(true);
                    return null;
                }
            });
            // For a static method the instance is ignored and may be null.
            methodRetVal = localMethod.invoke(delegateClassInstance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return methodRetVal;
    }

    /**
     * Invokes a declared one-argument method, even if it is not accessible.
     *
     * @return the method's return value, or null if the invocation failed
     */
    public static Object invokeDeclaredMethodWithArg(Class<?> clazz, Object delegateClassInstance, String methodName, Class<?> methodArgType, Object methodArg) {
        Object methodRetVal = null;

        try {
            // methodArgType must equal the declared parameter type exactly; a boxed type does not
            // match a primitive parameter.
            Method localMethod = clazz.getDeclaredMethod(methodName, methodArgType);
            localMethod.setAccessible(true);
            methodRetVal = localMethod.invoke(delegateClassInstance, methodArg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return methodRetVal;
    }

    /**
     * Reads a declared field, even if it is not accessible.
     *
     * @return the field's value, or null if it could not be read
     */
    public static Object getDeclaredFieldValue(Class<?> clazz, Object delegateClassInstance, String fieldName) {
        Object fieldValue = null;

        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // For a static field the instance argument is ignored.
            fieldValue = field.get(delegateClassInstance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fieldValue;
    }
}
