/*
 * Robolectric tests that drive the bridge's saveActionInfo and savePlayerInfo calls and compare
 * the recorded Analytics.EVENTS. Each event is recorded as its name, a space and its values as
 * JSON. Every test starts the StandInServer, launches MainActivity, gets the bridge and clears the
 * events, so each list holds only that test's events. Teardown clears the login session and stops
 * the server.
 */
package meng52;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrora.android.sdk.service.ServiceManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Analytics;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private StandInServer server;
    private BindingJs bridge;

    @Before
    public void start() throws Exception {
        server = Host.startServer();
        MainActivity activity = Host.launch().get();
        bridge = Host.bridge(activity);
        // Cleared after launch, so events fired during start-up and bridge set-up are not counted.
        Analytics.EVENTS.clear();
    }

    @After
    public void stop() {
        // ServiceManager is a process-wide singleton, so a session left here would make the next
        // test start logged in.
        ServiceManager.getInstance().setUserSession(null);
        server.stop();
    }

    private void action(String json) {
        bridge.callWithBack("saveActionInfo", json);
    }

    private void player(String type, String extra) {
        // The extra text is pasted in raw before the closing brace, so it must begin with a comma,
        // as the coin and power tests pass it.
        bridge.callWithBack("savePlayerInfo", "{\"type\":\"" + type + "\",\"role_id\":\"r1\",\"role_name\":\"Liu\","
                + "\"role_level\":\"12\",\"server_id\":\"s1\",\"server_name\":\"One\"" + extra + "}");
    }

    @Test
    public void loadingStagesAreSentOnceEach() {
        // Six reports, including a repeated "1", must produce exactly three loading_schedule
        // events, stages 1, 3 and 4 in that order. A progress value seen again must not send its
        // stage twice.
        for (String progress : new String[]{"0.1", "0.2", "0.7", "0.8", "1", "1"}) {
            action("{\"type\":\"1\",\"progress\":\"" + progress + "\"}");
        }
        assertEquals(Arrays.asList("custom_loss {\"loading_schedule\":\"1\"}", "custom_loss {\"loading_schedule\":\"3\"}",
                "custom_loss {\"loading_schedule\":\"4\"}"), Analytics.EVENTS);
    }

    @Test
    public void actionsMapToTheirEvents() {
        action("{\"type\":\"2\",\"index\":\"1\"}");
        action("{\"type\":\"3\",\"channel\":\"0\"}");
        action("{\"type\":\"4\",\"index\":\"5\"}");
        // Types that need no extra fields; each must add exactly one event, in the order sent.
        for (String type : new String[]{"5", "9", "12", "100", "110", "111", "301", "302", "303", "304"}) {
            action("{\"type\":\"" + type + "\"}");
        }
        // Text that is not JSON must add no event and must not throw out of the bridge.
        action("not json");
        // Thirteen valid calls give thirteen events. The index field is passed through as the
        // value, so type 4 with index 5 gives player_classup "5", and type 3 with channel 0 gives
        // send_msg_world.
        assertEquals(Arrays.asList("custom_money_change {\"chibi_gacha360\":\"1\"}", "custom_social {\"send_msg_world\":\"1\"}",
                "custom_active {\"player_classup\":\"5\"}", "custom_money_change {\"benefit_superpack\":\"1\"}",
                "custom_loss {\"click_landing\":\"1001\"}", "custom_active {\"get_code\":\"1\"}",
                "custom_money_check {\"recharge_check\":\"1\"}", "custom_active {\"battlearena_enter\":\"1\"}",
                "custom_active {\"dungeon_enter\":\"1\"}", "custom_loss {\"country_selecte\":\"1\"}",
                "custom_loss {\"player_random_name\":\"1\"}", "custom_loss {\"play_name_confirm\":\"1\"}",
                "custom_loss {\"play_gamestart\":\"1\"}"), Analytics.EVENTS);
    }

    @Test
    public void playerEventsAndRoleReports() throws Exception {
        player("0", "");
        player("1", "");
        player("2", "");
        // Player types 0, 1 and 2 give one event each. Type 2 reports the role level, 12, taken
        // from role_level.
        assertEquals(Arrays.asList("custom_loss {\"account_creation\":\"1\"}", "custom_loss {\"story_start\":\"1201\"}",
                "custom_active {\"player_levelup\":\"12\"}"), Analytics.EVENTS);
        // Without a login, no role report may reach the server. The sleep gives any background
        // upload time to arrive before the check.
        Thread.sleep(200);
        assertTrue(server.roles.isEmpty());

        bridge.callWithBack("login", "");
        // Login finishes asynchronously, so waitFor keeps running the main looper until
        // ServiceManager holds a session.
        Host.waitFor(() -> ServiceManager.getInstance().getUserSession() != null);
        String uid = ServiceManager.getInstance().getUserSession().getUserData().getUid();
        // Cleared so the final check sees only what type 1000 produces.
        Analytics.EVENTS.clear();
        player("1000", "");
        // Once logged in, type 1000 leads to two role reports on the server, each carrying the
        // session's uid and the role name, while no analytics event is recorded.
        Host.waitFor(() -> server.roles.size() == 2);
        for (JSONObject role : server.roles) {
            assertEquals(uid, role.getString("uid"));
            assertEquals("Liu", role.getString("roleName"));
        }
        assertTrue(Analytics.EVENTS.isEmpty());
    }

    @Test
    public void coinAndPowerBands() {
        // Coin changes report the size of the difference: 500 to 320 gives goldgot_cost 180, 320
        // to 500 gives goldgot_get 180, and an unchanged 500 gives nothing.
        player("4", ",\"oldCoin\":\"500\",\"newCoin\":\"320\"");
        player("4", ",\"oldCoin\":\"320\",\"newCoin\":\"500\"");
        player("4", ",\"oldCoin\":\"500\",\"newCoin\":\"500\"");
        // Five power reports, the last without role fields, must yield just two band events,
        // cp_120000 and then cp_390000, and nothing more.
        player("7", ",\"power\":\"60000\"");
        player("7", ",\"power\":\"4999\"");
        player("7", ",\"power\":\"390000\"");
        player("7", ",\"power\":\"389999\"");
        bridge.callWithBack("savePlayerInfo", "{\"type\":\"7\",\"power\":\"60000\"}");
        assertEquals(Arrays.asList("custom_money_change {\"goldgot_cost\":\"180\"}", "custom_money_change {\"goldgot_get\":\"180\"}",
                "custom_active {\"cp_120000\":\"1\"}", "custom_active {\"cp_390000\":\"1\"}"), Analytics.EVENTS);
    }
}
