// Stand-in for Firebase Auth: a plain custom-token sign-in, for running the app here.
package com.google.firebase.auth;

public interface AuthResult {
}
