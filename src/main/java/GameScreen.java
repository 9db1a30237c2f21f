/*
 * Runs every screen of a sea-trading game on a 240x320 canvas, with a mode number that picks the
 * screen. changeMode records the old mode, resets the per-mode counters and prepares data for the
 * new mode. draw dispatches on the mode each frame, handleKey and update add key handling and
 * simulation for some modes, and most draw routines also read GameCanvas.lastKey and switch modes
 * themselves. A two-line dialog raised by showDialog or showPrompt sets dialogOpen, which makes
 * draw skip the mode body and handleKey return until drawDialog closes it. listIndices, textWidths
 * and the register banks shared with the two ScriptInterpreter instances tie the routines
 * together; readTables must run before initEngine, and readScript and readScenes before any script
 * or talk scene.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Current screen mode. It is written only by changeMode, which first copies the old value into
     * previousMode.
     */
    public int mode;

    /**
     * Supplies the sound and music handles, musicChoice, saveMode and the page counters used by
     * the paged story text in mode 66.
     */
    public Main controller;

    public BinResource mapPanel;

    /**
     * Used here only for the images of weather type 1 particles, at index 54 plus the particle
     * type.
     */
    public BinResource tileSet;

    /**
     * Main image source. getImage both returns the image and leaves it in sprites.cachedImage, and
     * several routines call getImage only for that side effect and then read cachedImage.
     * Portraits start at index 140.
     */
    public BinResource sprites;

    /**
     * Fleet and battle state. Index 0 of its per-boat arrays (hp, crew, boatX and others) is read
     * as the player's own boat throughout this class.
     */
    public SeaBattleScene player;

    /**
     * Sea map view: render, minimap, panning and the scroll offsets that followCamera compares.
     */
    public TileMap seaMap;

    /**
     * City data and city dialogs: stats stored as triples, cursor rows, selected and current city
     * ids, and the trade, upgrade, invest and deposit screens.
     */
    public TradeScreen cityState;

    /**
     * Script table read by readTables and handed to engine by initEngine. scriptStarts holds
     * scriptCount + 1 offsets, and codeLength is its last entry.
     */
    public int scriptCount;
    public int codeLength;
    public short[] scriptStarts;
    public byte[] argFlags;
    public byte[] argTypes;
    public byte[] argValues;

    /**
     * Per-mode frame counter. changeMode and showDialog set it to 0; menus use it as a short input
     * delay and animations use it as their clock.
     */
    public int frameCount;
    /**
     * Used only by drawZoomIn to shrink the ellipse after the banner text has been shown.
     */
    public int pauseTicks;
    public int tickCounter;
    /**
     * Cursor of the current mode's menu or list. changeMode sets it to 0, so every mode opens on
     * its first entry.
     */
    public int selectedIndex;
    /**
     * Second selection value. The catalogue uses it as the shown entry id, the upgrade menu as the
     * chosen row, and case 54 of changeMode seeds it.
     */
    public int selectedId;
    /**
     * Raised by every changeMode. drawTalkScene lowers it after its first full-screen draw, and
     * from then on redraws only the speaker's half.
     */
    public boolean firstFrame;
    /**
     * Mode to return to. Number input, message text and info screens go back to it, so opening a
     * mode from itself makes it point at that same mode.
     */
    public int previousMode;

    /**
     * Raised after the tavern payment in dialog type 3 succeeds. It then lowers the hire price in
     * handleTavernPick from 10 to 5 and changes the unit price that confirmInput treats as the
     * crew-removal case.
     */
    public boolean discounted = false;

    // Dialog
    public boolean dialogOpen;

    /**
     * Reused buffers for the two dialog lines. setDialogLine1 and setDialogLine2 clear and refill
     * them rather than allocating new ones.
     */
    private StringBuffer dialogLine1 = new StringBuffer();

    private StringBuffer dialogLine2 = new StringBuffer();

    /**
     * Sum of both dialog line lengths at the time showDialog ran. Timed dialogs close after
     * dialogLength + 7 frames, so two lines of 6 and 4 characters stay up for 17 frames.
     */
    public int dialogLength;
    /**
     * Pixel width of one wide character in the canvas font. The sea menus and the action menu size
     * their boxes as four such characters plus padding; with a width of 12, 26 + 12 * 4 gives a 74
     * px box.
     */
    public static final int charWidth = GameCanvas.font.stringWidth("攻");

    /**
     * Chooses how drawDialog reacts to keys and which soft-key labels it draws. Callers set it
     * next to showDialog, either before or after the call.
     */
    public int dialogType;

    /**
     * Offset from image 140 of the portrait drawn beside at-sea dialogs.
     */
    public int portraitIndex = 0;

    /**
     * True while sailing. It decides whether modes 16, 20, 24 and several info screens draw the
     * sea or the city, and which mode a back key returns to.
     */
    public boolean atSea = false;

    /**
     * Counts ignored handleKey calls after a mode change or a new dialog; handleKey acts only once
     * it has reached 3.
     */
    public int keyRepeat = 0;

    /**
     * dayTicks counts frames towards the next game day in advanceDay. hungerTicks counts frames
     * spent with no reserve left.
     */
    public int dayTicks;
    public int hungerTicks;

    /**
     * Month lengths indexed by month - 1, where globalRegs[1] holds months 1 to 12. February
     * always has 28 days.
     */
    public byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    // Weather
    public int weatherType = 0;
    /**
     * weatherType 0 is calm and 1 to 3 are the particle effects; weatherTimer counts the updates
     * left before updateWeather changes state.
     */
    public int weatherTimer = 0;

    // Particles
    public int particleCount;
    /**
     * Particle positions and types, reallocated by startWeather and moved by drawWeatherEffect on
     * every draw that calls it.
     */
    public int[] particleX;
    public int[] particleY;
    public int[] particleType;

    /**
     * Units offered in supply dialog type 4. The price is always 5 per unit, both in the prompt
     * built by drawSupplyMenu and in the charge made in drawDialog.
     */
    public int tradeAmount = 0;

    /**
     * Three two-character labels, sliced as substring(i * 2, i * 2 + 2) by drawCharacterInfo.
     */
    public String statLabels = "资产爵位功勋";
    /**
     * Rumour shown in mode 56. It indexes rumorNames directly, and its story text is the line at
     * lineStart[28 + selectedRumor].
     */
    public int selectedRumor = 0;
    /**
     * Built by changeMode(19) from the date registers and label 40, then wrapped into textWidths
     * for drawEnding.
     */
    public String endingText;

    /**
     * Three three-character labels, sliced as substring(i * 3, i * 3 + 3) by drawCityInfo.
     */
    public String cityStatLabels = "工业度商业度投资额";

    /**
     * Current list as a string of chars whose values are indices. changeMode(40), buildIndexList
     * and collectVisibleBoats rebuild it, so the buffer must be assigned before those run, because
     * the constructor here does not create it.
     */
    public StringBuffer listIndices;
    /**
     * listSize mirrors listIndices.length() after a rebuild; pageCount and pageIndex split the
     * list into pages of 5 rows.
     */
    public int listSize;
    public int pageCount;
    public int pageIndex;
    /**
     * Four two-character category names, one per catalogue tab in drawDiscoveryCatalog.
     */
    public String itemNames = "珍禽异兽奇宝仙草";

    /**
     * Four labels of four characters each, padded with spaces so that drawShipInfo can slice them
     * at 0, 4, 8 and 12.
     */
    public String shipStatLabels = "耐久度 水手人数 载重  火力 ";

    /**
     * Set while the mode-20 sea button column slides out; drawSeaMenu counts frameCount down and
     * returns to mode 16 when it reaches 0.
     */
    public boolean closing = false;

    /**
     * Title and label of the number-input screen, filled by openNumberInput and drawn by
     * drawInputDialog.
     */
    public StringBuffer inputLabel;

    public StringBuffer inputTitle;

    /**
     * Number-input state. inputDigits holds up to four digits, with -1 marking an empty slot, so
     * the largest value is 9999. unitPrice multiplies the parsed value, and isIncome only picks
     * the + or - sign shown.
     */
    public int inputValue = 0;
    public int[] inputDigits = new int[4];
    public int inputLength = 0;
    public int unitPrice = 0;
    public boolean isIncome = false;

    // Text banks
    public TextBank storyText;

    public TextBank dialogTexts;

    public TextBank characterNames;

    public TextBank rumorNames;

    public TextBank locationNames;

    public TextBank cityNames;

    public TextBank labelTexts;

    /**
     * First wrapped line drawn by drawTypewriterText. Paging adds 2 in talks and messages and 3 in
     * the catalogue description.
     */
    private int textOffset;
    /**
     * Index into characterNames and speakerPortraits for the current talk segment. A negative
     * value from the scene data means no portrait is drawn.
     */
    private int speakerIndex;
    /**
     * Layout of the talk box: 0 puts the portrait and text in the lower half, any other value in
     * the upper half.
     */
    private int speakerSide;
    /**
     * Result of TextBank.wrapText for the text currently on screen: entry 0 is the number of
     * wrapped lines and entry 1 + i is the character count of line i.
     */
    private byte[] textWidths;
    private String talkText;
    /**
     * Typewriter progress. drawTypewriterText adds 1 per call, and drawZoomIn uses it for its own
     * character reveal.
     */
    public int charsShown = 0;
    /**
     * Raised by drawTypewriterText once the last visible row of the page is fully shown. Talk and
     * message screens accept their page key only after that.
     */
    public boolean lineDone = false;
    public int messagePortrait;

    /**
     * Bank 6 of the scheduler. Register 6 holds the option count, 8 to 10 the action ids, and
     * register 0 receives the row picked in drawActionMenu.
     */
    public int[] choiceRegs;

    public TextBank actionNames;

    /**
     * Scene table from readScenes. Each scene's segments are consecutive entries starting at
     * lineStart[scene], and segment k uses characterIds, sideFlags and the storyText line at that
     * start plus k.
     */
    public int sceneCount;
    public int speakerCount;
    public byte[] speakerPortraits;
    public int segCount;
    public byte[] characterIds;
    public byte[] sideFlags;
    public short[] lineStart;
    public byte[] segmentsPerScene;
    public int segmentIndex;
    public int sceneIndex;

    /**
     * Passed to cityState.animate as the city background. Several exits recompute it with
     * getCityBackground before returning to mode 16.
     */
    public int cityBackground;
    /**
     * Portrait offset from image 140, drawn at (200, 48) in the city building modes.
     */
    public int cityIconIndex;

    // Scripting
    public ScriptInterpreter engine;
    /**
     * engine runs the scripts from readTables and scheduler those from readScript. update steps
     * both in mode 16, and several screens step or start scheduler directly.
     */
    public ScriptInterpreter scheduler;

    /**
     * Register banks 3 and 4 of both interpreters. actionParams[0] carries a context code before
     * scheduler.start: 0 on entering a city, 3 on sailing, 6 after the tavern payment, and the new
     * rank on promotion. gameStats[0] gates the talk music and gameStats[3] counts the paged story
     * texts.
     */
    public int[] actionParams = new int[4];
    public int[] gameStats = new int[4];

    /**
     * Creates only the two input buffers. sprites, player, seaMap, cityState, the text banks and
     * listIndices are assigned from outside before the screens that use them run.
     */
    public GameScreen(Main game) {
        controller = game;
        inputLabel = new StringBuffer();
        inputTitle = new StringBuffer();
    }

    public final void readTables(DataInputStream stream) throws Exception {
        // The table holds scriptCount + 1 start offsets. The last one is the total length of the
        // three byte arrays that follow.
        scriptCount = stream.readUnsignedShort();
        // Offsets are read as signed shorts, so the total in the last entry must lie between 0 and
        // 32767 for the arrays below to be sized correctly.
        scriptStarts = new short[scriptCount + 1];
        for (int i = 0; i <= scriptCount; i++)
            scriptStarts[i] = stream.readShort();
        codeLength = scriptStarts[scriptCount];
        // argFlags gets one byte more than argTypes and argValues, and all of it is read from the
        // stream.
        argFlags = new byte[codeLength + 1];
        argTypes = new byte[codeLength];
        argValues = new byte[codeLength];
        stream.readFully(argFlags);
        stream.readFully(argTypes);
        stream.readFully(argValues);
    }

    /**
     * Every mode switch, including a switch to the current mode, passes through here. That is how
     * a screen restarts itself, for example changeMode(20) after the quit prompt is refused.
     */
    public final void changeMode(int newMode) {
        // previousMode is overwritten even when newMode equals mode, so after re-entering a mode,
        // previousMode points at that same mode.
        previousMode = mode;
        mode = newMode;
        firstFrame = true;
        frameCount = 0;
        pauseTicks = 0;
        tickCounter = 0;
        selectedIndex = 0;
        selectedId = 0;
        keyRepeat = 0;
        switch (mode) {
            // Entering a city restores the building cursor saved in lastCursorRow; at sea the
            // cursor is left alone.
            case 16:
                if (!atSea) {
                    cityState.cursorRow = cityState.lastCursorRow;
                }
                break;
            case 19:
                textOffset = 0;
                // globalRegs[2] holds a zero-based day, hence the + 1. Registers 700, 3 and 4 give
                // "700年3月5日，" followed by label 40.
                endingText = new StringBuffer()
                    .append(ScriptInterpreter.globalRegs[0] + "年")
                    .append(ScriptInterpreter.globalRegs[1] + "月")
                    .append(ScriptInterpreter.globalRegs[2] + 1 + "日，")
                    .append(labelTexts.getLine(40))
                    .toString();
                textWidths = TextBank.wrapText(endingText, 236, 8);
                break;
            case 24:
                // Talk music switches only in a city and only when gameStats[0] is 0; otherwise
                // the current track keeps playing.
                if (gameStats[0] == 0 && !atSea) {
                    GameCanvas.setMusic(controller.stage2Music);
                }
                segmentIndex = 0;
                charsShown = 0;
                lineDone = false;
                break;
            case 40:
            {
                // Builds the sell list from every item slot with a positive count, storing the
                // slot index as a char, so the row cursor maps to a slot through listIndices.
                cityState.selectedRow = 0;
                listIndices.delete(0, listIndices.length());
                for (int i = 0; i < player.itemCounts.length; i++) {
                    if (player.itemCounts[i] > 0) {
                        listIndices.append((char) i);
                    }
                }
                break;
            }
            case 41:
            {
                inputValue = 0;
                inputLength = 0;
                // Every slot is marked empty with -1, so parseInput and drawInputDialog stop at
                // the first slot.
                for (int i = 0; i < inputDigits.length; i++)
                    inputDigits[i] = -1;
                break;
            }
            case 48:
                // Mode 48 starts its typewriter over; draw leaves the mode as soon as lineDone is
                // raised again.
                charsShown = 0;
                lineDone = false;
                break;
            case 53:
                // The rumour list holds every index with a non-zero parkProgress entry.
                buildIndexList(SeaBattleScene.parkProgress, 5);
                break;
            case 54:
                // selectedIndex is 0 here, so the catalogue opens on the first visited entry of
                // kind 0. textWidths is rewrapped only when such an entry exists.
                if (findFirstMatch(selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited) >= 0) {
                    selectedId = findFirstMatch(selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited);
                    textWidths = TextBank.wrapText(locationNames.getLine(selectedId), 192, 8);
                }
                textOffset = 0;
                break;
            case 56:
                textOffset = 0;
                // Wraps the rumour body before mode 56 first draws it with drawTypewriterText.
                textWidths = TextBank.wrapText(storyText.getLine(lineStart[28 + selectedRumor]), 192, 8);
                break;
            case 66:
                paginateText();
                break;
            case 71:
                // The cache is cleared before mode 71 draws image 213.
                sprites.clearCache();
                break;
            case 80:
            case 85:
            case 86:
            case 87:
            case 88:
                // Every trade, upgrade, invest and deposit dialog starts from a zero amount and no
                // flashing arrows.
                cityState.amount = 0;
                cityState.flashLeft = 0;
                cityState.flashRight = 0;
                break;
            case 84:
                // The report list holds every index with a non-zero parkValue, meaning a discovery
                // not yet reported.
                buildIndexList(SeaBattleScene.parkValue, 5);
                break;
            default:
                break;
        }
    }

    private void setDialogLine1(String text) {
        dialogLine1.delete(0, dialogLine1.length());
        dialogLine1.append(text);
    }

    private void setDialogLine2(String text) {
        dialogLine2.delete(0, dialogLine2.length());
        dialogLine2.append(text);
    }

    /**
     * Resets frameCount, so the key delay in drawDialog starts over even when a dialog replaces
     * another in the same frame, and resets keyRepeat. dialogType is left to the caller.
     */
    public final void showDialog(String text1, String text2) {
        setDialogLine1(text1);
        setDialogLine2(text2);
        dialogLength = dialogLine1.length() + dialogLine2.length();
        dialogOpen = true;
        keyRepeat = 0;
        frameCount = 0;
    }

    /**
     * Performs the same steps as showDialog. The quit menus call it with dialogType 7.
     */
    public final void showPrompt(String text1, String text2) {
        setDialogLine1(text1);
        setDialogLine2(text2);
        dialogLength = dialogLine1.length() + dialogLine2.length();
        dialogOpen = true;
        keyRepeat = 0;
        frameCount = 0;
    }

    /**
     * Called by draw after the mode body for as long as dialogOpen is set. frameCount is
     * incremented first, so after showDialog sets it to 0 the at-sea path accepts keys on the
     * second call and the city path on the third. This keeps the key that opened the dialog from
     * closing it.
     */
    private void drawDialog(Graphics g) {
        frameCount++;
        // Non-zero means the 确定 or 返回 soft-key label is drawn. Each dialog type clears the one
        // whose key it ignores.
        int showOk = 1;
        int showBack = 1;

        // With atSea set, the sea view is redrawn under the dialog here, because draw skips the
        // mode body while a dialog is open. Outside that case, the frame is drawn over whatever
        // was left on screen.
        if (atSea) {
            seaMap.render(g);
            player.drawBoats(g);
            seaMap.drawMinimap(g);
            drawHud(g);
            drawWeatherEffect(g);

            switch (dialogType) {
                // Type 0 is offered by code outside this class. Confirming enters the port city
                // player.portCity through loadCity, and key -7 closes the dialog and sets
                // player.phase to 50 as the other sea dialogs do.
                case 0:
                    if (frameCount >= 2) {
                        if (GameCanvas.lastKey == -6
                            || GameCanvas.lastKey == -5
                            || GameCanvas.lastKey == '5') {
                            // loadCity clears atSea and dialogOpen. The at-sea drawing below still
                            // finishes for this frame because the branch was already taken.
                            loadCity(player.portCity);
                        }
                        if (GameCanvas.lastKey == -7) {
                            dialogOpen = false;
                            player.phase = 50;
                        }
                    }
                    break;
                // Types 1, 10 and 11 are notices to acknowledge; advanceDay raises 10 for low food
                // and 11 for a lost sailor.
                case 1:
                case 10:
                case 11:
                    showBack = 0;
                    if (frameCount >= 2) {
                        if (GameCanvas.lastKey == -6
                            || GameCanvas.lastKey == -5
                            || GameCanvas.lastKey == '5') {
                            dialogOpen = false;
                            player.phase = 50;
                        }
                    }
                    break;
                // Type 13 closes only on key -6 and draws no 返回 label.
                case 13:
                    showBack = 0;
                    if (frameCount >= 2) {
                        if (GameCanvas.lastKey == -6) {
                            dialogOpen = false;
                        }
                    }
                    break;
                // Type 7 is the quit prompt from the sea system menu (mode 69). Confirming
                // requests state 2 and resets to mode 16; key -7 returns to mode 69.
                case 7:
                    if (frameCount >= 2) {
                        if (GameCanvas.lastKey == -6
                            || GameCanvas.lastKey == -5
                            || GameCanvas.lastKey == '5') {
                            dialogOpen = false;
                            Main.requestState(2);
                            changeMode(16);
                        }
                        if (GameCanvas.lastKey == -7) {
                            dialogOpen = false;
                            changeMode(69);
                        }
                    }
                    break;
                // Type 8 is raised by drawSeaMenu when no boat is in view, and only key -7 closes
                // it.
                case 8:
                    showOk = 0;
                    if (frameCount >= 2) {
                        if (GameCanvas.lastKey == -7) {
                            dialogOpen = false;
                            player.phase = 50;
                        }
                    }
                    break;
                case 9:
                    if (frameCount >= 2) {
                        if (GameCanvas.lastKey == -6
                            || GameCanvas.lastKey == -5
                            || GameCanvas.lastKey == '5') {
                            // Confirming hands the current discovery spot to the scheduler as
                            // script 28 + player.parkIdx.
                            scheduler.start(28 + player.parkIdx);
                            dialogOpen = false;
                        }
                        if (GameCanvas.lastKey == -7) {
                            dialogOpen = false;
                            player.phase = 50;
                        }
                    }
                    break;
                // At sea, type 12 waits for key -7. The timed close further down is reached only
                // when atSea is false, because this branch returns first.
                case 12:
                    showOk = 0;
                    if (frameCount >= 2) {
                        if (GameCanvas.lastKey == -7) {
                            dialogOpen = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Anchor 36 is BOTTOM|LEFT, so the portrait stands on the top edge of the frame drawn
            // at y 224.
            g.drawImage(sprites.getImage(140 + portraitIndex), 4, 224, 36);
            drawFrame(g, 0, 224, 240, 96);
            g.setColor(0);

            String line1 = dialogLine1.toString();
            String line2 = dialogLine2.toString();
            // Anchor 17 is TOP|HCENTER, so both lines are centred at x 120, 18 px apart.
            g.drawString(line1, 120, 241, 17);
            g.drawString(line2, 120, 259, 17);
            g.setColor(12159317);
            g.drawLine(9, 285, 231, 285);
            g.setColor(0);
            if (showOk != 0) {
                Main.drawLeftSoftKeyLabel("确定");
            }
            if (showBack != 0) {
                Main.drawRightSoftKeyLabel("返回");
            }
            return;
        }
        // In a city or any other non-sea screen, type 12 is a timed message with no soft keys,
        // whatever the mode.
        if (dialogType == 12) {
            // Timed message: closes by itself once it has been shown long enough
            if (frameCount >= dialogLength + 3 + 4) {
                dialogOpen = false;
                return;
            }
            showOk = 0;
            showBack = 0;
        } else {
            switch (mode) {
                // Mode 20 in a city shows type 7 from drawCitySystemMenu. Confirming requests
                // state 2, and key -7 restarts mode 20 with its counters reset.
                case 20:
                    if (frameCount >= 2) {
                        switch (dialogType) {
                            case 7:
                                if (GameCanvas.lastKey == -6
                                    || GameCanvas.lastKey == -5
                                    || GameCanvas.lastKey == '5') {
                                    dialogOpen = false;
                                    Main.requestState(2);
                                }
                                if (GameCanvas.lastKey == -7) {
                                    dialogOpen = false;
                                    changeMode(20);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Every dialog raised during number input closes itself after dialogLength + 7
                // frames. This is how the errors from confirmInput appear and vanish while mode 41
                // stays active.
                case 41:
                    if (frameCount >= dialogLength + 3 + 4) {
                        dialogOpen = false;
                        return;
                    }
                    showOk = 0;
                    showBack = 0;
                    break;
                case 80:
                    if (frameCount > 2 && (GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5 || GameCanvas.lastKey == '5')) {
                        dialogOpen = false;
                    }
                    break;
                case 32:
                    g.setColor(5799564);
                    g.fillRect(9, 242, 222, 69);
                    switch (dialogType) {
                        case 2:
                            if (frameCount > 2) {
                                if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5 || GameCanvas.lastKey == '5') {
                                    dialogOpen = false;
                                }
                            }
                            showOk = 1;
                            showBack = 0;
                            break;
                        // Type 3 is the paid request opened from row 0 of the tavern by
                        // handleTavernPick.
                        case 3:
                            if (frameCount > 2) {
                                if ((GameCanvas.lastKey == -6
                                    || GameCanvas.lastKey == -5
                                    || GameCanvas.lastKey == '5')) {
                                    // This price formula must stay the same as the one shown in
                                    // the prompt built by handleTavernPick. For example, a stat 0
                                    // of 320 costs 320 * 2 / 128 = 5.
                                    int price = cityState.getCityStat(cityState.selectedCityId, 0) * 2 / 128;
                                    if (player.gold >= price) {
                                        player.gold -= price;
                                        discounted = true;
                                        dialogOpen = false;
                                        // The city script started with 1 + city id sees context
                                        // code 6 in actionParams[0]; loadCity starts the same
                                        // script with 0 and setSail with 3.
                                        actionParams[0] = 6;
                                        scheduler.start(1 + cityState.selectedCityId);
                                    } else {
                                        // Without enough gold, the prompt is replaced in place by
                                        // a type 2 notice. showDialog resets frameCount, so the
                                        // confirming key is not taken again at once.
                                        showDialog(
                                            labelTexts.getLine(8),
                                            "");
                                        dialogType = 2;
                                    }
                                }
                                if (GameCanvas.lastKey == -7) {
                                    dialogOpen = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 57:
                    switch (dialogType) {
                        case 4:
                        {
                            if (frameCount > 2) {
                                if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5 || GameCanvas.lastKey == '5') {
                                    // Five gold per unit, the same as the price shown by
                                    // drawSupplyMenu. Buying 10 units costs 50 gold, and free
                                    // capacity is checked before gold.
                                    int price = 5 * tradeAmount;
                                    if (tradeAmount <= player.freeCapacity()) {
                                        if (player.gold >= price) {
                                            player.gold -= price;
                                            player.reserve += tradeAmount;
                                            GameCanvas.setMusic(controller.clickSound);
                                            // changeMode(57) restarts the supply menu, and
                                            // showMessage then enters mode 48 with previousMode
                                            // 57, so the message returns to the supply menu.
                                            changeMode(57);
                                            showMessage(
                                                labelTexts.getLine(21), cityIconIndex);
                                            dialogOpen = false;
                                        } else {
                                            showDialog(
                                                labelTexts.getLine(8), "");
                                            dialogType = 5;
                                        }
                                    } else {
                                        showDialog(
                                            labelTexts.getLine(9), "");
                                        dialogType = 6;
                                    }
                                }
                                if (GameCanvas.lastKey == -7) {
                                    dialogOpen = false;
                                }
                            }
                            break;
                        }
                        // Types 5 and 6 are the not-enough-gold and not-enough-space notices
                        // raised by type 4 above.
                        case 5:
                        case 6:
                            if (frameCount > 2 && (GameCanvas.lastKey == -6 || GameCanvas.lastKey == -5 || GameCanvas.lastKey == '5')) {
                                dialogOpen = false;
                            }
                            showOk = 1;
                            showBack = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Off sea the frame is drawn without a portrait and without redrawing the screen beneath
        // it.
        drawFrame(g, 0, 224, 240, 96);
        g.setColor(0);

        String line1 = dialogLine1.toString();
        String line2 = dialogLine2.toString();
        g.drawString(line1, 120, 241, 17);
        g.drawString(line2, 120, 259, 17);
        g.setColor(12159317);
        g.drawLine(9, 285, 231, 285);
        g.setColor(0);
        if (showOk != 0) {
            Main.drawLeftSoftKeyLabel("确定");
        }
        if (showBack != 0) {
            Main.drawRightSoftKeyLabel("返回");
        }
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        // Same outline as drawBorderedText, but with fixed colours; it marks the selected row and
        // the reserve count.
        g.setColor(9062144);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(16776192);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The box is built from image 129 for the corners, 130 for the left and right edge tile and
     * 131 for the top and bottom edge tile, with the opposite sides drawn through
     * GameCanvas.drawSprite. The interior fill is inset 4 px whatever the image sizes.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Called only to load cachedImage, whose size gives the corner dimensions.
        sprites.getImage(129);
        int cornerW = sprites.cachedImage.getWidth();
        int cornerH = sprites.cachedImage.getHeight();
        g.setColor(16048051);
        g.fillRect(x + 4, y + 4, width - 8, height - 8);
        sprites.getImage(130);
        int tileW = sprites.cachedImage.getWidth();
        int tileH = sprites.cachedImage.getHeight();
        int yPos = y + cornerH;
        // The clip keeps the repeated edge tiles between the corners; the last tile may extend
        // past the end and is cut off.
        g.setClip(x, yPos, width, height - 2 * cornerH);
        for (; yPos < y + height - cornerH; yPos += tileH) {
            g.drawImage(sprites.cachedImage, x, yPos, 20);
            GameCanvas.drawSprite(sprites.cachedImage, x + width - tileW, yPos, 2);
        }
        sprites.getImage(131);
        int edgeW = sprites.cachedImage.getWidth();
        int edgeH = sprites.cachedImage.getHeight();
        int xPos = x + cornerW;
        g.setClip(xPos, y, width - 2 * cornerW, height);
        for (; xPos < x + width - cornerW; xPos += edgeW) {
            g.drawImage(sprites.cachedImage, xPos, y, 20);
            GameCanvas.drawSprite(sprites.cachedImage, xPos, y + height - edgeH, 3);
        }
        // Clipping is reset to the full 240x320 screen, so any clip set by the caller is lost
        // after this call.
        g.setClip(0, 0, 240, 320);
        // Image 129 is loaded again because 130 and 131 replaced the cached image. The corners are
        // drawn last so they cover the ends of the edge tiles.
        sprites.getImage(129);
        g.drawImage(sprites.cachedImage, x, y, 20);
        GameCanvas.drawSprite(sprites.cachedImage, x + width - cornerW, y, 2);
        GameCanvas.drawSprite(sprites.cachedImage, x, y + height - cornerH, 1);
        GameCanvas.drawSprite(sprites.cachedImage, x + width - cornerW, y + height - cornerH, 3);
    }

    /**
     * Frame entry point. The dialog check is a separate if, so a dialog opened by the mode body
     * during this frame is drawn over it in the same frame.
     */
    public final void draw(Graphics g) {
        if (!dialogOpen) {
            switch (mode) {
                case 16:
                    // At sea, mode 16 is the only caller of advanceDay, so days pass only while
                    // this branch draws.
                    if (atSea) {
                        seaMap.render(g);
                        player.drawBoats(g);
                        seaMap.drawMinimap(g);
                        drawHud(g);
                        drawWeatherEffect(g);
                        advanceDay();
                        break;
                    }
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    cityState.updateAndDrawCards(g);
                    drawPlayerStatus(g);
                    break;
                case 19:
                    drawEnding(g);
                    break;
                case 20:
                    if (atSea) {
                        seaMap.render(g);
                        player.drawBoats(g);
                        seaMap.drawMinimap(g);
                        drawHud(g);
                        drawSeaMenu(g);
                        break;
                    }
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    drawPlayerStatus(g);
                    drawCitySystemMenu(g);
                    break;
                case 22:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    break;
                case 23:
                    drawBackground(g);
                    break;
                case 24:
                    // The talk scene receives the last key as an argument instead of reading
                    // GameCanvas.lastKey itself.
                    drawTalkScene(g, GameCanvas.lastKey);
                    break;
                case 32:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    cityState.drawCardIcons(g);
                    g.drawImage(sprites.getImage(140 + cityIconIndex), 200, 48, 3);
                    // The tavern steps the scheduler on every frame, besides the steps update
                    // makes in mode 16.
                    scheduler.step();
                    break;
                case 33:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    g.drawImage(sprites.getImage(140 + cityIconIndex), 200, 48, 3);
                    cityState.drawCardIcons(g);
                    break;
                case 34:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    g.drawImage(sprites.getImage(140 + cityIconIndex), 200, 48, 3);
                    cityState.drawCardIcons(g);
                    break;
                case 35:
                case 36:
                case 38:
                case 81:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    cityState.drawCardIcons(g);
                    g.drawImage(sprites.getImage(140 + cityIconIndex), 200, 48, 3);
                    break;
                case 37:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    g.drawImage(sprites.getImage(140 + cityIconIndex), 200, 48, 3);
                    cityState.drawCardIcons(g);
                    break;
                case 39:
                    drawBackground(g);
                    cityState.drawTradeList(g, true);
                    break;
                case 40:
                    drawBackground(g);
                    cityState.drawTradeList(g, false);
                    break;
                case 41:
                    drawInputDialog(g);
                    break;
                case 48:
                    // Mode 48 leaves before drawing anything once an earlier frame has raised
                    // lineDone. The background is recomputed only when returning to a city in mode
                    // 16.
                    if (lineDone) {
                        if (previousMode == 16) {
                            cityBackground = cityState.getCityBackground();
                        }
                        changeMode(previousMode);
                        return;
                    }
                    drawProgressText(g);
                    g.drawImage(sprites.getImage(140 + messagePortrait), 200, 48, 3);
                    break;
                case 50:
                    drawCharacterInfo(g);
                    break;
                case 51:
                    drawShipInfo(g);
                    break;
                case 52:
                    drawCityInfo(g);
                    break;
                case 53:
                    drawNewsList(g);
                    break;
                case 54:
                    drawDiscoveryCatalog(g);
                    break;
                case 55:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    drawPlayerStatus(g);
                    drawCityInfoMenu(g);
                    break;
                case 56:
                    drawNewsInfo(g);
                    break;
                case 57:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    g.drawImage(sprites.getImage(140 + cityIconIndex), 200, 48, 3);
                    drawSupplyMenu(g);
                    break;
                case 64:
                    // Battle order: keys first, then drawing, then the frame update, all within
                    // the draw call.
                    player.handleBattleKey();
                    player.render(g);
                    player.updateFrame();
                    break;
                case 65:
                    drawBackground(g);
                    cityState.animate(cityBackground, 115);
                    drawZoomIn(g);
                    break;
                case 66:
                    drawPagedText(g);
                    break;
                case 67:
                    // Mode 67 draws the sea under the blinking target marker without the minimap.
                    seaMap.render(g);
                    player.drawBoats(g);
                    drawHud(g);
                    drawWeatherEffect(g);
                    drawBoatTarget(g);
                    break;
                case 68:
                    seaMap.render(g);
                    seaMap.drawMinimap(g);
                    drawHud(g);
                    drawSeaInfoMenu(g);
                    Main.drawLeftSoftKey("", 16503595, 3887717);
                    Main.drawRightSoftKey("返回", 16503595, 3887717);
                    break;
                case 69:
                    seaMap.render(g);
                    seaMap.drawMinimap(g);
                    drawHud(g);
                    drawSeaSystemMenu(g);
                    Main.drawLeftSoftKey("", 16503595, 3887717);
                    Main.drawRightSoftKey("返回", 16503595, 3887717);
                    break;
                case 71:
                    // Mode 71 shows image 213 full width; key -7 goes back to the sea info menu.
                    if (GameCanvas.lastKey == -7) {
                        changeMode(68);
                    }
                    g.drawImage(sprites.getImage(213), 120, 0, 17);
                    Main.drawLeftSoftKey("", 16503595, 3887717);
                    Main.drawRightSoftKey("返回", 16503595, 3887717);
                    break;
                case 72:
                    drawActionMenu(g);
                    break;
                case 73:
                    drawDiscovery(g);
                    break;
                case 80:
                    cityState.drawTradeDialog(g);
                    break;
                case 82:
                    drawUpgradeMenu(g);
                    break;
                case 84:
                    drawDiscoverList(g);
                    break;
                case 85:
                    cityState.drawUpgradeDialog(g);
                    break;
                case 86:
                    cityState.drawInvestDialog(g);
                    break;
                case 87:
                case 88:
                    cityState.drawDepositDialog(g);
                    break;
                default:
                    break;
            }
        }
        if (dialogOpen) {
            drawDialog(g);
        }
    }

    /**
     * Handles keys only for modes 16 at sea, 32 to 34, 36 to 41 and 81. The other modes read
     * GameCanvas.lastKey inside their draw routines.
     */
    public final void handleKey() {
        if (dialogOpen) {
            return;
        }
        // The first three calls after changeMode or showDialog reset keyRepeat are ignored, which
        // absorbs the key that caused the switch.
        if (keyRepeat < 3) {
            keyRepeat++;
            return;
        }
        switch (mode) {
            case 16:
                if (atSea) {
                    if (!dialogOpen) {
                        player.handleKey(GameCanvas.lastKey);
                        return;
                    }
                }
                break;
            case 32:
                handleTavernPick();
                return;
            case 33:
                handleSleepPick();
                return;
            case 34:
                cityState.handleMarketPick();
                return;
            case 36:
                handleBankPick();
                return;
            case 37:
                handleHarbourPick();
                return;
            case 38:
                handleOfficePick();
                return;
            case 39:
                switch (GameCanvas.lastKey) {
                    case -7:
                        changeMode(34);
                        return;
                    case -6:
                    case -5:
                    case '5':
                        GameCanvas.setMusic(controller.confirmSound);
                        changeMode(80);
                        return;
                    case -2:
                    case '8':
                        GameCanvas.setMusic(controller.cursorSound);
                        cityState.selectedRow++;
                        // The selected row is kept within 0 .. getCommerceTier - 1 for the selected
                        // city.
                        if (cityState.selectedRow >= getCommerceTier(cityState.selectedCityId)) {
                            cityState.selectedRow--;
                            return;
                        }
                        break;
                    case -1:
                    case '2':
                        cityState.selectedRow--;
                        GameCanvas.setMusic(controller.cursorSound);
                        if (cityState.selectedRow < 0) {
                            cityState.selectedRow = 0;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 40:
                switch (GameCanvas.lastKey) {
                    case -7:
                        changeMode(34);
                        return;
                    case -6:
                    case -5:
                    case '5':
                        // With an empty hold the confirming key does nothing, because the sell
                        // dialog would have no row to sell.
                        if (player.hasAnyItem()) {
                            GameCanvas.setMusic(controller.confirmSound);
                            changeMode(80);
                            return;
                        }
                        break;
                    case -2:
                    case '8':
                        GameCanvas.setMusic(controller.cursorSound);
                        // The row count is the number of occupied slots gathered by
                        // changeMode(40).
                        cityState.selectedRow = GameCanvas.nextIndexWrap(cityState.selectedRow, listIndices.length(), true);
                        return;
                    case -1:
                    case '2':
                        GameCanvas.setMusic(controller.cursorSound);
                        cityState.selectedRow = GameCanvas.prevIndexWrap(cityState.selectedRow, listIndices.length(), true);
                        return;
                    default:
                        return;
                }
                break;
            case 41:
                // In number input '5' is a digit, so only key -6 confirms; key -7 discards the
                // value and returns to the mode that opened the input.
                switch (GameCanvas.lastKey) {
                    case -7:
                        inputValue = 0;
                        changeMode(previousMode);
                        return;
                    case -6:
                        confirmInput();
                        GameCanvas.setMusic(controller.clickSound);
                        return;
                    case '*':
                        // '*' deletes the last digit. With digits 1 and 2 entered, inputLength is
                        // 2 and slot 2 is empty, so inputLength drops to 1 and slot 1 is cleared,
                        // leaving "1".
                        if (inputLength >= 1 && inputDigits[inputLength] == -1) {
                            inputLength--;
                        }
                        inputDigits[inputLength] = -1;
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // After the fourth digit, inputLength is held at 3, so each further digit
                        // overwrites slot 3 instead of growing the number past 9999.
                        if (inputLength <= 3) {
                            inputDigits[inputLength] = GameCanvas.lastKey - '0';
                            inputLength++;
                            if (inputLength > 3) {
                                inputLength = 3;
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 81:
                handleShipyardPick();
                return;
            default:
                break;
        }
    }

    /**
     * A city's commerce stat (stat 1) gives it 1 to 4 rows in mode 39: over 5000 gives 4, over
     * 1500 gives 3, over 500 gives 2. For example, exactly 1500 gives 2.
     */
    public final int getCommerceTier(int cityIdx) {
        int commerce;
        if ((commerce = cityState.getCityStat(cityIdx, 1)) > 5000) {
            return 4;
        }
        if (commerce > 1500) {
            return 3;
        }
        if (commerce > 500) {
            return 2;
        }
        return 1;
    }

    /**
     * The tavern menu has three rows moved with keys -4/'6' and -3/'4': row 0 is the paid request,
     * row 1 hiring sailors and row 2 leaving. Key -7 and row 2 both return to the city as the
     * current city.
     */
    private void handleTavernPick() {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.currentCityId = cityState.selectedCityId;
                cityBackground = cityState.getCityBackground();
                changeMode(16);
                return;
            case -6:
            case -5:
            case '5':
                GameCanvas.setMusic(controller.confirmSound);
                switch (cityState.cursorRow) {
                    case 0:
                        dialogType = 3;
                        // The price shown, stat 0 * 2 / 128, must match the charge made in
                        // drawDialog; stat values below 64 give a price of 0.
                        showDialog(
                            new StringBuffer()
                                .append(labelTexts.getLine(19))
                                .append(cityState.getCityStat(cityState.selectedCityId, 0) * 2 / 128)
                                .append(labelTexts.getLine(20))
                                .toString(),
                            "");
                        break;
                    case 1:
                    {
                        int price = discounted ? 5 : 10;
                        // The input opens with previousMode 32, so confirmInput charges through
                        // its tavern branch at 5 or 10 gold per sailor.
                        openNumberInput(
                            new StringBuffer()
                                .append(labelTexts.getLine(17))
                                .append(price).append(labelTexts.getLine(20))
                                .toString(),
                            labelTexts.getLine(6), price, false);
                        break;
                    }
                    case 2:
                        cityState.currentCityId = cityState.selectedCityId;
                        cityBackground = cityState.getCityBackground();
                        changeMode(16);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
            case '6':
            {
                GameCanvas.setMusic(controller.cursorSound);
                cityState.cursorRow++;
                // Row limits differ per menu: 3 rows here, 4 for handleBankPick, 5 for
                // handleOfficePick, 3 for the shipyard and the harbour, and 2 for the inn. Each
                // must match its menu's last case.
                if (cityState.cursorRow >= 3) {
                    cityState.cursorRow--;
                }
                break;
            }
            case -3:
            case '4':
                // The cursor is clamped at row 0, and the early return skips the final break.
                cityState.cursorRow--;
                GameCanvas.setMusic(controller.cursorSound);
                if (cityState.cursorRow < 0) {
                    cityState.cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Four rows: 0 opens mode 87, 1 opens mode 88, 2 opens mode 86, and 3 returns to the city.
     * Modes 86 to 88 are drawn by cityState and start from a zero amount.
     */
    private void handleBankPick() {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.currentCityId = cityState.selectedCityId;
                cityBackground = cityState.getCityBackground();
                changeMode(16);
                return;
            case -6:
            case -5:
            case '5':
                GameCanvas.setMusic(controller.confirmSound);
                switch (cityState.cursorRow) {
                    case 0:
                        changeMode(87);
                        break;
                    case 1:
                        changeMode(88);
                        break;
                    case 2:
                        changeMode(86);
                        break;
                    case 3:
                        cityState.currentCityId = cityState.selectedCityId;
                        cityBackground = cityState.getCityBackground();
                        changeMode(16);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
            case '6':
            {
                GameCanvas.setMusic(controller.cursorSound);
                cityState.cursorRow++;
                if (cityState.cursorRow >= 4) {
                    cityState.cursorRow--;
                }
                break;
            }
            case -3:
            case '4':
                cityState.cursorRow--;
                GameCanvas.setMusic(controller.cursorSound);
                if (cityState.cursorRow < 0) {
                    cityState.cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Five rows: 0 opens the report list (mode 84), 1 mode 86, 2 mode 87, 3 mode 88, and 4 returns
     * to the city.
     */
    private void handleOfficePick() {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.currentCityId = cityState.selectedCityId;
                cityBackground = cityState.getCityBackground();
                changeMode(16);
                return;
            case -6:
            case -5:
            case '5':
                GameCanvas.setMusic(controller.confirmSound);
                switch (cityState.cursorRow) {
                    case 0:
                        changeMode(84);
                        break;
                    case 1:
                        changeMode(86);
                        break;
                    case 2:
                        changeMode(87);
                        break;
                    case 3:
                        changeMode(88);
                        break;
                    case 4:
                        cityState.currentCityId = cityState.selectedCityId;
                        cityBackground = cityState.getCityBackground();
                        changeMode(16);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
            case '6':
            {
                GameCanvas.setMusic(controller.cursorSound);
                cityState.cursorRow++;
                if (cityState.cursorRow >= 5) {
                    cityState.cursorRow--;
                }
                break;
            }
            case -3:
            case '4':
                cityState.cursorRow--;
                GameCanvas.setMusic(controller.cursorSound);
                if (cityState.cursorRow < 0) {
                    cityState.cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Three rows: 0 opens the upgrade menu (mode 82), 1 repairs the hull, and 2 returns to the
     * city. All three repair outcomes use the timed type 12 message.
     */
    private void handleShipyardPick() {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.currentCityId = cityState.selectedCityId;
                cityBackground = cityState.getCityBackground();
                changeMode(16);
                return;
            case -6:
            case -5:
            case '5':
                GameCanvas.setMusic(controller.confirmSound);
                switch (this.cityState.cursorRow) {
                    case 0:
                        changeMode(82);
                        break;
                    case 1:
                    {
                        int cost;
                        // Repair cost is the missing hull points times calcShipyardCost(4). No
                        // damage costs nothing, and a successful repair restores full hp in one
                        // step.
                        if ((cost = (this.player.maxHp[0] - this.player.hp[0]) * this.cityState.calcShipyardCost(4)) == 0) {
                            dialogType = 12;
                            showDialog("船没事", "不用修了。");
                            break;
                        }
                        if (this.player.gold >= cost) {
                            this.player.gold -= cost;
                            this.player.hp[0] = this.player.maxHp[0];
                            dialogType = 12;
                            showDialog("修理花费", new StringBuffer().append(cost).append("两").toString());
                            break;
                        }
                        dialogType = 12;
                        showDialog("您的钱不够", "");
                        break;
                    }
                    case 2:
                        this.cityState.currentCityId = this.cityState.selectedCityId;
                        this.cityBackground = this.cityState.getCityBackground();
                        changeMode(16);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
            case '6':
            {
                GameCanvas.setMusic(controller.cursorSound);
                cityState.cursorRow++;
                if (cityState.cursorRow >= 3) {
                    cityState.cursorRow--;
                }
                break;
            }
            case -3:
            case '4':
                cityState.cursorRow--;
                GameCanvas.setMusic(controller.cursorSound);
                if (cityState.cursorRow < 0) {
                    cityState.cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void setSail() {
        atSea = true;
        dayTicks = 0;
        hungerTicks = 0;
        // atSea is set before changeMode(16), so the at-sea branch of case 16 skips restoring the
        // cursor.
        changeMode(16);
        // City coordinates are in 16-px tiles, so << 4 turns them into map pixels for both the
        // boat and the camera.
        player.placeBoat(cityState.cityX(cityState.selectedCityId) << 4, cityState.cityY(cityState.selectedCityId) << 4, 0);
        seaMap.centerOn(cityState.cityX(cityState.selectedCityId) << 4, cityState.cityY(cityState.selectedCityId) << 4);
        // phase 50 is the player state that the sea dialogs also set when they close.
        player.phase = 50;
        actionParams[0] = 3;
        scheduler.start(1 + cityState.selectedCityId);
        int musicPick;
        // musicChoice 0 picks no track. Otherwise a random pick is made, and picks outside 1..3
        // leave the current music playing.
        if (controller.musicChoice == 0) {
            musicPick = 0;
        } else if (controller.musicChoice == 1) {
            musicPick = GameCanvas.randomRange(1, 6);
        } else {
            musicPick = GameCanvas.randomRange(1, 3);
        }
        switch (musicPick) {
            case 1:
                // Sailing uses GameCanvas.playMusic, whereas loadCity and the other sounds here go
                // through GameCanvas.setMusic.
                GameCanvas.playMusic(controller.seaMusic1);
                return;
            case 2:
                GameCanvas.playMusic(controller.seaMusic2);
                return;
            case 3:
                GameCanvas.playMusic(controller.seaMusic3);
                break;
            default:
                break;
        }
    }

    /**
     * Three rows: 0 sets sail from the selected city, 1 opens the supply menu (mode 57), and 2
     * returns to the city.
     */
    private void handleHarbourPick() {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.currentCityId = cityState.selectedCityId;
                cityBackground = cityState.getCityBackground();
                changeMode(16);
                return;
            case -6:
            case -5:
            case '5':
                GameCanvas.setMusic(controller.confirmSound);
                switch (cityState.cursorRow) {
                    case 0:
                        setSail();
                        break;
                    case 1:
                        changeMode(57);
                        break;
                    case 2:
                        cityState.currentCityId = cityState.selectedCityId;
                        cityBackground = cityState.getCityBackground();
                        changeMode(16);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
            case '6':
            {
                GameCanvas.setMusic(controller.cursorSound);
                cityState.cursorRow++;
                if (cityState.cursorRow >= 3) {
                    cityState.cursorRow--;
                }
                break;
            }
            case -3:
            case '4':
                GameCanvas.setMusic(controller.cursorSound);
                cityState.cursorRow--;
                if (cityState.cursorRow < 0) {
                    cityState.cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two rows: 0 shows a resting message with portrait 9 through mode 48, which then returns to
     * mode 33, and 1 returns to the city. This menu plays no confirm sound.
     */
    private void handleSleepPick() {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.currentCityId = cityState.selectedCityId;
                cityBackground = cityState.getCityBackground();
                changeMode(16);
                return;
            case -6:
            case -5:
            case '5':
                switch (cityState.cursorRow) {
                    case 0:
                        showMessage("安心睡吧，天大的事明天再想", 9);
                        break;
                    case 1:
                        cityState.currentCityId = cityState.selectedCityId;
                        cityBackground = cityState.getCityBackground();
                        changeMode(16);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
            case '6':
            {
                GameCanvas.setMusic(controller.cursorSound);
                cityState.cursorRow++;
                if (cityState.cursorRow >= 2) {
                    cityState.cursorRow--;
                }
                break;
            }
            case -3:
            case '4':
                cityState.cursorRow--;
                GameCanvas.setMusic(controller.cursorSound);
                if (cityState.cursorRow < 0) {
                    cityState.cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each digit is cut from a strip image in player.sprites at index 46 + style, at source x
     * digitWidth * digit. With "12" and width 7, '1' is copied from x 7 and '2' from x 14 and
     * drawn 8 px further right. Characters other than digits are skipped without taking space.
     */
    public final void drawNumber(String digits, int x, int y, int digitWidth, int digitHeight, int style) {
        int offset = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit;
            if ((digit = digits.charAt(i) - 48) >= 0 && digit <= 9) {
                Main.drawClippedImage(GameCanvas.graphics, player.sprites.getImage(46 + style), x + offset, y,
                        digitWidth * digit, 0, digitWidth, digitHeight);
                offset += digitWidth + 1;
            }
        }
    }

    /**
     * Only mode 16 does work here. Sea movement, camera and weather run only at sea with no dialog
     * open, while both interpreters step in the city too. The camera result is not used.
     */
    public final void update() {
        switch (mode) {
            case 16:
                if (atSea && !dialogOpen) {
                    player.updateGame();
                    followCamera(player.boatX[0], player.boatY[0]);
                    updateWeather();
                }
                if (engine != null) {
                    engine.step();
                }
                if (scheduler != null) {
                    scheduler.step();
                }
                break;
            default:
                break;
        }
    }

    private void advanceDay() {
        dayTicks++;
        // advanceDay runs from draw in mode 16 while atSea is set, so one game day passes
        // every 50 drawn frames. No day passes while a dialog is open, because draw skips the mode
        // body then.
        if (dayTicks == 50) {
            dayTicks = 0;
            growCities();
            ScriptInterpreter.globalRegs[2]++;
            int consumed;
            // One unit feeds 20 sailors, with at least one unit a day: 50 sailors use 2 units, or
            // 4 in weather types 2 and 3.
            if ((consumed = player.crew[0] / 20) < 1) {
                consumed = 1;
            }
            if (weatherType < 2) {
                player.reserve -= consumed;
            } else {
                player.reserve -= consumed * 2;
            }
            if (player.reserve <= 0) {
                player.reserve = 0;
            }
            // The warning fires only when the reserve lands exactly on 2, so a drop from 3
            // straight to 0 or 1 raises no warning.
            if (player.reserve == 2) {
                dialogType = 10;
                showDialog("食水快耗尽了！", "找个港口补给吧。");
                portraitIndex = 2;
            }
            // The day register is zero-based. In January the day reaching 31 rolls over to day 0
            // of month 2, and endOfMonth runs before the year check, so December's month end is
            // processed before the month wraps to 1.
            if (ScriptInterpreter.globalRegs[2] >= daysInMonth[ScriptInterpreter.globalRegs[1] - 1]) {
                ScriptInterpreter.globalRegs[2] = 0;
                ScriptInterpreter.globalRegs[1]++;
                // endOfMonth raises its own type 12 dialog, which replaces a food warning raised
                // earlier on the same day.
                endOfMonth();
                if (ScriptInterpreter.globalRegs[1] == 13) {
                    ScriptInterpreter.globalRegs[1] = 1;
                    ScriptInterpreter.globalRegs[0]++;
                    ScriptInterpreter.globalRegs[4]++;
                }
            }
        }
        // The hunger check runs on every call, not only at day boundaries, so with an empty
        // reserve one sailor is lost every 51 drawn frames.
        if (player.reserve <= 0) {
            hungerTicks++;
            player.reserve = 0;
        }
        if (hungerTicks > 50) {
            player.crew[0]--;
            hungerTicks = 0;
            if (player.crew[0] <= 0) {
                player.crew[0] = 0;
                // Losing the last sailor ends the voyage in the ending screen (mode 19) with the
                // game-over music.
                changeMode(19);
                GameCanvas.setMusic(controller.gameOverMusic);
                return;
            }
            // The fatigue notice appears only when the new crew count is even, so every second
            // death is reported.
            if ((player.crew[0] & 1) == 0) {
                dialogType = 11;
                showDialog("由于疲劳过度，", "有水手过世了。");
                portraitIndex = 2;
            }
        }
    }

    /**
     * Amounts above 10000 are shown in whole ten-thousands with 万, rounded down, so 25000 gives
     * "2万" while exactly 10000 is printed in full. Anything above 9999999 shows as "999万".
     */
    public static String formatMoney(int amount) {
        if (amount > 10000) {
            if (amount > 9999999) {
                return "999万";
            }
            return new StringBuffer().append(amount / 10000).append("万").toString();
        }
        return new StringBuffer().append(amount).toString();
    }

    private void growCities() {
        for (int i = 0; i < cityState.cityCount; i++) {
            // Stats live in cityState as triples at i * 3 + k, matching getCityStat(i, k). Every
            // 10000 of stat 2 turns into +100 of stat 0 and +50 of stat 1, at most once per city
            // per day, even at 20000 or more.
            if (cityState.getCityStat(i, 2) >= 10000) {
                cityState.cityStats[i * 3 + 1] += 50;
                cityState.cityStats[i * 3 + 0] += 100;
                cityState.cityStats[i * 3 + 2] -= 10000;
            }
            // The caps apply every day, including to values raised elsewhere since the last day.
            if (cityState.getCityStat(i, 0) > 9999) {
                cityState.cityStats[i * 3 + 0] = 9999;
            }
            if (cityState.getCityStat(i, 1) > 9999) {
                cityState.cityStats[i * 3 + 1] = 9999;
            }
        }
    }

    private void endOfMonth() {
        // Prices drift back towards 100
        for (int i = 0; i < cityState.cityCount; i++) {
            // Each month cityHeat moves 3 towards 100 and never past it, so 95 becomes 98 and then
            // 100, and 104 becomes 101 and then 100.
            if (cityState.cityHeat[i] >= 100) {
                cityState.cityHeat[i] -= 3;
                if (cityState.cityHeat[i] < 100) {
                    cityState.cityHeat[i] = 100;
                }
            } else {
                cityState.cityHeat[i] += 3;
                if (cityState.cityHeat[i] > 100) {
                    cityState.cityHeat[i] = 100;
                }
            }
        }
        // Wages are 5 gold per sailor. Interest is 1% of the deposit rounded down, so deposits
        // under 100 earn nothing and 2500 earns 25.
        int wages = player.crew[0] * 5;
        int interest = player.deposit / 100;
        player.deposit += interest;
        player.gold -= wages;
        dialogType = 12;
        // dialogLength is fixed by this showDialog call. The lines replaced below do not change how
        // long the timed message stays open.
        showDialog("", new StringBuffer().append("支付工资").append(wages).append("两").toString());
        if (interest > 0) {
            setDialogLine1(new StringBuffer().append("收到").append(formatMoney(interest)).append("两息钱").toString());
        }
        // Gold may go negative after wages; it is then set to 0 and the second line reports the
        // shortfall.
        if (player.gold < 0) {
            setDialogLine2("没钱支付工资");
            player.gold = 0;
        }
    }

    /**
     * Moves the particles as well as drawing them, so the effect advances once per draw call in
     * every mode that calls it.
     */
    private void drawWeatherEffect(Graphics g) {
        switch (weatherType) {
            case 0:
                return;
            case 1:
                for (int i = 0; i < particleCount; i++) {
                    particleY[i]++;
                    // + binds tighter than >>, so the horizontal step is (5 + type * 4) / 2,
                    // giving 2 px for type 0 and 4 px for type 1. The Y position wraps into 0..105
                    // each time X wraps.
                    particleX[i] -= 5 + (particleType[i] << 2) >> 1;
                    if (particleX[i] < 0) {
                        particleX[i] += 240;
                        particleY[i] %= 106;
                    }
                    g.drawImage(tileSet.getImage(54 + particleType[i]), particleX[i], particleY[i], 3);
                }
                break;
            case 2:
                for (int i = 0; i < particleCount; i++) {
                    // Diagonal motion of 5 px (type 0) or 9 px (type 1) per frame, with X wrapping
                    // at 240 and Y at 320.
                    particleY[i] += 5 + (particleType[i] << 2);
                    particleX[i] += 5 + (particleType[i] << 2);
                    if (particleX[i] > 240) {
                        particleX[i] -= 240;
                    }
                    particleY[i] %= 320;
                    g.drawImage(sprites.getImage(171 + particleType[i]), particleX[i], particleY[i], 3);
                }
                return;
            case 3:
                for (int i = 0; i < particleCount; i++) {
                    particleY[i] += 5 + (particleType[i] << 2);
                    // The horizontal step is doubled by << 1: 10 px for type 0 or 18 px for type 1
                    // to the left, while falling 5 or 9 px.
                    particleX[i] -= 5 + (particleType[i] << 2) << 1;
                    if (particleX[i] < 0) {
                        particleX[i] += 240;
                    }
                    particleY[i] %= 320;
                    g.drawImage(sprites.getImage(173 + particleType[i]), particleX[i], particleY[i], 3);
                }
                return;
            default:
                break;
        }
    }

    private void updateWeather() {
        // Weather and calm each last at least 300 updates. When calm ends, one roll in
        // GameCanvas.randomRange(0, 5) that comes up 1 starts weather; otherwise another 300 calm
        // updates follow.
        if (weatherTimer > 0) {
            weatherTimer--;
            return;
        }
        if (weatherType != 0) {
            weatherType = 0;
            weatherTimer = 300;
            return;
        }
        if (GameCanvas.randomRange(0, 5) == 1) {
            startWeather(GameCanvas.randomRange(1, 3));
            return;
        }
        weatherTimer = 300;
    }

    /**
     * Type 1 uses a single particle starting at the right edge. Types 2 and 3 use 20 particles
     * scattered over the top-left part of the screen. Other types leave the previous particle
     * arrays in place.
     */
    public final void startWeather(int type) {
        weatherType = type;
        weatherTimer = 300;
        switch (weatherType) {
            case 1:
                particleCount = 1;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleType = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = 240;
                    particleY[i] = GameCanvas.randomRange(106, 213);
                    particleType[i] = GameCanvas.randomRange(0, 1);
                }
                return;
            case 2:
            case 3:
                particleCount = 20;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleType = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = GameCanvas.randomRange(0, 160);
                    particleY[i] = GameCanvas.randomRange(0, 213);
                    particleType[i] = GameCanvas.randomRange(0, 1);
                }
                break;
            default:
                break;
        }
    }

    // Scrolls the map so that the given point stays near the screen centre; returns 1 when nothing moved
    private int followCamera(int x, int y) {
        int oldOffsetX = seaMap.offsetX;
        int oldOffsetY = seaMap.offsetY;
        // Screen position of the point from its map position and the view's tile origin and scroll
        // offset. The dead zone is x 104..135 and y 136..183.
        int screenX = x + seaMap.offsetX - seaMap.viewCol * 16;
        int screenY = y + seaMap.offsetY - seaMap.viewRow * 16;
        // Pans at most 8 px horizontally and 4 px vertically per call. A boat at screen x 90 pans
        // the view left by min(14, 8) = 8.
        if (screenX < 104) {
            seaMap.panLeft(Math.min(104 - screenX, 8));
        }
        if (screenX >= 136) {
            seaMap.panRight(Math.min(screenX - 136, 8));
        }
        if (screenY < 136) {
            seaMap.panUp(Math.min(136 - screenY, 4));
        }
        if (screenY >= 184) {
            seaMap.panDown(Math.min(screenY - 184, 4));
        }
        if (oldOffsetX == seaMap.offsetX && oldOffsetY == seaMap.offsetY) {
            return 1;
        }
        return 0;
    }

    public final void drawBackground(Graphics g) {
        g.drawImage(sprites.getImage(122), 0, 0, 20);
    }

    /**
     * City system menu in mode 20. Row 0 returns to the city, 1 opens the save state with saveMode
     * set, 2 requests state 3, and 3 raises the type 7 quit prompt. Keys 53, 54 and 52 are the
     * characters '5', '6' and '4'.
     */
    private void drawCitySystemMenu(Graphics g) {
        tickCounter++;
        // Keys are ignored for the first three frames, and frameCount counts only until then.
        // tickCounter keeps counting.
        if (frameCount > 2) {
            switch (GameCanvas.lastKey) {
                case -6:
                case -5:
                case 53:
                    GameCanvas.setMusic(controller.confirmSound);
                    switch (selectedIndex) {
                        case 0:
                            cityState.currentCityId = cityState.selectedCityId;
                            cityBackground = cityState.getCityBackground();
                            changeMode(16);
                            break;
                        case 1:
                            controller.saveMode = true;
                            Main.requestState(8);
                            break;
                        case 2:
                            Main.requestState(3);
                            break;
                        case 3:
                            dialogType = 7;
                            showPrompt(labelTexts.getLine(38), "");
                            portraitIndex = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    GameCanvas.setMusic(controller.cursorSound);
                    selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, 4, true);
                    break;
                case -3:
                case 52:
                    GameCanvas.setMusic(controller.cursorSound);
                    selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, 4, true);
                    break;
                default:
                    break;
            }
        } else {
            frameCount++;
        }
        int offset = 0;
        // Four buttons 22 px apart, with the selected one raised 10 px.
        for (int i = 0; i < 4; i++) {
            int lift;
            if (i == selectedIndex) {
                lift = 10;
            } else {
                lift = 0;
            }
            g.drawImage(sprites.getImage(54), 35 + offset, 235 - lift, 20);
            sprites.getImage(85 + i);
            g.drawImage(sprites.cachedImage, 48 + offset, 266 - lift, 3);
            offset += 22;
        }
    }

    /**
     * Supply menu in mode 57. Rows 0 to 2 offer 5 units, 10 units or the whole free capacity at 5
     * gold each through dialog type 4, row 3 opens number input for a custom amount, and row 4 or
     * key -7 returns to the harbour (mode 37).
     */
    private void drawSupplyMenu(Graphics g) {
        tickCounter++;
        if (frameCount > 2) {
            switch (GameCanvas.lastKey) {
                case -7:
                    changeMode(37);
                    break;
                case -6:
                case -5:
                case 53:
                    GameCanvas.setMusic(controller.confirmSound);
                    switch (selectedIndex) {
                        case 0:
                            tradeAmount = 5;
                            dialogType = 4;
                            showDialog(labelTexts.getLine(22),
                                    new StringBuffer().append(tradeAmount * 5).append(labelTexts.getLine(20)).toString());
                            break;
                        case 1:
                            tradeAmount = 10;
                            dialogType = 4;
                            showDialog(labelTexts.getLine(22),
                                    new StringBuffer().append(tradeAmount * 5).append(labelTexts.getLine(20)).toString());
                            break;
                        case 2:
                            tradeAmount = player.freeCapacity();
                            dialogType = 4;
                            showDialog(labelTexts.getLine(22),
                                    new StringBuffer().append(tradeAmount * 5).append(labelTexts.getLine(20)).toString());
                            break;
                        case 3:
                            // The input opens with previousMode 57 at unit price 5, matching the
                            // fixed price of the preset rows.
                            openNumberInput(labelTexts.getLine(23), labelTexts.getLine(24), 5, false);
                            break;
                        case 4:
                            changeMode(37);
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    GameCanvas.setMusic(controller.cursorSound);
                    selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, 5, true);
                    break;
                case -3:
                case 52:
                    GameCanvas.setMusic(controller.cursorSound);
                    selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, 5, true);
                    break;
                default:
                    break;
            }
        } else {
            frameCount++;
        }
        int offset = 0;
        for (int i = 0; i < 5; i++) {
            int lift;
            if (i == selectedIndex) {
                lift = 10;
            } else {
                lift = 0;
            }
            g.drawImage(sprites.getImage(54), 35 + offset, 235 - lift, 20);
            // The fifth button uses image 61 rather than continuing the 81 + i sequence.
            if (i == 4) {
                sprites.getImage(61);
            } else {
                sprites.getImage(81 + i);
            }
            g.drawImage(sprites.cachedImage, 48 + offset, 266 - lift, 3);
            offset += 22;
        }
    }

    /**
     * City info menu in mode 55 with six buttons: 0 back to the city, 1 ship (mode 51), 2
     * character (mode 50), 3 rumours (mode 53), 4 catalogue (mode 54) and 5 city stats (mode 52).
     * Those screens return here through previousMode.
     */
    private void drawCityInfoMenu(Graphics g) {
        tickCounter++;
        if (frameCount > 2) {
            switch (GameCanvas.lastKey) {
                case -7:
                    cityState.currentCityId = cityState.selectedCityId;
                    cityBackground = cityState.getCityBackground();
                    changeMode(16);
                    break;
                case -6:
                case -5:
                case 53:
                    GameCanvas.setMusic(controller.confirmSound);
                    switch (selectedIndex) {
                        case 0:
                            cityState.currentCityId = cityState.selectedCityId;
                            cityBackground = cityState.getCityBackground();
                            changeMode(16);
                            // Returning right after changeMode skips drawing these buttons over
                            // the new mode in this frame.
                            return;
                        case 1:
                            changeMode(51);
                            return;
                        case 2:
                            changeMode(50);
                            return;
                        case 3:
                            changeMode(53);
                            return;
                        case 4:
                            changeMode(54);
                            return;
                        case 5:
                            changeMode(52);
                            return;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    GameCanvas.setMusic(controller.cursorSound);
                    selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, 6, true);
                    break;
                case -3:
                case 52:
                    GameCanvas.setMusic(controller.cursorSound);
                    selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, 6, true);
                    break;
                default:
                    break;
            }
        } else {
            frameCount++;
        }
        int offset = 0;
        for (int i = 0; i < 6; i++) {
            int lift;
            if (i == selectedIndex) {
                lift = 10;
            } else {
                lift = 0;
            }
            g.drawImage(sprites.getImage(54), 35 + offset, 235 - lift, 20);
            sprites.getImage(89 + i);
            g.drawImage(sprites.cachedImage, 48 + offset, 266 - lift, 3);
            offset += 22;
        }
    }

    /**
     * The three search helpers walk visited and kinds together. With visited [1,0,1,1], kinds
     * [0,0,1,0] and kind 0, the first match is 0, the next after 0 is 3 and the previous before 3
     * is 0; kinds must be at least as long as visited.
     */
    private int findPrevMatch(int from, int kind, byte[] kinds, byte[] visited) {
        int i = from;
        i--;
        for (; i >= 0; i--) {
            if (isMatch(i, kind, kinds, visited)) {
                return i;
            }
        }
        // When there is no earlier match, from is returned unchanged. drawDiscoveryCatalog compares
        // the result with selectedId to decide whether to draw the arrow.
        return from;
    }

    private int findNextMatch(int from, int kind, byte[] kinds, byte[] visited) {
        int i = from;
        i++;
        for (; i < visited.length; i++) {
            if (isMatch(i, kind, kinds, visited)) {
                return i;
            }
        }
        // As with findPrevMatch, no further match returns from unchanged.
        return from;
    }

    private int findFirstMatch(int kind, byte[] kinds, byte[] visited) {
        for (int i = 0; i < visited.length; i++) {
            if (isMatch(i, kind, kinds, visited)) {
                return i;
            }
        }
        // -1 signals a category with no visited entry; callers then leave selectedId and
        // textWidths as they were.
        return -1;
    }

    /**
     * An entry matches only if it lies within visited, has been visited (non-zero), and its kind
     * equals the requested one.
     */
    private static boolean isMatch(int index, int kind, byte[] kinds, byte[] visited) {
        if (index >= visited.length) {
            return false;
        }
        if (index < 0) {
            return false;
        }
        if (visited[index] == 0) {
            return false;
        }
        if (kinds[index] != kind) {
            return false;
        }
        return true;
    }

    /**
     * Character screen in mode 50. Key -7 restores the building cursor and returns; the screen is
     * still drawn once in this frame after the change.
     */
    private void drawCharacterInfo(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.cursorRow = cityState.lastCursorRow;
                changeMode(previousMode);
                break;
            default:
                break;
        }
        drawBackground(g);
        g.drawImage(sprites.getImage(128), 120, 14, 17);
        drawBorderedText(g, "人物情报", 120, 14, 16763227, 3886181, 17);
        g.drawImage(sprites.getImage(123), 120, 34, 17);
        g.drawImage(sprites.getImage(140), 120, 46, 17);
        g.drawImage(sprites.getImage(125), 120, 89, 17);
        drawBorderedText(g, characterNames.getLine(0), 120, 90, 16754762, 6644539, 17);
        int rowY = 155;
        for (int i = 0; i < 3; i++) {
            drawBorderedText(g, statLabels.substring(i * 2, (i + 1) * 2), 24, rowY, 16504619, 3887461, 20);
            switch (i) {
                case 0:
                    drawBorderedText(g, formatMoney(player.gold), 149, rowY, 16777215, 3887461, 20);
                    break;
                case 1:
                {
                    int rank = player.rank;
                    drawBorderedText(g, labelTexts.getLine(45 + rank), 149, rowY, 16777215, 3887461, 20);
                    break;
                }
                case 2:
                {
                    int merit = player.merit;
                    drawBorderedText(g, new StringBuffer().append(merit).toString(), 149, rowY, 16777215,
                            3887461, 20);
                    break;
                }
                default:
                    break;
            }
            rowY += 33;
        }
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Rumour text in mode 56, drawn without the typewriter effect, five lines from textOffset 0,
     * using the textWidths prepared by changeMode(56).
     */
    private void drawNewsInfo(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.cursorRow = cityState.lastCursorRow;
                changeMode(previousMode);
                break;
            default:
                break;
        }
        drawBackground(g);
        g.drawImage(sprites.getImage(128), 120, 14, 17);
        drawBorderedText(g, new StringBuffer().append(rumorNames.getLine(selectedRumor)).append("传闻").toString(), 120, 14,
                16763227, 3886181, 17);
        g.drawImage(sprites.getImage(123), 120, 34, 17);
        drawTypewriterText(g, storyText.getLine(lineStart[28 + selectedRumor]), 27, 109, 14221039, false, 5);
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Counts the wrapped lines of the gameStats[3] story texts starting at lineStart[19], adding
     * one blank separator after each and dropping the last one. Texts of 4 and 12 lines give 4 + 1
     * + 12 + 1 - 1 = 17 lines, or two pages of 15.
     */
    private void paginateText() {
        controller.pageIndex = 0;
        controller.lineTotal = 0;
        for (int i = 0; i < gameStats[3]; i++) {
            textWidths = TextBank.wrapText(storyText.getLine(lineStart[19 + i]), 192, 6);
            controller.lineTotal += textWidths[0] + 1;
        }
        controller.lineTotal--;
        controller.pageCount = controller.lineTotal / 15;
        if (controller.lineTotal % 15 != 0) {
            controller.pageCount++;
        }
    }

    /**
     * Ending screen in mode 19. Black bars grow 8 px per frame from the top and the bottom until
     * each is 64 px high, after which the wrapped ending text is typed between them.
     */
    private void drawEnding(Graphics g) {
        if (GameCanvas.lastKey == -7) {
            Main.requestState(2);
        }
        frameCount++;
        seaMap.render(g);
        player.drawBoats(g);
        drawWeatherEffect(g);
        // Frame 3 gives 24 px bars. From frame 8 onward the bars stay at 64 px.
        if (frameCount << 3 < 64) {
            g.setColor(0);
            g.fillRect(0, 0, 240, frameCount << 3);
            g.fillRect(0, 320 - (frameCount << 3), 240, frameCount << 3);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 64);
            g.fillRect(0, 256, 240, 64);
            drawTypewriterText(g, endingText, 2, 84, 16777215, true, 4);
        }
        Main.drawRightSoftKey("结束", 16503595, 3887717);
    }

    /**
     * Story pages in mode 66, using the totals from paginateText. Keys -4/54 and -3/52 turn pages,
     * and key -7 returns to the previous mode.
     */
    private void drawPagedText(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                changeMode(previousMode);
                break;
            case -4:
            case 54:
                GameCanvas.setMusic(controller.cursorSound);
                controller.pageIndex = GameCanvas.nextIndexWrap(controller.pageIndex, controller.pageCount, false);
                break;
            case -3:
            case 52:
                GameCanvas.setMusic(controller.cursorSound);
                controller.pageIndex = GameCanvas.prevIndexWrap(controller.pageIndex, controller.pageCount, false);
                break;
            default:
                break;
        }
        drawBackground(g);
        int lineY = 12;
        int lineNo = 0;
        for (int i = 0; i < gameStats[3]; i++) {
            String text = storyText.getLine(lineStart[19 + i]);
            textWidths = TextBank.wrapText(text, 192, 8);
            g.setColor(16777215);
            int start = 0;
            boolean drewAny = false;
            int line = 0;
            while (line < textWidths[0]) {
                // lineNo is the line's position across all texts, separators included, so a line
                // is drawn only when it falls within the 15 lines of the current page.
                if (lineNo >= controller.pageIndex * 15 && lineNo < (controller.pageIndex + 1) * 15
                        && lineNo < controller.lineTotal) {
                    drewAny = true;
                    g.drawSubstring(text, start, textWidths[1 + line], 25, lineY, 20);
                    lineY += 18;
                    lineNo++;
                } else {
                    lineNo++;
                }
                line++;
                // After line++, textWidths[line] is the length of the line just handled, so start
                // moves to the first character of the next line whether or not it was drawn.
                start += textWidths[line];
            }
            // The 18 px gap after a text is added only when part of that text was on this page.
            if (drewAny) {
                lineY += 18;
            }
            lineNo++;
        }
        if (controller.pageIndex > 0) {
            g.drawImage(sprites.getImage(121), 5, 160, 20);
        }
        if (controller.pageIndex < controller.pageCount - 1) {
            GameCanvas.drawSpriteFlipped(sprites.getImage(121), 234, 160, 24);
        }
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * City stats in mode 52 for the selected city: stats 0 and 1 as plain numbers, stat 2 through
     * formatMoney.
     */
    private void drawCityInfo(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.cursorRow = cityState.lastCursorRow;
                changeMode(previousMode);
                break;
            default:
                break;
        }
        drawBackground(g);
        g.drawImage(sprites.getImage(128), 120, 14, 17);
        drawBorderedText(g, "城市情报", 120, 14, 16763227, 3886181, 17);
        g.drawImage(sprites.getImage(123), 120, 34, 17);
        g.drawImage(sprites.getImage(125), 120, 46, 17);
        drawBorderedText(g, cityNames.getLine(cityState.selectedCityId), 120, 47, 16754762, 6644539, 17);
        int rowY = 76;
        for (int i = 0; i < 3; i++) {
            drawBorderedText(g, cityStatLabels.substring(i * 3, (i + 1) * 3), 24, rowY, 16504619, 3887461, 20);
            int value = cityState.getCityStat(cityState.selectedCityId, i);
            if (i != 2) {
                drawBorderedText(g, new StringBuffer().append(value).toString(), 149, rowY, 16777215, 3887461,
                        20);
            } else {
                drawBorderedText(g, formatMoney(value), 149, rowY, 16777215, 3887461, 20);
            }
            rowY += 33;
        }
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    // Collects the indices of all non-zero entries and splits them into pages
    private void buildIndexList(int[] values, int perPage) {
        if (listIndices.length() != 0) {
            listIndices.delete(0, listIndices.length());
        }
        // With values [0,3,0,1,1,1,1,2] and 5 per page, the list is 1,3,4,5,6,7, listSize is 6 and
        // pageCount is 2. selectedIndex is not touched here.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) {
                listIndices.append((char) i);
            }
        }
        listSize = listIndices.length();
        pageCount = listSize / perPage;
        if (listSize % perPage != 0) {
            pageCount++;
        }
        pageIndex = 0;
    }

    // Lists the other boats in the current area that are on screen
    private boolean collectVisibleBoats() {
        if (listIndices.length() != 0) {
            listIndices.delete(0, listIndices.length());
        }
        for (int i = 0; i < player.boatCount; i++) {
            // Boat 0 is never listed. A boat must be in the current mapId, active, and at least
            // 10 px inside the screen edges.
            if (i != 0 && player.boatMap[i] == seaMap.mapId && player.boatMode[i] != 0) {
                int screenX = player.getBoatScreenPos(i, 0);
                int screenY = player.getBoatScreenPos(i, 1);
                if (screenX >= 10 && screenX <= 230 && screenY >= 10 && screenY <= 310) {
                    listIndices.append((char) i);
                }
            }
        }
        listSize = listIndices.length();
        if (listSize > 0) {
            return true;
        }
        return false;
    }

    /**
     * Target choice in mode 67. Keys move the cursor through the visible boats, confirming passes
     * the boat to player.initFleet with 1, and key -7 goes back to mode 20. listIndices must not
     * be empty, because drawSeaMenu enters this mode only after collectVisibleBoats found a boat.
     */
    private void drawBoatTarget(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                changeMode(20);
                break;
            case -6:
            case -5:
            case 53:
                if (listSize > 0) {
                    player.initFleet(listIndices.charAt(selectedIndex), 1);
                }
                break;
            case -4:
            case -2:
            case 54:
            case 56:
                GameCanvas.setMusic(controller.cursorSound);
                selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, listSize, false);
                break;
            case -3:
            case -1:
            case 50:
            case 52:
                GameCanvas.setMusic(controller.cursorSound);
                selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, listSize, false);
                break;
            default:
                break;
        }
        frameCount++;
        char boat = listIndices.charAt(selectedIndex);
        int screenX = player.getBoatScreenPos(boat, 0);
        int screenY = player.getBoatScreenPos(boat, 1);
        // frameCount & 7 cycles 0..7; frames 4 to 7 draw image 30 and frames 0 to 3 draw image 31.
        int blink = (frameCount & 7) > 3 ? 0 : 1;
        g.drawImage(player.sprites.getImage(30 + blink), screenX, screenY, 3);
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Rumour list in mode 53, five rows per page spaced 48 px from y 54. Key -7 returns to the sea
     * info menu at sea or to the city info menu otherwise, and confirming opens the selected
     * rumour in mode 56.
     */
    private void drawNewsList(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                GameCanvas.setMusic(controller.confirmSound);
                if (atSea) {
                    changeMode(68);
                    break;
                }
                changeMode(55);
                break;
            case -6:
            case -5:
            case 53:
                GameCanvas.setMusic(controller.confirmSound);
                if (listSize > 0) {
                    selectedRumor = listIndices.charAt(selectedIndex);
                    changeMode(56);
                }
                break;
            case -2:
            case 56:
                GameCanvas.setMusic(controller.cursorSound);
                if (listSize == 0) {
                    return;
                }
                selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, listSize, false);
                // When the cursor moves past the last row of the page, pageIndex steps with the
                // same helper, so page and cursor stay together in steps of 5.
                if (selectedIndex >= (pageIndex + 1) * 5) {
                    pageIndex = GameCanvas.nextIndexWrap(pageIndex, pageCount, false);
                }
                break;
            case -1:
            case 50:
                GameCanvas.setMusic(controller.cursorSound);
                if (listSize == 0) {
                    return;
                }
                selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, listSize, false);
                if (selectedIndex < pageIndex * 5) {
                    pageIndex = GameCanvas.prevIndexWrap(pageIndex, pageCount, false);
                }
                break;
            default:
                break;
        }
        drawBackground(g);
        if (listSize == 0) {
            g.setColor(0);
            g.drawString("无传闻", 120, 140, 17);
            Main.drawRightSoftKey("返回", 16503595, 3887717);
            return;
        }
        int rowY = 54;
        int first = pageIndex * 5;
        for (int i = 0; i < 5 && i + first < listSize; i++) {
            char id = listIndices.charAt(i + first);
            if (selectedIndex == i + first) {
                g.drawImage(sprites.getImage(126), 120, rowY, 17);
            } else {
                g.drawImage(sprites.getImage(124), 120, rowY, 17);
            }
            g.setColor(16773376);
            g.drawString(new StringBuffer().append(rumorNames.getLine(id)).append("传闻").toString(), 120, rowY + 2, 17);
            rowY += 48;
        }
        // The arrows follow the cursor's position in the whole list, not the page.
        if (selectedIndex > 0) {
            GameCanvas.drawSprite(sprites.getImage(121), 113, 10, 5);
        }
        if (selectedIndex < listSize - 1) {
            GameCanvas.drawSprite(sprites.getImage(121), 113, 292, 6);
        }
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Report list in mode 84, fed by changeMode(84). Confirming reports the selected discovery,
     * which clears its parkValue, so the rebuilt list is one entry shorter.
     */
    private void drawDiscoverList(Graphics g) {
        frameCount++;
        if (frameCount > 2) {
            switch (GameCanvas.lastKey) {
                case -7:
                    GameCanvas.setMusic(controller.confirmSound);
                    changeMode(38);
                    break;
                case -6:
                case -5:
                case 53:
                    GameCanvas.setMusic(controller.confirmSound);
                    if (listSize > 0) {
                        reportDiscovery(listIndices.charAt(selectedIndex));
                        buildIndexList(SeaBattleScene.parkValue, 5);
                        // The reported entry leaves the list; after the last one the cursor moves
                        // up one, and the page is the cursor's.
                        if (selectedIndex >= listSize && selectedIndex > 0) {
                            selectedIndex--;
                        }
                        // With 6 entries and the cursor on the last, reporting leaves 5, moves the
                        // cursor to 4 and shows page 0. buildIndexList resets pageIndex to 0,
                        // hence the recalculation.
                        pageIndex = selectedIndex / 5;
                    }
                    break;
                case -2:
                case 56:
                    GameCanvas.setMusic(controller.cursorSound);
                    if (listSize == 0) {
                        return;
                    }
                    selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, listSize, false);
                    if (selectedIndex >= (pageIndex + 1) * 5) {
                        pageIndex = GameCanvas.nextIndexWrap(pageIndex, pageCount, false);
                    }
                    break;
                case -1:
                case 50:
                    GameCanvas.setMusic(controller.cursorSound);
                    if (listSize == 0) {
                        return;
                    }
                    selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, listSize, false);
                    if (selectedIndex < pageIndex * 5) {
                        pageIndex = GameCanvas.prevIndexWrap(pageIndex, pageCount, false);
                    }
                    break;
                default:
                    break;
            }
        }
        drawBackground(g);
        if (listSize == 0) {
            g.setColor(0);
            g.drawString("暂无新发现", 120, 140, 17);
            Main.drawRightSoftKey("返回", 16503595, 3887717);
            return;
        }
        int rowY = 54;
        int first = pageIndex * 5;
        for (int i = 0; i < 5 && i + first < listSize; i++) {
            char id = listIndices.charAt(i + first);
            if (selectedIndex == i + first) {
                g.drawImage(sprites.getImage(126), 120, rowY, 17);
            } else {
                g.drawImage(sprites.getImage(124), 120, rowY, 17);
            }
            g.setColor(16773376);
            g.drawString(new StringBuffer().append(rumorNames.getLine(id)).append("发现").toString(), 120, rowY + 2, 17);
            rowY += 48;
        }
        if (selectedIndex > 0) {
            GameCanvas.drawSprite(sprites.getImage(121), 113, 10, 5);
        }
        if (selectedIndex < listSize - 1) {
            GameCanvas.drawSprite(sprites.getImage(121), 113, 292, 6);
        }
        Main.drawLeftSoftKey("报告", 16503595, 3887717);
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Discovery catalogue in mode 54. Keys -4/-3 switch among the four category tabs, -2/-1 step
     * through the visited entries of that category, and 53 ('5') scrolls the description by three
     * lines while more remain.
     */
    private void drawDiscoveryCatalog(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                cityState.cursorRow = cityState.lastCursorRow;
                changeMode(previousMode);
                return;
            case -4:
            case 54:
                selectedIndex++;
                // At either end the tab is clamped and textOffset is kept, so the description is
                // not reset.
                if (selectedIndex > 3) {
                    selectedIndex = 3;
                } else {
                    textOffset = 0;
                }
                if (findFirstMatch(selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited) >= 0) {
                    selectedId = findFirstMatch(selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited);
                    textWidths = TextBank.wrapText(locationNames.getLine(selectedId), 192, 8);
                }
                break;
            case -3:
            case 52:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                } else {
                    textOffset = 0;
                }
                if (findFirstMatch(selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited) >= 0) {
                    selectedId = findFirstMatch(selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited);
                    textWidths = TextBank.wrapText(locationNames.getLine(selectedId), 192, 8);
                }
                break;
            case -2:
            case 56:
                // When no further entry exists, selectedId stays the same and the text is only
                // rewrapped and scrolled back to the top.
                selectedId = findNextMatch(selectedId, selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited);
                textWidths = TextBank.wrapText(locationNames.getLine(selectedId), 192, 8);
                textOffset = 0;
                break;
            case -1:
            case 50:
                selectedId = findPrevMatch(selectedId, selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited);
                textWidths = TextBank.wrapText(locationNames.getLine(selectedId), 192, 8);
                textOffset = 0;
                break;
            case 53:
                if (textOffset + 3 < textWidths[0]) {
                    textOffset += 3;
                }
                break;
            default:
                break;
        }
        drawBackground(g);
        int boxX = 15;
        for (int i = 0; i < 4; i++) {
            g.setColor(5780758);
            g.drawRect(boxX, 14, 52, 34);
            g.setColor(15395006);
            g.drawRect(boxX + 1, 15, 50, 32);
            g.setColor(9667918);
            g.drawRect(boxX + 2, 16, 48, 30);
            g.setColor(14341303);
            g.fillRect(boxX + 3, 17, 46, 28);
            if (i == selectedIndex) {
                drawBorderedText(g, itemNames.substring(i * 2, i * 2 + 2), boxX + 26, 21, 16774656, 7363130, 17);
            } else {
                drawBorderedText(g, itemNames.substring(i * 2, i * 2 + 2), boxX + 26, 21, 13087544, 6575430, 17);
            }
            boxX += 54;
        }
        g.drawImage(sprites.getImage(125), 120, 121, 17);
        // A tab with no visited entries shows the empty text even though selectedId still holds an
        // entry from another tab.
        if (findFirstMatch(selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited) >= 0) {
            drawBorderedText(g, rumorNames.getLine(selectedId), 120, 122, 16754762, 6644539, 17);
            g.drawImage(sprites.getImage(103 + SeaBattleScene.parkIcon[selectedId]), 120, 98, 3);
            // An arrow is drawn only in a direction where another entry of the same category
            // exists.
            if (selectedId != findPrevMatch(selectedId, selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited)) {
                GameCanvas.drawSprite(sprites.getImage(121), 63, 78, 5);
            }
            if (selectedId != findNextMatch(selectedId, selectedIndex, SeaBattleScene.parkKind, SeaBattleScene.parkVisited)) {
                GameCanvas.drawSprite(sprites.getImage(121), 203, 100, 6);
            }
            drawTypewriterText(g, locationNames.getLine(selectedId), 27, 178, 14221039, false, 3);
        } else {
            drawBorderedText(g, "暂无发现", 120, 122, 16754762, 6644539, 17);
        }
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Ship screen in mode 51. Key -7 returns to the sea info menu at sea, otherwise to the
     * previous mode with the building cursor restored.
     */
    private void drawShipInfo(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                if (atSea) {
                    changeMode(68);
                    break;
                }
                cityState.cursorRow = cityState.lastCursorRow;
                changeMode(previousMode);
                break;
            default:
                break;
        }
        drawBackground(g);
        g.drawImage(sprites.getImage(128), 120, 14, 17);
        drawBorderedText(g, "船只情报", 120, 14, 16763227, 3886181, 17);
        g.drawImage(sprites.getImage(123), 120, 34, 17);
        g.drawImage(player.sprites.getImage(3 + player.boatType[0] * 5), 120, 96, 3);
        drawBorderedText(g, shipStatLabels.substring(0, 4), 24, 126, 16504619, 3887461, 20);
        drawBorderedText(g, new StringBuffer().append(player.hp[0]).append("/").append(player.maxHp[0]).toString(), 149,
                126, 16777215, 3887461, 20);
        drawBorderedText(g, shipStatLabels.substring(4, 8), 24, 152, 16504619, 3887461, 20);
        drawBorderedText(g, new StringBuffer().append(player.crew[0]).append("/").append(player.maxCrew[0]).toString(),
                149, 152, 16777215, 3887461, 20);
        drawBorderedText(g, shipStatLabels.substring(8, 12), 24, 178, 16504619, 3887461, 20);
        // The load is shown as used space, capacity minus free capacity, over capacity.
        drawBorderedText(g, new StringBuffer().append(player.capacity - player.freeCapacity()).append("/")
                .append(player.capacity).toString(), 149, 178, 16777215, 3887461, 20);
        drawBorderedText(g, shipStatLabels.substring(12, 16), 24, 204, 16504619, 3887461, 20);
        drawBorderedText(g, new StringBuffer().append(player.shotPower[0]).toString(), 149, 204, 16777215,
                3887461, 20);
        // Each item slot with a count gets its route icon and count, spaced 54 px from x 9.
        for (int i = 0; i < player.itemIds.length; i++) {
            short itemId = player.itemIds[i];
            short count;
            if ((count = player.itemCounts[i]) != 0) {
                g.drawImage(sprites.getImage(181 + cityState.routeIcon[itemId]), 9 + i * 54, 233, 20);
                drawNumber(new StringBuffer().append(count).toString(), 9 + i * 54 + 22, 238, 7, 11, 1);
            }
        }
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Draws the text four times offset by one pixel in the border colour, then once on top in the
     * main colour.
     */
    public static void drawBorderedText(Graphics g, String text, int x, int y, int color, int borderColor, int anchor) {
        g.setColor(borderColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public final void drawPlayerStatus(Graphics g) {
        g.drawImage(sprites.getImage(140), 40, 48, 3);
        // Shows year - 693 + 21 with 岁, which is 28 for year 700, next to the gold and the year.
        drawBorderedText(g, new StringBuffer().append(ScriptInterpreter.globalRegs[0] - 693 + 21).append("岁").toString(),
                71, 28, 16776883, 3232874, 20);
        drawBorderedText(g, new StringBuffer().append(player.gold).append("两").toString(), 120, 50, 16772233, 3232874, 20);
        g.setColor(1859779);
        g.drawString(new StringBuffer().append(ScriptInterpreter.globalRegs[0]).append("年").toString(), 151, 28, 20);
        drawBorderedText(g, new StringBuffer().append(ScriptInterpreter.globalRegs[0]).append("年").toString(), 151, 28,
                16777215, 3232874, 20);
        g.drawImage(sprites.getImage(165), 87, 49, 20);
    }

    /**
     * Sea info menu in mode 68. Row 0 opens mode 71, 1 the ship screen and 2 the rumour list; key
     * -7 returns to mode 20. This menu confirms on -6 or '5' but not on -5.
     */
    private void drawSeaInfoMenu(Graphics g) {
        switch (GameCanvas.lastKey) {
            case -7:
                changeMode(20);
                break;
            case -6:
            case 53:
                switch (selectedIndex) {
                    case 0:
                        changeMode(71);
                        break;
                    case 1:
                        changeMode(51);
                        break;
                    case 2:
                        changeMode(53);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, 3, true);
                break;
            case -1:
            case 50:
                selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, 3, true);
                break;
            default:
                break;
        }
        int rowY = 222;
        int boxW = 26 + charWidth * 4;
        drawFrame(g, 2, 222, boxW, 80);
        for (int i = 0; i < 3; i++) {
            if (i == selectedIndex) {
                // Labels are centred in a box 26 + 4 * charWidth wide; the selected row uses the
                // fixed outline colours.
                drawOutlinedText(g, labelTexts.getLine(32 + i), 2 + (boxW >> 1), rowY + 9 + 4, 17);
            } else {
                drawBorderedText(g, labelTexts.getLine(32 + i), 2 + (boxW >> 1), rowY + 9 + 4, 16777215, 0, 17);
            }
            rowY += 18;
        }
    }

    /**
     * Sea system menu in mode 69. Row 0 opens the save state, 1 requests state 3, and 2 raises the
     * type 7 quit prompt and then returns to mode 20, with the prompt drawn over it.
     */
    private void drawSeaSystemMenu(Graphics g) {
        if (dialogOpen) {
            return;
        }
        switch (GameCanvas.lastKey) {
            case -7:
                changeMode(20);
                break;
            case -6:
            case -5:
            case 53:
                switch (selectedIndex) {
                    case 0:
                        controller.saveMode = true;
                        Main.requestState(8);
                        return;
                    case 1:
                        Main.requestState(3);
                        return;
                    case 2:
                        dialogType = 7;
                        showPrompt(labelTexts.getLine(38), "");
                        portraitIndex = 3;
                        break;
                    default:
                        break;
                }
                changeMode(20);
                break;
            case -2:
            case 56:
                selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, 3, true);
                break;
            case -1:
            case 50:
                selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, 3, true);
                break;
            default:
                break;
        }
        int boxW = 26 + charWidth * 4;
        int rowY = 222;
        drawFrame(g, 2, 222, boxW, 80);
        for (int i = 0; i < 3; i++) {
            if (i == selectedIndex) {
                drawOutlinedText(g, labelTexts.getLine(35 + i), 2 + (boxW >> 1), rowY + 9 + 4, 17);
            } else {
                drawBorderedText(g, labelTexts.getLine(35 + i), 2 + (boxW >> 1), rowY + 9 + 4, 16777215, 0, 17);
            }
            rowY += 18;
        }
    }

    /**
     * Sea command column in mode 20. Four buttons slide up from the bottom bar over 8 frames and
     * keys are taken once frameCount exceeds 8. Key -7 starts a slide-out that ends in mode 16.
     */
    private void drawSeaMenu(Graphics g) {
        if (frameCount > 8) {
            switch (GameCanvas.lastKey) {
                case -7:
                    if (!closing) {
                        closing = true;
                        frameCount = 8;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    // Row 1 needs a boat on screen: it opens target choice (mode 67) or the type 8
                    // notice. The other rows open 66 + index, so row 0 gives the story pages, row
                    // 2 the info menu and row 3 the system menu.
                    if (selectedIndex == 1) {
                        if (collectVisibleBoats()) {
                            changeMode(67);
                            break;
                        }
                        dialogType = 8;
                        showDialog(labelTexts.getLine(39), "");
                        portraitIndex = 2;
                        break;
                    }
                    changeMode(66 + selectedIndex);
                    break;
                case -2:
                case 56:
                    selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, 4, true);
                    break;
                case -1:
                case 50:
                    selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, 4, true);
                    break;
                default:
                    break;
            }
        }
        // The buttons slide in while opening and slide out again while closing
        if (closing) {
            frameCount--;
            if (frameCount <= 0) {
                closing = false;
                changeMode(16);
            }
        } else {
            frameCount++;
        }
        g.drawImage(sprites.getImage(138), 2, 302, 20);
        if (frameCount < 8) {
            for (int i = 0; i < 4; i++) {
                // Button 0 rests at y 186, 116 px above the bar; at frameCount 4 it is offset 4 *
                // 116 / 8 = 58 px and drawn at 244.
                int slide = (8 - frameCount) * (302 - (186 + i * 29)) / 8;
                g.drawImage(sprites.getImage(136), 2, 186 + i * 29 + slide, 20);
                g.drawImage(sprites.getImage(132 + i), 23, 201 + i * 29 + slide, 3);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                g.drawImage(sprites.getImage(136), 2, 186 + i * 29, 20);
                g.drawImage(sprites.getImage(132 + i), 23, 201 + i * 29, 3);
                if (selectedIndex == i) {
                    drawBorderedText(g, labelTexts.getLine(25 + selectedIndex), 48, 192 + i * 29, 16777215, 0, 20);
                }
            }
        }
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * The date is drawn as year, month and day + 1 with separator images 214 to 216. Each number
     * slot is 16 px, which fits two digits at 8 px each.
     */
    public final void drawHud(Graphics g) {
        if (mode != 72) {
            g.drawImage(sprites.getImage(137), 2, 302, 20);
        }
        drawNumber(new StringBuffer().append(ScriptInterpreter.globalRegs[0]).toString(), 4, 4, 7, 11, 1);
        g.drawImage(sprites.getImage(214), 29, 3, 20);
        // The separator's width comes from cachedImage, which the getImage(214) call just above
        // has set.
        int monthX = 29 + (sprites.cachedImage.getWidth() + 1);
        drawNumber(new StringBuffer().append(ScriptInterpreter.globalRegs[1]).toString(), monthX, 4, 7, 11, 1);
        monthX += 16;
        g.drawImage(sprites.getImage(215), monthX, 3, 20);
        int dayX = monthX + (sprites.cachedImage.getWidth() + 1);
        drawNumber(new StringBuffer().append(ScriptInterpreter.globalRegs[2] + 1).toString(), dayX, 4, 7, 11, 1);
        dayX += 16;
        g.drawImage(sprites.getImage(216), dayX, 3, 20);
        g.drawImage(sprites.getImage(177 + weatherType), 4, 20, 20);
        // The crew and hull bars and the reserve count are hidden while the sea menus (modes 20,
        // 67, 68 and 69) are open.
        if (mode != 20 && mode != 67 && mode != 68 && mode != 69) {
            g.drawImage(sprites.getImage(168), 194, 260, 20);
            g.drawImage(sprites.getImage(169), 192, 278, 20);
            g.drawImage(sprites.getImage(170), 192, 296, 20);
            g.setColor(0);
            g.drawRect(216, 266, 20, 4);
            g.drawRect(216, 284, 20, 4);
            player.drawBar(g, 217, 267, 19, 3, player.maxCrew[0], player.crew[0], 8516352);
            player.drawBar(g, 217, 285, 19, 3, player.maxHp[0], player.hp[0], 16773120);
            drawOutlinedText(g, new StringBuffer().append(player.reserve).toString(), 213, 298, 20);
        }
    }

    /**
     * Digits are read up to the first empty slot, so [4,0,-1,-1] gives 40. confirmInput calls this
     * several times and each call gives the same value.
     */
    private int parseInput() {
        inputValue = 0;
        for (int i = 0; i < inputDigits.length && inputDigits[i] != -1; i++) {
            inputValue = inputValue * 10 + inputDigits[i];
        }
        return inputValue;
    }

    /**
     * Runs on key -6 in number input and acts on the mode that opened it. Errors are raised with
     * showDialog and close themselves in mode 41, leaving the input open. Success returns to that
     * mode.
     */
    private void confirmInput() {
        switch (previousMode) {
            case 32:
                // The crew-removing branch is taken only when unitPrice is 10 with discounted set,
                // or 20 without it. handleTavernPick opens the input at 5 or 10, which always
                // lands in the hiring branch below.
                if (unitPrice == (discounted ? 10 : 20)) {
                    if (parseInput() > player.crew[0]) {
                        showDialog(labelTexts.getLine(15), "");
                        return;
                    }
                    if (parseInput() * unitPrice > player.gold) {
                        showDialog(labelTexts.getLine(8), "");
                        return;
                    }
                    player.crew[0] -= parseInput();
                    player.gold -= parseInput() * unitPrice;
                    changeMode(previousMode);
                    return;
                }
                if (parseInput() * unitPrice > player.gold) {
                    showDialog(labelTexts.getLine(8), "");
                    return;
                }
                // Hiring checks gold first and then crew space. At 10 gold per sailor, 7 sailors
                // cost 70, and with 20 of 30 aboard the crew becomes 27.
                if (player.crew[0] + parseInput() <= player.maxCrew[0]) {
                    player.gold -= parseInput() * unitPrice;
                    player.crew[0] += parseInput();
                    changeMode(previousMode);
                    return;
                }
                showDialog(labelTexts.getLine(13), "");
                break;
            case 57:
                // Custom supply buying checks gold before space, the reverse order of the type 4
                // dialog. Twelve units at unit price 5 cost 60 gold.
                if (parseInput() * unitPrice > player.gold) {
                    showDialog(labelTexts.getLine(8), "");
                    return;
                }
                if (parseInput() > player.freeCapacity()) {
                    showDialog(labelTexts.getLine(9), "");
                    return;
                }
                player.gold -= parseInput() * unitPrice;
                GameCanvas.setMusic(controller.clickSound);
                player.reserve += parseInput();
                changeMode(previousMode);
                return;
            default:
                break;
        }
    }

    /**
     * Full-screen number input. It shows the title, the label, the digits typed so far, the
     * current gold, and parseInput() * unitPrice with + or -, so the total updates as digits are
     * typed.
     */
    private void drawInputDialog(Graphics g) {
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(12951155);
        g.drawLine(9, 75, 231, 75);
        g.setColor(14989430);
        g.drawLine(9, 76, 231, 76);
        g.setColor(12159317);
        g.fillRect(9, 78, 222, 30);
        g.setColor(16774459);
        g.drawString(inputLabel.toString(), 23, 82, 20);
        g.setColor(10516799);
        g.drawString(inputTitle.toString(), 120, 32, 17);
        g.drawRect(132, 78, 81, 26);
        g.setColor(16777215);
        g.fillRect(133, 79, 79, 24);
        g.setColor(0);
        String digits = "";
        for (int i = 0; i < inputDigits.length && inputDigits[i] != -1; i++) {
            digits = new StringBuffer().append(digits).append(inputDigits[i]).toString();
        }
        g.drawString(digits, 139, 82, 20);
        g.setColor(10516799);
        g.drawString(labelTexts.getLine(4), 35, 133, 20);
        g.drawString(labelTexts.getLine(5), 35, 181, 20);
        g.setColor(0);
        g.drawString(new StringBuffer().append(formatMoney(player.gold)).append(" 两").toString(), 115, 133, 20);
        if (isIncome) {
            g.drawString(new StringBuffer().append("+").append(formatMoney(parseInput() * unitPrice)).append(" 两")
                    .toString(), 115, 181, 20);
        } else {
            g.drawString(new StringBuffer().append("-").append(formatMoney(parseInput() * unitPrice)).append(" 两")
                    .toString(), 115, 181, 20);
        }
        g.setColor(12951155);
        g.drawLine(9, 219, 231, 219);
        g.setColor(14989430);
        g.drawLine(9, 220, 231, 220);
        g.setColor(10516799);
        g.drawString(labelTexts.getLine(0), 120, 225, 17);
        g.drawString(labelTexts.getLine(1), 120, 245, 17);
        Main.drawLeftSoftKey("确定", 16503595, 3887717);
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * speakerSide 0 places the portrait at the bottom left with text above it at (70, 252); any
     * other value places the portrait top right and the text at (35, 28).
     */
    private void drawTalkBox(Graphics g) {
        int imageX;
        int imageY;
        int textX;
        int textY;
        if (speakerSide == 0) {
            imageX = 40;
            imageY = 272;
            textX = 70;
            textY = 252;
        } else {
            imageX = 200;
            imageY = 48;
            textX = 35;
            textY = 28;
        }
        if (speakerIndex >= 0) {
            g.drawImage(sprites.getImage(140 + speakerPortraits[speakerIndex]), imageX, imageY, 3);
        }
        drawTypewriterText(g, talkText, textX, textY, 16777215, true, 2);
    }

    // Draws up to maxLines wrapped lines starting at textOffset, revealing them one character per call when typewriter is set
    private void drawTypewriterText(Graphics g, String text, int x, int y, int color, boolean typewriter, int maxLines) {
        charsShown++;
        lineDone = false;
        int start = 0;
        g.setColor(color);
        int shownBefore = 0;
        int line = 0;
        int row = 0;
        // Draws at most maxLines rows. Lines before textOffset are skipped, but start still
        // advances over them so the substring offsets stay aligned with the text.
        while (row < maxLines && line < textWidths[0]) {
            if (line >= textOffset) {
                int count;
                if (typewriter) {
                    // charsShown counts characters across the visible rows, and shownBefore is the
                    // total width of the rows already drawn. With widths [3,5,4,2] and charsShown
                    // 7, row 0 shows all 5 characters and row 1 shows 2.
                    if (charsShown - shownBefore < textWidths[1 + line]) {
                        count = charsShown - shownBefore;
                    } else {
                        count = textWidths[1 + line];
                        // lineDone is raised once the second visible row, or the text's last line,
                        // is fully shown. drawTalkScene advances textOffset by 2 only after it is
                        // set, so a page is two rows.
                        if (row == 1 || line == textWidths[0] - 1) {
                            lineDone = true;
                        }
                    }
                } else {
                    count = textWidths[1 + line];
                    if (row == 1 || line == textWidths[0] - 1) {
                        lineDone = true;
                    }
                }
                // Rows that the typewriter has not reached yet get a negative count and are drawn
                // empty.
                if (count < 0) {
                    count = 0;
                }
                String part;
                // Out-of-range offsets draw an empty string instead of throwing.
                if (start <= text.length() && start + count <= text.length()) {
                    part = text.substring(start, start + count);
                } else {
                    part = "";
                }
                drawBorderedText(g, part, x, y + row * 18, 16777215, 3232874, 20);
                shownBefore += textWidths[1 + line];
                row++;
            }
            line++;
            start += textWidths[line];
        }
    }

    /**
     * Starts a scene's first segment. The speaker and side come from the segment tables, and the
     * text is the speaker's name, "：" and the story line at lineStart[scene]. changeMode(24) then
     * resets segmentIndex, charsShown and lineDone.
     */
    public final void startTalk(int scene, int background) {
        sceneIndex = scene;
        cityBackground = background;
        segmentIndex = 0;
        speakerIndex = characterIds[lineStart[scene]];
        speakerSide = sideFlags[lineStart[scene]];
        talkText = new StringBuffer().append(characterNames.getLine(speakerIndex)).append("：")
                .append(storyText.getLine(lineStart[sceneIndex])).toString();
        textWidths = TextBank.wrapText(talkText, 100, 7);
        textOffset = 0;
        lineDone = false;
        changeMode(24);
    }

    /**
     * Mode 48 returns to the mode that was active when this was called, through previousMode.
     */
    public final void showMessage(String text, int portrait) {
        this.talkText = text;
        messagePortrait = portrait;
        // Mode 48 draws the portrait from sprites image 140 upward.
        textWidths = TextBank.wrapText(this.talkText, 100, 7);
        textOffset = 0;
        changeMode(48);
    }

    /**
     * charsShown is reset after changeMode because changeMode(65) does not reset it, and
     * drawZoomIn uses it to reveal the text.
     */
    public final void showBanner(int scene) {
        talkText = storyText.getLine(lineStart[scene]);
        changeMode(65);
        charsShown = 0;
    }

    /**
     * drawActionMenu reads the option count back with getRegister(6, 6) and the action ids from
     * registers 8 to 10.
     */
    public final void showChoices(int first, int second, int third) {
        scheduler.setRegister(6, 6, 3);
        scheduler.setRegister(6, 8, first);
        scheduler.setRegister(6, 9, second);
        scheduler.setRegister(6, 10, third);
        changeMode(72);
    }

    /**
     * Marks the spot as visited for the catalogue and as unreported for the report list, then
     * shows the discovery banner in mode 73.
     */
    public final void discover(int id) {
        SeaBattleScene.parkVisited[id] = 1;
        SeaBattleScene.parkValue[id] = 1;
        changeMode(73);
        GameCanvas.setMusic(controller.bonusMusic);
    }

    private void reportDiscovery(int id) {
        SeaBattleScene.parkValue[id] = 0;
        player.merit += SeaBattleScene.parkMerit[id];
        // Only one rank is gained per report, and never beyond rank 7. With merit going from 90 to
        // 110 against a threshold of 100, the rank rises by one and scheduler script 55 runs at
        // once with the new rank in actionParams[0].
        if (player.merit >= player.rankThresholds[player.rank] && player.rank < 7) {
            player.rank++;
            actionParams[0] = player.rank;
            scheduler.start(55);
            scheduler.step();
            return;
        }
        dialogType = 12;
        showDialog(new StringBuffer().append("获得功勋值").append(SeaBattleScene.parkMerit[id]).toString(), "");
        GameCanvas.setMusic(controller.bonusMusic);
    }

    /**
     * Choice box in mode 72 filled by showChoices. Confirming writes the cursor into register 0 of
     * bank 6 and steps the scheduler. There is no back key.
     */
    private void drawActionMenu(Graphics g) {
        frameCount++;
        if (frameCount > 2) {
            switch (GameCanvas.lastKey) {
                case -6:
                case -5:
                case 53:
                    scheduler.setRegister(6, 0, selectedIndex);
                    scheduler.step();
                    break;
                case -2:
                case 56:
                    selectedIndex = GameCanvas.nextIndexWrap(selectedIndex, scheduler.getRegister(6, 6), false);
                    break;
                case -1:
                case 50:
                    selectedIndex = GameCanvas.prevIndexWrap(selectedIndex, scheduler.getRegister(6, 6), false);
                    break;
                default:
                    break;
            }
        }
        seaMap.render(g);
        seaMap.drawMinimap(g);
        drawHud(g);
        drawWeatherEffect(g);
        int optionCount;
        // With 3 options the box is 3 * 18 + 20 = 74 px high and its top sits at 320 - 74 - 20 =
        // 226.
        int boxH = (optionCount = scheduler.getRegister(6, 6)) * 18 + 20;
        int boxW = charWidth * 4 + 20;
        // - binds tighter than >>, so this is (240 - boxW) / 2, which centres the box.
        int boxX = 240 - boxW >> 1;
        int rowY = 320 - boxH - 20;
        drawFrame(g, boxX, rowY, boxW, boxH);
        rowY += 10;
        for (int i = 0; i < optionCount; i++) {
            g.setColor(0);
            if (i == selectedIndex) {
                g.setColor(65535);
            }
            g.drawString(actionNames.getLine(scheduler.getRegister(6, 8 + i)), 120, rowY, 17);
            rowY += 18;
        }
        Main.drawLeftSoftKey("执行", 16503595, 3887717);
        Main.drawRightSoftKey("", 16503595, 3887717);
    }

    /**
     * Discovery banner in mode 73. The box slides in from the right over frames 1 to 7, holds
     * until frame 23, slides left over frames 24 to 31, and at frame 32 returns to mode 16.
     */
    private void drawDiscovery(Graphics g) {
        frameCount++;
        int slide;
        if (frameCount < 8) {
            // Frame 4 gives (8 - 4) * 120 / 8 = 60 px to the right; frame 28 later gives -(28 -
            // 24) * 15 = -60 px.
            slide = (8 - frameCount) * 120 / 8;
        } else if (frameCount < 24) {
            slide = 0;
        } else {
            if (frameCount >= 32) {
                changeMode(16);
                return;
            }
            slide = -(frameCount - 8 - 16) * 120 / 8;
        }
        seaMap.render(g);
        seaMap.drawMinimap(g);
        drawHud(g);
        drawWeatherEffect(g);
        int icon = 103 + SeaBattleScene.parkIcon[player.parkIdx];
        int boxX = 30 + slide;
        drawFrame(g, boxX, 80, 180, 120);
        g.setColor(12159317);
        g.drawLine(boxX + 9, 129, boxX + 180 - 9, 129);
        g.setColor(0);
        g.drawString(new StringBuffer().append("发现").append(rumorNames.getLine(player.parkIdx)).append("！").toString(),
                120 + slide, 96, 17);
        g.drawImage(sprites.getImage(icon), 120 + slide, 159, 3);
    }

    /**
     * Reads, in order: speaker count and portraits, scene count, segment count, one start byte per
     * scene, segment counts per scene, then a character id and a side flag for each segment.
     */
    public final void readScenes(DataInputStream stream) throws Exception {
        speakerCount = stream.readByte();
        speakerPortraits = new byte[speakerCount];
        stream.readFully(speakerPortraits);
        sceneCount = stream.readByte();
        segCount = stream.readShort();
        characterIds = new byte[segCount];
        sideFlags = new byte[segCount];
        lineStart = new short[sceneCount];
        segmentsPerScene = new byte[sceneCount];
        for (int i = 0; i < sceneCount; i++) {
            lineStart[i] = stream.readByte();
            // Start bytes are unsigned, so a byte read as -56 becomes 200.
            if (lineStart[i] < 0) {
                lineStart[i] &= 0xff;
            }
        }
        stream.readFully(segmentsPerScene);
        for (int i = 0; i < segCount; i++) {
            characterIds[i] = stream.readByte();
            sideFlags[i] = stream.readByte();
        }
    }

    /**
     * Talk scene in mode 24. Keys act only after lineDone. Confirming shows the next two rows,
     * then the next segment of the scene with its own speaker and text, and after the last segment
     * endTalk. Key -7 ends the talk at once.
     */
    private void drawTalkScene(Graphics g, int key) {
        switch (key) {
            case -7:
                if (lineDone) {
                    endTalk();
                }
                break;
            case -6:
            case -5:
            case 53:
                if (lineDone) {
                    textOffset += 2;
                    charsShown = 0;
                    if (textOffset >= textWidths[0]) {
                        segmentIndex++;
                        lineDone = false;
                        if (segmentIndex < segmentsPerScene[sceneIndex]) {
                            // Segment k of a scene uses entry lineStart[scene] + k of characterIds
                            // and sideFlags and the story line of the same index.
                            speakerIndex = characterIds[lineStart[sceneIndex] + segmentIndex];
                            speakerSide = sideFlags[lineStart[sceneIndex] + segmentIndex];
                            talkText = null;
                            textWidths = null;
                            talkText = new StringBuffer().append(characterNames.getLine(speakerIndex)).append("：")
                                    .append(storyText.getLine(lineStart[sceneIndex] + segmentIndex)).toString();
                            textWidths = TextBank.wrapText(talkText, 100, 7);
                            textOffset = 0;
                        } else {
                            endTalk();
                        }
                        lineDone = false;
                    }
                }
                break;
            default:
                break;
        }
        // After the first frame only the half of the screen holding the speaker is redrawn
        if (!firstFrame) {
            if (speakerSide == 0) {
                g.setClip(0, 160, 240, 320);
            } else {
                g.setClip(0, 0, 240, 160);
            }
        } else {
            firstFrame = false;
        }
        if (atSea) {
            seaMap.render(g);
            player.drawBoats(g);
            drawWeatherEffect(g);
        } else {
            drawBackground(g);
            cityState.animate(cityBackground, 115);
        }
        drawTalkBox(g);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Records the title, label, unit price and sign, then enters mode 41. Mode 41's previousMode
     * is the calling menu, which confirmInput uses to choose the purchase.
     */
    private void openNumberInput(String title, String label, int price, boolean income) {
        inputTitle.delete(0, inputTitle.length());
        inputTitle.append(title);
        inputLabel.delete(0, inputLabel.length());
        inputLabel.append(label);
        unitPrice = price;
        this.isIncome = income;
        changeMode(41);
    }

    /**
     * Message text in mode 48. Keys are taken from the third frame. Key -7 leaves, and confirming
     * shows the next two rows or leaves after the last one.
     */
    private void drawProgressText(Graphics g) {
        if (frameCount < 2) {
            frameCount++;
        } else {
            switch (GameCanvas.lastKey) {
                case -7:
                    if (previousMode == 16) {
                        cityBackground = cityState.getCityBackground();
                    }
                    changeMode(previousMode);
                    break;
                case -6:
                case -5:
                case 53:
                    textOffset += 2;
                    charsShown = 0;
                    if (textOffset >= textWidths[0]) {
                        if (previousMode == 16) {
                            cityBackground = cityState.getCityBackground();
                        }
                        changeMode(previousMode);
                    }
                    break;
                default:
                    break;
            }
        }
        drawBackground(g);
        cityState.animate(cityBackground, 115);
        drawTypewriterText(g, talkText, 35, 28, 16777215, true, 2);
    }

    /**
     * Banner in mode 65. An ellipse centred at (120, 160) grows 4 px in radius per frame up to
     * frameCount 13. The text is then typed one character per frame, held for four frames, and the
     * ellipse shrinks 4 px per frame until endTalk.
     */
    private void drawZoomIn(Graphics g) {
        int radius;
        // 16 * 12 = 192 still grows, so growth stops at frameCount 13 with radius 52, an ellipse
        // 208 px wide and 104 px high.
        if (16 * frameCount <= 200) {
            frameCount++;
            radius = 4 * frameCount;
        } else if (charsShown >= talkText.length() + 4) {
            pauseTicks++;
            if ((radius = 4 * (frameCount - pauseTicks)) <= 0) {
                endTalk();
            }
        } else {
            radius = 4 * frameCount;
        }
        g.setColor(15850672);
        g.fillArc(120 - 2 * radius, 160 - radius, 4 * radius, 2 * radius, 0, 360);
        g.setColor(12159317);
        g.drawArc(120 - 2 * radius, 160 - radius, 4 * radius, 2 * radius, 0, 360);
        if (16 * frameCount >= 200) {
            // The text is centred assuming every character is charWidth wide.
            int textX = 240 - talkText.length() * charWidth >> 1;
            g.setColor(12159317);
            if (charsShown <= talkText.length()) {
                if (charsShown != 0 && talkText != "") {
                    g.drawSubstring(talkText, 0, charsShown, textX, 151, 20);
                }
            } else if (charsShown <= talkText.length() + 4) {
                g.drawString(talkText, textX, 151, 20);
            }
            charsShown++;
        }
    }

    /**
     * Must follow readTables, whose arrays become engine's code. Banks 3 and 4 are the same arrays
     * that readScript gives the scheduler.
     */
    public final void initEngine() {
        engine = new ScriptInterpreter(this);
        engine.setCode(scriptCount, scriptStarts, argFlags, argTypes, argValues);
        engine.setBank(3, actionParams);
        engine.setBank(4, gameStats);
    }

    public final void readScript(DataInputStream stream) throws Exception {
        scheduler = new ScriptInterpreter(this);
        int count;
        // Same layout as readTables: a count, count + 1 start offsets, then flag, type and value
        // bytes, with one extra flag byte.
        short[] starts = new short[(count = stream.readUnsignedShort()) + 1];
        for (int i = 0; i <= count; i++) {
            starts[i] = stream.readShort();
        }
        short total;
        byte[] schedulerFlags = new byte[(total = starts[count]) + 1];
        byte[] schedulerTypes = new byte[total];
        byte[] schedulerValues = new byte[total];
        stream.readFully(schedulerFlags);
        stream.readFully(schedulerTypes);
        stream.readFully(schedulerValues);
        scheduler.setCode(count, starts, schedulerFlags, schedulerTypes, schedulerValues);
        // The same actionParams and gameStats arrays are passed to both interpreters as banks 3
        // and 4. choiceRegs goes only to the scheduler, as bank 6.
        scheduler.setBank(3, actionParams);
        scheduler.setBank(4, gameStats);
        choiceRegs = new int[12];
        scheduler.setBank(6, choiceRegs);
    }

    /**
     * Returns to mode 16 and steps the scheduler once, so the script that opened the talk or
     * banner continues.
     */
    private void endTalk() {
        changeMode(16);
        scheduler.step();
    }

    /**
     * Upgrade type choice in mode 82. Key -7 returns to the shipyard (mode 81), and confirming
     * stores the row in cityState.upgradeStat and opens the upgrade dialog (mode 85).
     */
    private void drawUpgradeMenu(Graphics g) {
        frameCount++;
        if (frameCount > 2) {
            switch (GameCanvas.lastKey) {
                case -7:
                    changeMode(81);
                    return;
                case -6:
                case -5:
                case 53:
                    cityState.upgradeStat = selectedId;
                    changeMode(85);
                    break;
                case -2:
                case 56:
                    // selectedId is kept within 0..3, one per upgrade label 41..44, and becomes
                    // cityState.upgradeStat on confirm.
                    selectedId++;
                    if (selectedId >= 4) {
                        selectedId = 3;
                    }
                    break;
                case -1:
                case 50:
                    selectedId--;
                    if (selectedId < 0) {
                        selectedId = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        drawBackground(g);
        g.drawImage(sprites.getImage(128), 120, 14, 17);
        drawBorderedText(g, "选择升级种类", 120, 14, 16763227, 3886181, 17);
        g.drawImage(sprites.getImage(123), 120, 34, 17);
        g.drawImage(player.sprites.getImage(3 + player.boatType[0] * 5), 120, 96, 3);
        int rowY = 126;
        for (int i = 0; i < 4; i++) {
            if (i == selectedId) {
                g.setColor(12951155);
                g.fillRect(9, rowY, 222, 30);
            }
            drawBorderedText(g, new StringBuffer().append("升级").append(labelTexts.getLine(41 + i)).toString(), 120, rowY,
                    16777215, 3232874, 17);
            rowY += 30;
        }
        Main.drawLeftSoftKey("确定", 16503595, 3887717);
        Main.drawRightSoftKey("返回", 16503595, 3887717);
    }

    /**
     * Enters a city from the sea or a dialog: sets both city ids, clears any dialog, starts the
     * city script with context 0, and picks city music.
     */
    public final void loadCity(int cityId) {
        cityState.selectedCityId = cityId;
        cityState.currentCityId = cityId;
        cityBackground = cityState.getCityBackground();
        // atSea is cleared before changeMode(16), so case 16 restores the cursor, and cursorRow
        // is then forced back to 0 below.
        atSea = false;
        changeMode(16);
        cityState.cursorRow = 0;
        dialogOpen = false;
        actionParams[0] = 0;
        scheduler.start(1 + cityState.selectedCityId);
        int musicPick;
        if (controller.musicChoice == 0) {
            musicPick = 0;
        } else if (controller.musicChoice == 1) {
            musicPick = GameCanvas.randomRange(1, 6);
        } else {
            musicPick = GameCanvas.randomRange(1, 3);
        }
        // City 0 plays stage2Music whenever music is on. Otherwise picks 1 and 2 play the two city
        // tracks, pick 3 plays seaMusic1, and other picks keep the current music.
        if (cityId == 0 && controller.musicChoice != 0) {
            GameCanvas.setMusic(controller.stage2Music);
            return;
        }
        switch (musicPick) {
            case 1:
                GameCanvas.setMusic(controller.cityMusic1);
                return;
            case 2:
                GameCanvas.setMusic(controller.cityMusic2);
                return;
            case 3:
                GameCanvas.setMusic(controller.seaMusic1);
                break;
            default:
                break;
        }
    }
}
