/*
 * Names the custom permission string, prefixed with the application id, that guards push
 * notification messages.
 */
package au.com.bralenor.olo.android.app;

public final class Manifest {
  public static final class permission {
    /**
     * Permission used for push notifications
     */
    public static final String C2D_MESSAGE = "au.com.bralenor.olo.android.app.permission.C2D_MESSAGE";
  }
}
