package com.quatelin.reflect;

import com.quatelin.log.Log;

/**
 * <p>
 * The ByteClassLoader represents a dynamic class loader that can load a class
 * simply by supplying it with its appropriate byte data.
 * </p>
 */
public class ByteClassLoader extends ClassLoader {

    /**
     * <p>
     * Load a class directly through a byte array. This method may raise an
     * error in the case that the given byte[] array does not represent a
     * valid class.
     * </p>
     * 
     * @param name
     *            the class name (or class file path) used to look up an already
     *            available class
     * 
     * @param classData
     *            byte data that represents the class to load
     * 
     * @throws Exception
     *             if the class cannot be loaded properly
     * 
     * @throws Error
     *             if the class data cannot be defined
     * 
     * @return the instance of that class
     */
    public Class<?> loadClass(String name, byte[] classData) throws Exception, Error {
        try {
            // Accepts a class file path as well as a binary name. For example, "/com/a/B.class"
            // becomes "com.a.B".
            String className = name.replace("/", ".");
            if (className.startsWith(".")) {
                // Only names with a leading separator are trimmed. The lowercase search lets
                // ".CLASS" match as well.
                int l = className.toLowerCase().indexOf(".class");
                if (l == -1) {
                    l = className.length();
                }
                className = className.substring(1, l);

            }// IF

            Class<?> clazz = null;

            try {
                // A class this loader already defined is returned, and classData is not used.
                clazz = findLoadedClass(className);
                if (clazz == null)
                    throw new ClassNotFoundException(className);
            } catch (Exception e) {
                // A null name lets defineClass take the class name from the bytes themselves.
                clazz = super.defineClass(null, classData, 0, classData.length);
            }// TRY
            return clazz;
        } catch (Exception e) {
            Log.globalLog(e);
            throw e;
        } catch (Error er) {
            Log.globalLog(er);
            throw er;
        }// TRY
    }// PUBLIC METHOD loadClass
}// PUBLIC CLASS ByteClassLoader
