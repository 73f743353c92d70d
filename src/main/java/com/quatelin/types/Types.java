package com.quatelin.types;

public class Types
{

    /**
     * Service states, each carrying an int value
     * over and above the natural enumeration order
     */
    public enum ServiceState
    {
        /**
         * The int values here equal the ordinals, but getIntState() returns the assigned value,
         * not the ordinal.
         */
        ANY(0), STOPPED(1), START_PENDING(2), STOP_PENDING(3), RUNNING(4), CONTINUE_PENDING(5), PAUSE_PENDING(6), PAUSED(7);

        private final int val;

        ServiceState(int state)
        {
            this.val = state;
        }

        public int getIntState()
        {
            return this.val;
        }
    }

    /**
     * Enumerations for search matching modes
     */
    public enum SearchType
    {
        EXACT, EXACT_NOCASE, CONTAINS
    }

    /**
     * Enumerations for Enable/Disable service operation values
     */
    public enum EDAction
    {
        ENABLE, DISABLE
    }

    /**
     * Enumerations for Process exec() return types
     */
    public enum ProcessReturnType
    {
        PID, EXITVALUE, HANDLE
    }

    /**
     * Enumerations for Process type, synchronous or asynchronous
     */
    public enum ProcessType
    {
        SYNCHRONOUS, ASYNCHRONOUS
    }

    /**
     * Enumerations for Access Modifiers
     */
    public enum AccessLevel
    {
        SYSTEM, USER_ADMIN, USER
    }

    /**
     * Each code carries an explicit value, so changing the declaration order does not change the
     * value.
     */
    public enum ErrorCode
    {
        NO_ERROR(0),                    				// No errors found
        /**
         * Values are consecutive from 0. Reusing one would make two codes indistinguishable by
         * value.
         */
        CONNECTION_FAILED(1),
        LICENSE_REQUIRED(2),             				// When a valid application license is required to check for updates
        INVALID_LICENSE(3),              				// When a valid application license is required to check for updates
        DEPENDENCY_UNAVAILABLE(4),
        CORE_UNAVAILABLE(5),            				// When attempting to use an FXR COMPONENT method when the associated FXR CORE is not installed
        CORECFG_UNAVAILABLE(6),
        DECRYPTION(7),
        ENCRYPTION(8),
        REFLECTION(9),
        CONFIG_INSTALL(10),             				// When there is a problem installing the configuration drive
        REQ_DEPENDENCY_INS_FAILED(11),
        JMF_INSTALL(12),                				// When there is a problem installing the Core runtime environment
        CORE_INSTALL(13),               				// When there is a problem installing the FXR Core
        NO_AVAILABLE_DRIVES(14),        				// When no drive letters are available to install the configuration drive F-Z
        VENDOR_RESOURCE(15),            				// When an attempt to unjar and install a vendor resource fails
        LANGUAGE(16),                   				// When an attempt to determine the system's Language (Java's user.language()) is null or empty
        TAG_MISSING(17),                				// The FXR component could not be determined or found on the system
        ADMIN_REQUIRED(18),             				// FXR COMPONENT installation requires administrative access
        ALREADY_INSTALLED(19),          				// the same version of FXR COMPONENT is already installed
        JAVA_INSTALL(20),               				// the FXR COMPONENT installation encountered an error installing Java
        USER_CANCELED(21);              				// the user canceled the FXR COMPONENT installation

        /**
         * Public and final, so callers read the number directly. It is kept separate from
         * ordinal().
         */
        public final int value;

        ErrorCode(int value)
        {
            this.value = value;
        }

    }
}
