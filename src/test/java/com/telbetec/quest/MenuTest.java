/*
 * Drives two or three logged-in QuestActivity instances against one in-process GameServer per
 * test. It checks results in the player snapshot (field player), the polled state, the drawn
 * screen and the menu rows. The helpers go through Quest, which moves the row cursor with button
 * 2, confirms with button 5 and waits on the busy field after each press. The server starts every
 * test empty, so the first player to log in (goku) is admin. Soul ids count up from s1 in login
 * and purchase order, which the expected heroes below rely on.
 */
package com.telbetec.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

/** Jobs 8 to 15: the combat buttons and every menu page, against the game server stand-in. */
public class MenuTest extends OnlineTest {
    /**
     * Idles the looper once so that queued tones are recorded, then counts every tone played so
     * far in the test; the count is cumulative.
     */
    private static int tones() {
        Quest.await(() -> true);
        return ShadowToneGenerator.getPlayedTones().size();
    }

    private static JSONObject state(QuestActivity activity) {
        return (JSONObject) Quest.get(activity, "state");
    }

    /**
     * Fails at once if the activity refuses the move. It then waits until both the server snapshot
     * and the local x and z fields show the target.
     */
    private static void walk(QuestActivity activity, float x, float z) {
        assertTrue(activity.move(x, z, 0));
        // A poll that raced the move may put the local position back until the next poll.
        Quest.await(() -> Quest.account(activity).optDouble("x") == x && Quest.account(activity).optDouble("z") == z
                && (float) Quest.get(activity, "x") == x && (float) Quest.get(activity, "z") == z);
    }

    /** Waits for a row that starts with the text, then confirms it. */
    private static void pick(QuestActivity activity, String start) {
        // Rows follow the polled state, so a row created by another player's action can take a few
        // polls to appear.
        Quest.await(() -> Quest.rows(activity).stream().anyMatch(row -> row.startsWith(start)));
        Quest.choose(activity, start);
    }

    private static String souls(QuestActivity activity) {
        JSONArray souls = Quest.account(activity).optJSONArray("souls");
        StringBuilder heroes = new StringBuilder();
        // Joins hero names in list order, so a soul received in a trade shows at the end, as in
        // "Fighter Guardião".
        for (int i = 0; i < souls.length(); i++) heroes.append(souls.optJSONObject(i).optString("hero")).append(' ');
        return heroes.toString().trim();
    }

    @Test
    public void combatButtonsHitNearestTargetsTrainChargeAndRescue() {
        QuestActivity goku = Quest.player(server, "goku"), vegeta = Quest.player(server, "vegeta");
        walk(goku, 125, 141);
        // At x 125, z 141 the player is four units from enemy e4 at x 125, z 145. The server's
        // hit, skill and ultimate take 10, 25 and 60, so e4 falls from 100 to 5.
        for (int button : new int[] {5, 6, 8, 9}) Quest.press(goku, button);
        Quest.await(() -> state(goku).optJSONArray("enemies").optJSONObject(4).optInt("hp") == 5);
        walk(goku, 130, 121);
        Quest.press(goku, 5);
        // Energy 20 is one charge of 20, and level 2 is one training from level 1.
        assertEquals(20, Quest.account(goku).optInt("energy"));
        assertEquals(2, Quest.account(goku).optInt("level"));
        // Five presses so far give five tones.
        assertEquals(5, tones());
        for (QuestActivity each : new QuestActivity[] {goku, vegeta}) {
            Quest.menu(each, "Combate e mundo", "PvP OFF", "Entrar na arena");
            each.input(7);
        }
        // people() starts with vegeta's entry, whose first value is x; 200 means the server has
        // placed vegeta in the arena.
        Quest.await(() -> goku.people()[0] == 200);
        Quest.press(goku, 8);
        // Two ultimates take 120 from vegeta's 100 hp, so the server downs vegeta for 30 seconds,
        // which sets bit 8 of its flags.
        Quest.press(goku, 8);
        Quest.await(() -> (vegeta.flags() & 8) != 0);
        Quest.menu(goku, "Combate e mundo", "Ativar médico");
        goku.input(7);
        Quest.await(() -> goku.people()[5] == 1);
        // Button 10 sends the rescue, which the server allows only from a medic; it clears
        // vegeta's downed time.
        Quest.press(goku, 10);
        Quest.await(() -> (vegeta.flags() & 8) == 0);
        // The count rises by three, for the two 8 presses and the 10 press, so the menu
        // confirmations in between play no tone.
        assertEquals(8, tones());
    }

