/* Stand-in for Play Games sign-in (a sign-in service not rebuilt here). */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        PlayGames.signedIn = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /** Each request gives a new one-time code; it fails while the player is signed out. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!PlayGames.signedIn) {
            return Tasks.forException(new IllegalStateException("The player is not signed in."));
        }
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
