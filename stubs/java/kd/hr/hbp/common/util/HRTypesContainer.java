// Stand-in for the HR base module's class registry: a class by name.
package kd.hr.hbp.common.util;

public class HRTypesContainer {
    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
    }
}
