package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nornero.plugin.bukkit.BukkitServer.next;
import static com.nornero.plugin.bukkit.BukkitServer.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The block, claim, region, combat and staff mode hooks on one server with the CoreProtect,
 * GriefPrevention, WorldGuard, CombatLogX and StaffMode stand-ins: what those plugins fire reaches
 * the dashboard.
 */
class EventHooksIT {

    private static final String DENIED = "/api/v1/plugin/claim-denied";

    private static RecordingDashboard dashboard;
    private static HostProcess host;

    @BeforeAll
    static void start() throws Exception {
        dashboard = new RecordingDashboard();
        var dir = BukkitServer.folder("CoreProtect", "GriefPrevention", "WorldGuard", "CombatLogX", "StaffMode");
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard));
        host = BukkitServer.start(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.close();
        dashboard.close();
    }

    private static void assertHas(String body, String... parts) {
        for (String part : parts) assertTrue(body.contains(part), part + " not in " + body);
    }

    /** Makes an online player and returns its UUID. */
    private static String join(String name) {
        host.send("join " + name);
        return uuid(name);
    }

    /** Makes the player's claim and returns its id. */
    private static String claim(String owner, String corners) throws InterruptedException {
        host.send("gp create " + owner + " " + corners);
        return host.await(owner + " created claim").replaceAll(".*claim (\\d+) .*", "$1");
    }

    @Test
    void blockBreaksAndPlacesReachBlockEventButCancelledOnesDoNot() throws Exception {
        host.await("[NorneRo] CoreProtect real-time block-change hook registered.");
        String ann = join("Ann");
        String bo = join("Bo");
        host.send("gp create Ann 100 100 110 110");
        host.send("break Ann stone 105 64 106");
        host.send("place Bo tnt 105 64 106");
        host.send("place Bo dirt 200 64 201");
        assertHas(next(dashboard, "/api/v1/plugin/block-event", ann), "\"event_type\":\"plugin.block_break\"",
                "\"action\":\"break\"", "\"player_username\":\"Ann\"", "\"material\":\"STONE\"", "\"world\":\"world\"",
                "\"x\":105", "\"y\":64", "\"z\":106", "\"timestamp\":");
        // Bo's TNT in Ann's claim was cancelled by GriefPrevention: the next of Bo's is the dirt.
        assertHas(next(dashboard, "/api/v1/plugin/block-event", bo), "\"event_type\":\"plugin.block_place\"",
                "\"material\":\"DIRT\"");
    }

    @Test
    void claimChangesReachClaimEventAndOnlyDenialsReachClaimDenied() throws Exception {
        host.await("[NorneRo] GriefPrevention claim event listeners registered.");
        String cy = join("Cy");
        String di = join("Di");
        String id = claim("Cy", "2 3 10 12");
        host.send("gp resize Cy " + id + " -5 -6 20 20");
        host.send("break Cy stone 1 64 1");
        host.send("break Di stone 1 64 1");
        host.send("gp delete Cy " + id);
        String owned = "\"claim_owner_uuid\":\"" + cy + "\"";
        String claim = "\"claim_id\":\"" + id + "\"";
        assertHas(next(dashboard, "/api/v1/plugin/claim-event", owned), "\"event_type\":\"plugin.claim_create\"",
                "\"action\":\"create\"", claim, "\"claim_world\":\"world\"", "\"claim_x\":2", "\"claim_z\":3", "\"player_username\":\"Cy\"");
        assertHas(next(dashboard, "/api/v1/plugin/claim-event", owned), "\"action\":\"resize\"", claim,
                "\"claim_x\":-5", "\"claim_y\":0", "\"claim_z\":-6");
        // Cy's own break was allowed and sent nothing: the first denial in the claim is Di's.
        assertHas(next(dashboard, DENIED, claim), "\"event_type\":\"plugin.claim_denied\"", "\"player_uuid\":\"" + di + "\"",
                "\"denial_reason\":\"You don\\u0027t have permission to break blocks in claim " + id + ".\"", owned, claim);
        assertHas(next(dashboard, "/api/v1/plugin/claim-event", owned), "\"action\":\"delete\"", claim);
    }

    @Test
    void aPlayersDenialsAreSentAtMostOnceASecond() throws Exception {
        String eve = join("Eve");
        String fay = join("Fay");
        join("Gus");
        String claim = "\"claim_id\":\"" + claim("Gus", "300 300 310 310") + "\"";
        host.send("break Eve stone 301 64 301");
        host.send("place Eve dirt 301 64 301");
        host.send("break Fay stone 301 64 301");
        assertHas(next(dashboard, DENIED, claim), eve, "break blocks");
        assertHas(next(dashboard, DENIED, claim), fay);
        Thread.sleep(1100);
        host.send("place Eve dirt 301 64 301");
        assertHas(next(dashboard, DENIED, claim), eve, "to build");
    }

    @Test
    void enteringAndLeavingARegionReachRegionEvent() throws Exception {
        host.await("[NorneRo] WorldGuard region event listeners registered.");
        String hal = join("Hal");
        host.send("rg enter Hal spawn");
        host.send("rg leave Hal spawn");
        assertHas(next(dashboard, "/api/v1/plugin/region-event", hal), "\"event_type\":\"plugin.region_enter\"",
                "\"action\":\"enter\"", "\"player_username\":\"Hal\"", "\"region_id\":\"spawn\"", "\"world\":\"world\"");
        assertHas(next(dashboard, "/api/v1/plugin/region-event", hal), "\"event_type\":\"plugin.region_leave\"",
                "\"action\":\"leave\"", "\"region_id\":\"spawn\"");
    }

    @Test
    void tagUntagAndPunishReachCombatEvent() throws Exception {
        host.await("[NorneRo] CombatLogX event listeners registered.");
        String ike = join("Ike");
        String jan = join("Jan");
        host.send("combatlogx tag Ike Jan");
        host.send("combatlogx untag Ike");
        host.send("combatlogx tag Ike Jan");
        host.send("quit Ike");
        assertHas(next(dashboard, "/api/v1/plugin/combat-event", ike), "\"event_type\":\"plugin.combat_tag\"",
                "\"player_username\":\"Ike\"", "\"enemy_uuid\":\"" + jan + "\"", "\"enemy_name\":\"Jan\"");
        assertHas(next(dashboard, "/api/v1/plugin/combat-event", ike), "\"action\":\"untag\"");
        assertHas(next(dashboard, "/api/v1/plugin/combat-event", ike), "\"action\":\"tag\"");
        assertHas(next(dashboard, "/api/v1/plugin/combat-event", ike), "\"event_type\":\"plugin.combat_punish\"",
                "\"action\":\"punish\"", "\"punishment_reason\":\"QUIT\"");
    }

    @Test
    void staffModeAndFreezeReachStaffModeEventWithTheirSourcePlugin() throws Exception {
        host.await("[NorneRo] StaffMode event listeners registered.");
        String kim = join("Kim");
        String lou = join("Lou");
        host.send("staffmode Kim");
        host.send("freeze Kim Lou");
        host.send("staffmode Kim");
        String source = "\"source_plugin\":\"StaffMode\"";
        assertHas(next(dashboard, "/api/v1/plugin/staffmode-event", kim), "\"event_type\":\"plugin.staffmode_enter\"",
                "\"action\":\"enter\"", source, "\"player_username\":\"Kim\"");
        assertHas(next(dashboard, "/api/v1/plugin/staffmode-event", kim), "\"action\":\"freeze\"", source,
                "\"target_uuid\":\"" + lou + "\"", "\"target_username\":\"Lou\"");
        assertHas(next(dashboard, "/api/v1/plugin/staffmode-event", kim), "\"action\":\"exit\"", source);
    }
}
