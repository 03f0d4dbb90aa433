/* Stand-in for Play Games sign-in (a sign-in service not rebuilt here). */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Random;

/** The player id is made once at random and kept; it fails while the player is signed out. */
public class PlayersClient {
    private final Context context;

    PlayersClient(Context context) {
        this.context = context;
    }

    public Task<String> getCurrentPlayerId() {
        if (!PlayGames.signedIn) {
            return Tasks.forException(new IllegalStateException("The player is not signed in."));
        }
        SharedPreferences prefs = context.getSharedPreferences("playgames_standin", Context.MODE_PRIVATE);
        String playerId = prefs.getString("playerId", null);
        if (playerId == null) {
            playerId = String.valueOf(Math.abs(new Random().nextLong()));
            prefs.edit().putString("playerId", playerId).apply();
        }
        return Tasks.forResult(playerId);
    }
}
