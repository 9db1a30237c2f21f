/*
 * Runs the game's front end as a state machine on the static field state. initGame and
 * loadResources build the engine and then load data, text, images and music. Each paint call
 * dispatches on state to one screen method. That method reads GameCanvas.lastKey, may call
 * requestState, and then draws. A requested state takes effect only when switchState runs: it
 * records previousState, resets the shared counters blinkPhase, animCounter and frameIndex, stops
 * music and does per-state setup such as placing cursor. The screens chain as sound prompt (7),
 * fade (1), intro (0), main menu (2), and from there to help text (4), sound settings (3), save
 * slots (8) or play (16).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主流程类。
 *
 * 负责： - 初始化游戏系统和资源 - 管理各界面状态的切换 - 处理用户输入和界面绘制 -
 * 协调音乐播放和音效
 */
public final class Main {
    // 游戏状态

    /** 当前状态 */
    public static int state;

    /** 下一个要切换到的状态 */
    public static int nextState = -1;

    /** 上一个状态，用于返回操作 */
    public static int previousState = -1;

    // 动画相关变量
    /** 闪烁计时器 */
    public static int blinkPhase;

    /** 动画计数器 */
    public static int animCounter;

    /** 帧索引，用于精灵动画 */
    public static int frameIndex;

    /** 当前界面的选中项 */
    private int cursor;

    /** 游戏引擎 */
    public static GameScreen engine;
    /** 分页显示的文本 */
    private TextBank pageText;

    // 文本显示相关变量
    public int pageIndex;

    /**
     * Number of 15-line pages, rounded up from lineTotal by switchState when the text screen is
     * entered.
     */
    public int pageCount;

    /**
     * Line count of pageText, copied on entering the text screen; drawTextPage never reads a line
     * index at or past it.
     */
    public int lineTotal;
    // 游戏设置相关变量
    /** 音乐设置的选中项（0..2） */
    public int musicChoice = 2;

    /** 音乐设置的选项文字，每项两个字 */
    public String musicLabels = "\u4ece\u4e0d\u5076\u5c14\u7ecf\u5e38";

    /** 存档模式标志：true 为存档，false 为读档 */
    public boolean saveMode = false;
    // 音乐资源，每个音频文件对应一个 MusicTrack 实例
    public MusicTrack introMusic;

    public MusicTrack seaMusic1;

    public MusicTrack stage2Music;

    /**
     * Played through GameCanvas.setMusic whenever the main-menu or save-slot cursor moves.
     */
    public MusicTrack cursorSound;

    /**
     * Played when a main-menu option is confirmed or a save slot is saved or loaded.
     */
    public MusicTrack confirmSound;

    public MusicTrack clickSound;

    public MusicTrack cityMusic1;

    public MusicTrack cityMusic2;

    public MusicTrack victoryMusic;

    public MusicTrack clearMusic;

    public MusicTrack bonusMusic;

    public MusicTrack sunkMusic;

    public MusicTrack gameOverMusic;

    public MusicTrack seaMusic2;

    public MusicTrack seaMusic3;

    public MusicTrack battleSound;

    /**
     * 构造函数，设置初始状态。
     *
     * @param canvas
     *            游戏画布
     */
    public Main(GameCanvas canvas) {
        // Only the static state is set here. -1 matches no case in paint or switchState, so
        // nothing is drawn until a state is requested and switched in.
        state = -1;
    }

    /**
     * 初始化游戏引擎和所有资源。
     *
     * 这个方法负责： - 创建游戏核心对象 - 加载所有游戏数据和配置 -
     * 初始化地图、城市、船只等游戏系统
     *
     * @throws Exception
     *             当资源加载失败时抛出
     */
    public final void initGame() throws Exception {
        // 创建游戏引擎实例
        engine = new GameScreen(this);

        // 初始化各个游戏子系统
        engine.seaMap = new TileMap(engine); // 地图系统
        engine.cityState = new TradeScreen(engine); // 城市系统
        engine.player = new SeaBattleScene(engine); // 船只系统

        // 加载地图资源
        engine.mapPanel = new BinResource('1', 0, 0);
        engine.mapPanel.closeStream();

        // 打开数据资源文件
        BinResource resource = new BinResource('r', 0, 0);

        // 读取游戏配置和状态
        GameCanvas.loadRecord();
        ScriptInterpreter.initTables();
        // resource hands out its sub-streams one after another, so every nextStream call below
        // must keep this exact order; moving or dropping one would give each later reader the
        // wrong table.
        engine.readScript(resource.nextStream());

        // 加载各种游戏数据表
        engine.dialogTexts = new TextBank(resource.nextStream());
        engine.cityState.readAnimations(resource.nextStream());
        engine.cityState.readItems(resource.nextStream());
        engine.player.loadTable(resource.nextStream());
        engine.cityState.readCards(resource.nextStream());
        engine.cityState.readCities(resource.nextStream());
        TradeScreen.readGoods(resource.nextStream());
        engine.player.loadParks(resource.nextStream());
        engine.player.loadShop(resource.nextStream());
        engine.player.loadWaypoints(resource.nextStream());
        engine.player.loadBoats(resource.nextStream());

        // 调度任务
        engine.scheduler.setBank(5, SeaBattleScene.parkProgress);
        System.gc(); // 手动触发垃圾回收

        // 加载路线和场景数据
        engine.player.loadPaths(resource.nextStream());
        engine.readScenes(resource.nextStream());
        engine.cityState.readRoutes(resource.nextStream());
        new TextBank(resource.nextStream());

        // 加载文本资源
        engine.cityNames = new TextBank(resource.nextStream());
        engine.locationNames = new TextBank(resource.nextStream());
        engine.rumorNames = new TextBank(resource.nextStream());
        pageText = new TextBank(resource.nextStream());
        engine.labelTexts = new TextBank(resource.nextStream());
        engine.storyText = new TextBank(resource.nextStream());
        engine.characterNames = new TextBank(resource.nextStream());
        engine.actionNames = new TextBank(resource.nextStream());
        engine.cityState.itemNames = new TextBank(resource.nextStream());

        // 清理资源
        resource.closeStream();
    }

