// Stand-in for outside code: the sign-in of the host program, reduced to the user signed in on
// the current thread. No user signed in is an API call by the system user.
package com.adventnet.authentication;

public final class SignIn {

    private static final ThreadLocal<Long> USER = new ThreadLocal<>();

    private SignIn() {
    }

    public static void signIn(Long userId) {
        USER.set(userId);
    }

    public static void signOut() {
        USER.remove();
    }

    public static Long getUserId() {
        return USER.get();
    }
}
