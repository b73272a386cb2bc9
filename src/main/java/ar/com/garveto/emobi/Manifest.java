/*
 * Holds the permission string GcmIntentService requires of receivers of its rebroadcast.
 */
package ar.com.garveto.emobi;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ar.com.garveto.emobi.permission.C2D_MESSAGE";
  }
}