    /**
     * 初始化图形和音频资源。
     *
     * 加载游戏所需的图片和音频文件。
     *
     * @throws Exception
     *             当资源加载失败时抛出
     */
    public final void loadResources() throws Exception {
        // 加载图片资源
        engine.sprites = new BinResource('i', 217, 64);
        // Must run after initGame, because it writes into engine and engine.player, which initGame
        // creates.
        engine.sprites.closeStream();

        engine.tileSet = new BinResource('b', 133, 64);
        engine.tileSet.closeStream();

        engine.player.sprites = new BinResource('u', 105, 64);
        engine.player.sprites.closeStream();

        // 加载音乐资源
        introMusic = new MusicTrack(0);
        // Each constructor reads its whole /a<index> resource into memory and creates a Player for
        // it, so every track below stays loaded from here on.
        battleSound = new MusicTrack(7);
        cityMusic1 = new MusicTrack(6);
        seaMusic1 = new MusicTrack(1);
        stage2Music = new MusicTrack(2);

        victoryMusic = new MusicTrack(9);
        gameOverMusic = new MusicTrack(3);
        seaMusic2 = new MusicTrack(4);
        seaMusic3 = new MusicTrack(5);

        cityMusic2 = new MusicTrack(8);
        clearMusic = new MusicTrack(10);
        sunkMusic = new MusicTrack(11);

        bonusMusic = new MusicTrack(13);
        // 编号 100 以上为音效
        clickSound = new MusicTrack(101);
        // Indices 101 to 103 fall in MusicTrack's 100 to 199 range, so these three load as WAV
        // rather than MIDI.
        cursorSound = new MusicTrack(102);
        confirmSound = new MusicTrack(103);

        engine.listIndices = new StringBuffer();
    }

    /**
     * 状态切换方法。
     *
     * 根据 nextState 执行状态转换，包括：
     *
     * - 保存上一个状态 - 设置新状态 - 重置动画和计数器 - 处理状态特定的初始化
     */
    public final void switchState() {
        // 检查是否有待切换的状态
        if (nextState < 0) {
            // No request pending: the current screen keeps running and its counters are left
            // untouched.
            return;
        }

        // 保存当前状态并设置新状态
        previousState = state;
        state = nextState;
        // Clearing nextState makes each request act once. A later requestState overwrites an
        // earlier one that has not yet been switched in.
        nextState = -1;

        // 重置动画参数
        blinkPhase = 0;
        animCounter = 0;
        frameIndex = 0;
        // The shared counters restart at zero on every switch. For example, drawFadeIn begins with
        // animCounter 0 and the intro blink begins at frameIndex 0.
        engine.firstFrame = true;

        // 停止当前音乐
        GameCanvas.stopMusic();

        // 根据新状态执行对应的处理
        switch (state) {
        case 0: // 启动画面
            // Only the intro starts music here; every other state is entered silent because
            // stopMusic has just run.
            GameCanvas.playMusic(introMusic);
            return;

        case 2: // 主菜单
            // 根据是否有存档设置默认选中项
            if (hasArchive()) {
                cursor = 3; // 有存档时默认选择读取存档
            } else {
                cursor = 4; // 无存档时默认选择开始游戏
            }
            // Clearing atSea makes the sound-settings screen, when opened from the menu, draw the
            // menu backdrop instead of the sea view.
            engine.atSea = false;
            return;

        case 3: // 声音设置
            // Cursor 0 is the volume row of the sound-settings screen.
            cursor = 0;
            return;

        case 4: // 文本页面
            pageIndex = 0;
            lineTotal = pageText.lineCount; // 获取行数
            pageCount = pageText.lineCount / 15; // 每页15行
            if (lineTotal % 15 != 0) {
                pageCount++; // 如果有剩余行，增加一页
            }
        // Case 4 falls through to this return; state 5 needs no setup.
        case 5:
            return;

        case 8: // 存档槽选择
            cursor = 0;
            engine.player.cooldown = 50;
            return;

        case 16: // 游戏状态
            return;

        case 17:
            return;

        case 18:
            return;

        case 19:
            return;

        case 20:
            cursor = 0;
            return;

        default:
            break;
        }
    }

    /**
     * 请求状态切换，在下一次 switchState 时生效。
     *
     * @param newState
     *            要切换到的目标状态
     */
    public static void requestState(int newState) {
        // Only records the target, and switchState applies it later. Code that runs after a
        // request in the same frame still sees the old state.
        nextState = newState;

    }

