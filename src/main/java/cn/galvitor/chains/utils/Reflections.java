/*
 * Loads classes by name, turning the checked ClassNotFoundException into the unchecked
 * ChainsException so callers need no throws clause.
 */
package cn.galvitor.chains.utils;

import cn.galvitor.chains.exception.ChainsException;

public class Reflections {

    /**
     * 按类名加载类，加载不到时抛出 ChainsException
     */
    public static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ChainsException(e);
        }
    }
}
