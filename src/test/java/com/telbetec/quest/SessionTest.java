/*
 * Covers sign-in and the connected session of QuestActivity: the form and its two keyboards, login
 * against the in-process GameServer, the state poll, the HUD, the menu pointer, movement, the
 * people array and the flags. As the asserted values combine them, flags are bits: 1 menu open, 2
 * session, 4 arena, 8 downed. Server values follow GameServer: players start at x 125, z 125 with
 * 100 hp, and each enemy stands 20 units along z from its area centre.
 */
package com.telbetec.quest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 2 to 7, 17 and 18 against the game server stand-in, then the error paths they rest on. */
public class SessionTest extends OnlineTest {
    private static float x(QuestActivity activity) {
        return (float) Quest.get(activity, "x");
    }

    @Test
    public void loginFormTypesOnBothKeyboardsAndMasksSecrets() {
        QuestActivity activity = Quest.start("", "");
        Quest.choose(activity, "Nome");
        // Choosing the Nome row opens the on-screen keyboard, which draws APAG, MAIÚS and OK one
        // after another.
        assertTrue(Quest.screen(activity).contains("APAG\nMAIÚS\nOK"));
        // Thirty presses on "1" stop at 24; left twice wraps to MAIÚS.
        for (int i = 0; i < 30; i++) activity.input(5);
        for (int button : new int[] {3, 3, 5}) activity.input(button);
        assertTrue(Quest.screen(activity).contains("\nA\n"));
        // APAG deletes one, right to "1", down to "a" typed as "A", then up and left to OK.
        for (int button : new int[] {3, 5, 4, 4, 4, 2, 5, 1, 3, 5}) activity.input(button);
        // Deleting one and then typing A leaves 24 characters, the last one a capital.
        assertEquals("Nome   11111111111111111111111A", Quest.rows(activity).get(1));
        Quest.choose(activity, "Senha");
        Quest.type(activity, "abc");
        activity.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Three letters less one deleted show as two dots and the cursor mark.
        assertTrue(Quest.screen(activity).contains("••▏"));
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Quest.choose(activity, "Convite");
        Quest.type(activity, "x");
        // Button 7 also closes the field and keeps its text.
        activity.input(7);
        assertEquals("Senha   ••", Quest.rows(activity).get(2));
        assertEquals("Convite   •", Quest.rows(activity).get(3));
    }

    @Test
    public void connectLogsInSavesAndPollsAtOnce() {
        QuestActivity activity = Quest.start(url, "goku");
        Quest.login(activity, "senha");
        // Right after login, with no extra await, the session flag is set and a state has already
        // arrived.
        assertEquals(2, activity.flags());
        assertTrue(((JSONObject) Quest.get(activity, "state")).has("areas"));
        // The password and invite fields are emptied once the session starts, while server and
        // name stay.
        assertArrayEquals(new String[] {url, "goku", "", ""}, (String[]) Quest.get(activity, "fields"));
        // getPreferences reads the file named after the activity, the same one Quest.launch
        // writes.
        assertEquals("goku", activity.getPreferences(Context.MODE_PRIVATE).getString("name", ""));
        assertTrue(Quest.screen(activity).contains("Conectado"));
    }

    @Test
    public void refusedServersAndLoginsShowTheirMessage() {
        // A path, plain http to a host outside the local network and port 0 are each refused with
        // their own message, and the form stays with flags 1.
        String[][] cases = {{url + "/jogo", "Use a URL do servidor sem caminho."},
                {"http://example.com", "Use HTTPS para servidor fora da rede local."},
                {"http://127.0.0.1:0", "Porta inválida."}};
        for (String[] refused : cases) {
            QuestActivity activity = Quest.start(refused[0], "goku");
            Quest.login(activity, "senha");
            String screen = Quest.screen(activity);
            assertTrue(refused[0] + screen, screen.contains(refused[1]));
            assertEquals(1, activity.flags());
        }
        // The first login creates goku with the password senha, so a later login with another
        // password gets the server's 401 Senha incorreta.
        Quest.login(Quest.start(url, "goku"), "senha");
        QuestActivity intruder = Quest.start(url, "goku");
        Quest.login(intruder, "errada");
        String refusal = Quest.screen(intruder);
        assertTrue(refusal, refusal.contains("Senha incorreta."));
        assertEquals("Entrar no servidor", Quest.rows(intruder).get(4));
    }

