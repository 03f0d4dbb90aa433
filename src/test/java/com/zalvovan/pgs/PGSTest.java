/*
 * Drives PGS sign-in and the player-id-with-auth-code call under Robolectric, recording each
 * listener answer as "result|message|data" and taking answers one at a time. Before sign-in, each
 * call must fail with a message that names its cause: not authenticated, an empty client id, or a
 * null activity. After sign-in, two calls must return the same non-empty player id with different
 * server auth codes, and no stray answer may remain.
 */
package com.zalvovan.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PGSTest {

    /**
     * Answers in arrival order; each answer call takes exactly one, and the test ends by checking
     * none is left.
     */
    private final List<String> answers = new ArrayList<>();

    private String answer(boolean success) {
        // Runs queued main-looper tasks first, so answers posted there arrive before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        String answer = answers.remove(0);
        // Uses the answer itself as the assertion message, so a wrong outcome shows what came
        // back.
        assertEquals(answer, success, answer.startsWith("true"));
        return answer;
    }

    @Test
    public void signInThenPlayerIdWithServerAuthCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PGS pgs = new PGS();
        PGS.PGSCompleteListener listener = (result, message, data) -> answers.add(result + "|" + message + "|" + data);

        pgs.getPlayerIdWithAuthCode(activity, "client-id", listener);
        assertEquals("false|Getting serverSideAccessToken is failed : Not authenticated|", answer(false));
        pgs.getPlayerIdWithAuthCode(activity, "", listener);
        assertEquals("false|Getting serverSideAccessToken is failed : oAuthWebClientId is empty|", answer(false));
        pgs.getPlayerIdWithAuthCode(null, "client-id", listener);
        assertEquals("false|Getting serverSideAccessToken is failed : Activity is null|", answer(false));

        pgs.signIn(activity, listener);
        assertEquals("true|Success|", answer(true));

        pgs.getPlayerIdWithAuthCode(activity, "client-id", listener);
        // The limit of 3 keeps any '|' inside the JSON data within the third part.
        JSONObject first = new JSONObject(answer(true).split("\\|", 3)[2]);
        pgs.getPlayerIdWithAuthCode(activity, "client-id", listener);
        JSONObject second = new JSONObject(answer(true).split("\\|", 3)[2]);
        assertFalse(first.getString("playerId").isEmpty());
        assertEquals(first.getString("playerId"), second.getString("playerId"));
        assertNotEquals(first.getString("serverAuthCode"), second.getString("serverAuthCode"));
        assertTrue(answers.isEmpty());
    }
}
