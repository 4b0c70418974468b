/*
 * Stand-in for the game server (not part of the game): one client connection. It reads the
 * client's frames (u16 header channel<<14|id, then the body its BlockStore.readBlock built,
 * then the sendPacket argument as writeUTF) and answers each from the world in GameServer.
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.GameServer.Thing;
import server.Wire.Msg;

final class Session implements Runnable {
    static final int LOGIN = 0, SERVER = 1, ROLE = 2, LOADING = 3, WORLD = 4;
    private static final String[] SERVERS = {"一区·青龙", "二区·白虎"};
    private static final boolean[] SERVER_OPEN = {true, false};
    private static final String[] HOTBAR = {"pg", "hq", "zl", "hd", "05", "06", "00", "019", "017",
        "02", "04", "010", "012", "011", "09", "01", "08", "07"};
    private static final String[] BUFFS = {"hq", "zl", "null", "null", "hd", "null"};
    private static final String LOOK = "00000000000000";

    private final Socket socket;
    private OutputStream out;
    private final Wire.Cipher cipher = new Wire.Cipher();
    GameServer.Account acc;
    int phase = LOGIN;
    boolean dead;
    Thing target, pet;
    long nextSwing, buffEnd, nextRegen;
    private final long[] potionReady = new long[2];
    private final List<Long> team = new ArrayList<Long>();

    Session(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        try {
            DataInputStream din = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                byte[] p = Wire.readFrame(din, cipher);
                if (p == null || p.length < 2) {
                    System.out.println("frame dropped (checksum or length)");
                    continue;
                }
                int header = (p[0] & 0xFF) << 8 | p[1] & 0xFF;
                synchronized (GameServer.lock) {
                    try {
                        handle(header >> 14 & 3, header & 0x3FFF, new DataInputStream(new ByteArrayInputStream(p, 2, p.length - 2)));
                    } catch (Exception e) {
                        System.out.println("bad message " + (header >> 14 & 3) + ":" + (header & 0x3FFF) + ": " + e);
                    }
                }
            }
        } catch (EOFException e) {
            // the client closed the link
        } catch (IOException e) {
            System.out.println("connection: " + e);
        } finally {
            synchronized (GameServer.lock) {
                leave();
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    void send(Msg m) {
        try {
            synchronized (this) {
                Wire.writeFrame(out, cipher, m.toByteArray());
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException x) {
            }
        }
    }

    private void notice(String text) {
        send(new Msg(0, 259).b(0).u(text));
    }

    /** 262 op 4: the shown form of that name goes back (closes), e.g. the death screen after a revive. */
    private void close(String form) {
        send(new Msg(0, 262).b(4).u(form + ".").u(""));
    }

    private void handle(int ch, int id, DataInputStream d) throws IOException {
        if (id != 284) {
            System.out.println((acc == null ? "-" : acc.name) + " > " + ch + ":" + id);
        }
        switch (ch << 16 | id) {
            case 256: {
                // hello; on its own (the title's quick entry) it logs in a guest account of this device
                String[] f = utfs(d);
                send(new Msg(0, 268).b(0).b(1).b(2).b(3));
                if (acc == null && f.length > 4) {
                    String name = "游客" + Math.abs((f[1] + f[4]).hashCode()) % 10000;
                    enter(GameServer.accounts.containsKey(name) ? GameServer.accounts.get(name) : GameServer.account(name, ""));
                }
                return;
            }
            case 287:
                login(utfs(d));
                return;
            case 263:
                register(utfs(d));
                return;
            case 259:
                choice(d.readByte());
                return;
            case 270:
                look(d.readByte(), d.readUTF());
                return;
            case 788:
                command(d.readUTF());
                return;
            case 1 << 16 | 0x0201:
                if (phase == LOADING) {
                    enterMap();
                } else if (phase == WORLD) {
                    portal(d.readUnsignedByte(), d.readUnsignedByte());
                }
                return;
            default:
                break;
        }
        if (phase != WORLD) {
            return;
        }
        long now = System.currentTimeMillis();
        switch (ch << 16 | id) {
            case 1 << 16 | 0x0204:
                worldMap();
                return;
            case 1 << 16 | 0x0205:
                travel(Integer.parseInt(d.readUTF()));
                return;
            case 2 << 16 | 776:
                acc.x += d.readByte();
                acc.y += d.readByte();
                GameServer.toMap(acc.map, new Msg(2, 1026).l(acc.heroId).s(acc.x).s(acc.y), this);
                if (pet != null) {
                    pet.x = acc.x - 40;
                    pet.y = acc.y;
                    GameServer.toMap(acc.map, new Msg(2, 1026).l(pet.id).s(pet.x).s(pet.y), null);
                }
                return;
            case 2 << 16 | 787:
                GameServer.toMap(acc.map, new Msg(2, 1051).l(acc.heroId).b(d.readByte()), this);
                return;
            case 2 << 16 | 770:
                showPage("role.xml", null);
                return;
            case 2 << 16 | 772:
                acc.s772 = rest(d);
                return;
            case 2 << 16 | 775:
                acc.s775 = rest(d);
                return;
            case 2 << 16 | 794:
                acc.s794 = d.available() > 0 ? d.readByte() : acc.s794;
                return;
            case 3 << 16 | 4610:
                acc.s4610 = rest(d);
                return;
            case 2 << 16 | 781:
                acc.hotbar = utfs(d);
                return;
            case 2 << 16 | 1280: {
                Thing t = GameServer.find(d.readLong(), acc.map);
                if (t != null && t.hostile && !dead) {
                    target = t;
                    nextSwing = Math.max(nextSwing, now);
                }
                return;
            }
            case 2 << 16 | 1285:
                target = null;
                return;
            case 2 << 16 | 1796: {
                int k = GameServer.skill(d.readUTF());
                if (k >= 0) {
                    GameServer.toMap(acc.map, new Msg(2, 1039).b(3).l(-1).b(0).s(GameServer.SKILLS[k][7]).l(acc.heroId), null);
                }
                return;
            }
            case 2 << 16 | 1793:
                skill(d.readUTF(), d.readLong(), now);
                return;
            case 2 << 16 | 2053: {
                Thing t = GameServer.find(d.readLong(), acc.map);
                if (t != null && t.gather > 0) {
                    t.dead = true;
                    t.removeAt = now;
                    t.respawnAt = now + 8000;
                    gain(t.item);
                }
                return;
            }
            case 2 << 16 | 3073:
                interact(GameServer.find(d.readLong(), acc.map));
                return;
            case 2 << 16 | 8193:
                if (pet == null) {
                    pet = new Thing();
                    pet.kind = 4;
                    pet.id = acc.heroId + 100000;
                    pet.owner = acc.heroId;
                    pet.map = acc.map;
                    pet.x = acc.x - 40;
                    pet.y = acc.y;
                    pet.name = "小白";
                    pet.level = 1;
                    pet.look = 20001;
                    GameServer.toMap(acc.map, GameServer.spawn(pet), null);
                    GameServer.toMap(acc.map, new Msg(2, 8193).l(pet.id), null);
                } else {
                    GameServer.toMap(acc.map, new Msg(2, 1025).l(pet.id), null);
                    pet = null;
                    notice("小白去休息了");
                }
                return;
            case 2 << 16 | 12546:
                send(new Msg(2, 1029).l(acc.heroId).b(1).b(5 << 1 | 1));
                return;
            case 2 << 16 | 12548: {
                Msg m = new Msg(2, 12547);
                for (String b : BUFFS) {
                    m.u(b);
                }
                send(m.i(8).i(0));
                send(new Msg(2, 1797));
                return;
            }
            case 3 << 16 | 1560: {
                Thing t = GameServer.find(d.readLong(), acc.map);
                if (t != null && t.kind == 1) {
                    GameServer.toMap(acc.map, new Msg(2, 1025).l(t.id), null);
                    if (t.homeX < 0) {
                        GameServer.things.remove(t);
                    } else {
                        t.dead = true;
                        t.respawnAt = now + 20000;
                    }
                    gain(t.item);
                }
                return;
            }
            case 3 << 16 | 1561:
                potion(d.readByte(), now);
                return;
            case 3 << 16 | 4608:
                chat(d.readByte(), 0, d.readUTF());
                return;
            case 3 << 16 | 4609:
                chat(0, d.readLong(), d.readUTF());
                return;
            default:
                break;
        }
    }

    private static String[] utfs(DataInputStream d) throws IOException {
        List<String> l = new ArrayList<String>();
        while (d.available() > 0) {
            l.add(d.readUTF());
        }
        return l.toArray(new String[0]);
    }

    private static byte[] rest(DataInputStream d) throws IOException {
        byte[] r = new byte[d.available()];
        d.readFully(r);
        return r;
    }

    // ---- login, register, server and role choice ----

    private void login(String[] f) throws IOException {
        GameServer.Account a = f.length > 2 ? GameServer.accounts.get(f[1]) : null;
        if (a == null || !a.password.equals(f[2])) {
            send(new Msg(0, 257));
            send(new Msg(0, 258).u("").u("帐号或密码错误"));
            return;
        }
        enter(a);
    }

    /** A good login: the account's earlier connection is dropped, then the server list. */
    private void enter(GameServer.Account a) throws IOException {
        leave();
        for (Session s : new ArrayList<Session>(GameServer.sessions)) {
            if (s.acc == a) {
                s.leave();
                s.socket.close();
            }
        }
        acc = a;
        GameServer.sessions.add(this);
        phase = SERVER;
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < SERVERS.length; i++) {
            rows.add(GameServer.vars("i", i, "hk", i + 1, "name", SERVERS[i], "state", SERVER_OPEN[i] ? "畅通" : "维护"));
        }
        send(new Msg(0, 272).text(GameServer.page("servers.xml", GameServer.vars("account", a.name, "servers", rows))));
    }

    private void register(String[] f) {
        if (f.length < 2 || f[0].length() == 0 || GameServer.accounts.containsKey(f[0])) {
            send(new Msg(0, 258).u("").u(f.length < 2 || f[0].length() == 0 ? "请填写帐号和密码" : "帐号已存在"));
            return;
        }
        GameServer.account(f[0], f[1]);
        send(new Msg(0, 264));
    }

    /** A choice (259, from the form command opt:n) in the server list, the role list or the death screen. */
    private void choice(int n) throws IOException {
        if (phase == SERVER && n >= 0 && n < SERVERS.length) {
            if (!SERVER_OPEN[n]) {
                notice(SERVERS[n] + "维护中，请选择其他服务器");
                return;
            }
            phase = ROLE;
            List<Object> rows = new ArrayList<Object>();
            rows.add(GameServer.vars("i", 0, "hk", 1, "name", acc.role, "level", acc.level, "map", GameServer.MAP_NAMES[acc.map]));
            send(new Msg(0, 272).text(GameServer.page("roles.xml", GameServer.vars("server", SERVERS[n], "roles", rows))));
        } else if (phase == ROLE && n == 0) {
            phase = LOADING;
            send(new Msg(1, 0x0201).i(acc.map).u(GameServer.MAP_NAMES[acc.map]).s(acc.x).s(acc.y));
        } else if (phase == WORLD && dead) {
            revive(n == 1);
        }
    }

    // ---- entering a map, portals, world map ----

    private void enterMap() {
        phase = WORLD;
        if (dead || acc.hp <= 0) {
            dead = false;
            acc.hp = acc.maxHp();
        }
        List<int[]> zones = new ArrayList<int[]>();
        Msg z = new Msg(1, 0x0208).u(GameServer.MAP_NAMES[acc.map]).b(0).b(0);
        for (int[] p : GameServer.PORTALS) {
            if (p[0] == acc.map) {
                zones.add(p);
            }
        }
        z.b(zones.size());
        for (int[] p : zones) {
            z.s(p[1]).s(p[2]).b(p[3]).b(p[4]).b(p[5] == 0 ? 0 : 1).u(GameServer.PORTAL_LABELS[indexOf(p)]);
        }
        send(z);
        Msg m = new Msg(2, 1796).s(GameServer.SKILLS.length);
        for (int i = 0; i < GameServer.SKILLS.length; i++) {
            int[] k = GameServer.SKILLS[i];
            m.u(GameServer.SKILL_KEYS[i]).u(GameServer.SKILL_NAMES[i]).u("").s(k[0]).b(0).b(-1).b(0).b(k[1]).b(k[2])
                    .b(k[3]).s(k[4]).b(k[5]).s(k[6]).s(k[7]);
        }
        send(m.u("pg").u("bs"));
        // 1792, what each skill needs: HP, MP, third, (unused), rage
        m = new Msg(2, 1792);
        for (int i = 0; i < GameServer.SKILLS.length; i++) {
            m.u(GameServer.SKILL_KEYS[i]).s(0).s(GameServer.SKILLS[i][8]).s(0).s(0).s(GameServer.SKILL_KEYS[i].equals("bs") ? 100 : 0);
        }
        send(m);
        String[] bar = acc.hotbar != null && acc.hotbar.length > 0 && acc.hotbar.length % 9 == 0 ? acc.hotbar : HOTBAR;
        m = new Msg(2, 783).b(bar.length / 9);
        for (String k : bar) {
            m.u(k);
        }
        send(m);
        send(new Msg(2, 768).i(acc.exp).i(acc.need()).l(acc.heroId).b(0).s(acc.level).u(acc.role)
                .b(GameServer.pct(acc.hp, acc.maxHp())).b(acc.mp).b(100).b(acc.rage).i(acc.maxHp()).i(100).i(100).i(100)
                .i(0x100000).b(3).b(5).b(4).b(0).b(48).u(LOOK).b(-1));
        stats();
        m = new Msg(2, 788);
        for (String b : BUFFS) {
            m.u(b);
        }
        send(m.u("8").u("null"));
        if (acc.s4610 != null) {
            send(new Msg(2, 785).raw(acc.s4610));
        }
        if (acc.s775 != null) {
            send(new Msg(2, 782).raw(acc.s775));
        }
        if (acc.s772 != null) {
            send(new Msg(2, 786).raw(acc.s772));
        }
        for (Thing t : GameServer.things) {
            if (t.map == acc.map && !t.dead) {
                send(GameServer.spawn(t));
            }
        }
        for (Session s : GameServer.sessions) {
            if (s != this && s.phase == WORLD && s.acc.map == acc.map) {
                send(GameServer.spawn(s.hero()));
                if (s.pet != null) {
                    send(GameServer.spawn(s.pet));
                }
            }
        }
        GameServer.toMap(acc.map, GameServer.spawn(hero()), this);
        if (pet != null) {
            pet.map = acc.map;
            pet.x = acc.x - 40;
            pet.y = acc.y;
            GameServer.toMap(acc.map, GameServer.spawn(pet), null);
        }
        questMark();
        for (Long id : team) {
            member(id);
        }
    }

    private static int indexOf(int[] portal) {
        int i = 0;
        while (GameServer.PORTALS[i] != portal) {
            i++;
        }
        return i;
    }

    /** 513 while in the world: the hero stands in a 0x0208 zone (tile column, row). */
    private void portal(int col, int row) {
        for (int[] p : GameServer.PORTALS) {
            if (p[0] == acc.map && col >= p[1] - 1 && col <= p[1] + p[3] + 1 && row >= p[2] - 1 && row <= p[2] + p[4] + 1) {
                if (p[5] != 0) {
                    changeMap(p[5], p[6], p[7]);
                    return;
                }
                notice(GameServer.PORTAL_LABELS[indexOf(p)] + "尚未开放");
                break;
            }
        }
        send(new Msg(1, 0x0202));
    }

    private void changeMap(int map, int x, int y) {
        leaveMap();
        // the client keeps units until told: everything on the old map leaves its view
        for (Thing t : GameServer.things) {
            if (t.map == acc.map) {
                send(new Msg(2, 1025).l(t.id));
            }
        }
        for (Session s : GameServer.sessions) {
            if (s != this && s.phase == WORLD && s.acc.map == acc.map) {
                send(new Msg(2, 1025).l(s.acc.heroId));
                if (s.pet != null) {
                    send(new Msg(2, 1025).l(s.pet.id));
                }
            }
        }
        acc.map = map;
        acc.x = x;
        acc.y = y;
        phase = LOADING;
        send(new Msg(1, 0x0201).i(map).u(GameServer.MAP_NAMES[map]).s(x).s(y));
    }

    private void leaveMap() {
        GameServer.toMap(acc.map, new Msg(2, 1025).l(acc.heroId), this);
        if (pet != null) {
            GameServer.toMap(acc.map, new Msg(2, 1025).l(pet.id), this);
        }
        target = null;
        for (Thing t : GameServer.things) {
            if (t.aggro == this) {
                t.aggro = null;
            }
        }
    }

    private void worldMap() {
        Msg m = new Msg(1, 0x0204).b(1).u("世界地图").s(GameServer.NODES.length);
        for (int i = 0; i < GameServer.NODES.length; i++) {
            int[] n = GameServer.NODES[i];
            m.b(n[1]).b(n[2]).u(GameServer.NODE_LABELS[i]).i(n[0]);
        }
        // the world map's own map stream: key 0, page 1, no sprites, clear colour, depth 2, 20x15 tiles of word 0, no objects
        Msg map = new Msg().i(0).b(1).s(1).b(0).i(0xFF2E5A1E).b(2).s(20).s(15).raw(new byte[2 * 2 * 20 * 15]).s(0);
        byte[] packed = Wire.lzma(map.toByteArray());
        send(m.s(packed.length).raw(packed));
    }

    /** 0x0205: travel to a world map node; a refusal is a message box (it ends the client's wait; 0x0202 would push the hero as out of a portal). */
    private void travel(int node) {
        String text = "没有这个地点";
        for (int i = 0; i < GameServer.NODES.length; i++) {
            int[] n = GameServer.NODES[i];
            if (n[0] == node && n[3] != 0 && !dead) {
                changeMap(n[3], GameServer.ENTRY[n[3]][0], GameServer.ENTRY[n[3]][1]);
                return;
            }
            if (n[0] == node) {
                text = dead ? "死亡状态无法传送" : GameServer.NODE_LABELS[i] + "尚未开放";
            }
        }
        send(new Msg(0, 258).u("").u(text));
    }

    void leave() {
        if (!GameServer.sessions.remove(this)) {
            return;
        }
        if (phase == WORLD) {
            leaveMap();
        }
        for (Long id : team) {
            Session s = byHero(id);
            if (s != null) {
                s.team.remove(acc.heroId);
                s.send(new Msg(2, 2562).l(acc.heroId));
            }
        }
        team.clear();
        phase = LOGIN;
    }

    // ---- the hero in the world ----

    /** The hero as other clients see it (1024 kind 0). */
    Thing hero() {
        Thing t = new Thing();
        t.id = acc.heroId;
        t.map = acc.map;
        t.x = acc.x;
        t.y = acc.y;
        t.name = acc.role;
        t.level = acc.level;
        t.hp = acc.hp;
        t.maxHp = acc.maxHp();
        return t;
    }

    /** 1028 for the hero (HP%, MP%, third%, rage%), then 771 with its HP and MP as they are. */
    void stats() {
        send(new Msg(2, 1028).l(acc.heroId).b(GameServer.pct(acc.hp, acc.maxHp())).b(acc.mp).b(100).b(acc.rage));
        send(new Msg(2, 771).i(acc.hp).i(acc.mp));
    }

    /** One blow of the hero on a monster, with an optional skill effect. */
    void hit(Thing t, int damage, int type, int effect) {
        t.hp -= damage;
        if (t.aggro == null) {
            t.aggro = this;
            t.nextSwing = System.currentTimeMillis() + 1000;
        }
        GameServer.toMap(acc.map, new Msg(2, 1282).l(acc.heroId).l(t.id), this);
        if (effect >= 0) {
            GameServer.toMap(acc.map, new Msg(2, 1793).l(t.id).l(acc.heroId).s(effect).b(0), null);
        }
        GameServer.toMap(acc.map, new Msg(2, 1280).l(t.id).b(type).i(-damage), null);
        GameServer.toMap(acc.map, new Msg(2, 1028).l(t.id).b(GameServer.pct(t.hp, t.maxHp)).b(0).b(0).b(0), null);
        acc.rage = Math.min(100, acc.rage + 10);
        stats();
        if (t.hp <= 0) {
            kill(t);
        }
    }

    /** One blow of a monster on the hero. */
    void struck(Thing t) {
        int damage = buffEnd != 0 ? t.atk / 2 : t.atk;
        acc.hp = Math.max(0, acc.hp - damage);
        GameServer.toMap(acc.map, new Msg(2, 1282).l(t.id).l(acc.heroId), null);
        send(new Msg(2, 1284).b(2).i(-damage));
        GameServer.toMap(acc.map, new Msg(2, 1280).l(acc.heroId).b(2).i(-damage), this);
        stats();
        if (acc.hp == 0) {
            dead = true;
            target = null;
            for (Thing m : GameServer.things) {
                if (m.aggro == this) {
                    m.aggro = null;
                }
            }
            send(new Msg(2, 1029).l(acc.heroId).b(1).b(4 << 1 | 1));
            GameServer.toMap(acc.map, new Msg(2, 5888).l(acc.heroId).b(1), null);
        }
    }

    /** The revive commands of /xml/deathatn.xml: at home (full HP) or here (half HP, 10 gold). */
    private void revive(boolean here) {
        if (!dead) {
            return;
        }
        if (here && acc.gold < 10) {
            notice("金币不足，回城复活");
            here = false;
        }
        acc.gold -= here ? 10 : 0;
        dead = false;
        close("death");
        acc.hp = here ? acc.maxHp() / 2 : acc.maxHp();
        send(new Msg(2, 793).l(acc.heroId).b(0));
        GameServer.toMap(acc.map, new Msg(2, 5888).l(acc.heroId).b(-1), null);
        stats();
        if (!here) {
            changeMap(1, GameServer.ENTRY[1][0], GameServer.ENTRY[1][1]);
        }
    }

    private void kill(Thing t) {
        long now = System.currentTimeMillis();
        t.dead = true;
        t.aggro = null;
        t.removeAt = now + 1500;
        t.respawnAt = now + 4000;
        for (Session s : GameServer.sessions) {
            if (s.target == t) {
                s.target = null;
            }
        }
        GameServer.toMap(t.map, new Msg(2, 5888).l(t.id).b(1), null);
        // flag 16 (dead): the corpse lies in its death pose, is no target and auto-battle passes it by
        GameServer.toMap(t.map, new Msg(2, 1029).l(t.id).b(1).b(4 << 1 | 1), null);
        String[] i = GameServer.item(t.item);
        Thing drop = GameServer.thing(1, t.map, t.x + 16, t.y, i[1], 0, false, 0, 0, 0, 0, t.item);
        drop.homeX = -1;
        GameServer.toMap(t.map, GameServer.spawn(drop), null);
        acc.exp += 10 + 10 * t.level;
        if (acc.exp >= acc.need()) {
            acc.exp -= acc.need();
            acc.level++;
            acc.hp = acc.maxHp();
            send(new Msg(2, 770).s(acc.level).i(acc.exp).i(acc.need()));
            send(new Msg(2, 774).i(acc.maxHp()));
            stats();
        } else {
            send(new Msg(2, 772).i(acc.exp));
        }
        if (acc.quest == 1 && "野狼".equals(t.name) && acc.questKills < 2) {
            notice("除掉野狼 " + ++acc.questKills + "/2");
            questMark();
        }
    }

    /** 1793: a skill fired at a target (hostile) or on the hero itself. */
    private void skill(String key, long targetId, long now) {
        int i = GameServer.skill(key);
        if (i < 0 || dead) {
            return;
        }
        int[] k = GameServer.SKILLS[i];
        Thing t = k[1] == 0 ? null : GameServer.find(targetId, acc.map);
        if (k[1] != 0 && (t == null || !t.hostile)) {
            return;
        }
        if (acc.mp < k[8] || key.equals("bs") && acc.rage < 100) {
            notice(acc.mp < k[8] ? "法力不足" : "怒气不足");
            return;
        }
        acc.mp -= k[8];
        if (key.equals("bs")) {
            acc.rage = 0;
        }
        if (t != null) {
            hit(t, acc.atk() * k[9], 1, k[6]);
            return;
        }
        GameServer.toMap(acc.map, new Msg(2, 1793).l(acc.heroId).l(acc.heroId).s(k[6]).b(0), null);
        if (key.equals("zl")) {
            heal(60);
        } else {
            buffEnd = now + 8000;
            GameServer.toMap(acc.map, new Msg(2, 1794).l(acc.heroId).u("dun").s(1).s(k[6]), null);
        }
        stats();
    }

    private void heal(int n) {
        acc.hp = Math.min(acc.maxHp(), acc.hp + n);
        send(new Msg(2, 1284).b(1).i(n));
    }

    /** 1561 (0 HP, 1 MP) and the bag's use command: one potion, then its cooldown (1542). */
    private void potion(int which, long now) {
        String key = which == 0 ? "hp" : "mp";
        Integer n = acc.bag.get(key);
        if (dead || which < 0 || which > 1 || now < potionReady[which]) {
            return;
        }
        if (n == null || n == 0) {
            notice(GameServer.item(key)[1] + "已用完");
            send(new Msg(3, 1542).b(which).b(0));
            return;
        }
        acc.bag.put(key, n - 1);
        potionReady[which] = now + (which == 0 ? 3000 : 5000);
        if (which == 0) {
            heal(80);
        } else {
            acc.mp = Math.min(100, acc.mp + 50);
        }
        stats();
        send(new Msg(3, 1542).b(which).b(1));
    }

    private void gain(String item) {
        Integer n = acc.bag.get(item);
        acc.bag.put(item, n == null ? 1 : n + 1);
        notice("获得 " + GameServer.item(item)[1]);
    }

    private void interact(Thing t) throws IOException {
        if (t == null || t.kind != 2 || t.hostile || t.gather > 0) {
            return;
        }
        List<Object> acts = new ArrayList<Object>();
        String text;
        if (acc.quest == 0) {
            text = "野狼常来村里捣乱，你能帮我除掉两只吗？";
            acts.add(GameServer.vars("cmd", "accept:1", "label", "接受任务"));
        } else if (acc.quest == 1 && acc.questKills < 2) {
            text = "还差" + (2 - acc.questKills) + "只野狼。";
        } else if (acc.quest == 1) {
            text = "干得好！这是给你的报酬。";
            acts.add(GameServer.vars("cmd", "finish:1", "label", "完成任务"));
        } else {
            text = "多谢你的帮助，村子安宁多了。";
        }
        send(new Msg(2, 1034).l(t.id).b(0).u(text));
        send(new Msg(0, 272).text(GameServer.page("npcTalk.xml", GameServer.vars("name", t.name, "text", text, "acts", acts))));
    }

    /** 3072 on the quest NPC: 1 quest to take, 2 quest to hand in, 0 none. */
    private void questMark() {
        for (Thing t : GameServer.things) {
            if (t.map == acc.map && "村长".equals(t.name)) {
                send(new Msg(2, 3072).l(t.id).b(acc.quest == 0 ? 1 : acc.quest == 1 && acc.questKills >= 2 ? 2 : 0));
            }
        }
    }

    private void chat(int channel, long to, String text) {
        Msg m = new Msg(3, 4608).b(channel).l(acc.heroId).u(acc.role).u(text).b(0);
        Session s = to == 0 ? null : byHero(to);
        if (to != 0 && s == null && person(to) == null) {
            notice("对方不在线");
            return;
        }
        for (Session r : GameServer.sessions) {
            if (r.phase == WORLD && (to == 0 || r == s || r == this)) {
                r.send(m);
            }
        }
    }

    private static Session byHero(long id) {
        for (Session s : GameServer.sessions) {
            if (s.acc.heroId == id && s.phase == WORLD) {
                return s;
            }
        }
        return null;
    }

    /** Another player by id: the one the server holds, or a connected hero. */
    private static Thing person(long id) {
        for (Thing t : GameServer.things) {
            if (t.id == id && t.kind == 0) {
                return t;
            }
        }
        Session s = byHero(id);
        return s == null ? null : s.hero();
    }

    /** 2561 with the member's record, and 2565 with its map id and the hero's for the radar. */
    private void member(long id) {
        Thing p = person(id);
        if (p != null) {
            send(new Msg(2, 2561).l(id).u(p.name).b(GameServer.pct(p.hp, p.maxHp)).b(100).b(100).s(p.level).u(LOOK));
            send(new Msg(2, 2565).l(id).i(p.map));
            send(new Msg(2, 2565).l(acc.heroId).i(acc.map));
        }
    }

    // ---- form commands (788 argument, from the pages below and the jar's screens) ----

    private void command(String c) throws IOException {
        String[] a = c.split(":");
        int p = a[0].equals("x") && a.length > 1 ? 1 : 0;
        if (a[p].endsWith(".xml")) {
            if (phase == WORLD) {
                showPage(a[p], a.length > p + 1 ? a[p + 1] : null);
            }
            return;
        }
        String v = a.length > 1 ? a[1] : "";
        if (phase != WORLD) {
            return;
        }
        long now = System.currentTimeMillis();
        if (a[0].equals("revive")) {
            revive(v.equals("1"));
        } else if (a[0].equals("exitStay")) {
            send(new Msg(2, 1029).l(acc.heroId).b(1).b(5 << 1));
            close("exitStay");
        } else if (a[0].equals("exitPath")) {
            send(new Msg(2, 780));
            close("exitPath");
        } else if (a[0].equals("use") && acc.bag.containsKey(v)) {
            if (v.equals("hp") || v.equals("mp")) {
                potion(v.equals("hp") ? 0 : 1, now);
            } else if (v.equals("herb") && acc.bag.get(v) > 0 && !dead) {
                acc.bag.put(v, acc.bag.get(v) - 1);
                heal(20);
                stats();
            } else {
                notice("这个物品不能使用");
            }
            String bag = GameServer.page("bag.xml", bag());
            int from = bag.indexOf("<tb nm=\"items\"");
            send(new Msg(0, 262).b(2).u("bag.items").u(bag.substring(from, bag.indexOf("</tb>", from) + 5)));
        } else if (a[0].equals("accept") && acc.quest == 0) {
            acc.quest = 1;
            acc.questKills = 0;
            notice("接受任务：除掉野狼");
            questMark();
            close("npcTalk");
        } else if (a[0].equals("finish") && acc.quest == 1 && acc.questKills >= 2) {
            acc.quest = 2;
            acc.gold += 20;
            acc.bag.put("hp", acc.bag.get("hp") == null ? 2 : acc.bag.get("hp") + 2);
            acc.mails.add(new String[] {"村长", "谢礼", "多谢你除掉野狼，送你两瓶红药和二十金币。", "0"});
            notice("任务完成：金币+20，红药+2");
            questMark();
            close("npcTalk");
            // 273: a script for the client's script engine; it asks for the mailbox with the reward mail
            send(new Msg(0, 273).u("action('x:mailbox.xml')"));
        } else if (a[0].equals("quest")) {
            document("任务", acc.quest == 0 ? "没有这个任务。" : "除掉野狼\n村长请你除掉两只野狼。\n进度："
                    + acc.questKills + "/2\n奖励：金币20，红药2" + (acc.quest == 2 ? "\n（已完成）" : ""));
        } else if (a[0].equals("mail") && Integer.parseInt(v) < acc.mails.size()) {
            String[] m = acc.mails.get(Integer.parseInt(v));
            m[3] = "1";
            document("邮件", "发件人：" + m[0] + "\n标题：" + m[1] + "\n" + m[2]);
        } else if (a[0].equals("friend") && person(Long.parseLong(v)) != null) {
            String name = person(Long.parseLong(v)).name;
            if (!acc.friends.contains(name)) {
                acc.friends.add(name);
            }
            notice("已加" + name + "为好友");
            close("invite");
        } else if (a[0].equals("team") && person(Long.parseLong(v)) != null) {
            long id = Long.parseLong(v);
            close("roleMenu");
            if (team.contains(id) || id == acc.heroId || team.size() >= 4) {
                notice(team.size() >= 4 ? "队伍已满" : "已在队伍中");
                return;
            }
            team.add(id);
            member(id);
            // a boxed notice (type 6): 3 s, at 10%/40% of the screen, 80% wide, style 1
            send(new Msg(0, 259).b(6).u(person(id).name + "加入了队伍").i(3).b(10).b(40).b(80).b(1));
            Session s = byHero(id);
            if (s != null && !s.team.contains(acc.heroId)) {
                s.team.add(acc.heroId);
                s.member(acc.heroId);
                s.notice(acc.role + "邀请你加入了队伍");
            }
        } else if (a[0].equals("r1") && a.length > 2 && team.contains(Long.parseLong(a[2]))) {
            long id = Long.parseLong(a[2]);
            if (v.equals("0")) {
                send(new Msg(0, 272).text(GameServer.page("member.xml", GameServer.vars("id", id, "name", person(id).name))));
                return;
            }
            close("member");
            if (v.equals("1") || v.equals("lead")) {
                send(new Msg(2, 2564).l(id));
            } else {
                team.remove(id);
                send(new Msg(2, 2562).l(id));
                Session s = byHero(id);
                if (s != null && s.team.remove(acc.heroId)) {
                    s.send(new Msg(2, 2562).l(acc.heroId));
                }
            }
        } else if (a[0].equals("skill")) {
            // 12544: the skill page, one row per skill of the table; the client saves the hotbar with 781
            List<Object> rows = new ArrayList<Object>();
            for (int i = 0; i < GameServer.SKILL_KEYS.length; i++) {
                rows.add(GameServer.vars("key", GameServer.SKILL_KEYS[i], "name", GameServer.SKILL_NAMES[i]));
            }
            send(new Msg(2, 12544).text(GameServer.page("skill.xml", GameServer.vars("skills", rows))));
        } else if (a[0].equals("logout")) {
            leave();
            send(new Msg(0, 257));
        } else if (a[0].equals("leave")) {
            for (Long id : team) {
                Session s = byHero(id);
                if (s != null && s.team.remove(acc.heroId)) {
                    s.send(new Msg(2, 2562).l(acc.heroId));
                }
            }
            team.clear();
            send(new Msg(2, 2563));
        } else if (a[0].equals("goto") && GameServer.find(Long.parseLong(v), acc.map) != null) {
            Thing t = GameServer.find(Long.parseLong(v), acc.map);
            send(new Msg(2, 779).s(1).s(t.x >> 4).s((t.y >> 4) + 1));
            close("lookNpc");
        } else {
            notice("无法执行：" + c);
        }
    }

    /** 260: a document, its text lines in the form doc.xml. */
    private void document(String title, String text) throws IOException {
        List<Object> rows = new ArrayList<Object>();
        for (String line : text.split("\n")) {
            rows.add(GameServer.vars("line", line));
        }
        send(new Msg(0, 260).text(GameServer.page("doc.xml", GameServer.vars("title", title, "lines", rows))));
    }

    private Map<String, Object> bag() {
        List<Object> rows = new ArrayList<Object>();
        for (Map.Entry<String, Integer> e : acc.bag.entrySet()) {
            if (e.getValue() > 0) {
                rows.add(GameServer.vars("key", e.getKey(), "hk", rows.size() + 1, "name", GameServer.item(e.getKey())[1],
                        "count", e.getValue()));
            }
        }
        return GameServer.vars("gold", acc.gold, "n", rows.size(), "items", rows);
    }

    /** The pages asked for with 788 (and 770), each filled from this account and the world. */
    private void showPage(String name, String arg) throws IOException {
        Map<String, Object> v;
        List<Object> rows = new ArrayList<Object>();
        if (name.equals("bag.xml")) {
            v = bag();
        } else if (name.equals("questAcceptedMenu.xml")) {
            if (acc.quest != 0) {
                rows.add(GameServer.vars("id", 1, "name", "除掉野狼", "state", acc.quest == 2 ? "已完成" : acc.questKills + "/2"));
            }
            v = GameServer.vars("n", rows.size(), "quests", rows);
        } else if (name.equals("mailbox.xml")) {
            for (String[] m : acc.mails) {
                rows.add(GameServer.vars("i", rows.size(), "mark", m[3].equals("0") ? "[新]" : "", "from", m[0], "title", m[1]));
            }
            v = GameServer.vars("n", rows.size(), "mails", rows);
        } else if (name.equals("goodFriend.xml")) {
            for (String f : acc.friends) {
                boolean on = false;
                for (Session s : GameServer.sessions) {
                    on |= s.phase == WORLD && s.acc.role.equals(f);
                }
                for (Thing t : GameServer.things) {
                    on |= t.kind == 0 && t.name.equals(f);
                }
                rows.add(GameServer.vars("name", f, "state", on ? "在线" : "离线"));
            }
            v = GameServer.vars("n", rows.size(), "friends", rows);
        } else if (name.equals("lookNpc.xml")) {
            for (Thing t : GameServer.things) {
                if (t.map == acc.map && t.kind == 2 && !t.dead) {
                    rows.add(GameServer.vars("id", t.id, "hk", rows.size() + 1, "name", t.name, "what", t.hostile ? "怪物" : "NPC"));
                }
            }
            v = GameServer.vars("map", GameServer.MAP_NAMES[acc.map], "npcs", rows);
        } else if (name.equals("msg_goodfriend_invite.xml") && arg != null && person(Long.parseLong(arg)) != null) {
            v = GameServer.vars("id", arg, "name", person(Long.parseLong(arg)).name);
        } else if (name.equals("menu.xml")) {
            v = GameServer.vars("name", acc.role, "team", team.size());
        } else if (name.equals("role.xml")) {
            v = GameServer.vars("name", acc.role, "level", acc.level, "exp", acc.exp, "need", acc.need(), "hp", acc.hp,
                    "maxHp", acc.maxHp(), "mp", acc.mp, "atk", acc.atk(), "gold", acc.gold, "map", GameServer.MAP_NAMES[acc.map]);
        } else {
            notice("没有这个页面：" + name);
            return;
        }
        send(new Msg(0, 272).text(GameServer.page(name, v)));
    }

    // ---- downloaded looks (270) ----

    /** 270 request (GameCanvas.requestResource): action 0 an image or fashion slot, 1 a frame set. Every key gets a look of its own colour. */
    private void look(int action, String key) {
        Msg m = new Msg(0, 270).b(action).u(key);
        if (action == 1 && !key.startsWith("fashion") && !key.equals("sfashion0")) {
            // FrameSet: one 32x32 tile cut at (0,0), one frame drawing it at (-16,-32), one motion, a sort row of 15
            send(m.i(0).i(1).s(0).s(0x2020).i(1).b(1).s(0).b(-16).b(-32).i(1).b(1).s(0).b(15).raw(new byte[30]));
            return;
        }
        int rgb = key.hashCode() & 0xFFFF | 0x0821;
        Msg pic = new Msg().s(32).s(32).s(1);
        pic.s(0xF81F).s(rgb).raw(new byte[28]);
        for (int i = 0; i < 128; i++) {
            pic.b(0x11);
        }
        pic.s(1).b(1).s(4).s(0).b(-16).b(-16).s(0).b(0).b(-16).s(0).b(-16).b(0).s(0).b(0).b(0);
        byte[] packed = Wire.lzma(pic.toByteArray());
        send(m.i(packed.length).raw(packed));
    }
}
