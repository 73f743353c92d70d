package com.quatelin.reflect;

import com.quatelin.net.url.ResURLConnection;
import com.quatelin.net.url.ResURLStreamHandler;
import com.quatelin.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * Dynamic zip loading class loader. This is meant for zip bytes. Classes and
 * resources are looked up in the zip archives held in memory by this loader.
 * </p>
 * 
 * @see java.lang.ClassLoader
 */
public final class ZipClassLoader extends ClassLoader {

    /**
     * <p>
     * The zip archives loaded into this class loader, each held as a byte array.
     * </p>
     * 
     */
    private Vector<byte[]> byteSource = new Vector<byte[]>();

    /**
     * The in-memory class buffer. Classes defined by this loader are kept here,
     * keyed by their class file path.
     * 
     */
    private Hashtable<String, Class<?>> clazzBuffer = new Hashtable<String, Class<?>>();

    /**
     * <p>
     * Public constructor that starts without any zip archives.
     * </p>
     * 
     * <pre>
     * ZipClassLoader l = new ZipClassLoader();
     * 
     * l.add(myZipBytes);
     * l.add(myOtherZipBytes);
     * 
     * Class&lt;?&gt; clazz = l.loadClass(&quot;MyMainClass&quot;);
     * </pre>
     * 
     */
    public ZipClassLoader() {
        // The parent is this class's own loader. loadClass below does not delegate to it first.
        super(ZipClassLoader.class.getClassLoader());
    }// PUBLIC CONSTRUCTOR

    /**
     * <p>
     * Public constructor that initializes the object with the zip archive read
     * from the given InputStream.
     * </p>
     * 
     * @param in
     *            the InputStream that represents a zip archive
     * 
     * @throws Exception
     *             if the InputStream cannot be completely transfered
     */
    public ZipClassLoader(InputStream in) throws Exception {
        super(ZipClassLoader.class.getClassLoader());
        add(in);
    }// PUBLIC CONSTRUCTOR

    /**
     * <p>
     * Public constructor that initializes the object with the given zip archive
     * bytes.
     * </p>
     * 
     * @param data
     *            the array of the data to construct this object with
     */
    public ZipClassLoader(byte[] data) {
        super(ZipClassLoader.class.getClassLoader());
        add(data);
    }// PUBLIC CONSTRUCTOR

    /**
     * <p>
     * Add the zip archive read from the given InputStream. The stream is closed
     * afterwards.
     * </p>
     * 
     * @param in
     *            the InputStream that represents a zip archive
     * 
     * @throws Exception
     *             if the InputStream cannot be completely transfered
     */
    public void add(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.streamCopy(in, out);
        // The caller's stream is closed here, but only after a successful copy.
        in.close();

        add(out.toByteArray());
    }// PUBLIC METHOD add

    /**
     * <p>
     * Add the given byte[] data array as a zip archive.
     * </p>
     * 
     * @param data
     *            the array of the data to construct this object with
     */
    public void add(byte[] data) {
        // The array is stored as given, so later changes made by the caller change what this
        // loader reads.
        byteSource.add(data);
    }// PUBLIC METHOD add

    /**
     * <p>
     * Add the zip archive read from the given URL.
     * </p>
     * 
     * @param url
     *            the URL that represents a zip archive
     * 
     * @throws Exception
     *             if the URL cannot be completely transfered
     */
    public void add(URL url) throws Exception {
        InputStream in = null;

        try {
            in = url.openStream();
            // add(in) closes the stream, and the finally block closes it again.
            add(in);
        } // FINALLY
        finally {
            if (in != null)
                in.close();
        }// TRY
    }// PUBLIC METHOD add