    /**
     * 绘制左软键。
     *
     * 在屏幕左下角绘制软键提示文字。
     *
     * @param text
     *            要显示的文本
     * @param textColor
     *            文字颜色
     * @param borderColor
     *            文字描边色
     */
    public static void drawLeftSoftKey(String text, int textColor, int borderColor) {

        // Anchor 20 is TOP|LEFT, so this label starts at x 12. The right-key methods use anchor
        // 24, TOP|RIGHT, so their labels end at x 228 on the same y 294.
        GameScreen.drawBorderedText(GameCanvas.graphics, text, 12, 294, textColor, borderColor, 20);
    }

    /**
     * 简单绘制左侧软键。
     *
     * 使用当前颜色绘制软键文本。
     *
     * @param text
     *            要显示的文本
     */
    public static void drawLeftSoftKeyLabel(String text) {
        GameCanvas.graphics.drawString(text, 12, 294, 20);

    }

    /**
     * 绘制右侧软键。
     *
     * 在屏幕右下角绘制软键提示文字。
     *
     * @param message
     *            要显示的文本
     * @param textColor
     *            文字颜色
     * @param borderColor
     *            文字描边色
     */
    public static void drawRightSoftKey(String message, int textColor,
            int borderColor) {

        GameScreen.drawBorderedText(GameCanvas.graphics, message, 228, 294, textColor,
                borderColor, 24);
    }

    /**
     * 简单绘制右侧软键。
     *
     * @param label
     *            要显示的文本
     */
    public static void drawRightSoftKeyLabel(String label) {
        GameCanvas.graphics.drawString(label, 228, 294, 24);

    }

