/*
 * Declares the app-scoped C2D_MESSAGE permission name.
 */
package com.talvirel;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "and.anti.permission.C2D_MESSAGE";
  }
}
