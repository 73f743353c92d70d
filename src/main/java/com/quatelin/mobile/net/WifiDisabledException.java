/*
 * Checked exception whose message always says that Wifi is disabled.
 */
package com.quatelin.mobile.net;

    public class WifiDisabledException extends Exception {
        @Override
        public String getMessage() {
            return "Wifi is currently disabled";
        }
    }
