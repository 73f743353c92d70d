package com.quatelin.db;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * A generic SQL utility class for connecting to SQL Servers
 */
public class SqlServer {

    /**
     * The default driver. Currently MySql JDBC
     */
    public static final String DEFAULT_DRIVER = "com.mysql.jdbc.jdbc2.optional.MysqlXADataSource";

    /**
     * Retrieves a java.sql.Connection to a given connect point.
     *
     * @param uri  The connect point for the server connecton
     * @param user The database user
     * @return the java.sql.Connection for the specified server connect point
     * @throws Exception if the connection fails
     */
    public static Connection getConnection(String uri, DbUser user) throws Exception {
        return getConnection(DEFAULT_DRIVER, uri, user);
    }

    /**
     * Retrieves a java.sql.Connection to a given connect point using a specified
     * driver class.
     *
     * @param clazz The JDBC driver class
     * @param uri   The connect point for the server connecton
     * @param user  The database user
     * @return the java.sql.Connection for the specified server connect point
     * @throws Exception if the connection fails
     */
    public static Connection getConnection(String clazz, String uri, DbUser user) throws Exception {

        // load the driver
        try {
            // Loading the class registers the driver with DriverManager. Any failure, including
            // errors, is replaced by a message naming the class, and the original cause is
            // dropped.
            Class.forName(clazz);
        } catch (Throwable e) {
            throw new Exception("Driver class: " + clazz + " not loaded in classpath.");
        }

        // establish a connection
        try {
            // Credentials are read through DbUser's checked getters, so a denied token ends up in
            // the catch below as a connection failure.
            return DriverManager.getConnection(uri, user.getUserName(), user.getPassword());
        } catch (Throwable e) {
            // The cause is discarded; only the URI appears in the message.
            throw new Exception("Could not establish a connection to " + uri);
        }

    }


}
