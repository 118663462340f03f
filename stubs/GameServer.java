/*
 * Plain stand-in for the game server, which is not in this repository: the JSON-over-HTTP contract
 * that QuestActivity talks to, kept in memory, with no game rules beyond that contract (see the
 * README). It listens on a port of this machine; tests start it in-process on a free port, and
 * `main` starts it by hand: java -cp <android-all jar, for org.json> stubs/GameServer.java 8080
 */
package com.telbetec.quest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    /** The client's nine soul types; new souls take them in turn, and a soul's model is its index. */
    private static final String[] HEROES = {"Fighter", "Thor", "Místico", "Guardião", "Ninja", "Tecnomante", "Fera", "Corredor", "Vanguarda"};
    private static final String[] AREAS = {"Planície", "Floresta", "Colinas", "Lago", "Vale Central", "Deserto", "Pântano", "Vulcão", "Geleira"};
    private static final int[] CENTRES = {44, 125, 206};

    /** An error reply: its status and its text. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Soul {
        final String id;
        final int hero, rarity;

        Soul(String id, int hero, int rarity) {
            this.id = id;
            this.hero = hero;
            this.rarity = rarity;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("hero", HEROES[hero]).put("level", 1).put("rarity", rarity);
        }
    }

    private static final class Account {
        final String name, password;
        final boolean admin;
        final List<Soul> souls = new ArrayList<>();
        String token, active;
        double x = 125, z = 125, yaw;
        int hp = 100, energy, level = 1, form, coins = 1000, gems = 40, deaths, trialLevel;
        long downedUntil;
        boolean pvp, medic, arena, rested;

        Account(String name, String password, boolean admin) {
            this.name = name;
            this.password = password;
            this.admin = admin;
        }

        Soul soul(String id) {
            for (Soul soul : souls) if (soul.id.equals(id)) return soul;
            return null;
        }

        Soul activeSoul() {
            return soul(active);
        }

        JSONObject json() throws JSONException {
            JSONArray list = new JSONArray();
            for (Soul soul : souls) list.put(soul.json());
            return new JSONObject().put("name", name).put("x", x).put("z", z).put("yaw", yaw).put("hp", hp)
                    .put("energy", energy).put("level", level).put("form", form).put("coins", coins).put("gems", gems)
                    .put("souls", list).put("active", active).put("admin", admin).put("owner", admin).put("pvp", pvp)
                    .put("medic", medic).put("arena", arena).put("deaths", deaths).put("downed_until", downedUntil);
        }
    }

    private static final class Team {
        final String leader;
        final List<String> members = new ArrayList<>(), invites = new ArrayList<>(), requests = new ArrayList<>();

        Team(String leader) {
            this.leader = leader;
            members.add(leader);
        }
    }

    private static final class Trade {
        final String id, a, b;
        int rev;
        String offerA, offerB;
        boolean confirmA, confirmB;

        Trade(String id, String a, String b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Trade> trades = new LinkedHashMap<>();
    private final int[] enemyHp = {100, 100, 100, 100, 100, 100, 100, 100, 100};
    private int souls, counter;

    /** Listens on the given port of this machine (0 takes a free one) until stop is called. */
    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] arguments) throws IOException {
        GameServer game = new GameServer(arguments.length > 0 ? Integer.parseInt(arguments[0]) : 8080);
        System.out.println("Servidor em http://127.0.0.1:" + game.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            synchronized (this) { reply = route(exchange); }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = error("Pedido inválido.");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private JSONObject route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        JSONObject body = method.equals("POST")
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
        if (path.equals("/api/login") && method.equals("POST")) return login(body);
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = null;
        if (header != null && header.startsWith("Bearer ")) for (Account each : accounts.values())
            if (header.substring(7).equals(each.token)) account = each;
        if (account == null) throw new Failure(401, "Sessão inválida.");
        if (path.equals("/api/state") && method.equals("GET")) return state(account);
        if (path.equals("/api/action") && method.equals("POST")) {
            action(account, body.optString("action"), body);
            return new JSONObject().put("player", account.json());
        }
        throw new Failure(404, "Rota desconhecida.");
    }

    private JSONObject login(JSONObject body) throws Exception {
        String name = body.optString("name").trim(), password = body.optString("password");
        if (name.isEmpty() || password.isEmpty()) throw new Failure(400, "Informe nome e senha.");
        Account account = accounts.get(name);
        if (account == null) {
            account = new Account(name, password, accounts.isEmpty());
            accounts.put(name, account);
            account.active = addSoul(account, 0).id;
        } else if (!account.password.equals(password)) throw new Failure(401, "Senha incorreta.");
        account.token = UUID.randomUUID().toString();
        return new JSONObject().put("token", account.token).put("player", account.json());
    }

    private Soul addSoul(Account account, int rarity) {
        Soul soul = new Soul("s" + ++souls, (souls - 1) % HEROES.length, rarity);
        account.souls.add(soul);
        return soul;
    }

    private JSONObject state(Account account) throws JSONException {
        JSONArray others = new JSONArray(), enemies = new JSONArray(), areas = new JSONArray(), mine = new JSONArray();
        for (Account other : accounts.values()) {
            if (other == account || other.token == null) continue;
            Soul soul = other.activeSoul();
            others.put(new JSONObject().put("name", other.name).put("x", other.x).put("z", other.z).put("yaw", other.yaw)
                    .put("hero", soul == null ? "" : HEROES[soul.hero]).put("model", soul == null ? -1 : soul.hero)
                    .put("medic", other.medic).put("form", other.form).put("downed_until", other.downedUntil));
        }
        for (int i = 0; i < 9; i++) {
            int x = CENTRES[i % 3], z = CENTRES[i / 3], hp = enemyHp[i];
            boolean enraged = i % 4 == 0 && hp < 50;
            areas.put(new JSONObject().put("name", AREAS[i]).put("x", x).put("z", z));
            enemies.put(new JSONObject().put("id", "e" + i).put("kind", i % 4).put("x", x).put("z", z + 20).put("yaw", 0)
                    .put("hp", hp).put("max_hp", 100).put("phase", i % 4 != 0 ? 0 : enraged ? 2 : 1)
                    .put("casting", enraged).put("radius", enraged ? 6 : 0));
        }
        JSONObject teamList = new JSONObject();
        for (Map.Entry<String, Team> entry : teams.entrySet()) {
            Team team = entry.getValue();
            teamList.put(entry.getKey(), new JSONObject().put("leader", team.leader).put("members", new JSONArray(team.members))
                    .put("invites", new JSONArray(team.invites)).put("requests", new JSONArray(team.requests)));
        }
        for (Trade trade : trades.values()) {
            if (!trade.a.equals(account.name) && !trade.b.equals(account.name)) continue;
            Soul offerA = trade.offerA == null ? null : accounts.get(trade.a).soul(trade.offerA);
            Soul offerB = trade.offerB == null ? null : accounts.get(trade.b).soul(trade.offerB);
            mine.put(new JSONObject().put("id", trade.id).put("a", trade.a).put("b", trade.b).put("rev", trade.rev)
                    .put("detail_a", offerA == null ? null : offerA.json()).put("detail_b", offerB == null ? null : offerB.json()));
        }
        return new JSONObject().put("player", account.json()).put("others", others).put("enemies", enemies).put("areas", areas)
                .put("teams", teamList).put("trades", mine).put("effective_level", account.trialLevel > 0 ? account.trialLevel : account.level);
    }

    private Account other(JSONObject body) throws Failure {
        Account other = accounts.get(body.optString("target"));
        if (other == null) throw new Failure(404, "Jogador não encontrado.");
        return other;
    }

    private Team team(String name) {
        for (Team team : teams.values()) if (team.members.contains(name)) return team;
        return null;
    }

    private Team ledTeam(Account account) throws Failure {
        Team team = team(account.name);
        if (team == null || !team.leader.equals(account.name)) throw new Failure(403, "Só o líder da equipe pode fazer isso.");
        return team;
    }

    private Trade trade(Account account, JSONObject body) throws Failure {
        Trade trade = trades.get(body.optString("target"));
        if (trade == null || !trade.a.equals(account.name) && !trade.b.equals(account.name))
            throw new Failure(404, "Troca não encontrada.");
        if (body.optInt("rev", -1) != trade.rev) throw new Failure(409, "A troca mudou; confira de novo.");
        return trade;
    }

    private void action(Account account, String action, JSONObject body) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        switch (action) {
            case "move" -> {
                account.x = Math.max(0, Math.min(250, body.getDouble("x")));
                account.z = Math.max(0, Math.min(250, body.getDouble("z")));
                account.yaw = body.optDouble("yaw", 0);
            }
            case "hit", "skill", "ultimate" -> {
                int damage = action.equals("hit") ? 10 : action.equals("skill") ? 25 : 60;
                if (body.has("id")) {
                    String id = body.getString("id");
                    if (!id.matches("e[0-8]")) throw new Failure(404, "Inimigo não encontrado.");
                    int index = id.charAt(1) - '0';
                    enemyHp[index] -= damage;
                    if (enemyHp[index] <= 0) { enemyHp[index] = 100; account.coins += 25; }
                } else {
                    Account other = other(body);
                    if (!account.pvp || !other.pvp) throw new Failure(403, "PvP desativado.");
                    other.hp -= damage;
                    if (other.hp <= 0) { other.downedUntil = now + 30; other.deaths++; other.hp = 100; }
                }
            }
            case "rescue" -> {
                Account other = other(body);
                if (!account.medic) throw new Failure(403, "Só médicos resgatam.");
                other.downedUntil = 0;
            }
            case "train" -> account.level = Math.min(50, account.level + 1);
            case "charge" -> account.energy = Math.min(100, account.energy + 20);
            case "transform" -> account.form = body.optBoolean("value") ? Math.min(3, account.form + 1) : 0;
            case "pvp" -> account.pvp = body.optBoolean("value");
            case "medic" -> account.medic = body.optBoolean("value");
            case "arena" -> {
                account.arena = body.optBoolean("value");
                account.x = account.arena ? 200 : 125;
                account.z = account.arena ? 50 : 125;
            }
            case "mine" -> {
                if (Math.hypot(account.x - 75, account.z - 225) > 10) throw new Failure(400, "Longe demais da mina.");
                account.coins += 50;
            }
            case "fragment" -> {
                if (!account.admin) throw new Failure(403, "Apenas administradores.");
                account.gems += 5;
            }
            case "claim_rest" -> {
                if (!account.rested) throw new Failure(400, "Nenhum descanso a resgatar.");
                account.rested = false;
                account.coins += 100;
            }
            case "rest", "logout" -> {
                account.token = null;
                if (action.equals("rest")) account.rested = true;
            }
            case "cube", "gem_cube" -> {
                boolean gem = action.equals("gem_cube");
                if (gem ? account.gems < 20 : account.coins < 500) throw new Failure(400, gem ? "Gemas insuficientes." : "Moedas insuficientes.");
                if (gem) account.gems -= 20; else account.coins -= 500;
                addSoul(account, gem ? 2 : 0);
            }
            case "fusion" -> {
                JSONArray ids = body.getJSONArray("ids");
                List<Soul> chosen = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    Soul soul = account.soul(ids.getString(i));
                    if (soul == null || soul.id.equals(account.active) || chosen.contains(soul))
                        throw new Failure(400, "Escolha almas suas que não estejam equipadas.");
                    chosen.add(soul);
                }
                if (chosen.size() < 2) throw new Failure(400, "Escolha duas ou mais almas.");
                int rarity = 0;
                for (Soul soul : chosen) rarity = Math.max(rarity, soul.rarity);
                account.souls.removeAll(chosen);
                addSoul(account, Math.min(5, rarity + 1));
            }
            case "equip" -> {
                if (account.soul(body.optString("id")) == null) throw new Failure(404, "Alma não encontrada.");
                account.active = body.getString("id");
            }
            case "team_create" -> {
                if (team(account.name) != null) throw new Failure(400, "Você já está em uma equipe.");
                teams.put("t" + ++counter, new Team(account.name));
            }
            case "team_invite" -> ledTeam(account).invites.add(other(body).name);
            case "team_accept" -> {
                Team team = ledTeam(account);
                if (!team.requests.remove(body.optString("target"))) throw new Failure(404, "Pedido não encontrado.");
                team.members.add(body.getString("target"));
            }
            case "team_request", "team_join" -> {
                Team team = teams.get(body.optString("id"));
                if (team == null) throw new Failure(404, "Equipe não encontrada.");
                if (team(account.name) != null) throw new Failure(400, "Você já está em uma equipe.");
                if (action.equals("team_request")) team.requests.add(account.name);
                else if (team.invites.remove(account.name)) team.members.add(account.name);
                else throw new Failure(403, "Convite não encontrado.");
            }
            case "team_leave" -> {
                Team team = team(account.name);
                if (team == null) throw new Failure(400, "Você não está em uma equipe.");
                if (team.leader.equals(account.name)) teams.values().remove(team);
                else team.members.remove(account.name);
            }
            case "trade_create" -> {
                Account other = other(body);
                if (other == account) throw new Failure(400, "Escolha outro jogador.");
                String id = "x" + ++counter;
                trades.put(id, new Trade(id, account.name, other.name));
            }
            case "trade_offer" -> {
                Trade trade = trade(account, body);
                Soul soul = account.soul(body.optString("id"));
                if (soul == null || soul.id.equals(account.active)) throw new Failure(400, "Alma indisponível para troca.");
                if (trade.a.equals(account.name)) trade.offerA = soul.id; else trade.offerB = soul.id;
                trade.confirmA = trade.confirmB = false;
                trade.rev++;
            }
            case "trade_confirm" -> {
                Trade trade = trade(account, body);
                if (trade.a.equals(account.name)) trade.confirmA = true; else trade.confirmB = true;
                if (trade.confirmA && trade.confirmB) {
                    move(accounts.get(trade.a), accounts.get(trade.b), trade.offerA);
                    move(accounts.get(trade.b), accounts.get(trade.a), trade.offerB);
                    trades.remove(trade.id);
                }
            }
            case "trade_cancel" -> trades.remove(trade(account, body).id);
            case "trial" -> {
                if (!account.admin) throw new Failure(403, "Apenas administradores.");
                account.trialLevel = body.optBoolean("value") ? Math.max(1, Math.min(50, body.getInt("level"))) : 0;
            }
            default -> throw new Failure(400, "Ação desconhecida.");
        }
    }

    /** Hands an offered soul from one account to the other; an offer that is gone moves nothing. */
    private static void move(Account from, Account to, String id) {
        Soul soul = id == null ? null : from.soul(id);
        if (soul == null || soul.id.equals(from.active)) return;
        from.souls.remove(soul);
        to.souls.add(soul);
    }
}
