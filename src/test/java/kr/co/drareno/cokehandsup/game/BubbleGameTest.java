/*
 * Plays whole bubble-game sessions in BubbleGameActivity. gameInfo fetches the game settings
 * through Client, and launch starts the activity with them. unity makes the engine's
 * SendGameResultToNative calls. The tests then check the enterItem requests the backend records,
 * the dialogs shown and the messages sent to UnityPlayer.messages. Dialog clicks and engine calls
 * are each followed by idling the main looper, since the activity's reactions arrive there.
 */
package kr.co.drareno.cokehandsup.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.lib.AbClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The bubble game (job 7) against the backend stand-in; Unity's calls are made here as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class BubbleGameTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String memSeq;

    @Before
    public void setUp() {
        // AbClient's requests run at once; their answers still arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // entries() filters backend requests by this mem_seq, so each test counts only its own
        // entries.
        memSeq = TestBackend.addMember("bubble", 0);
        Settings.putString(app, "mem_seq", memSeq);
        // UnityPlayer.messages is a static list. Clearing it keeps the assertions to what this
        // test's activity sends.
        UnityPlayer.messages.clear();
    }

    /** pco_android.execBubble(): getGameInfo for "BUBBLE"; MainActivity hands res.errMsg on. */
    private String gameInfo() {
        Client.ReqGetGameInfo req = new Client.ReqGetGameInfo();
        req.eventId = "BUBBLE";
        AbClient.Res[] res = new AbClient.Res[1];
        Client client = new Client(app);
        client.setOnSubmitListener((q, r) -> res[0] = r);
        client.startSubmit(req);
        // Waits until the listener has stored an answer; as the setUp comment notes, the answer
        // still comes through the main looper.
        TestBackend.await(() -> res[0] != null);
        // The game info arrives with err 1 and its settings in errMsg, which is the message the
        // activity is launched with.
        assertEquals(1, res[0].err);
        return res[0].errMsg;
    }

    /** The Intent MainActivity.onSubmit builds for ReqGetGameInfo. */
    private BubbleGameActivity launch(String message) {
        Intent intent = new Intent(app, BubbleGameActivity.class).putExtra("cokehandsup.extra.message", message);
        return Robolectric.buildActivity(BubbleGameActivity.class, intent).setup().get();
    }

    private static void unity(String type, String remainTime, String remainPlay) {
        BubbleGameActivity.SendGameResultToNative(type, remainTime, remainPlay);
        // Idling runs everything the activity posted in response, such as request results and
        // dialogs, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns "" when the latest dialog has been dismissed, so a closed dialog never matches
        // an expected text.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> entries() {
        List<String> types = new ArrayList<>();
        // enter_type tells how each entry was made, ENTER or FORCE.
        for (Map<String, String> p : TestBackend.requests("enterItem"))
            if (memSeq.equals(p.get("mem_seq"))) types.add(p.get("enter_type"));
        return types;
    }

    private static List<String> settingsSent(String type, String score, String time, String plays) {
        // Order matters: game_init sends type, score, time and play count, then
        // setDataEndFromNative(0).
        return Arrays.asList("data_center.setEventTypeFromNative(" + type + ")", "data_center.setEventScoreFromNative(" + score + ")",
                "data_center.setEventTimeFromNative(" + time + ")", "data_center.setPlayCountFromNative(" + plays + ")",
                "data_center.setDataEndFromNative(0)");
    }

    @Test
    public void gameClearEntersAndHandsTheResultUrlBackToMainActivity() {
        BubbleGameActivity game = launch(gameInfo());
        unity("game_init", "", "");
        // With the server's settings the engine gets type 1, score 3000, time 30 and 3 plays.
        assertEquals(settingsSent("1", "3000", "30", "3"), UnityPlayer.messages);

        unity("game_clear", "12", "3");
        // A clear makes exactly one entry, of type ENTER.
        assertEquals(Arrays.asList("ENTER"), entries());
        assertEquals("응모가 완료되었습니다.", dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        // MainActivity's bubbleGameRequestCode branch loads HTTP_DOMAIN + this
        assertTrue(shadowOf(game).getResultIntent().getStringExtra("cokehandsup.extra.url").startsWith("/event/result/"));
    }

    @Test
    public void gameOverEntersByForceAndOffersRestartOrQuit() {
        BubbleGameActivity game = launch(gameInfo());
        unity("game_over", "0", "2");
        // A game over with time "0" enters as FORCE before its dialog is shown.
        assertEquals(Arrays.asList("FORCE"), entries());
        // The remaining play count, 2, is formatted into the message.
        assertEquals(game.getString(R.string.game_time_over_with_remain, 2), dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button restarts the game: restart is the only message sent, and the
        // activity stays open.
        assertEquals(Arrays.asList("data_center.getMessageFromNative(restart)"), UnityPlayer.messages);
        assertFalse(game.isFinishing());

        // quitting with time left asks first; cancelled, it may ask again
        unity("game_quit", "20", "2");
        assertEquals(game.getString(R.string.game_quit_before_finish), dialogText());
        // Cancelling closes the prompt without an entry, so the same quit can prompt again.
        click(DialogInterface.BUTTON_NEGATIVE);
        unity("game_quit", "20", "2");
        assertEquals(game.getString(R.string.game_quit_before_finish), dialogText());
        // a game over under the open prompt enters by force and shows nothing; confirming then only leaves
        unity("game_over", "0", "1");
        assertEquals(Arrays.asList("FORCE", "FORCE"), entries());
        assertEquals(game.getString(R.string.game_quit_before_finish), dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the prompt adds no third entry, because the game over under it has already
        // entered.
        assertEquals(Arrays.asList("FORCE", "FORCE"), entries());
        assertTrue(game.isFinishing());
        // Leaving by quit gives RESULT_CANCELED, so the caller gets no result URL.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
    }

    @Test
    public void aGameQuitAfterARestartIsEnteredByForce() {
        BubbleGameActivity game = launch(gameInfo());
        unity("game_over", "0", "2");
        click(DialogInterface.BUTTON_POSITIVE);
        unity("game_quit", "20", "1");
        click(DialogInterface.BUTTON_POSITIVE);
        // One FORCE comes from the game over and one from the confirmed quit after the restart.
        assertEquals(Arrays.asList("FORCE", "FORCE"), entries());
        assertTrue(game.isFinishing());
    }

    @Test
    public void quitWithNoTimeLeftEntersByForceAndLeaves() {
        BubbleGameActivity game = launch(gameInfo());
        // With "0" time left the quit skips the prompt, enters FORCE and finishes at once.
        unity("game_quit", "0", "3");
        assertEquals(Arrays.asList("FORCE"), entries());
        assertTrue(game.isFinishing());
    }

    @Test
    public void missingSettingsKeepTheDefaults() {
        // Only the type is given, so score 6, time 30 and 3 plays are the activity's defaults.
        launch("{\"type\":2}");
        unity("game_init", "", "");
        assertEquals(settingsSent("2", "6", "30", "3"), UnityPlayer.messages);
    }

    @Test
    public void usedUpPlaysEndTheGame() {
        BubbleGameActivity game = launch(gameInfo());
        // Zero remaining plays pick the plain time-over text instead of the one with a count.
        unity("game_over", "0", "0");
        assertEquals(game.getString(R.string.game_time_over), dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        // Each launch ends in a quit at zero time, adding one FORCE entry, so the member reaches
        // three entries.
        for (int i = 0; i < 2; i++) { // two more games quit with no time left
            launch(gameInfo());
            unity("game_quit", "0", "0");
        }

        // three entries used: the server answers no plays left, and the engine reports game_zero
        game = launch(gameInfo());
        unity("game_init", "", "");
        // Index 3 is the fourth message, setPlayCountFromNative, in settingsSent's order; the
        // server now reports 0 plays.
        assertEquals("data_center.setPlayCountFromNative(0)", UnityPlayer.messages.get(3));
        unity("game_zero", "", "");
        assertEquals(game.getString(R.string.limit_game_one_daily), dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());

        // a clear past the limit is refused with the server's message and no result
        game = launch(gameInfo());
        unity("game_clear", "5", "0");
        // The dialog shows the server's error text unchanged.
        assertEquals("참여 가능 횟수를 모두 사용했습니다.", dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
    }
}
