package com.quatelin.db;

import com.quatelin.security.AccessToken;
import com.quatelin.security.Security;

/**
 * Represents a database user
 */
public class DbUser {

    private String userName = null;
    private String password = null;
    private AccessToken accessToken = null;

    /**
     * Constructs a new DbUser with the specified username
     *
     * @param userName The database user name
     * @throws Exception if the AccessToken fails validation
     */
    public DbUser(String userName) throws Exception {
        // Runs before any token can be set, so the token check is skipped here.
        setUserName(userName);
    }

    /**
     * Constructs a new DbUser with the specified username and password combination
     *
     * @param userName The database user name
     * @param pwd      The database password
     * @throws Exception if the AccessToken fails validation
     */
    public DbUser(String userName, String pwd) throws Exception {
        setUserName(userName);
        setPassword(pwd);
    }

    /**
     * Sets the AccessToken for this DbUser
     *
     * @param token The AccessToken
     */
    public final void setAccessToken(AccessToken token) {
        this.accessToken = token;
    }

    /**
     * Get the UserName
     *
     * @return the user name
     * @throws Exception if the AccessToken fails validation
     */
    public String getUserName() throws Exception {
        // A null token means no check at all; only a set token is passed to Security.verify, and a
        // failed check throws instead of returning null.
        if (accessToken == null || Security.verify(accessToken))
            return this.userName;
        else
            throw new Exception("ACCESS DENIED");

    }

    /**
     * Set the UserName of this DbUser
     *
     * @param userName The database user name
     * @throws Exception if the AccessToken fails validation
     */
    public void setUserName(String userName) throws Exception {
        if (accessToken == null || Security.verify(accessToken))
            this.userName = userName;
        else
            throw new Exception("ACCESS DENIED");
    }

    /**
     * Get the password
     *
     * @return the password
     * @throws Exception if the AccessToken fails validation
     */
    public String getPassword() throws Exception {
        if (accessToken == null || Security.verify(accessToken))
            return this.password;
        else
            throw new Exception("ACCESS DENIED");
    }

    /**
     * Sets the password
     *
     * @param password The database password
     * @throws Exception if the AccessToken fails validation
     */
    public void setPassword(String password) throws Exception {
        // Same token rule as the other accessors; a rejected caller leaves the stored password
        // unchanged.
        if (accessToken == null || Security.verify(accessToken))
            this.password = password;
        else
            throw new Exception("ACCESS DENIED");


    }


}
