import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's resources into the folder named by the first argument (the build's
 * game-resources folder, which Maven copies into the classes), in the layouts that BinResource,
 * TextBank and the game's loaders read. The art and the sounds are missing: every image is a blank placeholder of one flat colour at the size the code
 * lays it out, and every track is a silent but valid file. Run by Maven in generate-resources.
 */
public class BuildResources {
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        loadingScreen();
        sounds();
        images("i", 218, SPRITES);
        images("b", 134, TILES);
        images("u", 106, BOATS);
        pack("r", data());
        pack("1", list(scripts(ENGINE_SCRIPTS), map(0), map(1), map(2)));
    }

    // ---------------------------------------------------------------- images

    /** Rows of first index, last index, width, height and colour; every other index is 16x16. */
    static final int[][] SPRITES = {
        {0, 53, 32, 32, 0xc08040}, {54, 54, 24, 62, 0x806040}, {55, 94, 16, 48, 0xe0c080},
        {95, 95, 240, 95, 0x4080c0}, {96, 99, 160, 72, 0x306090}, {100, 100, 60, 40, 0x2050a0},
        {101, 102, 40, 40, 0xffffff}, {103, 120, 40, 40, 0x60a060}, {121, 121, 10, 14, 0xffc000},
        {122, 122, 240, 320, 0xd8c8a0}, {123, 123, 200, 72, 0xb0a080}, {124, 124, 160, 24, 0x8a6a40},
        {125, 125, 100, 20, 0x6a4a30}, {126, 126, 160, 24, 0xc09050}, {128, 128, 120, 20, 0x705030},
        {129, 129, 8, 8, 0x604020}, {130, 130, 6, 8, 0x806040}, {131, 131, 8, 6, 0x806040},
        {132, 135, 24, 24, 0xe0e0e0}, {136, 136, 42, 28, 0x705030}, {137, 138, 42, 18, 0x705030},
        {140, 157, 40, 40, 0xf0c0a0}, {158, 162, 16, 48, 0xe0c080}, {163, 164, 16, 16, 0xff4040},
        {165, 165, 30, 16, 0xffd000}, {166, 166, 3, 3, 0xff0000}, {168, 170, 20, 16, 0xa0a0a0},
        {171, 174, 8, 8, 0xe0e0ff}, {176, 176, 32, 32, 0xffd000}, {177, 180, 16, 16, 0x80c0ff},
        {181, 212, 20, 20, 0xa06030}, {213, 213, 240, 320, 0x3070b0}, {214, 216, 12, 12, 0xffffff},
    };

    static final int[][] TILES = {
        {0, 53, 32, 32, 0x906030}, {54, 55, 24, 16, 0xffffff}, {56, 123, 16, 16, 0x404040},
        {124, 132, 16, 16, 0x2060c0},
    };

    static final int[][] BOATS = {
        {0, 29, 32, 32, 0x805020}, {30, 31, 32, 32, 0xff0000}, {32, 32, 4, 4, 0x000000},
        {36, 37, 36, 20, 0x404040}, {38, 41, 32, 32, 0x000000}, {42, 44, 16, 16, 0xffff80},
        {45, 45, 240, 20, 0x303030}, {46, 46, 40, 6, 0xffffff}, {47, 47, 70, 11, 0xffffff},
        {48, 50, 24, 24, 0xff8000}, {51, 104, 32, 32, 0x80a0e0},
    };

    /** Tile ids 0..8: SeaBattleScene.tileBlocked makes 1, 3, 5, 7 and 8 land. */
    static final int[] TILE_COLOURS = {0x2060c0, 0x50a040, 0x3070d0, 0xc0a060, 0x4080e0, 0x408030,
        0x2868c8, 0x907050, 0x606060};

    static void images(String name, int count, int[][] rows) throws Exception {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (int n = 0; n < count; n++) {
            int[] size = {16, 16, 0x808080};
            for (int[] r : rows) {
                if (n >= r[0] && n <= r[1]) {
                    size = new int[] {r[2], r[3], r[4]};
                }
            }
            if (name.equals("b") && n >= 124 && n < 133) {
                size[2] = TILE_COLOURS[n - 124];
            }
            entries.add(n == count - 1 ? new byte[0] : png(size[0], size[1], size[2]));
        }
        pack(name, entries);
    }

    // ---------------------------------------------------------------- the loading screen and sounds

    /** Background cut as 116x77 and 61x77 regions, the blinking icon, and an unsized last entry. */
    static void loadingScreen() throws Exception {
        pack("l", list(png(177, 77, 0x2060a0), png(8, 8, 0xe0c040), new byte[0]));
    }

    /** MusicTrack reads /a + number: below 100 MIDI, 100 to 199 WAV. */
    static void sounds() throws Exception {
        int[] midi = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13};
        for (int n : midi) {
            Buf b = new Buf();
            b.writeBytes("MThd");
            b.writeInt(6);
            b.writeShort(0);
            b.writeShort(1);
            b.writeShort(96);
            b.writeBytes("MTrk");
            b.writeInt(5);
            // a minute of silence, then the end of track: a looped track that ended at once would
            // keep the sequencer's event thread busy
            b.write(new byte[] {(byte) 0xe0, 0, (byte) 0xff, 0x2f, 0});
            write("a" + n, b.bytes());
        }
        for (int n = 101; n <= 103; n++) {
            int samples = 800;
            Buf b = new Buf();
            b.writeBytes("RIFF");
            b.writeInt(Integer.reverseBytes(36 + samples));
            b.writeBytes("WAVEfmt ");
            b.writeInt(Integer.reverseBytes(16));
            b.writeShort(Short.reverseBytes((short) 1)); // PCM
            b.writeShort(Short.reverseBytes((short) 1)); // mono
            b.writeInt(Integer.reverseBytes(8000));
            b.writeInt(Integer.reverseBytes(8000));
            b.writeShort(Short.reverseBytes((short) 1));
            b.writeShort(Short.reverseBytes((short) 8));
            b.writeBytes("data");
            b.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                b.write(128); // silence in 8-bit PCM
            }
            write("a" + n, b.bytes());
        }
    }

    // ---------------------------------------------------------------- the world

    static final int CITIES = 27;
    static final int PARKS = 4;

    /** Sail-off tile of each city with a port (the rest share city 0's); ports are 3 tiles off. */
    static final int[][] CITY_TILES = {{8, 15}, {23, 15}, {16, 7}};

    /** Ports (goods of kind 4): map, city, tile x, tile y. */
    static final int[][] PORTS = {{0, 0, 11, 15}, {0, 1, 20, 15}, {1, 2, 16, 10}};

    /** Villages (parks): kind, icon, merit, tile x, tile y, map. */
    static final int[][] VILLAGES = {{0, 0, 5, 4, 15, 0}, {1, 1, 3, 15, 9, 0}, {2, 2, 3, 16, 20, 1},
        {3, 3, 3, 16, 18, 2}};

    /** Obstacles (opcode 52): kind, map, tile x, tile y, width, height. */
    static final int[][] OBSTACLES = {{0, 0, 8, 11, 1, 1}, {1, 0, 8, 19, 1, 1}};

    /** The engine's scripts (map panel entry 0): 2 new game, 3 and 4 after a load, 5 + kind. */
    static final String[] ENGINE_SCRIPTS = {"", "",
        "35 r2:0 700; 35 r2:1 1; 35 r2:2 0; 35 r4:3 2;" + placeParks() + addObstacles(),
        placeParks(), addObstacles(),
        "56 0; 43. 1 0",
        "56 1; 54. 0 1"};

    static String placeParks() {
        String s = "";
        for (int p = 0; p < PARKS; p++) {
            int[] v = VILLAGES[p];
            s += "49 " + v[3] + " " + v[4] + " " + v[5] + " " + p + ";";
        }
        return s;
    }

    static String addObstacles() {
        String s = "";
        for (int[] o : OBSTACLES) {
            s += "52 " + o[0] + " " + o[1] + " " + o[2] + " " + o[3] + " " + o[4] + " " + o[5] + ";";
        }
        return s;
    }

    /**
     * The scheduler's scripts: 1 + city runs with actionParams[0] telling why (5 the office card,
     * 6 paid for information, 7 the shipyard: city 1's gives the next ship class once, 3 setting
     * sail: city 1's talk and choice), 28 + park explores a village, 55 tells a new rank.
     */
    static String[] schedulerScripts() {
        String[] s = new String[56];
        for (int i = 0; i < s.length; i++) {
            s[i] = "";
        }
        for (int c = 0; c < CITIES; c++) {
            s[1 + c] = "37 r3:0; 38 5 @info; 47. 38; 2 0;"
                + "info: 38 6 @yard; 46 " + (c % PARKS) + "; 48. " + (53 + c % PARKS) + " 3; 2 0;"
                + "yard: 38 7 @sail;" + (c == 1 ? "33 r4:1 @end; 60 0; 35 r4:1 1; 48. 59 7;" : "") + "2 0;"
                + "sail: 38 3 @end;"
                + (c == 1 ? "43. 0 0; 50. 0 1 2; 47 16; 37 r6:0; 38 0 @b; 48. 57 5; 2 0;"
                    + "b: 38 1 @c; 44. 2; 2 0; c: 48. 58 5; 2 0;" : "")
                + "end: 2 0";
        }
        for (int p = 0; p < PARKS; p++) {
            s[28 + p] = "51. " + p;
        }
        s[55] = "10 r3:0 45; 48. r1:10 6";
        return s;
    }

    static List<byte[]> data() throws Exception {
        List<byte[]> r = new ArrayList<byte[]>();
        r.add(scripts(schedulerScripts()));
        r.add(text("前方暗礁密布", "小心驾驶，慢慢通过。"));
        // animations: 0 plays effect frames 0 and 1, 1 plays frame 2
        r.add(new Buf().bytes(2).shorts(3).bytes(2, 0, 1, 2, 0, 1, 2, 1, 1, 1).bytes());
        Buf items = new Buf().bytes(0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        items.bytes(1, 1, 1, 1, 1).shorts(0, 1, 2, 3, 4).shorts(5).bytes(1, 2, 3, 4, 5);
        r.add(items.bytes(-16, -16, -16, -16, -16, -16, -16, -16, -16, -16, 0, 0, 0, 0, 0).bytes());
        r.add(boatClasses());
        r.add(cards());
        r.add(cities());
        Buf goods = new Buf().shorts(PORTS.length);
        for (int[] p : PORTS) {
            goods.bytes(p[0], 4).shorts(p[1]).bytes(p[2], p[3]);
        }
        r.add(goods.bytes());
        Buf parks = new Buf().bytes(PARKS);
        for (int k = 0; k < 3; k++) {
            for (int[] v : VILLAGES) {
                parks.bytes(v[k]);
            }
        }
        r.add(parks.bytes());
        r.add(new Buf().bytes(9).raw(new byte[36]).bytes());
        r.add(waypoints());
        // boats: map, path, start mode, speed, class, 4 skipped bytes, 2 offsets
        r.add(new Buf().shorts(2).bytes(0, 0, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 4, 1, 0, 0, 0, 0, 0, 0).bytes());
        // paths: 0 the player's start, 1 the enemy going to and fro below city 0 (40 legs)
        Buf paths = new Buf().shorts(2, 41, 0, 1).bytes(1, 40).bytes(0, 18, 10);
        for (int i = 0; i < 40; i++) {
            paths.bytes(0, 4 + 8 * (i & 1), 20);
        }
        r.add(paths.bytes());
        r.add(scenes());
        r.add(routes());
        r.add(text());
        String[] names = new String[CITIES];
        String[] base = {"泉州", "广州", "明州", "扬州", "登州", "交州", "福州", "潮州", "琼州"};
        for (int c = 0; c < CITIES; c++) {
            names[c] = base[c % 9] + (c < 9 ? "" : c < 18 ? "东港" : "西港");
        }
        r.add(text(names));
        r.add(text("林中常有珍禽出没，羽色五彩，村民视为吉兆。", "山谷里有一种异兽，形似鹿而无角，夜里才会出来。",
            "村中古井下藏有一件奇宝，据说是前朝遗物。", "岛上崖边长着一株仙草，百年才开一次花。"));
        r.add(text("彩羽鸟", "无角鹿", "古井宝", "崖边草"));
        r.add(text(HELP));
        r.add(text(LABELS));
        r.add(text(STORY));
        r.add(text("我", "水手", "商人", "村长"));
        r.add(text("买货", "打听", "离开"));
        r.add(text("丝绸", "瓷器", "茶叶", "香料", "铁器", "药材"));
        return r;
    }

    static final String[] HELP = {"【游戏目的】", "驾船往来各港口之间贩卖货物，", "积累财富，发现各地奇物，",
        "向官府报告以获得功勋和爵位。", "", "【城市】", "左右键选择设施，左软键进入。", "酒馆：雇佣水手，打听消息。",
        "市场：买卖货物。", "钱庄：存款、取款和投资。", "码头：出海和购买补给。", "船厂：修理和升级船只。",
        "官府：报告发现，获得功勋。", "旅店：休息。", "情报：查看人物、船只、城市和传闻。", "【航海】",
        "方向键控制船的航向，5键停船。", "每过一天消耗补给，补给耗尽水手会饿死。", "每月底支付水手工资，存款得到利息。",
        "靠近港口可以靠港，靠近村落可以探索。", "左软键打开航海菜单，可以攻击附近的船只。", "【海战】",
        "方向键移动，进入射程后按5键开炮。", "击沉敌船获得赏金，自己的船被击沉则游戏结束。"};

    static final String[] LABELS = {"按数字键输入数量", "按*键删除，左软键确定", "", "", "现有金钱", "需要花费",
        "雇佣人数", "", "您的钱不够", "船上没有空间了", "", "", "", "水手已经满员了", "", "水手人数不够", "", "雇佣水手每人",
        "", "打听消息需要", "两", "补给完毕", "购买补给需要", "每份补给五两", "补给数量", "航海日志", "攻击目标",
        "查看情报", "系统菜单", "", "", "", "世界地图", "船只情报", "传闻情报", "保存进度", "声音设置", "回到标题",
        "要回到标题画面吗？", "附近没有船只", "你的航海生涯就此结束了。", "耐久", "水手", "火力", "载重", "平民", "把总",
        "千总", "守备", "都司", "游击", "参将", "总兵",
        // 53..56: the rumours told for information, 57 and 58: answers to the merchant's offer,
        // 59: the new ship of city 1's shipyard
        "听说西边海上有个村落。", "听说岛北边有个村落。", "听说东边海域有个村落。", "听说南边海域有个村落。",
        "好，这批货给你便宜些。", "那就不送了，一路顺风。", "官府赏你一艘新船，好好干。"};

    /** One line a talk segment; see scenes(). */
    static final String[] STORY = {"客官远道而来，要看看小店的货么？", "先听听你有什么好东西。",
        "船长，前面有暗礁！", "风平浪静，正是出海的好日子。", "从泉州出海，开始了航海生涯。", "在泉州雇了第一批水手。",
        "西边村落的彩羽鸟，据说见者大吉。", "岛北的无角鹿，只在夜里出没。", "东边村落的古井里藏着宝物。",
        "南边岛上的仙草，百年一开花。"};

    /** Speakers 0..3; scenes 0 (the talk on sailing from city 1), 1 (reef), 2 (banner), 19 and 20 (log), 28 + park. */
    static byte[] scenes() throws Exception {
        int scenes = 28 + PARKS;
        Buf b = new Buf().bytes(4, 0, 1, 2, 3, scenes).shorts(STORY.length);
        int[] start = new int[scenes];
        int[] count = new int[scenes];
        for (int s = 0; s < scenes; s++) {
            start[s] = s == 0 ? 0 : s == 1 ? 2 : s == 19 ? 4 : s == 20 ? 5 : s >= 28 ? 6 + s - 28 : 3;
            count[s] = s == 0 ? 2 : 1;
        }
        for (int s : start) {
            b.writeByte(s);
        }
        for (int c : count) {
            b.writeByte(c);
        }
        // speaker and side of each segment
        return b.bytes(2, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 3, 1, 3, 1, 3, 1, 3, 1).bytes();
    }

    /** Classes 0..3: offsets per heading (body, class-0 layer, wake), then hull, crew, shot, load. */
    static byte[] boatClasses() throws Exception {
        Buf b = new Buf().bytes(4);
        for (int i = 0; i < 4 * 8; i++) {
            b.bytes(-16, -16, 0, 0, -16, -16);
        }
        for (int c = 0; c < 4; c++) {
            b.shorts(100 + 50 * c, 40 + 20 * c, 10 + 5 * c, 100 + 50 * c, 0);
        }
        return b.bytes();
    }

    /** Rows by card id: the menu's buttons (icons 55 + flag - 1), leading, one a row of its menu. */
    static byte[] cards() throws Exception {
        int[] buttons = new int[23];
        buttons[1] = 5; // office
        buttons[2] = 3; // tavern
        buttons[4] = 2; // inn
        buttons[5] = 3; // market
        buttons[6] = 4; // bank
        buttons[8] = 3; // harbour
        buttons[10] = 3; // shipyard
        Buf b = new Buf().shorts(buttons.length);
        for (int n : buttons) {
            for (int i = 0; i < 8; i++) {
                b.writeByte(i < n ? 27 + i : 0);
            }
        }
        return b.bytes();
    }

    /** 31 bytes a city; city 0 has no inn, the others no information card (eight slots). */
    static byte[] cities() throws Exception {
        Buf b = new Buf().shorts(CITIES);
        for (int c = 0; c < CITIES; c++) {
            int[] tile = CITY_TILES[c < CITY_TILES.length ? c : 0];
            b.bytes(c % 6, 0, tile[0], tile[1], 20, 40, 0);
            b.bytes(c == 0 ? new int[] {1, 2, 5, 6, 8, 9, 10, 22} : new int[] {1, 2, 4, 5, 6, 8, 9, 10});
            b.bytes(0, 1, 0, 1, 0, 1, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8);
        }
        return b.bytes();
    }

    /** Six goods, an icon and six price columns each; city c sells goods c .. c + 3 (mod 6). */
    static byte[] routes() throws Exception {
        Buf b = new Buf().shorts(6, CITIES);
        for (int g = 0; g < 6; g++) {
            b.writeByte(g);
            for (int col = 0; col < 6; col++) {
                b.writeShort(40 + 20 * g + 10 * ((g + col) % 6));
            }
        }
        for (int c = 0; c < CITIES; c++) {
            b.bytes(c % 6, (c + 1) % 6, (c + 2) % 6, (c + 3) % 6);
        }
        return b.bytes();
    }

    /**
     * 41 map records (two unused shorts and the tiles where a boat arrives moving up, right, down
     * and left), then the 16x14 grid of map ids: map 0 at (2, 2), map 1 east of it, map 2 south
     * of it; 43 is dangerous sea.
     */
    static byte[] waypoints() throws Exception {
        Buf b = new Buf().shorts(41);
        for (int i = 0; i < 41; i++) {
            b.shorts(0, 0).bytes(16, 29, 2, 16, 16, 2, 29, 16);
        }
        byte[] grid = new byte[224];
        java.util.Arrays.fill(grid, (byte) 43);
        grid[2 * 16 + 2] = 0;
        grid[2 * 16 + 3] = 1;
        grid[3 * 16 + 2] = 2;
        b.write(grid);
        return b.bytes();
    }

    /** A 32x32 sea (tile 0) round an island of land (tile 1) with a town (tile 3) at each port. */
    static byte[] map(int id) throws Exception {
        int[][] islands = {{12, 12, 19, 19}, {13, 11, 19, 16}, {11, 11, 15, 15}};
        int[] is = islands[id];
        byte[] tiles = new byte[32 * 32];
        for (int y = is[1]; y <= is[3]; y++) {
            for (int x = is[0]; x <= is[2]; x++) {
                tiles[y * 32 + x] = 1;
            }
        }
        for (int[] p : PORTS) {
            if (p[0] == id) {
                int x = p[2] < is[0] ? is[0] : p[2] > is[2] ? is[2] : p[2];
                int y = p[3] < is[1] ? is[1] : p[3] > is[3] ? is[3] : p[3];
                tiles[y * 32 + x] = 3;
            }
        }
        // one event image and one NPC, both decoration
        return new Buf().bytes(32, 32).raw(tiles).raw(new byte[32 * 32])
            .shorts(1).bytes(0, 0, is[0], is[1] - 2).shorts(0, 0).shorts(1).bytes(2, 0, is[2] + 3, is[3] + 3).bytes();
    }

    // ---------------------------------------------------------------- scripts

    /**
     * Assembles scripts in the layout of GameScreen.readTables / readScript. Instructions are
     * "op operand ...", separated by ';'. A '.' after the opcode ends the step. Operands are
     * numbers, registers "rBANK:INDEX" or "@label" (a position from the script's start), and
     * "label:" marks the instruction that follows.
     */
    static byte[] scripts(String[] sources) throws Exception {
        ByteArrayOutputStream flags = new ByteArrayOutputStream();
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        Buf b = new Buf().shorts(sources.length);
        for (String src : sources) {
            b.writeShort(flags.size());
            int base = flags.size();
            java.util.Map<String, Integer> labels = new java.util.HashMap<String, Integer>();
            for (int pass = 0; pass < 2; pass++) {
                int pos = 0;
                for (String ins : src.split(";")) {
                    ins = ins.trim();
                    if (ins.contains(":") && ins.indexOf(':') < ins.indexOf(' ') && !ins.startsWith("r")) {
                        labels.put(ins.substring(0, ins.indexOf(':')), pos);
                        ins = ins.substring(ins.indexOf(':') + 1).trim();
                    }
                    if (ins.isEmpty()) {
                        continue;
                    }
                    String[] w = ins.split("\\s+");
                    int op = Integer.parseInt(w[0].replace(".", "")) | (w[0].endsWith(".") ? 0x80 : 0);
                    for (int i = 1; i < w.length; i++) {
                        int type;
                        long v;
                        if (w[i].startsWith("r")) {
                            String[] bi = w[i].substring(1).split(":");
                            type = Integer.parseInt(bi[0]);
                            v = Integer.parseInt(bi[1]);
                        } else {
                            v = w[i].startsWith("@") ? (pass == 0 ? 0 : labels.get(w[i].substring(1)))
                                : Long.parseLong(w[i]);
                            type = v >= 0 && v < 256 ? 32 : v >= -128 && v < 128 ? 48 : v >= -32768 && v < 32768 ? 64 : 80;
                        }
                        int size = type == 64 ? 2 : type == 80 ? 4 : 1;
                        for (int k = 0; k < size; k++) {
                            if (pass == 1) {
                                flags.write(i == 1 && k == 0 ? op : 0);
                                types.write(k == 0 ? type : 0);
                                values.write((int) (v >> (8 * (size - 1 - k))));
                            }
                            pos++;
                        }
                    }
                }
            }
            if (flags.size() - base > 255) {
                throw new IllegalArgumentException("script too long: " + src);
            }
        }
        b.writeShort(flags.size());
        flags.write(0x80); // the sentinel after the last operand
        b.write(flags.toByteArray());
        b.write(types.toByteArray());
        b.write(values.toByteArray());
        return b.bytes();
    }

    // ---------------------------------------------------------------- formats

    /** A growing big-endian buffer. */
    static class Buf extends DataOutputStream {
        Buf() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        Buf bytes(int... values) throws Exception {
            for (int v : values) {
                writeByte(v);
            }
            return this;
        }

        Buf raw(byte[] values) throws Exception {
            write(values);
            return this;
        }

        Buf shorts(int... values) throws Exception {
            for (int v : values) {
                writeShort(v);
            }
            return this;
        }
    }

    static List<byte[]> list(byte[]... entries) {
        List<byte[]> l = new ArrayList<byte[]>();
        for (byte[] e : entries) {
            l.add(e);
        }
        return l;
    }

    /** BinResource: an unsigned count byte, big-endian int offsets from the header's end, entries. */
    static void pack(String name, List<byte[]> entries) throws Exception {
        if (entries.size() > 255) {
            throw new IllegalArgumentException(name + ": too many entries");
        }
        Buf b = new Buf();
        b.writeByte(entries.size());
        int offset = 0;
        for (byte[] e : entries) {
            b.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        write(name, b.bytes());
    }

    /** TextBank: unsigned short count, a length byte a line (chars), an int byte total, UTF-8. */
    static byte[] text(String... lines) throws Exception {
        Buf b = new Buf();
        b.writeShort(lines.length);
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            if (line.length() > 255) {
                throw new IllegalArgumentException("line too long: " + line);
            }
            b.writeByte(line.length());
            all.append(line);
        }
        byte[] utf = all.toString().getBytes("UTF-8");
        b.writeInt(utf.length);
        b.write(utf);
        return b.bytes();
    }

    /** A PNG of one flat colour (8-bit RGB). */
    static byte[] png(int w, int h, int rgb) throws Exception {
        if (w > 240 || h > 320) {
            throw new IllegalArgumentException("image too large");
        }
        Buf b = new Buf();
        b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        Buf ihdr = new Buf();
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.bytes(8, 2, 0, 0, 0);
        chunk(b, "IHDR", ihdr.bytes());
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (w * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        int n = d.deflate(z);
        byte[] idat = new byte[n];
        System.arraycopy(z, 0, idat, 0, n);
        chunk(b, "IDAT", idat);
        chunk(b, "IEND", new byte[0]);
        return b.bytes();
    }

    static void chunk(Buf b, String type, byte[] data) throws Exception {
        b.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        b.write(t);
        b.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        b.writeInt((int) crc.getValue());
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }
}