    /**
     * 绘制暂停画面。
     *
     * 在游戏暂停时显示一个居中的文本提示。
     */
    public static void showPauseScreen() {
        // Static and separate from drawPauseScreen: it clears the screen to black and draws text
        // without reading any keys.
        GameCanvas.fillScreen(0);
        GameCanvas.graphics.setColor(16777215);
        // Anchor 33 is HCENTER|BOTTOM, so the message is centred on x 120 with its bottom edge at
        // y 160.
        GameCanvas.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d", 120,
                160, 33);
        drawLeftSoftKey("\u7ee7\u7eed", 16503595, 3887717); // 继续按钮
    }

    /**
     * 绘制当前状态的画面。
     *
     * 根据当前状态调用对应的绘制方法。
     */
    public final void paint(Graphics graphics) {

        // 根据当前状态调用相应的绘制方法
        switch (state) {
        case 0: // 启动画面
            drawIntro();
            return;

        case 1: // 渐变效果
            drawFadeIn();
            return;

        case 2: // 主菜单
            drawMainMenu(graphics);
            return;

        case 3: // 声音设置
            if (engine.atSea) {
                // 绘制游戏画面作为背景
                engine.seaMap.render(graphics);
                engine.player.drawBoats(graphics);
                engine.seaMap.drawMinimap(graphics);
                engine.drawHud(graphics);
                engine.seaMap.render(graphics);
                engine.player.drawBoats(graphics);
                engine.seaMap.drawMinimap(graphics);
                engine.drawHud(graphics);

            } else {
                // When opened from the main menu, the settings panel sits over the menu backdrop
                // with the same flashing sprites as drawMainMenu. From any other state not at sea,
                // the city background and player status are drawn instead.
                if (previousState == 2) {
                    // 从主菜单进入，绘制主菜单背景
                    GameCanvas.fillScreen(10477567);
                    GameCanvas.graphics.drawImage(
                            engine.sprites.getImage(95), 120, 0, 17);
                    // 递增动画帧
                    frameIndex++;
                    // Masking with 7 keeps frameIndex in 0..7; for example, 7 + 1 = 8 becomes 0.
                    frameIndex &= 7;
                    GameCanvas.graphics.drawImage(
                            engine.sprites.getImage(99), 240, 95, 24);
                    GameCanvas.graphics.drawImage(
                            engine.sprites.getImage(100), 236, 98, 24);
                    // 两帧一变
                    int animPhase;
                    // animPhase = frameIndex >> 1 runs 0..3. Frames 2, 3 and 6, 7 show sprite 101,
                    // frames 4, 5 show 102 and frames 0, 1 show neither, so each picture holds for
                    // two frames.
                    if ((animPhase = frameIndex >> 1) == 1 || animPhase == 3) {
                        GameCanvas.graphics.drawImage(
                                engine.sprites.getImage(101), 25, 112, 20);
                    }
                    if (animPhase == 2) {
                        GameCanvas.graphics.drawImage(
                                engine.sprites.getImage(102), 25, 112, 20);
                    }
                } else {
                    engine.drawBackground(graphics);
                    engine.cityState.animate(engine.cityBackground, 115);
                    engine.drawPlayerStatus(graphics);
                }
            }
            // 音量和音乐设置
            drawSoundSettings(graphics, 199);
            return;

        case 4: // 文本页面
            drawTextPage(graphics);
            return;

        case 5:
            return;

        case 6: // 暂停
            drawPauseScreen(graphics);
            return;

        case 7: // 音效开关提示
            drawSoundPrompt(graphics);

            break;
        case 8: // 存档选择
            drawSaveSlots(graphics);
            return;

        case 16: // 游戏进行中
            // Only in play does paint also drive input and game logic. Keys are handled and the
            // world updated before drawing, so the game advances once per paint call.
            engine.handleKey();
            engine.update();
            engine.draw(graphics);
            return;

        case 17:
            return;

        case 18:
            return;

        case 19:
            return;

        case 20:
            return;

        case 21:
            return;

        default:
            break;
        }
    }

    /**
     * 剪裁式绘制图片。
     *
     * 从源图片中指定区域绘制到目标位置。
     *
     * @param graphics
     *            图形上下文
     * @param image
     *            源图片
     * @param targetX
     *            目标绘制 X 坐标
     * @param targetY
     *            目标绘制 Y 坐标
     * @param srcX
     *            源图片剪裁区域 X 坐标
     * @param srcY
     *            源图片剪裁区域 Y 坐标
     * @param width
     *            剪裁区域宽度
     * @param height
     *            剪裁区域高度
     */
    public static void drawClippedImage(Graphics graphics, Image image,
            int targetX, int targetY, int srcX, int srcY, int width, int height) {
        // 保存当前剪裁区域
        int oldClipX = graphics.getClipX();
        // The old clip is saved and restored at the end; without that, later drawing would stay
        // confined to the copied rectangle.
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();

        // 设置新的剪裁区域
        graphics.setClip(targetX, targetY, width, height);

        // 计算绘制偏移量
        final int drawOffsetX = targetX - srcX;
        // Shifting by the source offset puts source pixel (srcX, srcY) at (targetX, targetY). To
        // copy a 16 by 16 cell from (32, 48) to (100, 200), the whole image is drawn at (68, 152)
        // and the clip keeps only that cell.
        final int drawOffsetY = targetY - srcY;

        // 绘制剪裁后的图片
        graphics.drawImage(image, drawOffsetX, drawOffsetY, 20);

        // 恢复原始剪裁区域
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * 绘制启动画面。
     *
     * 显示启动画面和按键提示，按任意键进入主菜单。
     */
    private void drawIntro() {
        // 监听按键，进入菜单
        if (GameCanvas.lastKey != 0x0FFFFFFF) {
            // Any lastKey other than 0x0FFFFFFF counts as a press. The menu appears only after the
            // next switchState, so this intro frame is still drawn.
            requestState(2); // 按键按下，切换到主菜单状态
        }

        // 绘制背景
        GameCanvas.fillScreen(10477567);
        GameCanvas.graphics.drawImage(engine.sprites.getImage(95), 120, 0, 17);

        animCounter++; // 递增动画帧

        // 前几帧绘制过渡图片
        if (animCounter < 3) {
            // animCounter is incremented before this test. The first call sees 1 and draws sprite
            // 96 + (1 >> 1) = 96, the second sees 2 and draws 97, and from the third call on
            // sprite 99 is drawn.
            GameCanvas.graphics.drawImage(engine.sprites.getImage(96 + (animCounter >> 1)),
                    240, 95, 24);
        } else {
            GameCanvas.graphics.drawImage(engine.sprites.getImage(99), 240, 95, 24);
        }
        GameCanvas.graphics.drawImage(engine.sprites.getImage(100), 236, 98, 24);

        // 两帧一变
        blinkPhase = frameIndex >> 1;
        // Same two-frame phases as the menu backdrop, but kept in the shared blinkPhase instead of
        // a local.
        if (blinkPhase == 1 || blinkPhase == 3) {
            GameCanvas.graphics.drawImage(engine.sprites.getImage(101), 25, 112, 20);
        }
        if (blinkPhase == 2) {
            GameCanvas.graphics.drawImage(engine.sprites.getImage(102), 25, 112, 20);
        }

        // 绘制"按任意键开始"提示文字
        // 绘制黑色描边
        if (frameIndex < 4) {
            // The prompt shows only while frameIndex is 0..3, half of the eight-frame cycle, so it
            // blinks. Four black copies offset by one pixel each way form the outline under the
            // white text.
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 119, 296, 17);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 121, 296, 17);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 297, 17);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 295, 17);
            // 绘制白色前景文字
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 296, 17);
        }
        frameIndex++; // 递增帧计数器
        frameIndex &= 7; // 限制在0-7范围内
    }

    /**
     * 绘制渐变效果。
     *
     * 黑色矩形块从大到小逐渐消失，露出背景。
     */
    private void drawFadeIn() {
        // 填充背景色
        GameCanvas.fillScreen(10477567);
        GameCanvas.graphics.drawImage(engine.sprites.getImage(95), 120, 0, 17);
        GameCanvas.graphics.setColor(0); // 设置黑色

        // Stays true only if no block at all is drawn this frame.
        boolean allComplete = true;

        // 绘制渐变矩形块
        // 矩形大小逐渐减小
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 11; y++) {
                // 计算每个块的大小
                int width = x + y + 30 - animCounter + 3;
                // Blocks are 30 by 32 cells in a 9 by 11 grid, and a block's size grows with x + y
                // and shrinks as animCounter rises. Blocks near the top left therefore vanish
                // first and the black recedes diagonally. Block (0, 0) is 33 - animCounter wide,
                // clamped to 30 until animCounter passes 3, and goes negative at animCounter 34.
                int height = x + y + 32 - animCounter + 3;

                // 如果尺寸为负数，则跳过该块
                if (width >= 0 && height >= 0) {
                    // 限制最大尺寸
                    if (width > 30) {
                        // Early on the computed size exceeds the cell, so the clamp keeps each
                        // cell fully black until its shrinking begins.
                        width = 30;
                    }
                    if (height > 32) {
                        height = 32;
                    }

                    // 绘制矩形块（居中对齐）
                    GameCanvas.graphics.fillRect(x * 30 + (30 - width >> 1),
                            y * 32 + (32 - height >> 1), width, height);
                    // The shift binds after the subtraction, so (30 - width) >> 1 centres the
                    // block in its cell: width 20 gives an x offset of 5. A block of width 0 still
                    // counts as unfinished.
                    allComplete = false; // 还有块未完成
                }
            }
        }

        animCounter++; // 递增动画计数器

        // 如果所有块都完成了，切换到下一状态
        if (allComplete) {
            // The last block (8, 10) is 51 - animCounter wide. The first call that starts with
            // animCounter 52 draws nothing, so allComplete holds and the intro is requested.
            requestState(0); // 切换到启动画面
        }
    }

    /**
     * 绘制文本页面。
     *
     * 分页显示文本内容，左右键翻页。
     */
    private void drawTextPage(Graphics graphics) {
        // 处理用户输入
        switch (GameCanvas.lastKey) {
        case -4: // 右键，下一页
        case 54:
            pageIndex = GameCanvas
                    .nextIndexWrap(pageIndex, pageCount, false);
            break;
        case -3: // 左键，上一页
        case 52:
            pageIndex = GameCanvas
                    .prevIndexWrap(pageIndex, pageCount, false);
            break;
        case -7: // 右软键，返回
            // Returns to whichever state opened the text page, as recorded by switchState.
            requestState(previousState);
            break;
        default:
            break;
        }
        // 绘制背景和框架
        engine.drawBackground(graphics);
        graphics.setColor(16777215);

        // 绘制翻页箭头
        if (pageIndex > 0) { // 如果不是第一页
            graphics.drawImage(engine.sprites.getImage(121), 5, 160, 20);
        }

        // An arrow shows only on the side where a neighbouring page exists; the right arrow is
        // sprite 121 drawn mirrored.
        if (pageIndex < pageCount - 1) { // 如果不是最后一页
            GameCanvas.drawSpriteMirrored(engine.sprites.getImage(121), 234, 160,
                    24);
        }

        // 绘制页面内容
        int lineY = 12; // 起始Y坐标

        int lineIndex = pageIndex * 15; // 当前页起始行索引

        // 绘制当前页的文本行（最多15行）
        for (int i = 0; i < 15 && lineIndex < lineTotal; i++, lineIndex++) {

            graphics.drawString(pageText.getLine(lineIndex), 25, lineY, 20);
            lineY += 18; // 下一行位置
        }

        // 绘制页码信息
        graphics.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -", 120, 294, 17);

        // 绘制右侧软键提示
        drawRightSoftKey("\u8fd4\u56de", 16503595, 3887717); // "返回"
    }

    /**
     * 绘制主菜单。
     *
     * 处理主菜单的交互逻辑和界面渲染。 方向键选择，确认键执行操作，并播放相应的音效。
     */
    private void drawMainMenu(Graphics graphics) {
        // 菜单选项常量
        final int MENU_START_GAME = 4; // 开始游戏
        // Each option value equals both the cursor position and the row index drawn below. Cursor
        // 0 is therefore the leftmost button (exit) and 4 the rightmost (start).
        final int MENU_LOAD_GAME = 3; // 读取存档
        final int MENU_HELP = 1; // 文本页面
        final int MENU_SOUND = 2; // 声音设置
        final int MENU_EXIT = 0; // 退出

        // 默认不执行操作
        int selectedOption = -1;

        // 处理用户输入
        switch (GameCanvas.lastKey) {
        case -6: // 左软键
        case -5: // 确定键
        case 53:
            GameCanvas.setMusic(confirmSound); // 播放按钮音效
            // selectedOption stays -1 unless a confirm key is pressed, and -1 matches no case in
            // the option switch below.
            selectedOption = cursor; // 记录选择的选项
            break;
        case -4:
        case -1:
        case 50:
        case 54:
            // Setting animCounter to 1 makes the next draw use indicator sprite 164. The draw loop
            // then counts it back to 0, so later frames use 163.
            animCounter = 1; // 重置选择动画
            cursor = GameCanvas.nextIndexWrap(cursor, 5,
                    true); // 向后移动选择
            GameCanvas.setMusic(cursorSound); // 播放选择音效
            break;
        case -3:
        case -2:
        case 52:
        case 56:
            animCounter = 1;
            cursor = GameCanvas
                    .prevIndexWrap(cursor, 5, true);
            GameCanvas.setMusic(cursorSound);
            break;
        default:
            break;
        }

        // 处理菜单选项
        switch (selectedOption) {
        case MENU_EXIT: // 退出游戏
            GameCanvas.requestStop();
            break;

        case MENU_HELP: // 文本页面
            requestState(4);
            break;

        case MENU_SOUND: // 声音设置
            requestState(3);
            break;

        case MENU_LOAD_GAME: // 读取存档
            saveMode = false; // 设置为读档模式
            requestState(8); // 存档选择状态
            break;

        case MENU_START_GAME: // 开始游戏
            requestState(16); // 游戏主状态
            // initLevel runs at once while state 16 is only requested, so the new game's data is
            // ready before switchState enters play.
            initLevel(); // 初始化新游戏数据

            break;
        }

        // 填充背景
        GameCanvas.fillScreen(10477567);

        GameCanvas.graphics.drawImage(engine.sprites.getImage(95), 120, 0, 17);

        // 递增动画帧
        frameIndex++;
        frameIndex &= 7;
        GameCanvas.graphics.drawImage(engine.sprites.getImage(99), 240, 95, 24);
        GameCanvas.graphics.drawImage(engine.sprites.getImage(100), 236,
                98, 24);

        int animPhase;
        if ((animPhase = frameIndex >> 1) == 1 || animPhase == 3) {
            GameCanvas.graphics.drawImage(engine.sprites.getImage(101), 25, 112, 20);
        }
        if (animPhase == 2) {
            GameCanvas.graphics.drawImage(engine.sprites.getImage(102), 25, 112, 20);
        }

        // 绘制菜单按钮
        for (int row = 0; row < 5; row++) {
            graphics.setColor(16777215); // 设置白色

            int raiseY = 0;
            // 当前选中的菜单项上移
            if (row == cursor) {
                // The selected button is raised 10 pixels. Buttons sit 25 pixels apart from x 57,
                // so for cursor 2 the indicator and icon centre on 57 + 50 + 12 = 119.
                raiseY = 10; // 向上偏移10像素
                // 绘制选择指示器
                graphics.drawImage(engine.sprites.getImage(163 + animCounter), 57 + cursor * 25 + 12, 175,
                        3);
                if (animCounter > 0) { // 如果动画计数器大于0则递减
                    animCounter--;
                }
            }

            // 绘制菜单按钮背景和图标
            graphics.drawImage(engine.sprites.getImage(54), 57 + row * 25,
                    200 - raiseY, 20); // 按钮背景
            // Icon sprites 158 to 162 follow row order, which is also option order.
            graphics.drawImage(engine.sprites.getImage(158 + row),
                    57 + row * 25 +
                    12, 207 - raiseY, 17); // 按钮图标
        }
    }

    /**
     * 绘制声音设置界面。
     *
     * 显示声音设置选项，包括音量调节和音乐选择。 上下键选择，左右键调整值。
     *
     * @param baseY
     *            基础 Y 坐标
     */
    private void drawSoundSettings(Graphics graphics, int baseY) {

        // 处理用户输入
        switch (GameCanvas.lastKey) {
        // Cursor 0 is the volume and cursor 1 is the music choice. Up and down stop at either end.
        case -2: // 下键
        case 56:
            cursor = GameCanvas.nextIndexWrap(cursor, 2,
                    false); // 上下导航（2个选项）
            break;

        case -1: // 上键
        case 50:
            cursor = GameCanvas.prevIndexWrap(cursor, 2,
                    false);
            break;
        case -6:
            // The settings already take effect as keys are pressed, so confirming just returns to
            // the screen that opened this one.
            requestState(previousState);
            break;
        case -3: // 左键
        case 52: // 数字键4
            if (cursor == 0) {
                // Volume moves in steps of 20 and is held within 0..80, which gives the five
                // levels drawn below; at 0 another press stays at 0. MusicTrack.prepare reads this
                // value, so a track picks up the change when it is next prepared.
                GameCanvas.musicVolume -= 20;
                if (GameCanvas.musicVolume <= 0) {
                    GameCanvas.musicVolume = 0;
                }
            } else {
                // On cursor 1 the same left and right keys step musicChoice through 0..2 instead.
                musicChoice = GameCanvas.prevIndexWrap(musicChoice, 3,
                        false);
            }
            break;

        case -4: // 右键
        case 54: // 数字键6
            if (cursor == 0) {
                GameCanvas.musicVolume += 20;
                if (GameCanvas.musicVolume >= 80) {
                    GameCanvas.musicVolume = 80;
                }
            } else {
                musicChoice = GameCanvas.nextIndexWrap(musicChoice, 3,
                        false);
            }
            break;

        default:
            break;
        }

        // 绘制框架
        engine.drawFrame(graphics, 0, baseY, 240, 121);
        // With baseY 199 the frame spans y 199 to 320, and the first title row lands at 218.
        baseY += 19; // 调整基础位置

        // 绘制"音量设置"标题
        graphics.setColor(0);
        graphics.drawString("\u97f3\u91cf\u8bbe\u7f6e", 39, baseY, 20);

        // 绘制选择指示器
        GameCanvas.drawSpriteMirrored(engine.sprites.getImage(121), 14,
                baseY + (cursor * 2 * 18), 20);
        // The indicator sits at baseY + cursor * 36. For cursor 0 that is the volume title; for
        // cursor 1 it is the music title, two 18-pixel rows lower.
        baseY += 18;

        // 绘制音量等级（0-4）
        for (int i = 0; i < 5; i++) {
            // 当前选中的音量等级高亮显示
            if (GameCanvas.musicVolume == 80 * i / 4) {
                // Level i is lit when musicVolume equals 80 * i / 4 = 20 * i, so a volume of 60
                // lights digit 3.
                graphics.setColor(255); // 蓝色高亮
            } else {
                graphics.setColor(0); // 黑色普通
            }
            // 绘制音量数字
            graphics.drawString(i + "", 19 + i * (GameScreen.charWidth + 8),
                    baseY, 20);
        }

        baseY += 18;

        // 绘制"音乐设置"标题
        graphics.setColor(0);
        graphics.drawString("\u97f3\u4e50\u8bbe\u7f6e", 39, baseY, 20);
        baseY += 18;

        // 绘制音乐设置的三个选项
        for (int i = 0; i < 3; i++) {
            // 当前选中项高亮显示
            if (musicChoice == i) {
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }
            // musicLabels holds two characters per choice, so choice i is the two-character
            // substring starting at i * 2.
            graphics.drawSubstring(musicLabels, i * 2, 2, 19 + i
                    * (2 * GameScreen.charWidth + 8), baseY, 20);
        }
        // 绘制左侧软键提示
        drawLeftSoftKey("\u786e\u5b9a", 16503595, 3887717); // "确定"
    }

    /**
     * 绘制存档界面。
     *
     * 显示 3 个存档槽位，支持读档和存档功能。 根据 saveMode 标志决定是读档还是存档模式。
     *
     * - 读档模式：加载选中的存档数据 - 存档模式：保存当前游戏到选中的槽位
     */
    private void drawSaveSlots(Graphics graphics) {
        // 存档槽位常量定义
        final int SAVE_SLOT_COUNT = 3; // 存档槽位数量

        // 存档槽位显示参数
        final int SLOT_START_Y = 112; // 第一个槽位的起始 Y 坐标
        // With 32 pixels between slots, the three slots are drawn at y 112, 144 and 176.
        final int SLOT_SPACING_Y = 32; // 槽位之间的垂直间距

        // 处理用户输入
        switch (GameCanvas.lastKey) {
        case -2: // 下键
        case 56:
            GameCanvas.setMusic(cursorSound);
            // 向后移动选择
            cursor = GameCanvas.nextIndexWrap(cursor, SAVE_SLOT_COUNT,
                    true);
            break;

        case -1: // 上键
        case 50:
            GameCanvas.setMusic(cursorSound);
            // 向前移动选择
            cursor = GameCanvas.prevIndexWrap(cursor, SAVE_SLOT_COUNT,
                    true);
            break;

        case -6: // 确定
        case -5:
        case 53:
            // The same confirm keys save or load depending on saveMode; the main menu sets it to
            // false before opening this screen.
            if (saveMode) {
                GameCanvas.setMusic(confirmSound); // 播放确认音效
                engine.player.saveState(cursor); // 保存当前游戏状态到 cursor 槽位

                // 返回游戏状态
                requestState(16);
                // Saving returns straight to play with a confirmation dialog. Both the screen
                // state and the engine mode are set to 16.
                engine.changeMode(16);
                engine.dialogType = 12;
                engine.portraitIndex = 4;
                // 显示保存成功提示
                engine.showDialog("\u8bb0\u5f55\u5b8c\u6bd5", "");

            } else {
                // 读档模式：检查槽位是否有存档
                if (GameCanvas.readPacked(1, cursor) == 1) {
                    // 存在有效存档，播放确认音效
                    GameCanvas.setMusic(confirmSound);
                    // 加载选中的存档
                    engine.player.loadState(cursor);
                }
            }
            // Loading an empty slot does nothing. loadState runs only when readPacked(1, slot) is
            // 1, the same test used by the slot labels below and by hasArchive.
            break;

        case -7: // 返回键
            requestState(previousState);
            return; // 直接返回，不执行后续绘制
        default:
            break;
        }

        // 绘制存档界面背景和框架
        engine.drawBackground(graphics);

        // 绘制存档槽位信息
        int slotY = SLOT_START_Y;

        // 绘制所有存档槽位
        for (int i = 0; i < SAVE_SLOT_COUNT; i++) {
            // 绘制槽位背景（当前选中的有特殊背景）
            if (cursor == i) {
                // 选中的槽位：绘制高亮背景
                graphics.drawImage(engine.sprites.getImage(126), 120,
                        slotY, 17);
            } else {
                // 未选中的槽位：绘制普通背景
                graphics.drawImage(engine.sprites.getImage(124), 120,
                        slotY, 17);
            }

            // 设置文字颜色
            graphics.setColor(16773376);
            // 检查该槽位是否有存档
            if (GameCanvas.readPacked(1, i) == 1) {
                // 有存档：显示存档编号
                graphics.drawString("\u5b58\u6863 " + i, 120, slotY + 2, 17);
            } else {
                // 无存档：显示空槽
                graphics.drawString("\u65e0\u5b58\u6863", 120, slotY + 2, 17);
            }
            slotY += SLOT_SPACING_Y; // 移动到下一个槽位位置

        }

        // 绘制上下导航箭头
        if (cursor > 0) {
            // 上箭头：表示可以向上选择
            GameCanvas.drawSprite(
                    engine.sprites.getImage(121), 113, 86, 5);
        }

        // Arrows show only where another slot lies in that direction: none above slot 0 and none
        // below slot 2.
        if (cursor < SAVE_SLOT_COUNT - 1) {
            // 下箭头：表示可以向下选择
            GameCanvas.drawSprite(
                    engine.sprites.getImage(121), 113, 208, 6);
        }

        // 绘制操作指示
        // 确定键（左软键）
        drawLeftSoftKey("\u786e\u5b9a", 16503595, 3887717); // "确定"

        // 取消键（右软键）
        drawRightSoftKey("\u8fd4\u56de", 16503595, 3887717); // "返回"
    }

    /**
     * 检查是否有存档。
     *
     * 遍历所有存档槽位，检查是否有任何存档存在。
     *
     * @return boolean true 表示有存档，false 表示没有
     */
    private static boolean hasArchive() {
        // 检查所有存档槽位
        for (int i = 0; i < 3; i++) {
            // 1 表示该槽位有存档
            if (GameCanvas.readPacked(1, i) == 1) {
                // Stops at the first occupied slot. When all three are empty, switchState places
                // the menu cursor on start rather than load.
                return true; // 发现有效存档，立即返回true
            }
        }
        return false; // 所有槽位都为空
    }

    /**
     * 绘制暂停画面。
     *
     * 显示暂停菜单，包括继续游戏和退出功能。
     */
    private void drawPauseScreen(Graphics graphics) {
        // 处理按键输入
        switch (GameCanvas.lastKey) {
        case -7: // 右软键，退出到主菜单
            requestState(2);
            break;

        case -6: // 左软键，返回游戏
        case -5:
        case 53:
            // Continue returns to previousState, the state the game was paused from as recorded by
            // switchState. Exit goes to the main menu instead.
            requestState(previousState);
            break;
        default:
            break;
        }
        // 绘制暂停界面
        // 绘制背景条
        graphics.setColor(16777185);
        // Light bars sit behind the pause title and behind the soft-key labels at the bottom.
        graphics.fillRect(0, 142, 240, 20); // 中间提示条
        graphics.fillRect(0, 299, 240, 20); // 底部软键条

        // 绘制"暂停"文字
        graphics.setColor(0);
        graphics.drawString("\u6682        \u505c", 120, 143, 17);

        // 绘制左右软键提示
        drawLeftSoftKey("\u7ee7\u7eed", 16503595, 3887717); // "继续" - 左软键
        drawRightSoftKey("\u9000\u51fa", 16503595, 3887717); // "退出" - 右软键
    }

    /**
     * 绘制声音提示界面。
     *
     * 询问用户是否要开启音效。
     */
    private void drawSoundPrompt(Graphics graphics) {
        // 处理按键输入
        switch (GameCanvas.lastKey) {
        case -7: // 右软键，关闭声音
            // Both answers lead to the fade screen and differ only in musicVolume: 0, or the
            // maximum 80 that drawSoundSettings allows.
            GameCanvas.musicVolume = 0; // 设置音量为0
            requestState(1); // 切换到渐变效果状态
            break;

        case -6: // 左软键，打开声音
        case -5:
        case 53:
            GameCanvas.musicVolume = 80; // 设置默认音量
            requestState(1); // 切换到渐变效果状态
            break;
        default:
            break;
        }
        // 绘制声音提示界面
        engine.drawBackground(graphics);
        graphics.drawImage(engine.sprites.getImage(176), 120, 107, 17);

        graphics.drawImage(engine.sprites.getImage(128), 120, 142, 17);

        // 绘制提示文字
        GameScreen.drawBorderedText(graphics, "\u6253\u5f00\u97f3\u6548\u5417?", 120, 142, 16777215,
                874094, 17);

        // 绘制选择按钮
        drawLeftSoftKey("\u6253\u5f00", 16503595, 3887717); // "打开" - 左软键
        drawRightSoftKey("\u5173\u95ed", 16503595, 3887717); // "关闭" - 右软键
    }

    /**
     * 初始化游戏关卡。
     *
     * 在开始新游戏时将游戏状态重置到起始点。
     */
    private static void initLevel() {
        // 重置玩家状态到初始位置
        engine.player.resetGame();
        engine.player.placeBoat(300, 160, 0);

        engine.player.mapX = 2;
        engine.player.mapY = 2;

        // placeBoat must come first, because loadMap reads its start position from boatX[0] and
        // boatY[0]. The loop that follows then moves every boat, boat 0 included, onto the first
        // point of its path.
        engine.seaMap.loadMap(0, engine.player.boatX[0],
                engine.player.boatY[0]);

        // 将每艘船放到其路径的起点
        for (int i = 0; i < engine.player.boatCount; i++) {
            // Path points are in 16-pixel tiles, so << 4 turns tile 3 into pixel 48.
            engine.player.boatX[i] = engine.player.pathStepX(engine.player.boatPath[i],
                    0) << 4;
            engine.player.boatY[i] = engine.player.pathStepY(engine.player.boatPath[i],
                    0) << 4;

        }

        engine.weatherType = 0;
        engine.changeMode(16);
        engine.engine.start(2);
        engine.cityState.initCityStats();
        engine.player.obstacleCount = 0;

    }
}