    @Test
    public void combatPageTrainsChargesTransformsAndSwitchesModes() {
        QuestActivity goku = Quest.player(server, "goku");
        // Starting from level 1, energy 0 and 40 gems, this path does one training and one charge
        // of 20. It also does two transforms, turns PvP and medic on and takes an admin fragment
        // of 5 gems, which gives the values below.
        Quest.menu(goku, "Combate e mundo", "Treinar", "Carregar Ki", "Transformar", "Transformar", "PvP OFF", "Ativar médico",
                "Fragmento ADM");
        JSONObject account = Quest.account(goku);
        assertEquals("2 20 2 true true 45", account.optInt("level") + " " + account.optInt("energy") + " " + account.optInt("form")
                + " " + account.optBoolean("pvp") + " " + account.optBoolean("medic") + " " + account.optInt("gems"));
        Quest.choose(goku, "Voltar à forma base");
        assertEquals(0, Quest.account(goku).optInt("form"));
        Quest.choose(goku, "Entrar na arena");
        // The arena puts the player at x 200, z 50, and leaving it puts the player at x 125, z
        // 125. Flags 7 are menu, session and arena.
        assertEquals(200, (float) Quest.get(goku, "x"), 0);
        assertEquals(7, goku.flags());
        Quest.choose(goku, "Sair da arena");
        assertEquals(125, (float) Quest.get(goku, "z"), 0);
        Quest.choose(goku, "Resgatar jogador");
        assertTrue(Quest.screen(goku).contains("Sem alvo no alcance."));
        // The mine is at x 75, z 225 and pays 50 within 10 units, so coins go from 1000 to 1050.
        walk(goku, 75, 225);
        Quest.choose(goku, "Minerar");
        assertEquals(1050, Quest.account(goku).optInt("coins"));
    }

    @Test
    public void soulsPageBuysFusesTheSelectedAndEquips() {
        QuestActivity goku = Quest.player(server, "goku");
        // Starts from 1000 coins and 40 gems. The plain cube costs 500 and adds s2 Thor at rarity
        // 0. The special cube costs 20 gems and adds s3 Místico at rarity 2. The two ○ rows select
        // both for fusion.
        Quest.menu(goku, "Almas, fusão e cubos", "Cubo ·", "Cubo especial", "○ Thor", "○ Místico");
        List<String> rows = Quest.rows(goku);
        assertTrue(rows.toString(), rows.contains("Fundir 2 selecionadas") && rows.contains("✓ Thor Lv 1 · raridade 0"));
        Quest.choose(goku, "Fundir");
        // Fusion removes both and appends s4 Guardião at rarity max(0, 2) + 1 = 3, after the
        // equipped Fighter, which was not selected.
        assertEquals("Fighter Guardião", souls(goku));
        assertTrue(Quest.rows(goku).contains("Fundir 0 selecionadas"));
        Quest.choose(goku, "Equipar Guardião Lv 1 · raridade 3");
        // Equipping makes s4 active. Coins 500 and gems 20 show that fusion and equipping cost
        // nothing.
        assertEquals("s4", Quest.account(goku).optString("active"));
        assertEquals("500 20", Quest.account(goku).optInt("coins") + " " + Quest.account(goku).optInt("gems"));
    }

