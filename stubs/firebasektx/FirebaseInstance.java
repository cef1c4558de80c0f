/*
 * Stand-in for the Firebase KTX entry object (Firebase can't be had here): the receiver the
 * remote-config holder is asked with.
 */
package firebasektx;

public final class FirebaseInstance {
    public static final FirebaseInstance instance = new FirebaseInstance();

    private FirebaseInstance() {
    }
}
