package com.telbetec.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Drives QuestActivity as the renderer would, and reads what it shows. */
final class Quest {
    private Quest() { }

    /** Starts the activity with a saved server and name, as a returning player would have. */
    static ActivityController<QuestActivity> launch(String server, String name) {
        RuntimeEnvironment.getApplication().getSharedPreferences("QuestActivity", Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("name", name).commit();
        return Robolectric.buildActivity(QuestActivity.class).setup();
    }

    static QuestActivity start(String server, String name) {
        return launch(server, name).get();
    }

    /** Types the password on a hardware keyboard and confirms "Entrar no servidor". */
    static void login(QuestActivity activity, String password) {
        choose(activity, "Senha");
        enter(activity, password);
        choose(activity, "Entrar no servidor");
    }

    /** Logs in and waits for the first state. */
    static QuestActivity player(GameServer server, String name) {
        QuestActivity activity = start("http://127.0.0.1:" + server.port(), name);
        login(activity, "senha");
        await(() -> ((JSONObject) get(activity, "state")).has("areas"));
        return activity;
    }

    /** Opens the menu when it is closed, goes back to its first page, then confirms each row in turn. */
    static void menu(QuestActivity activity, String... path) {
        if ((activity.flags() & 1) == 0) activity.input(7);
        if (rows(activity).get(0).equals("Voltar")) choose(activity, "Voltar");
        for (String row : path) choose(activity, row);
    }

    /** Sends one action as the given session, the way another device of the same player would. */
    static void send(GameServer server, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/action").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setDoOutput(true);
        try (OutputStream output = c.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Types on the hardware keyboard into the open field and closes it with Enter. */
    static void enter(QuestActivity activity, String text) {
        type(activity, text);
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void type(QuestActivity activity, String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            if (event.getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(event.getKeyCode()))
                activity.onKeyDown(event.getKeyCode(), event);
    }

    /** Moves the cursor to the first row that starts with the text, and confirms it. */
    static void choose(QuestActivity activity, String start) {
        select(activity, start);
        press(activity, 5);
    }

    /** Moves the cursor with button 2 to the first row that starts with the text. */
    static void select(QuestActivity activity, String start) {
        List<String> rows = rows(activity);
        int index = -1;
        for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i).startsWith(start)) index = i;
        assertTrue(start + " in " + rows, index >= 0);
        for (int i = 0; i < rows.size() && (int) get(activity, "row") != index; i++) activity.input(2);
        assertEquals(start, index, (int) get(activity, "row"));
    }

    /** Presses a button and waits for the command it starts, if any. */
    static void press(QuestActivity activity, int button) {
        activity.input(button);
        await(() -> !(boolean) get(activity, "busy"));
    }

    /** The player snapshot that the activity holds. */
    static JSONObject account(QuestActivity activity) {
        return (JSONObject) get(activity, "player");
    }

    /** The menu rows as the activity lists them. */
    static List<String> rows(QuestActivity activity) {
        List<String> names = new ArrayList<>();
        try {
            Method items = QuestActivity.class.getDeclaredMethod("items");
            items.setAccessible(true);
            synchronized (activity) {
                for (Object item : (List<?>) items.invoke(activity)) {
                    Method name = item.getClass().getDeclaredMethod("name");
                    name.setAccessible(true);
                    names.add((String) name.invoke(item));
                }
            }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        return names;
    }

    /** The texts that ui() draws, one a line, or null when it draws nothing new. */
    static String screen(QuestActivity activity) {
        ShadowLegacyCanvas canvas = Shadow.extract(get(activity, "canvas"));
        canvas.resetCanvasHistory();
        if (activity.ui() == null) return null;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) text.append(canvas.getDrawnTextEvent(i).text).append('\n');
        return text.toString();
    }

    static Object get(QuestActivity activity, String name) {
        try {
            Field field = QuestActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
