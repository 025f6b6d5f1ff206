package au.com.bralenor.olo.android.app.event;

/**
 * Simple Tag class to allow registred object to be notified when user logs out.
 */
public class UserLoggedOutEvent {
}
