/* Stand-in for Play Games sign-in (a sign-in service not rebuilt here). */
package com.google.android.gms.games;

import android.app.Activity;

/** The player is signed out until signIn(); the state is kept for the process. */
public final class PlayGames {
    static volatile boolean signedIn = false;

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity.getApplicationContext());
    }
}
