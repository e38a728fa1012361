/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package chat.knowme.knowme;

public final class Permissions {

    public static final class C2dMessagePermission {

        public static final String C2D_MESSAGE_PERMISSION = "chat.knowme.knowme.permission.C2D_MESSAGE";
    }
}