    @Test
    public void teamsPageCreatesInvitesAcceptsAndLeaves() {
        QuestActivity goku = Quest.player(server, "goku"), vegeta = Quest.player(server, "vegeta"), gohan = Quest.player(server, "gohan");
        Quest.menu(goku, "Equipes", "Criar equipe");
        Quest.menu(vegeta, "Equipes");
        pick(vegeta, "Pedir entrada em goku");
        pick(goku, "Aceitar vegeta");
        Quest.choose(goku, "Jogador alvo");
        Quest.enter(goku, "gohan");
        Quest.choose(goku, "Convidar jogador");
        Quest.menu(gohan, "Equipes");
        pick(gohan, "Aceitar convite de goku");
        Quest.choose(vegeta, "Sair da equipe");
        // Reads goku's polled state, so the await covers the delay before vegeta's leave shows up.
        // The team is t1 because it is the first team or trade the server creates in this test.
        Quest.await(() -> String.valueOf(state(goku).optJSONObject("teams").optJSONObject("t1")).contains("\"members\":[\"goku\",\"gohan\"]"));
    }

    @Test
    public void tradesPageOffersConfirmsAndCancels() {
        QuestActivity goku = Quest.player(server, "goku"), vegeta = Quest.player(server, "vegeta");
        // Each buys one cube, so goku gets s3 Místico and vegeta s4 Guardião, beside their
        // starting Fighter and Thor.
        Quest.menu(goku, "Almas, fusão e cubos", "Cubo ·");
        Quest.menu(vegeta, "Almas, fusão e cubos", "Cubo ·");
        Quest.menu(goku, "Trocas", "Jogador alvo");
        Quest.enter(goku, "vegeta");
        Quest.choose(goku, "Iniciar troca");
        pick(goku, "Oferecer Místico para goku / vegeta");
        // The equipped Fighter is never offered.
        assertFalse(Quest.rows(goku).toString().contains("Oferecer Fighter"));
        Quest.menu(vegeta, "Trocas");
        // Vegeta's fourth row shows goku's offer and an empty side for its own.
        Quest.await(() -> Quest.rows(vegeta).contains("Cancelar goku / vegeta") && Quest.rows(vegeta).get(3).contains("Místico / —"));
        // A new offer raises the trade's rev and clears both confirmations, so both players
        // confirm after it.
        Quest.choose(vegeta, "Oferecer Guardião");
        pick(goku, "Confirmar goku / vegeta · Místico / Guardião");
        pick(vegeta, "Confirmar goku / vegeta · Místico / Guardião");
        Quest.await(() -> souls(goku).equals("Fighter Guardião"));
        // The confirmed trade swaps the two souls: each player loses its offer and has the other's
        // appended.
        assertEquals("Thor Místico", souls(vegeta));
        Quest.choose(goku, "Iniciar troca");
        pick(goku, "Cancelar goku / vegeta");
        // A second trade is started and cancelled; goku's polled state then lists no trades.
        Quest.await(() -> state(goku).optJSONArray("trades").length() == 0);
    }

    @Test
    public void mapPageSetsTheWaypointAndClosesTheMenu() {
        QuestActivity goku = Quest.player(server, "goku");
        Quest.menu(goku, "Mapa");
        // Ten rows: Voltar and the nine areas.
        assertEquals(10, Quest.rows(goku).size());
        Quest.choose(goku, "Geleira · X206 Z206");
        assertEquals(2, goku.flags());
        // Choosing an area closes the menu (flags 2, session only), and the HUD's area line gains
        // the waypoint. The player is still at x 125, z 125, in Vale Central.
        assertTrue(Quest.screen(goku).contains("\nVale Central · Geleira X206 Z206 · X125 Z125\n"));
    }

