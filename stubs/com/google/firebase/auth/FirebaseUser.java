/*
 * Sign-in service: a plain stand-in for Firebase Authentication's FirebaseUser (not the maker's
 * SDK): the signed-in account.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    FirebaseUser() {
    }

    /** Nothing to refresh in the stand-in: completes at once. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }
}
