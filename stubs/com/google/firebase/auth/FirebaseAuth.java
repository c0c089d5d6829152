// Stand-in for Firebase Auth: a plain custom-token sign-in, for running the app here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private String token;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void signOut() {
        token = null;
    }

    /** A non-empty token signs in; an empty or null one fails. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        this.token = token;
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