    /**
     * <p>
     * Public override for loading a class. This loadClass operation is directly handled by the
     * findClass implementation.
     * </p>
     * 
     * @throws ClassNotFoundException
     *             if the class could not be found by neither the entries nor the way of the
     *             system class loader.
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Skips parent delegation, so archive entries take precedence over classes visible to
        // other loaders.
        return findClass(name);
    }// PUBLIC CLASSLOADER loadClass

    /**
     * <p>
     * Protected override for finding a class. The class is first looked up in the zip archives of
     * this loader and then through the system class loader.
     * </p>
     * 
     * @param name
     *            the FQN of the class to load using the classloader
     * 
     * @throws ClassNotFoundException
     *             if the class can be found neither in the entries nor by the system class loader
     */
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            String modname = name.replace('.', '/') + ".class";

            // Returns the class already defined, since defining one name twice in a loader fails.
            if (this.clazzBuffer.containsKey(modname)) {
                return clazzBuffer.get(modname);
            }// IF

            // A missing entry throws from findEntry and falls through to the system loader.
            byte[] classData = findEntry(modname);
            Class<?> clazz = super.defineClass(name, classData, 0, classData.length);
            clazzBuffer.put(modname, clazz);
            return clazz;
        } catch (Throwable exception) {
            try {
                return findSystemClass(name);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, exception);
            }// TRY
        }// TRY
    }// PROTECTED CLASSLOADER findClass

    /**
     * <p>
     * Retrieve a "res:" URL for the given resource name, served by this class loader. The URL is
     * also added to the system class loader where that loader allows it.
     * </p>
     * 
     * @see ResURLStreamHandler
     * 
     * @return the URL, or null if it cannot be created
     */
    public URL getResource(String name) {
        URL url = null;

        try {
            // The res: URL resolves through this loader's getResourceAsStream. A name not found in
            // the archives still yields a URL, but its stream is null.
            url = new URL(null, ResURLConnection.RES_PROTOCOL + name, new ResURLStreamHandler(this));
            // Fails on Java 9+ and Android, whose system loader is no URLClassLoader; the URL
            // built above is still returned.
            RuntimeLoader.addURL(url);
        } catch (Exception e) {
            // not added to the system class loader
        }// TRY

        return url;
    }// PUBLIC OVERRIDEN METHOD getResource

    /**
     * <p>
     * Retrieve a resource from the zip archives of this class loader directly. A leading "/" is
     * ignored.
     * </p>
     * 
     * @param name
     *            the name of the resource to retrieve
     * 
     * @return the resource, or null if it is not found
     */
    public InputStream getResourceAsStream(String name) {
        ByteArrayInputStream stream = null;

        try {
            String s = name;
            if (name.startsWith("/"))
                s = name.substring(1);

            // The entry is read again from the archive on every call; nothing is cached.
            stream = new ByteArrayInputStream(findEntry(s));
        } catch (Exception e) {
            // resource not found
        }

        return stream;
    }// PUBLIC METHOD getResourceAsStream

    /**
     * <p>
     * Find a given entry within the zip archives stored, searching them in the order they were
     * added.
     * </p>
     * 
     * @param name
     *            the file name of the entry to resolve
     * 
     * @throws Exception
     *             if the entry is not found or cannot be read
     * 
     * @return a byte array of the file representation found
     */
    private byte[] findEntry(String name) throws Exception {
        // Earlier archives win: the first archive that holds a matching entry is used.
        Iterator<byte[]> i = byteSource.iterator();

        while (i.hasNext()) {
            byte[] zipBuffer = i.next();
            ZipEntry entry = null;
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipBuffer));

            // Entries are scanned in sequence, so each lookup costs one pass over each archive
            // until a match is found.
            do {
                entry = in.getNextEntry();
            } while (entry != null && !entry.getName().equals(name));

            if (entry != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Utils.streamCopy(in, out);

                in.close();

                return out.toByteArray();
            }// IF
        }// WHILE

        // Reached when no archive holds the name. Callers turn this into null or into a system
        // loader lookup.
        throw new Exception();
    }// PRIVATE METHOD findEntry
}// PUBLIC CLASS ZipClassLoader
