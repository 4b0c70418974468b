/*
 * Stand-in for the game server (not part of the game). It speaks the client's own protocol
 * (see Wire and Session) on 127.0.0.1 and answers from a small world it holds: accounts, two
 * maps joined by portals, a world map, an NPC, monsters, a gathering node, another player, a
 * ground item, items, skills and one quest. Start: java server.GameServer [port] [page dir]
 * (port 10086, pages in stubs/server by default).
 */
package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements Runnable {
    /** Every change of the world and every answer runs under this lock. */
    static final Object lock = new Object();
    static File pageDir = new File("stubs/server");
    static final Map<String, Account> accounts = new HashMap<String, Account>();
    static final List<Session> sessions = new ArrayList<Session>();
    static final List<Thing> things = new ArrayList<Thing>();
    static long nextId = 5000;

    static final String[] MAP_NAMES = {"", "新手村", "山道"};
    /** Portal zones {map, tile x, tile y, w, h, destination map (0 = closed), x px, y px}; zones include their far edge. */
    static final int[][] PORTALS = {{1, 28, 15, 1, 1, 2, 80, 240}, {2, 1, 14, 1, 2, 1, 420, 248}, {2, 15, 2, 1, 1, 0, 0, 0}};
    static final String[] PORTAL_LABELS = {"山道", "新手村", "禁地"};
    /** World map nodes {node id, tile x, tile y, map (0 = closed)} and where each map is entered. */
    static final int[][] NODES = {{1, 5, 8, 1}, {2, 12, 5, 2}, {3, 16, 11, 0}};
    static final String[] NODE_LABELS = {"新手村", "山道", "禁地"};
    static final int[][] ENTRY = {{0, 0}, {160, 160}, {80, 240}};
    /** Items: key, name, icon (picture renderer cell), colour. */
    static final String[][] ITEMS = {{"hp", "红药", "1", "ff4040"}, {"mp", "蓝药", "2", "4080ff"},
        {"herb", "草药", "3", "40c040"}, {"fur", "狼皮", "4", "c0a060"}};
    /** Skills: key, name, icon, type, target rule, cast s, cooldown s, shared cd s, hit effect, cast effect, mp cost, power. */
    static final String[] SKILL_KEYS = {"pg", "hq", "zl", "hd", "bs"};
    static final String[] SKILL_NAMES = {"普攻", "火球术", "治疗术", "护盾", "爆碎"};
    static final int[][] SKILLS = {{0, 1, 1, 0, 1, 0, 1, 2, 0, 1}, {1, 1, 1, 1, 3, 1, 3, 4, 10, 2},
        {2, 0, 2, 0, 5, 1, 5, 5, 15, 0}, {3, 0, 2, 0, 10, 1, 6, 6, 10, 0}, {4, 1, 1, 0, 0, 0, 3, 4, 0, 4}};

    private final ServerSocket socket;

    private GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            pageDir = new File(args[1]);
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 10086).join();
    }

    /** Opens the port, fills the world and starts the accept and tick threads; returns the accept thread. */
    public static Thread start(int port) throws IOException {
        GameServer server = new GameServer(port);
        synchronized (lock) {
            if (accounts.isEmpty()) {
                account("test", "test");
                thing(2, 1, 128, 96, "村长", 1500, false, 0, 0, 10, 0, null);
                thing(2, 1, 320, 288, "野狼", 500, true, 60, 8, 2, 0, "fur");
                thing(2, 1, 96, 288, "草药", 3001, false, 0, 0, 1, 2, "herb");
                thing(0, 1, 224, 160, "路人甲", -1, false, 100, 0, 5, 0, null);
                thing(1, 1, 192, 192, "红药", 1, false, 0, 0, 0, 0, "hp");
                thing(2, 2, 256, 256, "山贼头目", 501, true, 300, 45, 8, 0, "mp");
            }
        }
        Thread accept = new Thread(server, "accept");
        accept.start();
        Thread tick = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (lock) {
                        tick(System.currentTimeMillis());
                    }
                }
            }
        }, "tick");
        tick.setDaemon(true);
        tick.start();
        System.out.println("stand-in game server on 127.0.0.1:" + port + ", pages in " + pageDir);
        return accept;
    }

    public void run() {
        while (true) {
            try {
                new Thread(new Session(socket.accept())).start();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    static Account account(String name, String password) {
        Account a = new Account();
        a.name = a.role = name;
        a.password = password;
        a.heroId = 1000 + accounts.size();
        a.bag.put("hp", 3);
        a.bag.put("mp", 2);
        a.mails.add(new String[] {"系统", "欢迎", "欢迎来到新手村。村长有事找你。", "0"});
        accounts.put(name, a);
        return a;
    }

    static Thing thing(int kind, int map, int x, int y, String name, int look, boolean hostile, int hp, int atk,
                       int level, int gather, String item) {
        Thing t = new Thing();
        t.id = nextId++;
        t.kind = kind;
        t.map = map;
        t.x = t.homeX = x;
        t.y = t.homeY = y;
        t.name = name;
        t.look = look;
        t.hostile = hostile;
        t.hp = t.maxHp = hp;
        t.atk = atk;
        t.level = level;
        t.gather = gather;
        t.item = item;
        things.add(t);
        return t;
    }

    static Thing find(long id, int map) {
        for (Thing t : things) {
            if (t.id == id && t.map == map && !t.dead) {
                return t;
            }
        }
        return null;
    }

    static String[] item(String key) {
        for (String[] i : ITEMS) {
            if (i[0].equals(key)) {
                return i;
            }
        }
        return null;
    }

    static int skill(String key) {
        for (int i = 0; i < SKILL_KEYS.length; i++) {
            if (SKILL_KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    static int pct(int v, int max) {
        return max <= 0 ? 100 : Math.max(0, Math.min(100, v * 100 / max));
    }

    /** Sends m to every session in the world on map, except one. */
    static void toMap(int map, Wire.Msg m, Session except) {
        for (Session s : sessions) {
            if (s != except && s.phase == Session.WORLD && s.acc.map == map) {
                s.send(m);
            }
        }
    }

    /** 1024: a spawn record by kind (0 player, 1 ground item, 2 NPC/monster/node, 4 pet). */
    static Wire.Msg spawn(Thing t) {
        Wire.Msg m = new Wire.Msg(2, 1024).b(t.kind).l(t.id).s(t.x).s(t.y);
        switch (t.kind) {
            case 0:
                return m.b(0).b(0).s(t.level).u(t.name).b(pct(t.hp, t.maxHp)).b(100).b(100).i(0x100000).b(4).b(0)
                        .u("00000000000000").b(-1);
            case 1:
                String[] i = item(t.item);
                return m.b(0).u(i[1]).s(Integer.parseInt(i[2])).u(i[3]);
            case 2:
                return m.b(t.hostile ? 1 : 0).u(t.name).s(t.look).b(2).b(pct(t.hp, t.maxHp)).s(t.level).b(t.gather).b(0);
            default:
                return m.b(0).b(0).b(4).l(t.owner).s(t.level).u(t.name).s(t.look).i(0x00ffcc);
        }
    }

    /** Monsters strike back, mana comes back, corpses go, things respawn, the other player walks, buffs end. */
    static void tick(long now) {
        for (Session s : new ArrayList<Session>(sessions)) {
            if (s.phase != Session.WORLD || s.dead) {
                continue;
            }
            if (s.target != null && (s.target.dead || s.target.map != s.acc.map)) {
                s.target = null;
            } else if (s.target != null && now >= s.nextSwing) {
                s.nextSwing = now + 1500;
                s.send(new Wire.Msg(2, 1283));
                s.hit(s.target, s.acc.atk(), 1, -1);
            }
            if (s.target == null && s.acc.mp < 100 && now >= s.nextRegen) {
                // out of a fight the mana comes back, 5 a second
                s.nextRegen = now + 1000;
                s.acc.mp = Math.min(100, s.acc.mp + 5);
                s.stats();
            }
            if (s.buffEnd != 0 && now >= s.buffEnd) {
                s.buffEnd = 0;
                toMap(s.acc.map, new Wire.Msg(2, 1795).l(s.acc.heroId).u("dun"), null);
            }
        }
        for (Thing t : new ArrayList<Thing>(things)) {
            Session s = t.aggro;
            if (s != null && (s.dead || s.phase != Session.WORLD || s.acc.map != t.map || !sessions.contains(s))) {
                t.aggro = null;
            } else if (s != null && !t.dead && now >= t.nextSwing) {
                t.nextSwing = now + 2000;
                s.struck(t);
            }
            if (t.removeAt != 0 && now >= t.removeAt) {
                t.removeAt = 0;
                toMap(t.map, new Wire.Msg(2, 1025).l(t.id), null);
            }
            if (t.respawnAt != 0 && now >= t.respawnAt) {
                t.respawnAt = 0;
                t.dead = false;
                t.hp = t.maxHp;
                t.x = t.homeX;
                t.y = t.homeY;
                toMap(t.map, spawn(t), null);
            }
            if (t.kind == 0 && now >= t.nextSwing) {
                t.nextSwing = now + 3000;
                t.x = t.x == t.homeX ? t.homeX + 64 : t.homeX;
                toMap(t.map, new Wire.Msg(2, 1026).l(t.id).s(t.x).s(t.y), null);
            }
        }
    }

    /** Fills a page file: its leading comment is dropped, {name} takes a value, and
     *  <!--each name-->row<!--/each--> repeats row for every entry of the list name. */
    @SuppressWarnings("unchecked")
    static String page(String file, Map<String, Object> v) throws IOException {
        String t = new String(Files.readAllBytes(new File(pageDir, file).toPath()), "UTF-8");
        if (t.startsWith("<!--")) {
            t = t.substring(t.indexOf("-->") + 3).trim();
        }
        int a;
        while ((a = t.indexOf("<!--each ")) >= 0) {
            int e = t.indexOf("-->", a);
            int end = t.indexOf("<!--/each-->", e);
            StringBuilder rows = new StringBuilder();
            for (Map<String, Object> r : (List<Map<String, Object>>) v.get(t.substring(a + 9, e).trim())) {
                rows.append(fill(t.substring(e + 3, end), r));
            }
            t = t.substring(0, a) + rows + t.substring(end + 12);
        }
        return fill(t, v);
    }

    private static String fill(String t, Map<String, Object> v) {
        for (Map.Entry<String, Object> e : v.entrySet()) {
            if (!(e.getValue() instanceof List)) {
                t = t.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()).replace("&", "&amp;")
                        .replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;"));
            }
        }
        return t;
    }

    static Map<String, Object> vars(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** An account with its one role; it outlives the connection. */
    static final class Account {
        String name, password, role;
        long heroId;
        int level = 1, exp, gold = 100, hp = 200, mp = 100, rage, map = 1, x = 160, y = 160;
        int quest, questKills;
        final Map<String, Integer> bag = new LinkedHashMap<String, Integer>();
        final List<String[]> mails = new ArrayList<String[]>();
        final List<String> friends = new ArrayList<String>();
        byte[] s4610, s775, s772;
        int s794 = -1;
        String[] hotbar;

        int maxHp() { return 170 + 30 * level; }
        int atk() { return 15 + 5 * level; }
        int need() { return 100 * level; }
    }

    /** Anything on a map other than a connected hero. */
    static final class Thing {
        long id, owner;
        int kind, map, x, y, homeX, homeY, look, hp, maxHp, atk, level, gather;
        boolean hostile, dead;
        String name, item;
        long nextSwing, removeAt, respawnAt;
        Session aggro;
    }
}
