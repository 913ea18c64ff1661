/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.jaldelia.togetitapp.user;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jaldelia.togetitapp.user.permission.C2D_MESSAGE";
  }
}