    @Test
    public void pollRespawnsOnDowningOrDriftAndDropsARefusedSession() throws Exception {
        QuestActivity goku = Quest.player(server, "goku"), vegeta = Quest.player(server, "vegeta");
        String token = (String) Quest.get(goku, "token");
        // Moves goku with its own token, as another device would.
        Quest.send(server, token, "{\"action\":\"move\",\"x\":135,\"z\":125}");
        Quest.await(() -> Quest.account(goku).optDouble("x") == 135);
        // Local x stays at 125 although the server says 135, so a drift of 10 is not corrected.
        assertEquals(125, x(goku), 0);
        Quest.send(server, token, "{\"action\":\"move\",\"x\":160,\"z\":125}");
        // A drift of 35 is corrected.
        Quest.await(() -> x(goku) == 160);
        Quest.menu(goku, "Combate e mundo", "PvP OFF");
        Quest.menu(vegeta, "Combate e mundo", "PvP OFF");
        Quest.await(() -> Quest.account(goku).optBoolean("pvp") && Quest.account(vegeta).optBoolean("pvp"));
        Quest.send(server, token, "{\"action\":\"move\",\"x\":170,\"z\":125}");
        Quest.send(server, (String) Quest.get(vegeta, "token"), "{\"action\":\"ultimate\",\"target\":\"goku\"}");
        // Two ultimates deal 120 to goku's 100 hp. The server counts a death, restores 100 hp and
        // downs goku for 30 seconds, still at x 170.
        Quest.send(server, (String) Quest.get(vegeta, "token"), "{\"action\":\"ultimate\",\"target\":\"goku\"}");
        Quest.await(() -> Quest.account(goku).optInt("deaths") == 1);
        assertEquals(170, x(goku), 0);
        // The session and downed bits, 2 and 8, are both set.
        assertEquals(10, goku.flags() & 10);
        // Logging goku in from a new activity gives the account a new token. The old activity's
        // next poll is then refused, and it drops back to the login form.
        Quest.player(server, "goku");
        Quest.await(() -> goku.flags() == 1);
        assertEquals("Entrar no servidor", Quest.rows(goku).get(4));
    }

    @Test
    public void hudShowsStatsPlaceAndStatusAndRedrawsOnlyOnChange() {
        QuestActivity goku = Quest.player(server, "goku");
        String hud = Quest.screen(goku);
        assertTrue(hud, hud.startsWith("HP 100    KI 0    LV 1    FORMA 0\nVale Central · X125 Z125\nConectado"));
        // Nothing changed since the last draw, so screen() gives null.
        assertNull(Quest.screen(goku));
        goku.move(125, 140, 0);
        // Near e4 at x 125, z 145; index 4 modulo 4 is 0, so the server gives it phases, and phase
        // 1 shows at full hp.
        Quest.await(() -> String.valueOf(Quest.screen(goku)).contains("\nGhoster · 100/100 · Fase 1\n"));
        goku.input(8);
        // One ultimate of 60 leaves 40, below 50, so the server marks e4 enraged: phase 2,
        // casting, radius 6.
        Quest.await(() -> String.valueOf(Quest.screen(goku)).contains("\nGhoster · 40/100 · Fase 2 · Saia do círculo!\n"));
    }

