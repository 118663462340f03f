/*
 * Runs a VR game client: the activity starts native rendering on its own thread and exposes public
 * entry points that nothing in this class calls (ui, terrain, people, flags, move, aim, input,
 * failure). A single scheduled network thread sends JSON over HTTP to the game server. Login sets
 * a bearer token, and then a fixed-delay poll keeps replacing the state and player snapshots.
 * Actions go through command, where a busy flag lets only one run at a time. Menu, keyboard and
 * cursor state are changed under the activity's monitor, and ui redraws a 1024×640 overlay bitmap
 * only when a text signature of its visible content changes.
 */
package com.telbetec.quest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuestActivity extends Activity {
    /**
     * On-screen keyboard characters, laid out ten per row. keyCount adds three special keys after
     * these (delete, shift, OK), so a key index equal to KEYS.length() or above means a special
     * key, not a character.
     */
    private static final String KEYS = "1234567890abcdefghijklmnopqrstuvwxyz.-_: /@!#$%&*+=?~[]()";
    /**
     * Labels for the login form, in the same order as the fields array: server URL, name, password
     * and invite code. Indexes 2 and 3 are always shown masked.
     */
    private static final String[] FIELDS = {"Servidor", "Nome", "Senha", "Convite"};

    /**
     * One selectable menu row: the text drawn for it and the action run when it is confirmed.
     * items() rebuilds these on every call, so the lambdas capture their values at build time.
     */
    private static final class Item {
        private final String name;
        private final Runnable choose;

        Item(String name, Runnable choose) {
            this.name = name;
            this.choose = choose;
        }

        Runnable choose() {
            return choose;
        }

        String name() {
            return name;
        }
    }

    /**
     * Values typed into the login form, indexed like FIELDS. Index 4 is not stored here; edit == 4
     * means the separate target string.
     */
    private final String[] fields = {"", "", "", ""};
    /**
     * Single-threaded, so polls, logins, moves and commands never overlap, and a poll always sees
     * the token and origin set by an earlier task.
     */
    private final ScheduledThreadPoolExecutor net = new ScheduledThreadPoolExecutor(1);
    /**
     * Loads terrain images on a worker of its own, so slow image decoding never delays network
     * requests.
     */
    private final ExecutorService art = Executors.newSingleThreadExecutor();
    private volatile Bitmap[] districtArt;
    /**
     * Hand-off between terrain calls and the loader: districtRequested is the most recent district
     * asked for, and districtReady names the district whose layers are in districtArt.
     */
    private volatile int districtRequested = -1;
    private volatile int districtReady = -1;
    /**
     * busy stops a second login or command while one is in flight. closed is set first in
     * onDestroy so that queued work and UI lambdas stop early.
     */
    private volatile boolean closed, busy, muted;
    private ToneGenerator tones;
    /**
     * edit is the index of the field being typed into, or -1 when no keyboard is open. key is the
     * highlighted keyboard cell, the trial values are the admin test-character choices, and
     * waypoint indexes the areas array, with -1 meaning none.
     */
    private int page, row, scroll, edit = -1, key, trialType, trialClass, trialRarity, trialLevel = 1, waypoint = -1;
    /**
     * Bumped on every cursor or menu change, so the ui signature differs even when the item texts
     * stay the same.
     */
    private long uiRevision;
    private boolean upper, menu = true;
    /**
     * Set while a move request is in flight, so at most one position update is ever queued.
     */
    private final AtomicBoolean moving = new AtomicBoolean();
    private volatile String token = "";
    private URI origin;
    /**
     * Whole snapshots taken from server responses. They are replaced, never changed in place, so
     * readers on other threads see either the old object or the new one.
     */
    private volatile JSONObject state = new JSONObject(), player = new JSONObject();
    /**
     * Local position on the ground plane. move sets it at once, and it is overwritten only when
     * the server's position differs enough to force a reset.
     */
    private volatile float x = 125, z = 125;
    private volatile String status = "Configure o servidor Go para entrar.";
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * target is the player name typed for team and trade actions. painted is the last ui signature
     * that was drawn.
     */
    private String target = "", painted = "";

    /**
     * Overlay surface in pixel units. aim maps normalized coordinates onto this same 1024×640
     * space, so the layout constants there must match the ones in ui.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(1024, 640, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static { System.loadLibrary("dhx"); }
    private native void prepareVr();
    private native void runVr(AssetManager assets);
    private native void pauseVr(boolean paused);
    private native void stopVr();
    private native void spawn(float x, float z, float yaw, boolean fluid);

    @Override
    public void onCreate(Bundle saved) {
        // Restores the last server and name, and shows a loading text until rendering takes over.
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fields[0] = getPreferences(MODE_PRIVATE).getString("server", "");
        fields[1] = getPreferences(MODE_PRIVATE).getString("name", "");
        TextView loading = new TextView(this);
        loading.setText("Dragon Heroes X VR · iniciando OpenXR");
        setContentView(loading);
        try {
            // The tone generator may fail to be created. tones then stays null and play does
            // nothing.
            tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 25);
        } catch (RuntimeException ignored) {
            tones = null;
        }
        prepareVr();
        // runVr runs on a thread of its own, passing the activity's assets, while the UI thread
        // returns right away.
        new Thread(() -> runVr(getAssets()), "OpenXR").start();
        // Lets cancelled scheduled tasks leave the queue. The poll first runs after 200 ms and
        // then 450 ms after each run ends, so slow responses stretch the interval rather than pile
        // up.
        net.setRemoveOnCancelPolicy(true);
        net.scheduleWithFixedDelay(this::poll, 200, 450, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onResume() {
        super.onResume();
        pauseVr(false);
    }

    @Override
    public void onPause() {
        pauseVr(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Set before anything is shut down, so that tasks still running and UI callbacks see it
        // and skip their work.
        closed = true;
        stopVr();
        // shutdownNow interrupts running requests and drops queued ones. Later submits are
        // rejected, and submit and terrain swallow that rejection.
        net.shutdownNow();
        art.shutdownNow();
        if (tones != null) { tones.release(); tones = null; }
        super.onDestroy();
    }

    private void play(String action) {
        // Maps a completed action name to a short beep. Actions with no entry, such as logout or
        // fusion, play nothing.
        if (muted || closed) return;
        int tone;
        switch (action) {
            case "hit" -> tone = ToneGenerator.TONE_PROP_BEEP;
            case "train" -> tone = ToneGenerator.TONE_PROP_BEEP;
            case "charge" -> tone = ToneGenerator.TONE_PROP_BEEP2;
            case "skill" -> tone = ToneGenerator.TONE_PROP_ACK;
            case "ultimate" -> tone = ToneGenerator.TONE_PROP_ACK;
            case "rescue" -> tone = ToneGenerator.TONE_PROP_BEEP2;
            case "transform" -> tone = ToneGenerator.TONE_PROP_ACK;
            case "mine" -> tone = ToneGenerator.TONE_PROP_BEEP2;
            default -> { return; }
        }
        // O tom é tocado na thread de UI.
        runOnUiThread(() -> { if (tones != null && !muted && !closed) tones.startTone(tone, 120); });
    }

    /**
     * Replaces the content view with the error text and shows a dialog whose only button finishes
     * the activity. It is posted to the UI thread, so any thread may call it.
     */
    public void failure(String message) {
        runOnUiThread(() -> {
            if (closed) return;
            TextView error = new TextView(this);
            error.setText("Dragon Heroes X VR\n" + message);
            setContentView(error);
            new AlertDialog.Builder(this).setTitle("Dragon Heroes X VR").setMessage(message)
                    .setPositiveButton("Fechar", (d, w) -> finish()).show();
        });
    }

    /**
     * Builds a JSON object from alternating key and value arguments. Keys must be Strings and the
     * count must be even, or the cast or index fails. For example, ("id", "a1", "rev", 3) gives
     * {"id":"a1","rev":3}.
     */
    private JSONObject payload(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return object;
    }

    private static URI validate(String value) throws Exception {
        URI uri = new URI(value.trim());
        String host = uri.getHost(), scheme = uri.getScheme(), path = uri.getRawPath();
        if (host == null || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || path != null && !path.isEmpty() && !path.equals("/")
                || !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
            throw new IOException("Use a URL do servidor sem caminho.");
        boolean local = host.equals("localhost") || host.equals("127.0.0.1")
                || host.matches("(10\\.\\d+|192\\.168|172\\.(1[6-9]|2[0-9]|3[01]))\\.\\d+\\.\\d+");
        if ("http".equalsIgnoreCase(scheme) && !local)
            throw new IOException("Use HTTPS para servidor fora da rede local.");
        // getPort is -1 when no port is given, so only an explicit port of 0 or above 65535 is
        // rejected.
        if (uri.getPort() == 0 || uri.getPort() > 65535) throw new IOException("Porta inválida.");
        return uri;
    }

    /**
     * Sends one request to /api/<route> on the validated origin. With a body it POSTs the JSON,
     * and without one it GETs. It returns the parsed object and throws IOException for redirects,
     * error statuses or oversized bodies.
     */
    private JSONObject api(String route, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) origin.resolve("/api/" + route).toURL().openConnection();
        try {
        c.setConnectTimeout(4500);
        c.setReadTimeout(4500);
        // Redirects are not followed. A 3xx reply becomes an error asking for the final URL, so
        // the bearer token is never sent on to another host.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream stream = c.getOutputStream()) { stream.write(bytes); }
        }
        int code = c.getResponseCode();
        if (code >= 300 && code < 400) throw new IOException("Use a URL final do servidor.");
        // Error statuses still carry a JSON body, read from the error stream, so the server's
        // "error" text can be shown to the user.
        InputStream input = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (input == null) throw new IOException("Servidor respondeu HTTP " + code);
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Limita o tamanho da resposta mantida em memória.
                if (output.size() + count > 2_000_000) throw new IOException("Resposta muito grande.");
                output.write(buffer, 0, count);
            }
            JSONObject response = new JSONObject(output.toString("UTF-8"));
            // A 401 on any route but login drops the session. poll and move then stop at once, and
            // flags reports the logged-out state.
            if (code == 401 && !route.equals("login")) token = "";
            if (code >= 400) throw new IOException(response.optString("error", "HTTP " + code));
            return response;
        }
        } finally { c.disconnect(); }
    }

    /**
     * Queues work on the network thread unless the activity is closed. After shutdown the
     * rejection is silently ignored.
     */
    private void submit(Runnable action) {
        if (!closed) try {
            net.execute(action);
        } catch (RejectedExecutionException ignored) {
            // O executor já foi encerrado.
        }
    }

    /**
     * Copies the form values under the lock and sets busy before queuing, so a second confirm
     * while connecting does nothing.
     */
    private synchronized void login() {
        if (busy) return;
        String server = fields[0], name = fields[1], password = fields[2], code = fields[3];
        status = "Conectando…";
        busy = true;
        submit(() -> {
            try {
                // origin is set before api is called, because api resolves routes against it.
                origin = validate(server);
                JSONObject result = api("login", payload("name", name, "password", password, "code", code));
                JSONObject account = result.getJSONObject("player");
                String nextToken = result.getString("token");
                // The account position is applied before the token is set, so a poll cannot run
                // with the new token and still compare against the old player.
                reset(account, true);
                synchronized (this) {
                    // On success, password and invite are cleared, the menu resets to page 0, and
                    // the menu stays open only if a field editor is open.
                    fields[2] = fields[3] = "";
                    scroll = 0;
                    row = 0;
                    page = 0;
                    menu = edit >= 0;
                    token = nextToken;
                    status = "Conectado · Y abre o menu";
                }
                // Saves the server URL and the name as the server spelled it, falling back to what
                // was typed.
                getPreferences(MODE_PRIVATE).edit()
                        .putString("server", server)
                        .putString("name", account.optString("name", name)).apply();
                // Runs one poll straight away on this same network thread, so state fills in
                // without waiting for the next scheduled run.
                poll();
            } catch (Exception e) {
                status = message(e);
            } finally {
                busy = false;
            }
        });
    }

    /**
     * Turns common network failures into short user messages. Otherwise it uses the exception's
     * own message, or a generic one when that is null.
     */
    private static String message(Exception e) {
        if (e instanceof SocketTimeoutException) return "Tempo de conexão esgotado.";
        if (e instanceof UnknownHostException) return "Endereço do servidor não encontrado.";
        if (e instanceof SSLException) return "Falha na conexão HTTPS.";
        if (e instanceof ConnectException) return "Servidor inacessível.";
        if (e instanceof JSONException) return "Resposta incompatível com o servidor Dragon Heroes X.";
        return e.getMessage() == null ? "Falha de conexão." : e.getMessage();
    }

    /**
     * Takes the position from the account, defaulting to 125 on each axis, and stores the account.
     * It then passes position, yaw and the boolean to spawn.
     */
    private void reset(JSONObject account, boolean teleport) {
        x = (float) account.optDouble("x", 125);
        z = (float) account.optDouble("z", 125);
        player = account;
        spawn(x, z, (float) account.optDouble("yaw", 0), teleport);
    }

    /**
     * Called on the network thread, both by the schedule and after login. It does nothing without
     * a token, and any failure only updates status.
     */
    private void poll() {
        if (token.isEmpty() || closed) return;
        try {
            JSONObject response = api("state", null);
            JSONObject account = response.getJSONObject("player");
            // A forced respawn happens when the downed time or death count changes, or when the
            // server position is more than 18 units from the local one. For example, local
            // (100,100) against server (110,116) is about 18.9 apart, so it resets.
            boolean changed = player.optLong("downed_until") != account.optLong("downed_until")
                    || player.optInt("deaths") != account.optInt("deaths")
                    || Math.hypot(account.optDouble("x", x) - x, account.optDouble("z", z) - z) > 18;
            if (changed) reset(account, false);
            player = account;
            state = response;
        } catch (Exception e) {
            status = message(e);
        }
    }

    /**
     * Moves the local position at once and sends it in the background. It returns false without a
     * token or while a previous move is still in flight, so the caller can try again later.
     */
    public boolean move(float nextX, float nextZ, float yaw) {
        if (token.isEmpty() || !moving.compareAndSet(false, true)) return false;
        x = nextX; z = nextZ;
        submit(() -> {
            try {
                if (!token.isEmpty()) {
                    JSONObject account = api("action", payload("action", "move", "x", nextX, "z", nextZ, "yaw", yaw)).getJSONObject("player");
                    // If the server's position ends up more than 0.5 units from the requested
                    // point, the local position is corrected through reset. Otherwise only the
                    // player snapshot is updated.
                    if (Math.hypot(account.optDouble("x", nextX) - nextX, account.optDouble("z", nextZ) - nextZ) > .5)
                        reset(account, false);
                    else player = account;
                }
            } catch (Exception e) {
                status = message(e);
            } finally {
                moving.set(false);
            }
        });
        return true;
    }

    /**
     * Sends one "action" request with the given key and value pairs plus the action name. It is
     * ignored without a token or while another command or login is busy, and a success plays the
     * action's tone.
     */
    private void command(String action, Object... values) {
        if (token.isEmpty() || busy) return;
        JSONObject data = payload(values);
        try { data.put("action", action); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        busy = true;
        submit(() -> {
            try {
                JSONObject account = api("action", data).getJSONObject("player");
                player = account;
                status = "Ação concluída";
                play(action);
                // Entering or leaving the arena moves the player on the server, so the returned
                // position is applied at once.
                if (action.equals("arena")) reset(account, false);
                // rest and logout both end the session on the server. The token and state are
                // cleared, and the menu returns to the login form.
                if (action.equals("logout") || action.equals("rest")) {
                    synchronized (this) {
                        token = "";
                        state = new JSONObject();
                        scroll = 0;
                        row = 0;
                        page = 0;
                        menu = true;
                        selected.clear();
                    }
                    status = action.equals("rest") ? "Descanso iniciado." : "Progresso salvo.";
                }
                if (action.equals("fusion")) {
                    synchronized (this) { selected.clear(); }
                }
            } catch (Exception e) {
                status = message(e);
            } finally {
                busy = false;
            }
        });
    }

    /**
     * The caller must keep polling. The first call for a district starts a background load and
     * returns null. A later call after the load returns the three layers exactly once, and calls
     * after that return null until a different district is asked for.
     */
    public Bitmap[] terrain(int district) {
        // Entrega o terreno pronto uma única vez.
        if (districtReady == district && districtArt != null) {
            Bitmap[] ready = districtArt;
            districtArt = null;
            return ready;
        }
        if (district == districtRequested || closed) return null;
        districtRequested = district;
        try { art.execute(() -> {
            // Skips the work when a different district was requested while this task waited in the
            // queue.
            if (districtRequested != district) return;
            Bitmap[] loaded = new Bitmap[3];
            // Reads terrain/<district>_<i>.png for i from 0 to 2. A layer that fails to open is
            // logged and left null in the array.
            for (int i = 0; i < 3; i++) try (InputStream input = getAssets().open("terrain/" + district + "_" + i + ".png")) {
                // Carrega as camadas com metade da resolução.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                loaded[i] = BitmapFactory.decodeStream(input, null, options);
            } catch (IOException error) { Log.w("TelbeTec", "Falha ao abrir terreno", error); }
            // Descarta o resultado se outro distrito foi pedido nesse meio tempo.
            if (districtRequested == district) { districtArt = loaded; districtReady = district; }
        }); } catch (RejectedExecutionException ignored) { }
        return null;
    }

    /**
     * Returns the named array from the latest state, or an empty array so callers can loop without
     * null checks.
     */
    private JSONArray list(String name) {
        JSONArray values = state.optJSONArray(name);
        return values == null ? new JSONArray() : values;
    }

    /**
     * Finds the closest enemy within radius. The radius shrinks to each match's distance, so the
     * last one kept is the nearest, and on a tie the later entry wins. It returns null when no
     * enemy is close enough.
     */
    private JSONObject nearestEnemy(double radius) {
        JSONArray enemies = list("enemies");
        JSONObject best = null;
        for (int i = 0; i < enemies.length(); i++) {
            JSONObject enemy = enemies.optJSONObject(i);
            if (enemy == null) continue;
            double distance = Math.hypot(enemy.optDouble("x") - x, enemy.optDouble("z") - z);
            if (distance <= radius) { radius = distance; best = enemy; }
        }
        return best;
    }

    /**
     * Builds the HUD location line. Inside the arena only "Arena" is shown. An enemy within 13
     * units shows its name, HP, phase and casting warning. Otherwise the area under the player is
     * shown, plus the waypoint if one is chosen.
     */
    private String location() {
        if (player.optBoolean("arena")) return "Arena";
        JSONObject enemy = nearestEnemy(13);
        if (enemy != null) {
            String[] names = {"Ghoster", "Ghost", "Imp", "Mini Imp"};
            int kind = enemy.optInt("kind");
            // kind is clamped to 0–3 so that unknown kinds still index the names array.
            return names[Math.max(0, Math.min(3, kind))] + " · " + enemy.optInt("hp") + "/" + enemy.optInt("max_hp")
                    + (kind == 0 ? " · Fase " + enemy.optInt("phase") : "")
                    + (enemy.optBoolean("casting") ? " · Saia do círculo!" : "");
        }
        JSONArray areas = list("areas");
        // Splits the ground into a 3×3 grid at 87.5 and 162.5 and looks up the area as
        // row*3+column. For example, x=100 and z=200 give column 1 and row 2, so area 7.
        int column = x < 87.5 ? 0 : x < 162.5 ? 1 : 2;
        int row = z < 87.5 ? 0 : z < 162.5 ? 1 : 2;
        JSONObject area = areas.optJSONObject(row * 3 + column);
        // With waypoint at -1, optJSONObject returns null and no destination is added.
        JSONObject destination = areas.optJSONObject(waypoint);
        String label = area == null ? "Dragon City" : area.optString("name");
        if (destination != null) label += " · " + destination.optString("name") + " X" + destination.optInt("x") + " Z" + destination.optInt("z");
        return label + " · X" + (int) x + " Z" + (int) z;
    }

    /**
     * Other players from the latest state, or an empty array.
     */
    private JSONArray others() {
        JSONArray values = state.optJSONArray("others");
        return values == null ? new JSONArray() : values;
    }

    /**
     * Returns the name of the closest other player within radius, or "" when there is none. With
     * wounded set, only players whose downed time in seconds is still in the future count.
     */
    private String nearest(double radius, boolean wounded) {
        JSONArray players = others();
        String name = "";
        for (int i = 0; i < players.length(); i++) {
            JSONObject other = players.optJSONObject(i);
            if (other == null || wounded && other.optLong("downed_until") <= System.currentTimeMillis() / 1000) continue;
            double distance = Math.hypot(other.optDouble("x") - x, other.optDouble("z") - z);
            if (distance <= radius) { radius = distance; name = other.optString("name"); }
        }
        return name;
    }

    /**
     * Picks a target for an attack. Outside the arena, and when not rescuing, enemies come first.
     * Otherwise the nearest player is chosen (a downed one when rescuing). A plain hit with no
     * target within 4 units of (130,121) becomes a train command instead.
     */
    private void attack(String action, double radius, boolean rescue) {
        if (!rescue && !player.optBoolean("arena")) {
            JSONObject enemy = nearestEnemy(radius);
            if (enemy != null) { command(action, "id", enemy.optString("id")); return; }
        }
        String target = nearest(radius, rescue);
        if (target.isEmpty()) {
            if (action.equals("hit") && !rescue && Math.hypot(x - 130, z - 121) < 4) command("train");
            else status = "Sem alvo no alcance.";
            return;
        }
        command(action, "target", target);
    }

    /**
     * Packs client state into bits for the renderer. Bit 1 means the overlay menu is shown, bit 2
     * logged in, bit 4 in arena and bit 8 downed. Logged out always gives just 1. For example,
     * logged in, menu closed and in the arena gives 2|4 = 6.
     */
    public synchronized int flags() {
        if (token.isEmpty()) return 1;
        int value = 2 | (menu ? 1 : 0) | (player.optBoolean("arena") ? 4 : 0);
        if (player.optLong("downed_until") > System.currentTimeMillis() / 1000) value |= 8;
        return value;
    }

    /**
     * Flattens up to 20 other players and then up to 28 enemies into 9 floats each: x, z, yaw,
     * look, form, downed, model, phase and casting radius. Null entries leave their nine slots at
     * zero.
     */
    public float[] people() {
        JSONArray players = others(), enemies = list("enemies");
        int companions = Math.min(20, players.length()), hostiles = Math.min(28, enemies.length());
        int count = companions + hostiles;
        float[] values = new float[count * 9];
        for (int i = 0; i < count; i++) {
            boolean hostile = i >= companions;
            JSONObject body = hostile ? enemies.optJSONObject(i - companions) : players.optJSONObject(i);
            if (body == null) continue;
            int offset = i * 9;
            values[offset] = (float) body.optDouble("x", 125);
            values[offset + 1] = (float) body.optDouble("z", 125);
            values[offset + 2] = (float) body.optDouble("yaw", 0);
            // Medics use look 4, and other heroes use their name's hash mod 4. floorMod keeps the
            // result in 0–3 even for negative hashes.
            values[offset + 3] = body.optBoolean("medic") ? 4 : Math.floorMod(body.optString("hero").hashCode(), 4);
            values[offset + 4] = body.optInt("form");
            values[offset + 5] = body.optLong("downed_until") > System.currentTimeMillis() / 1000 ? 1 : 0;
            // Inimigos usam IDs de modelo a partir de 216.
            values[offset + 6] = hostile ? 216 + body.optInt("kind") : body.optInt("model", -1);
            values[offset + 7] = body.optInt("phase");
            values[offset + 8] = body.optBoolean("casting") ? (float) body.optDouble("radius") : 0;
        }
        return values;
    }

    /**
     * Builds a string of bullet characters of the given length, used to mask secret fields.
     */
    private static String dots(int count) {
        char[] value = new char[count];
        Arrays.fill(value, '•');
        return new String(value);
    }

    private void add(List<Item> items, String label, String action, Object... details) { items.add(new Item(label, () -> command(action, details))); }
    /**
     * Changing page puts the cursor and scroll back at the top.
     */
    private void page(int next) { page = next; scroll = row = 0; }
    /**
     * Opens the keyboard on a field, with the cursor on the first key and shift off.
     */
    private void edit(int field) { edit = field; key = 0; upper = false; }
    /**
     * Reads or writes the field being edited. Index 4 maps to target, and the others map into
     * fields, so edit must not be -1 when these are called.
     */
    private String value() { return edit == 4 ? target : fields[edit]; }
    private void value(String next) { if (edit == 4) target = next; else fields[edit] = next; }

    /**
     * Builds the current menu rows. Logged out, these are the four form fields plus the connect
     * button. Logged in, page 0 is the hub and pages 1–6 hold combat, souls, teams, trades, map
     * and admin testing, each headed by a back row.
     */
    private List<Item> items() {
        List<Item> items = new ArrayList<>();
        if (token.isEmpty()) {
            for (int i = 0; i < FIELDS.length; i++) {
                String display = i < 2 ? fields[i] : dots(fields[i].length());
                int field = i;
                items.add(new Item(FIELDS[i] + "   " + display, () -> edit(field)));
            }
            items.add(new Item(busy ? "Conectando…" : "Entrar no servidor", this::login));
            return items;
        }
        if (page != 0) items.add(new Item("Voltar", () -> page(0)));
        switch (page) {
            case 0 -> {
                items.add(new Item("Voltar ao jogo", () -> menu = false));
                items.add(new Item("Combate e mundo", () -> page(1)));
                items.add(new Item("Almas, fusão e cubos", () -> page(2)));
                items.add(new Item("Equipes", () -> page(3)));
                items.add(new Item("Trocas", () -> page(4)));
                items.add(new Item("Mapa · 9 áreas de farming", () -> page(5)));
                // The test page is listed only for players flagged admin or owner.
                if (player.optBoolean("admin") || player.optBoolean("owner")) items.add(new Item("Teste ADM · Personagem e nível", () -> page(6)));
                items.add(new Item(muted ? "Ativar som" : "Silenciar som", () -> muted = !muted));
                add(items, "Resgatar descanso", "claim_rest");
                add(items, "Descansar e sair", "rest");
                add(items, "Salvar e sair", "logout");
            }
            case 1 -> {
                add(items, "Treinar", "train");
                add(items, "Carregar Ki", "charge");
                add(items, "Transformar", "transform", "value", true);
                add(items, "Voltar à forma base", "transform", "value", false);
                add(items, "PvP " + (player.optBoolean("pvp") ? "ON" : "OFF"), "pvp", "value", !player.optBoolean("pvp"));
                add(items, player.optBoolean("arena") ? "Sair da arena" : "Entrar na arena", "arena", "value", !player.optBoolean("arena"));
                add(items, player.optBoolean("medic") ? "Desativar médico" : "Ativar médico", "medic", "value", !player.optBoolean("medic"));
                items.add(new Item("Resgatar jogador", () -> attack("rescue", 4, true)));
                add(items, "Minerar · X75 Z225", "mine");
                if (player.optBoolean("admin")) add(items, "Fragmento ADM", "fragment");
            }
            case 2 -> {
                add(items, "Cubo · 500 moedas", "cube");
                add(items, "Cubo especial · 20 gemas", "gem_cube");
                // The selected set is copied into the JSON array when the row is confirmed, and it
                // is cleared after a fusion succeeds.
                items.add(new Item("Fundir " + selected.size() + " selecionadas", () -> command("fusion", "ids", new JSONArray(selected))));
                JSONArray souls = player.optJSONArray("souls");
                if (souls != null) for (int i = 0; i < souls.length(); i++) {
                    JSONObject soul = souls.optJSONObject(i);
                    if (soul == null) continue;
                    String identifier = soul.optString("id");
                    String label = soul.optString("hero") + " Lv " + soul.optInt("level") + " · raridade " + soul.optInt("rarity");
                    if (!identifier.equals(player.optString("active"))) add(items, "Equipar " + label, "equip", "id", identifier);
                    // Toggles selection: add returns false when the id is already present, and
                    // then the id is removed instead.
                    items.add(new Item((selected.contains(identifier) ? "✓ " : "○ ") + label, () -> {
                        if (!selected.add(identifier)) selected.remove(identifier);
                    }));
                }
            }
            case 3 -> {
                items.add(new Item("Jogador alvo   " + target, () -> edit(4)));
                add(items, "Criar equipe", "team_create");
                add(items, "Convidar jogador", "team_invite", "target", target);
                add(items, "Aceitar pedido", "team_accept", "target", target);
                add(items, "Sair da equipe", "team_leave");
                JSONObject teams = state.optJSONObject("teams");
                if (teams != null) for (Iterator<String> keys = teams.keys(); keys.hasNext();) {
                    String identifier = keys.next();
                    JSONObject team = teams.optJSONObject(identifier);
                    if (team == null) continue;
                    String leader = team.optString("leader"), playerName = player.optString("name");
                    JSONArray invites = team.optJSONArray("invites"), requests = team.optJSONArray("requests");
                    boolean invited = false;
                    // The player counts as invited if their name appears anywhere in the team's
                    // invite list. The row then offers to join instead of sending a request.
                    if (invites != null) for (int i = 0; i < invites.length(); i++) invited |= playerName.equals(invites.optString(i));
                    add(items, (invited ? "Aceitar convite de " : "Pedir entrada em ") + leader,
                            invited ? "team_join" : "team_request", "id", identifier);
                    // Only the team leader gets a row to accept each pending join request.
                    if (playerName.equals(leader) && requests != null) for (int i = 0; i < requests.length(); i++)
                        add(items, "Aceitar " + requests.optString(i), "team_accept", "target", requests.optString(i));
                }
            }
            case 4 -> {
                items.add(new Item("Jogador alvo   " + target, () -> edit(4)));
                add(items, "Iniciar troca", "trade_create", "target", target);
                JSONArray trades = state.optJSONArray("trades");
                if (trades != null) for (int i = 0; i < trades.length(); i++) {
                    JSONObject trade = trades.optJSONObject(i);
                    if (trade == null) continue;
                    String identifier = trade.optString("id"), players = trade.optString("a") + " / " + trade.optString("b");
                    // Every trade action sends the revision seen here, so the server can tell
                    // which version of the trade the player acted on.
                    int revision = trade.optInt("rev");
                    JSONObject offerA = trade.optJSONObject("detail_a"), offerB = trade.optJSONObject("detail_b");
                    add(items, "Confirmar " + players + " · " + (offerA == null ? "—" : offerA.optString("hero"))
                            + " / " + (offerB == null ? "—" : offerB.optString("hero")), "trade_confirm", "target", identifier, "rev", revision);
                    add(items, "Cancelar " + players, "trade_cancel", "target", identifier, "rev", revision);
                    JSONArray souls = player.optJSONArray("souls");
                    if (souls != null) for (int j = 0; j < souls.length(); j++) {
                        JSONObject soul = souls.optJSONObject(j);
                        // The active soul is never offered for trade.
                        if (soul != null && !soul.optString("id").equals(player.optString("active")))
                            add(items, "Oferecer " + soul.optString("hero") + " para " + players, "trade_offer", "target", identifier, "id", soul.optString("id"), "rev", revision);
                    }
                }
            }
            case 5 -> {
                JSONArray areas = list("areas");
                for (int i = 0; i < areas.length(); i++) {
                    JSONObject area = areas.optJSONObject(i);
                    if (area == null) continue;
                    int selectedWaypoint = i;
                    // Choosing an area sets it as the waypoint shown in the HUD and closes the
                    // menu.
                    items.add(new Item(area.optString("name") + " · X" + area.optInt("x") + " Z" + area.optInt("z"), () -> { waypoint = selectedWaypoint; menu = false; }));
                }
            }
            case 6 -> {
                String[] types = {"Fighter", "Thor", "Místico", "Guardião", "Ninja", "Tecnomante", "Fera", "Corredor", "Vanguarda"};
                String[] classes = {"Phantom", "Arcane", "Titan", "ADM"};
                String[] rarities = {"Comum", "Raro", "Épico", "Lendário", "Mítico", "Ultimate"};
                items.add(new Item("Tipo · " + types[trialType], () -> trialType = (trialType + 1) % types.length));
                items.add(new Item("Classe · " + classes[trialClass], () -> trialClass = (trialClass + 1) % classes.length));
                items.add(new Item("Raridade · " + rarities[trialRarity], () -> trialRarity = (trialRarity + 1) % rarities.length));
                // The +1 row wraps from 50 back to 1, while +10 stops at 50 and -1 stops at 1.
                items.add(new Item("Nível · " + trialLevel + "  (+1)", () -> trialLevel = trialLevel % 50 + 1));
                items.add(new Item("Nível · " + trialLevel + "  (+10)", () -> trialLevel = Math.min(50, trialLevel + 10)));
                items.add(new Item("Nível · " + trialLevel + "  (-1)", () -> trialLevel = Math.max(1, trialLevel - 1)));
                // Packs type, class and rarity into the rev value as type*24 + class*6 + rarity.
                // For example, type 2, class 1 and rarity 3 give 48+6+3 = 57.
                items.add(new Item("Aplicar personagem de teste", () -> command("trial", "value", true, "rev", trialType * 24 + trialClass * 6 + trialRarity, "level", trialLevel)));
                add(items, "Encerrar teste", "trial", "value", false);
            }
        }
        return items;
    }

    private int keyCount() { return KEYS.length() + 3; }

    /**
     * Runs the highlighted keyboard key. The three keys after the characters delete the last
     * character, toggle shift and close the keyboard. A character is added only while the value is
     * under 24 characters for name or target, or 220 for the others.
     */
    private void acceptKey() {
        if (key == KEYS.length()) { if (!value().isEmpty()) value(value().substring(0, value().length() - 1)); }
        else if (key == KEYS.length() + 1) upper = !upper;
        else if (key == KEYS.length() + 2) edit = -1;
        else if (value().length() < ((edit == 1 || edit == 4) ? 24 : 220)) {
            char character = KEYS.charAt(key);
            value(value() + (upper ? Character.toUpperCase(character) : character));
        }
    }

    /**
     * Moves the cursor to whatever lies under a normalized pointer position on the overlay. It
     * returns true only when that position is on a key or a visible menu row, and a change bumps
     * uiRevision so the next ui call redraws.
     */
    public synchronized boolean aim(float u, float v) {
        if ((flags() & 1) == 0 || u < 0 || v < 0 || u >= 1 || v >= 1) return false;
        float px = u * 1024, py = v * 640;
        if (edit >= 0) {
            if (px < 30 || py < 234) return false;
            // Keys sit on a 97×46 pixel grid starting at (30,234), with 88×40 faces. For example,
            // px=204.8 and py=300 give column 1 and row 1, so index 11. The remainder checks
            // reject the gaps between keys.
            int column = (int) (px - 30) / 97, index = (int) (py - 234) / 46 * 10 + column;
            if (column >= 10 || index >= keyCount() || (px - 30) % 97 > 88 || (py - 234) % 46 > 40) return false;
            if (key != index) { key = index; uiRevision++; }
            return true;
        }
        if (px < 24 || px > 1000 || py < 116 || py >= 500) return false;
        List<Item> items = items();
        // Rows are 48 pixels tall from y=116, and 8 are visible, so the valid band ends at 500.
        // Adding scroll turns the on-screen row into an item index.
        int index = scroll + (int) (py - 116) / 48;
        if (index >= items.size()) return false;
        if (row != index) { row = index; uiRevision++; }
        return true;
    }

    /**
     * Handles controller buttons. Button 7 closes the keyboard or toggles the menu. With the
     * overlay shown, buttons 1–4 move the cursor and 5 confirms. Without it, 5, 6, 8, 9 and 10
     * trigger hit, skill, ultimate, charge and rescue.
     */
    public synchronized void input(int button) {
        int flags = flags();
        if (button == 7) {
            if (edit >= 0) edit = -1;
            else if ((flags & 2) != 0) menu = !menu;
            else menu = true; // Sem sessão, o menu de login permanece aberto.
            uiRevision++;
            return;
        }
        if ((flags & 1) != 0) {
            if (edit >= 0) {
                // Up and down move by 10 keys, one keyboard row. floorMod and % wrap the cursor
                // around all keyCount cells.
                if (button == 1) key = Math.floorMod(key - 10, keyCount());
                if (button == 2) key = (key + 10) % keyCount();
                if (button == 3) key = Math.floorMod(key - 1, keyCount());
                if (button == 4) key = (key + 1) % keyCount();
                if (button == 5) acceptKey();
            } else {
                List<Item> items = items();
                if (button == 1) row = Math.floorMod(row - 1, items.size());
                if (button == 2) row = (row + 1) % items.size();
                if (button == 1 || button == 2) {
                    // Keeps the selected row inside the 8-row window by sliding scroll just far
                    // enough.
                    if (row < scroll) scroll = row;
                    if (row >= scroll + 8) scroll = row - 7;
                }
                if (button == 5) items.get(Math.min(row, items.size() - 1)).choose().run();
            }
            uiRevision++;
        } else {
            if (button == 5) attack("hit", 5, false);
            if (button == 6) attack("skill", 8, false);
            if (button == 8) attack("ultimate", 12, false);
            if (button == 9) command("charge");
            if (button == 10 && player.optBoolean("medic")) attack("rescue", 4, true);
        }
    }

    @Override
    public synchronized boolean onKeyDown(int code, KeyEvent event) {
        if (edit >= 0) {
            if (code == KeyEvent.KEYCODE_ENTER) edit = -1;
            else if (code == KeyEvent.KEYCODE_DEL && !value().isEmpty()) value(value().substring(0, value().length() - 1));
            else if (event.getUnicodeChar() >= 32 && value().length() < 220) value(value() + (char) event.getUnicodeChar());
            else return super.onKeyDown(code, event);
            uiRevision++;
            return true;
        }
        return super.onKeyDown(code, event);
    }

    private void rect(float left, float top, float right, float bottom, int color) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, 12, 12, paint);
    }

    /**
     * Draws text cut to fit width pixels. When breakText stops early, two more characters are
     * dropped to make room for the ellipsis.
     */
    private void string(String value, float x, float y, int size, int color, int width) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        int count = paint.breakText(value, true, width, null);
        if (count < value.length()) value = value.substring(0, Math.max(0, count - 2)) + "…";
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Returns the redrawn overlay, or null when the signature of visible content matches the last
     * one drawn, in which case the previous bitmap is still current. The same bitmap object is
     * always returned, so callers must use it before the next call.
     */
    public synchronized Bitmap ui() {
        int flags = flags();
        List<Item> items = (flags & 1) != 0 ? items() : Collections.emptyList();
        // Só repinta quando o conteúdo visível muda.
        String location = location();
        // The signature joins everything the overlay shows, including location, flags, cursor
        // revision, status, item names and the HUD numbers. Any change in it triggers a full
        // repaint.
        String signature = location + "|" + flags + "|" + uiRevision + "|" + status + "|" + items.stream().map(Item::name).collect(Collectors.toList())
                + "|" + player.optInt("hp") + "|" + player.optInt("energy") + "|"
                + player.optInt("coins") + "|" + player.optInt("gems") + "|" + player.optInt("form") + "|" + state.optInt("effective_level");
        if (signature.equals(painted)) return null;
        painted = signature;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // With the menu hidden, only a 146-pixel HUD strip is drawn at the top, and the rest of
        // the bitmap stays transparent.
        if ((flags & 1) == 0) {
            rect(0, 0, 1024, 146, 0xE6182032);
            string("HP " + player.optInt("hp") + "    KI " + player.optInt("energy") + "    LV " + state.optInt("effective_level") + "    FORMA " + player.optInt("form"), 25, 45, 35, 0xFFF5F7FF, 970);
            string(location, 25, 86, 26, 0xFF7DE5CE, 970);
            string(status, 25, 117, 22, 0xFFABBBD8, 970);
            string("Y menu  ·  A especial  ·  B ultimate  ·  X Ki  ·  gatilho golpe", 25, 140, 18, 0xFFABBBD8, 970);
            return bitmap;
        }
        rect(0, 0, 1024, 640, 0xFF11192A);
        rect(24, 23, 1000, 100, 0xFF20304A);
        string("DRAGON HEROES X  /  " + ((flags & 2) != 0 ? "MENU" : "ENTRAR"), 43, 72, 34, 0xFFF5F7FF, 930);
        if (edit >= 0) {
            String shown = value();
            if (edit == 2 || edit == 3) shown = dots(shown.length());
            string(edit == 4 ? "Jogador alvo" : FIELDS[edit], 35, 138, 25, 0xFFABBBD8, 950);
            rect(24, 154, 1000, 216, 0xFF263652);
            // Long values keep only their last 47 characters after an ellipsis, so the end being
            // typed stays visible.
            if (shown.length() > 48) shown = "…" + shown.substring(shown.length() - 47);
            string(shown + "▏", 42, 197, 36, 0xFFF5F7FF, 930);
            for (int i = 0; i < keyCount(); i++) {
                int left = 30 + i % 10 * 97, top = 234 + i / 10 * 46;
                rect(left, top, left + 88, top + 40, i == key ? 0xFF197C6A : 0xFF263652);
                String label = i == KEYS.length() ? "APAG" : i == KEYS.length() + 1 ? "MAIÚS" :
                        i == KEYS.length() + 2 ? "OK" : KEYS.charAt(i) == ' ' ? "ESP" :
                        String.valueOf(upper ? Character.toUpperCase(KEYS.charAt(i)) : KEYS.charAt(i));
                string(label, left + 10, top + 28, 23, 0xFFF5F7FF, 72);
            }
            string("Analógico seleciona · A/gatilho confirma · Y fecha teclado", 34, 585, 25, 0xFFABBBD8, 950);
        } else {
            // Clamps row and scroll, since the item list may have shrunk since the cursor last
            // moved, for example after leaving a team or a trade ending.
            row = Math.min(row, items.size() - 1);
            scroll = Math.max(0, Math.min(scroll, items.size() - 8));
            for (int i = scroll; i < Math.min(items.size(), scroll + 8); i++) {
                int top = 116 + (i - scroll) * 48;
                rect(24, top, 1000, top + 43, i == row ? 0xFF197C6A : 0xFF263652);
                string(items.get(i).name(), 46, top + 31, 29, 0xFFF5F7FF, 930);
            }
            string("Analógico seleciona · A/gatilho confirma" + ((flags & 2) != 0 ? " · Y volta ao jogo" : ""), 34, 542, 25, 0xFFABBBD8, 950);
            if ((flags & 2) != 0) string(player.optInt("coins") + " moedas · " + player.optInt("gems") + " gemas", 34, 580, 27, 0xFFABBBD8, 950);
        }
        string(status, 34, 622, 26, 0xFF7DE5CE, 950);
        return bitmap;
    }
}
