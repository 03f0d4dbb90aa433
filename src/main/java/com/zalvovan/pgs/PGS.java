/*
 * Wraps Play Games sign-in and identity calls and reports each outcome through PGSCompleteListener
 * as a success flag, a message and a result string. getPlayerIdWithAuthCode chains three
 * asynchronous Task steps, each started from the previous step's completion callback. It checks
 * authentication, fetches the current player id, then requests a server auth code for the given
 * web client id, and packs both values into one JSON string. Every branch ends in one listener
 * call: failures go through sendFailCallback, which sends an empty result, with exception text
 * from getMessage.
 */
package com.zalvovan.pgs;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class PGS {
    public interface PGSCompleteListener {
        void onComplete(boolean result, String errorMessage, String resultData);
    }

    // Key
    private final String KEY_PGS_SERVER_AUTH_CODE = "serverAuthCode";
    private final String KEY_PGS_PLAYER_ID = "playerId";

    // Error message.
    private final String ERROR_MESSAGE_SUCCESS = "Success";

    public PGS() {
        // Default constructor.
    }

    /**
     * Returns an empty string for a null exception or a null message, so the concatenated failure
     * texts never end in the word null.
     */
    final String getMessage(Exception exception) {
        if (exception != null) {
            String message = exception.getMessage();
            if (message != null)
                return message;
        }

        return "";
    }

    interface AuthenticateListener {
        void onAuthenticated(boolean isAuthenticated);
    }

    private void isAuthenticated(final Activity activity, final AuthenticateListener listener) {
        PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // The && short-circuits, so getResult is not read on a failed task, where
                // Task.getResult would throw; a failed check counts as not authenticated.
                boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                listener.onAuthenticated(isAuthenticated);
            }
        });
    }

    final void sendFailCallback(PGSCompleteListener listener, String errorMessage) {
        listener.onComplete(false, errorMessage, "");
    }

    public void getPlayerIdWithAuthCode(final Activity activity, String oAuthWebClientId, final PGSCompleteListener listener) {

        if (activity == null) {
            sendFailCallback(listener, "Getting serverSideAccessToken is failed : Activity is null");
            return;
        }

        // An empty client id is rejected before any Play Games call, so no task is started.
        if (oAuthWebClientId.isEmpty()) {
            sendFailCallback(listener, "Getting serverSideAccessToken is failed : oAuthWebClientId is empty");
            return;
        }

        isAuthenticated(activity, new AuthenticateListener() {
            @Override
            public void onAuthenticated(boolean isAuthenticated) {
                if (!isAuthenticated) {
                    sendFailCallback(listener, "Getting serverSideAccessToken is failed : Not authenticated");
                    return;
                }

                PlayGames.getPlayersClient(activity).getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(final Task<String> idTask) {
                        if (idTask.isSuccessful()) {
                            // idTask is read only after the auth code arrives, so both values go
                            // into the JSON together; a failed id lookup never asks for server
                            // access.
                            PlayGames.getGamesSignInClient(activity).requestServerSideAccess(oAuthWebClientId, false)
                                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                        @Override
                                        public void onComplete(Task<String> serverAuthCodeTask) {
                                            if (serverAuthCodeTask.isSuccessful()) {
                                                try {
                                                    // On success resultData is a JSON object with
                                                    // playerId and serverAuthCode keys, and the message
                                                    // is Success.
                                                    String result = new JSONObject()
                                                            .put(KEY_PGS_PLAYER_ID, idTask.getResult())
                                                            .put(KEY_PGS_SERVER_AUTH_CODE, serverAuthCodeTask.getResult())
                                                            .toString();
                                                    listener.onComplete(true, ERROR_MESSAGE_SUCCESS, result);
                                                } catch (JSONException e) {
                                                    sendFailCallback(listener, "Getting serverSideAccessToken is failed : JSONException occurred");
                                                }
                                            } else {
                                                sendFailCallback(listener, "Getting serverSideAccessToken is failed : " + getMessage(serverAuthCodeTask.getException()));
                                            }
                                        }
                                    });
                        } else {
                            sendFailCallback(listener, "Getting playerId is failed : " + getMessage(idTask.getException()));
                        }
                    }
                });
            }
        });
    }

    public void signIn(final Activity activity, final PGSCompleteListener listener) {
        if (activity == null) {
            sendFailCallback(listener, "PGS sign-in failed : Activity is null");
            return;
        }
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // A task can complete successfully yet report the player as not authenticated;
                // that case is reported as a user cancel.
                if (task.getResult().isAuthenticated()) {
                    listener.onComplete(true, ERROR_MESSAGE_SUCCESS, "");
                } else {
                    sendFailCallback(listener, "PGS sign-in failed : User canceled");
                }
            } else {
                sendFailCallback(listener, "PGS sign-in failed : " + getMessage(task.getException()));
            }
        });
    }
}