    @Test
    public void menuTogglesScrollsAndFollowsThePointer() {
        QuestActivity goku = Quest.player(server, "goku");
        goku.input(7);
        // Menu open with a session: 1 + 2.
        assertEquals(3, goku.flags());
        goku.input(1);
        String menu = Quest.screen(goku);
        // After button 1 the page is scrolled, so Voltar ao jogo is no longer drawn.
        assertTrue(menu, !menu.contains("Voltar ao jogo") && menu.contains("Equipes\nTrocas") && menu.contains("Salvar e sair"));
        // aim takes fractions of a 1024 by 640 surface, so y 0.1 is pixel 64, above the rows.
        assertFalse(goku.aim(0.5f, 0.1f));
        // Points 20 pixels into the third row, with rows 48 pixels apart from y 116; confirming it
        // opens the map page.
        assertTrue(goku.aim(0.5f, (116 + 2 * 48 + 20) / 640f));
        goku.input(5);
        assertTrue(Quest.screen(goku).contains("Voltar\nPlanície · X44 Z44"));
        Quest.menu(goku, "Equipes", "Jogador alvo");
        // Aims at pixel x 167, y 300, on a key of the on-screen keyboard that types b.
        assertTrue(goku.aim((30 + 97 + 40) / 1024f, (234 + 46 + 20) / 640f));
        goku.input(5);
        goku.input(7);
        // The first button 7 closes the field with its text; the second closes the menu.
        assertEquals("Jogador alvo   b", Quest.rows(goku).get(1));
        goku.input(7);
        assertEquals(2, goku.flags());
    }

    @Test
    public void moveGoesAtOnceOneAtATimeAndTakesTheServersCorrection() {
        QuestActivity goku = Quest.start(url, "goku");
        // Without a session the move is refused.
        assertFalse(goku.move(130, 125, 0));
        Quest.login(goku, "senha");
        // The local x changes at once, and a second move is refused while the first is still in
        // flight.
        assertTrue(goku.move(130, 125, 1));
        assertEquals(130, x(goku), 0);
        assertFalse(goku.move(131, 125, 1));
        Quest.await(() -> Quest.account(goku).optDouble("x") == 130 && goku.move(300, 125, 0));
        // The server clamps 300 to 250, and the local position takes that correction.
        Quest.await(() -> x(goku) == 250);
    }

    @Test
    public void peopleListsOtherPlayersThenEnemies() {
        QuestActivity goku = Quest.player(server, "goku"), vegeta = Quest.player(server, "vegeta"), gohan = Quest.player(server, "gohan");
        Quest.menu(gohan, "Combate e mundo", "Ativar médico");
        // 99 values are 11 entries of nine: the two other players, then the nine enemies. The
        // await also waits until gohan's medic change shows in its entry.
        Quest.await(() -> goku.people().length == 99 && goku.people()[12] == 4);
        float[] people = goku.people();
        // Vegeta's entry starts with its position and yaw. Index 6 is the model: 1 for Thor here,
        // and 2 for gohan's Místico at index 15.
        assertArrayEquals(new float[] {125, 125, 0, Math.floorMod("Thor".hashCode(), 4), 0, 0, 1, 0, 0}, java.util.Arrays.copyOf(people, 9), 0);
        assertEquals(2, people[15], 0);
        // Enemies start at index 18, with e0 at x 44, z 64. e1's value at the same place follows
        // e0's by one.
        assertArrayEquals(new float[] {44, 64, 0, Math.floorMod("".hashCode(), 4), 0, 0, 216, 1, 0}, java.util.Arrays.copyOfRange(people, 18, 27), 0);
        assertEquals(217, people[33], 0);
    }

    @Test
    public void flagsTellMenuSessionAndArena() {
        QuestActivity goku = Quest.start(url, "goku");
        assertEquals(1, goku.flags());
        Quest.login(goku, "senha");
        assertEquals(2, goku.flags());
        Quest.menu(goku, "Combate e mundo", "Entrar na arena");
        // Entering the arena adds bit 4, and closing the menu removes bit 1.
        Quest.await(() -> goku.flags() == 7);
        goku.input(7);
        assertEquals(6, goku.flags());
    }
}
