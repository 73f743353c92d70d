package com.quatelin.db;

import java.sql.Connection;

/**
 * H2 database utility class
 */
public class H2 {

    /**
     * Default file extension for a H2 database file. The files have the form of
     * filename.h2.db
     */
    public static final String DB_FILE_XTN = ".h2.db";
    /**
     * H2 Driver classname
     */
    public static final String H2_DRIVER = "org.h2.Driver";

    /**
     * @param uri  The uniform resource indicator connection point
     * @param user The H2 database user
     * @return A connection to the H2 database
     * @throws Exception if the connection fails
     */
    public static Connection getConnection(String uri, DbUser user) throws Exception {
        // Same as the generic path, but loads the H2 driver class instead of the default driver.
        return SqlServer.getConnection(H2_DRIVER, uri, user);
    }

    /**
     * Gets a database connection with specified parameters.
     *
     * @param user        The DbUser to authenticate with
     * @param type        The type of connection
     * @param dataBase    the database uri
     * @param encMode     The encryption mode for this connection can be null
     * @param lockType    The lock type can be null
     * @param connSetting zero or more connection settings
     * @return A database connection with the specified parameters
     * @throws Exception if the connection fails
     */
    public static Connection getConnection(DbUser user, ConnectionType type, String dataBase, EncryptionMode encMode, LockType lockType, Setting... connSetting) throws Exception {

        // The URI is built by appending in a fixed order: connection prefix, database, cipher,
        // lock, then settings. Each suffix starts with its own ';' so the order only changes the
        // text, not the separators.
        String uri = type.toString() + dataBase;

        if (encMode != null) {
            // With a non-empty file password the password sent is "filePwd userPwd", separated by
            // one space; the caller's DbUser is left as given.
            if (encMode.getPwd().length() != 0)
                user = new DbUser(user.getUserName(), encMode.getPwd() + " " + user.getPassword());
            // An empty type (NONE or a null type) adds nothing to the URI.
            uri += encMode.getType();
        }

        if (lockType != null) {
            uri += lockType;
        }

        // A null varargs array is tolerated; an empty one appends nothing.
        if (connSetting != null) {
            for (Setting s : connSetting) {
                uri += s;
            }
        }
        return SqlServer.getConnection(H2_DRIVER, uri, user);
    }

    /**
     * Each constant prints as the URI suffix it adds; DEFAULT adds nothing.
     */
    public enum LockType {

        /**
         * Represents the H2 DEFAULT locking scheme
         */
        DEFAULT(""),
        /**
         * Use the file locking method.
         */
        FILE(";FILE_LOCK=FILE"),
        /**
         * Use the socket locking method.
         */
        SOCKET(";FILE_LOCK=SOCKET"),
        /**
         * Use the serialized locking method.
         */
        SERIALIZED(";FILE_LOCK=SERIALIZED");

        private final String type;

        LockType(String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }


    }

    /**
     * Wrapper class for specifying additional connection settings.
     */
    public enum Setting {
        /**
         * Only open the database if it already exists
         */
        OPENIFEXISTS(";IFEXISTS=TRUE");

        private final String type;

        Setting(String type) {
            this.type = type;
        }

        /**
         * Returns the raw URI fragment so it can be concatenated directly.
         */
        public String toString() {
            return this.type;
        }
    }

    /**
     * A class to represent the'cipher' options avaialble to use with H2
     */
    public static class EncryptionMode {

        /**
         * Encryption Mode:AES. When using encryption option, ensure that the
         * password parameter is a combination of the file password and the user password
         */
        public static final String AES = ";CIPHER=AES";

        /**
         * Specifies no encryption should be used
         */
        public static final String NONE = "";
        /**
         * Encryption Mode:XTEA. When using encryption option, ensure that the
         * password parameter is a combination of the file password and the user password
         */
        public static final String XTEA = ";CIPHER=XTEA";
        private final String type;
        private final String pwd;

        /**
         * Create an EncryptionMode with the specified mode and password
         *
         * @param type A valid H2 encryption mode
         * @param pwd  The password
         */
        public EncryptionMode(String type, String pwd) {
            // Null type and password are normalised to empty strings, so getType and getPwd never
            // return null.
            if (type == null)
                this.type = "";
            else
                this.type = type;

            if (pwd == null)
                this.pwd = "";
            else
                this.pwd = pwd;
        }

        public String getType() {
            return this.type;
        }

        public String getPwd() {
            return this.pwd;
        }

    }

    /**
     * A class to represent the types of connection avaialble to use with H2
     */
    public enum ConnectionType {
        /**
         * Creates a database connection using default driver channel. No additional
         * data is appended to the uri. In other words, the H2 default database type
         * is used
         */
        DEFAULT("jdbc:h2:"),
        /**
         * Creates a connection to the specified file database.
         */
        FILE(DEFAULT.toString() + "file:"),
        /**
         * Use this mode to open an in-memory database. This means no data is
         * persisted.
         */
        MEMORY(DEFAULT.toString() + "mem:"),
        /**
         * Enables the ZIP filesystem.
         */
        ZIP(DEFAULT.toString() + "zip:"),
        /**
         * TCP database connection type.
         */
        TCP(DEFAULT.toString() + "tcp://"),
        /**
         * SSL database type. The use of encrypted SSL sockets
         */
        SSL(DEFAULT.toString() + "ssl://");

        /**
         * FILE and the other prefixes reuse DEFAULT's text, which is initialised first because
         * enum constants are built in declaration order.
         */
        private final String type;

        ConnectionType(String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }
    }

}
