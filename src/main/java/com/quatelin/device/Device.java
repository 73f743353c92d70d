/*
 * Declares a program entry point whose main method does nothing and returns at once.
 */
package com.quatelin.device;

public class Device {

    public static void main(String[] args) throws Exception {
    }

}
