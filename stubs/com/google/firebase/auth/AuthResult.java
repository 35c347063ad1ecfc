/*
 * Sign-in service: a plain stand-in for Firebase Authentication's AuthResult (not the maker's
 * SDK): the outcome of a successful sign-in.
 */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
