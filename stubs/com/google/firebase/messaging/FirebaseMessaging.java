/*
 * Replacement for Firebase Cloud Messaging's entry point (a local stand-in, not the maker's SDK):
 * gives the device a token, a random id kept for the run (until FirebaseStubServer.reset()).
 * Nothing is ever delivered.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubServer;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(FirebaseStubServer.messagingToken());
    }
}
