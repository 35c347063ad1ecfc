/*
 * Sign-in service: a plain stand-in for Firebase Authentication (not the maker's SDK). An e-mail
 * and password sign in only when the "auth" object of the Firebase stub data file holds that
 * e-mail with that password (see com.google.firebase.FirebaseStubServer); the signed-in user
 * lasts until signOut() or FirebaseStubServer.reset().
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubServer;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (FirebaseStubServer.signIn(email, password)) {
            return Tasks.forResult(new AuthResult(new FirebaseUser()));
        }
        return Tasks.forException(new Exception("The e-mail or the password is wrong."));
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return FirebaseStubServer.signedInEmail() == null ? null : new FirebaseUser();
    }

    public void signOut() {
        FirebaseStubServer.signOut();
    }
}