    @Test
    public void adminPageCyclesAppliesAndEndsATrialForAdminsOnly() {
        QuestActivity goku = Quest.player(server, "goku"), vegeta = Quest.player(server, "vegeta");
        Quest.menu(vegeta);
        // Only the first account to log in is admin, so vegeta's top page has no Teste ADM row.
        assertFalse(Quest.rows(vegeta).toString().contains("Teste ADM"));
        // Each confirm cycles one field. The level row's step reads +10, then -1, then +1, so the
        // level goes 1, 11, 10, 11.
        Quest.menu(goku, "Teste ADM", "Tipo", "Classe", "Raridade", "Nível · 1  (+10)", "Nível · 11  (-1)", "Nível · 10  (+1)");
        assertEquals("[Voltar, Tipo · Thor, Classe · Arcane, Raridade · Raro, Nível · 11  (+1)]", Quest.rows(goku).subList(0, 5).toString());
        Quest.choose(goku, "Aplicar");
        // While a trial level is set, the server reports it as effective_level. Ending the trial
        // falls back to the real level 1.
        Quest.await(() -> state(goku).optInt("effective_level") == 11);
        Quest.choose(goku, "Encerrar");
        Quest.await(() -> state(goku).optInt("effective_level") == 1);
    }

    @Test
    public void hubMutesClaimsRestsAndSaves() {
        QuestActivity goku = Quest.player(server, "goku");
        Quest.menu(goku, "Silenciar som", "Voltar ao jogo");
        // Button 9 charges, so energy goes to 20, but while muted it plays no tone.
        Quest.press(goku, 9);
        assertEquals(20, Quest.account(goku).optInt("energy"));
        assertEquals(0, tones());
        Quest.menu(goku, "Ativar som", "Voltar ao jogo");
        Quest.press(goku, 9);
        assertEquals(1, tones());
        // Resting ends the session (flags 1, menu only) and allows one claim of 100 coins at the
        // next login.
        Quest.menu(goku, "Descansar e sair");
        assertEquals(1, goku.flags());
        // The second screen() call gives null because nothing changed since the first one drew the
        // login form.
        assertTrue(Quest.screen(goku).contains("Entrar no servidor\n") && Quest.screen(goku) == null);
        Quest.login(goku, "senha");
        Quest.menu(goku, "Resgatar descanso", "Salvar e sair");
        // 1000 coins plus the 100 claimed after resting.
        assertEquals(1100, Quest.account(goku).optInt("coins"));
        assertTrue(Quest.screen(goku).contains("Progresso salvo."));
        // Saving and leaving ends the session again, so row 4 is the login button.
        assertEquals("Entrar no servidor", Quest.rows(goku).get(4));
    }

    @Test
    public void staleTradesAndEmptyHitsShowTheirMessage() throws Exception {
        QuestActivity goku = Quest.player(server, "goku"), vegeta = Quest.player(server, "vegeta");
        walk(goku, 110, 110);
        // The hit from x 110, z 110 finds no target, and the screen says so.
        Quest.press(goku, 5);
        assertTrue(Quest.screen(goku).contains("Sem alvo no alcance."));
        Quest.menu(vegeta, "Almas, fusão e cubos", "Cubo ·");
        Quest.menu(goku, "Trocas", "Jogador alvo");
        Quest.enter(goku, "vegeta");
        Quest.choose(goku, "Iniciar troca");
        Quest.menu(vegeta, "Trocas");
        Quest.await(() -> Quest.rows(goku).contains("Cancelar goku / vegeta"));
        // The task below occupies goku's net worker and waits on hold, so commands from goku queue
        // behind it. started makes sure the task is running before vegeta acts.
        CountDownLatch started = new CountDownLatch(1), hold = new CountDownLatch(1);
        ((Executor) Quest.get(goku, "net")).execute(() -> {
            started.countDown();
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        started.await();
        pick(vegeta, "Oferecer Místico");
        // Sends the cancel with input rather than choose, because choose waits for busy to clear,
        // which cannot happen while the worker is held.
        Quest.select(goku, "Cancelar goku / vegeta");
        goku.input(5);
        // By now vegeta's offer has raised the trade's rev. The test expects the released cancel
        // to carry the earlier rev, so the server answers 409 with the message below.
        hold.countDown();
        Quest.await(() -> !(boolean) Quest.get(goku, "busy"));
        String screen = Quest.screen(goku);
        assertTrue(screen, screen.contains("A troca mudou; confira de novo."));
    }
}
