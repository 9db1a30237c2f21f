/**
 * Runs compiled scripts on a register machine. setCode supplies a table of script offsets and
 * three parallel per-entry arrays. Each instruction is a run of entries, one operand each; the
 * first entry's flag byte holds the opcode in its low 7 bits, and the next nonzero flag starts the
 * next instruction. step runs instructions from pc until a wait, an instruction whose flag has the
 * top bit set, or the end of the current script. Operands are literals or register reads, and each
 * result goes either to a register named by an extra operand or to the shared localRegs slot
 * numbered by the opcode. Opcodes 41 and up act on the GameScreen host, its player or
 * SeaBattleScene arrays.
 */
public final class ScriptInterpreter {
    /**
     * Register bank 2: five ints shared by every interpreter.
     */
    public static int[] globalRegs;
    /**
     * Register bank 1, shared by every interpreter. After each instruction, slot n holds the
     * result of the last opcode n that ran.
     */
    private static int[] localRegs;
    /**
     * Decoded values of the current instruction's operands, at most 8.
     */
    private static int[] stack;
    /**
     * Bank number or literal type of each operand.
     */
    private static byte[] operandTypes;
    /**
     * Register index of each register operand, used to write results back.
     */
    private static byte[] operandIndex;
    private static int operandCount = 0;
    /**
     * Banks 0 to 6, selected by operand type. Bank 0 is this interpreter's scriptState, banks 1
     * and 2 are the shared tables, and the rest are set by setBank.
     */
    private int[][] registerBanks;
    private int callDepth = 0;
    /**
     * Saved return frames. Slot 0 is never used because callDepth is raised before storing, so 15
     * nested calls fit.
     */
    private int[] callStack;
    /**
     * Bank 0: [0] is the current script, [1] the loop counter, [2] a script that opcode 5 starts
     * instead of its operand when not negative, and [3] the number of step calls still to skip.
     */
    public int[] scriptState;
    private int pc;
    public boolean atEnd;
    private GameScreen host;
    /**
     * Offset of each script's first entry. Entry n+1 is where script n ends, so the table needs
     * one more entry than there are scripts.
     */
    private short[] jumpTable;
    private byte[] argFlags;
    private byte[] argTypes;
    private byte[] argValues;
    /**
     * Cleared by an instruction whose flag is not positive, which ends the current step.
     */
    private boolean running;


    /**
     * Must run before any interpreter is created, because the constructor puts localRegs and
     * globalRegs into banks 1 and 2.
     */
    public static void initTables() {
        globalRegs = new int[5];
        localRegs = new int[128];
        stack = new int[8];
        operandTypes = new byte[8];
        operandIndex = new byte[8];
    }

    public ScriptInterpreter(GameScreen host) {
        this.host = host;
        scriptState = new int[8];
        registerBanks = new int[7][];
        registerBanks[1] = localRegs;
        registerBanks[2] = globalRegs;

        registerBanks[0] = scriptState;
        callDepth = 0;
        callStack = new int[16];

    }


    /**
     * scriptCount is not used, and the four arrays are kept as given. argFlags, argTypes and
     * argValues are indexed by the same entry number.
     */
    public final void setCode(int scriptCount, short[] starts, byte[] flags, byte[] types, byte[] values) {

        jumpTable = starts;
        argFlags = flags;
        argTypes = types;
        argValues = values;

    }


    /**
     * Banks 3 to 6 become available only through this. An n above 6 is out of range.
     */
    public final void setBank(int n, int[] table) {
        registerBanks[n] = table;
    }


    public final void setRegister(int bank, int n, int v) {
        registerBanks[bank][n] = v;
    }


    public final int getRegister(int bank, int n) {
        return registerBanks[bank][n];
    }


    /**
     * Resets the loop counter and the wait, clears the restart target and drops any pending calls.
     * atEnd keeps its old value until the next step.
     */
    public final void start(int n) {
        scriptState[0] = n;
        pc = jumpTable[n];
        scriptState[1] = 0;
        scriptState[3] = 0;
        scriptState[2] = -1;
        callDepth = 0;
    }


    /**
     * A pending wait uses up the whole call. Otherwise instructions run until one ends the step or
     * the pc reaches the script's end. atEnd is true only in the second case.
     */
    public final void step() {
        if (scriptState[3] > 0) {
            scriptState[3]--;
            return;
        }
        running = true;
        while (running) {
            // The end is taken from the script that is current now, so reaching the end of a
            // called script stops here without returning to its caller.
            if (atEnd = (pc >= jumpTable[scriptState[0] + 1])) return;
            execute(pc);
        }

    }


    /**
     * Reads operands from start up to the next entry with a nonzero flag and returns that index.
     * Type 32 is an unsigned byte and 48 a signed byte. Type 64 is a signed 16-bit value and 80 a
     * 32-bit value, both big-endian over 2 or 4 entries. Any other type is a bank number, and its
     * value is a register index from 0 to 127. For example, type 64 with bytes 0xFF, 0xFE gives
     * -2.
     */
    private int decodeArgs(int start) {
        operandCount = 0;
        int i = start;
        do {

            switch (argTypes[i]) {
                case 32:
                    stack[operandCount] = 0xff & argValues[i];
                    operandTypes[operandCount] = argTypes[i];
                    i++;
                    break;
                case 48:
                    stack[operandCount] = argValues[i];
                    operandTypes[operandCount] = argTypes[i];
                    i++;
                    break;
                case 64:
                    stack[operandCount] = (short) (((0xff & argValues[i]) << 8) + (0xff & argValues[i + 1]));
                    operandTypes[operandCount] = argTypes[i];
                    i += 2;
                    break;
                case 80:
                    stack[operandCount] = (0xff & argValues[i]) << 24 | (0xff & argValues[i + 1]) << 16 | (0xff & argValues[i + 2]) << 8 | 0xff & argValues[i + 3];
                    operandTypes[operandCount] = argTypes[i];
                    i += 4;
                    break;
                default:
                    stack[operandCount] = registerBanks[argTypes[i]][argValues[i]];
                    operandTypes[operandCount] = argTypes[i];
                    operandIndex[operandCount] = argValues[i];
                    i++;
                    break;
            }
            operandCount++;
        }
        while (argFlags[i] == 0);
        return i;
    }


    private void execute(int at) {
        byte flag = argFlags[at];
        // pc moves past the instruction before it runs, so jumps overwrite it and a call saves the
        // following instruction as its return point.
        this.pc = decodeArgs(at);
        // A flag byte with the top bit set is negative, which ends the step after this
        // instruction.
        this.running = (flag > 0);
        int result = 0;
        switch (flag & 0x7f) {
            case 0:
                running = false;
                break;
            case 1:
                if (operandCount == 1) {
                    System.out.println(new StringBuffer().append("Array_").append(operandTypes[0]).append("[").append(operandIndex[0]).append("] = ").append(stack[0]).toString());
                }

                else if (stack[1] > 0) {
                    System.out.println(new StringBuffer().append("Array_").append(operandTypes[0]).append("[").append(operandIndex[0]).append("] = ").append(stack[0]).toString());
                }

                break;
            case 2:
                // Jumping to the end makes step return with atEnd true.
                pc = jumpTable[scriptState[0] + 1];
                break;
            case 3:
                callDepth++;
                // The frame packs the script number into bits 0-7, the loop counter into bits 8-15
                // and pc into bits 16 and up. Script 3, counter 2 and pc 200 give 13107715. Script
                // numbers and counters must stay below 256, and pc below 65536, to come back
                // unchanged.
                callStack[callDepth] = scriptState[0] | pc << 16 | scriptState[1] << 8;
                scriptState[0] = stack[0];
                pc = jumpTable[stack[0]];
                scriptState[1] = 0;
                break;
            case 4:
                if (callDepth > 0) {
                    scriptState[0] = callStack[callDepth] & 0xff;
                    pc = callStack[callDepth] >> 16 & 0xffff;
                    // The operand is an offset added to the saved return point, so the callee
                    // chooses where its caller resumes. At depth 0 a return does nothing.
                    pc += stack[0];
                    scriptState[1] = callStack[callDepth] >> 8 & 0xff;
                    callDepth--;
                }
                break;
            case 5:
                // A non-negative scriptState[2], written through bank 0, overrides the operand.
                // start then resets it to -1.
                if (scriptState[2] < 0) start(stack[0]);
                else start(scriptState[2]);
                break;
            case 6:
                scriptState[1] = stack[0];
                break;
            case 7:
                scriptState[1] = 0;
                break;
            case 8:
                scriptState[1]--;
                // Loops back to offset stack[0] from the script start while the counter stays
                // above 0. A counter of 3 set by opcode 6 runs the body 3 times.
                if (scriptState[1] > 0) this.pc = jumpTable[scriptState[0]] + stack[0];
                break;
            case 9:
                // Opcodes 9 to 31, except 21 and 22, share one form. With the minimum operand
                // count the value goes to localRegs at the opcode's slot. With one extra operand
                // it goes to the register that operand names, which must be a register operand.
                // Comparisons give 1 or 0.
                if (operandCount == 1) result = Math.abs(stack[0]);
                else registerBanks[operandTypes[1]][operandIndex[1]] = Math.abs(stack[0]);
                break;
            case 10:
                if (operandCount == 2) result = stack[0] + stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] + stack[1];
                break;
            case 11:
                if (operandCount == 2) result = stack[0] - stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] - stack[1];
                break;
            case 12:
                if (operandCount == 2) result = stack[0] * stack[1];
                else {
                    registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] * stack[1];
                }
                break;
            case 13:
                // Opcodes 13 and 14 throw ArithmeticException when stack[1] is 0.
                if (operandCount == 2) result = stack[0] / stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] / stack[1];
                break;
            case 14:
                if (operandCount == 2) result = stack[0] % stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] % stack[1];
                break;
            case 15:
                if (operandCount == 2) result = (stack[0] == stack[1]) ? 1 : 0;
                else registerBanks[operandTypes[2]][operandIndex[2]] = (stack[0] == stack[1]) ? 1 : 0;
                break;
            case 16:
                if (operandCount == 2) result = (stack[0] < stack[1]) ? 1 : 0;
                else registerBanks[operandTypes[2]][operandIndex[2]] = (stack[0] < stack[1]) ? 1 : 0;
                break;
            case 17:
                if (operandCount == 2) {
                    result = (stack[0] > stack[1]) ? 1 : 0;
                } else {
                    registerBanks[operandTypes[2]][operandIndex[2]] = (stack[0] > stack[1]) ? 1 : 0;
                }
                break;
            case 18:
                if (operandCount == 2) {
                    result = (stack[0] <= stack[1]) ? 1 : 0;
                } else {

                    registerBanks[operandTypes[2]][operandIndex[2]] = (stack[0] <= stack[1]) ? 1 : 0;
                }
                break;
            case 19:
                if (operandCount == 2) {
                    result = (stack[0] >= stack[1]) ? 1 : 0;
                } else {
                    registerBanks[operandTypes[2]][operandIndex[2]] = (stack[0] >= stack[1]) ? 1 : 0;
                }
                break;
            case 20:
                if (operandCount == 3) {
                    // Tests stack[1] <= stack[0] <= stack[2]. For 5 with bounds 1 and 9 the result
                    // is 1.
                    result = (stack[1] <= stack[0] && stack[0] <= stack[2]) ? 1 : 0;
                } else {
                    registerBanks[operandTypes[3]][operandIndex[3]] = (stack[1] <= stack[0] && stack[0] <= stack[2]) ? 1 : 0;
                }
                break;
            case 21:
                // Min and max always go to the result slot. A third operand is compared too,
                // instead of naming a destination.
                if (operandCount == 2) result = Math.min(stack[0], stack[1]);

                else result = Math.min(Math.min(stack[0], stack[1]), stack[2]);

                break;
            case 22:
                if (operandCount == 2) result = Math.max(stack[0], stack[1]);
                else result = Math.max(Math.max(stack[0], stack[1]), stack[2]);
                break;
            case 23:
                if (operandCount == 2) result = stack[0] & stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] & stack[1];
                break;
            case 24:
                if (operandCount == 2) result = stack[0] | stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] | stack[1];
                break;
            case 25:
                if (operandCount == 2) result = stack[0] ^ stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] ^ stack[1];
                break;
            case 26:
                // Clears in stack[0] the bits that are set in stack[1].
                if (operandCount == 2) result = stack[0] & (stack[1] ^ 0xFFFFFFFF);
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] & (stack[1] ^ 0xFFFFFFFF);
                break;
            case 27:
                if (operandCount == 1) result = stack[0] ^ 0xFFFFFFFF;
                else registerBanks[operandTypes[1]][operandIndex[1]] = stack[0] ^ 0xFFFFFFFF;
                break;
            case 28:
                if (operandCount == 2) result = stack[0] << stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] << stack[1];
                break;
            case 29:
                if (operandCount == 2) result = stack[0] >> stack[1];
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] >> stack[1];
                break;
            case 30:
                // Picks 4-bit digit number stack[1] of stack[0], counting from the low end: 0x1234
                // with 1 gives 3.
                if (operandCount == 2) result = stack[0] >>> (stack[1] << 2) & 0xF;
                else registerBanks[operandTypes[2]][operandIndex[2]] = stack[0] >>> (stack[1] << 2) & 0xF;
                break;
            case 31:
                if (operandCount == 2) result = GameCanvas.randomRange(stack[0], stack[1]);
                else registerBanks[operandTypes[2]][operandIndex[2]] = GameCanvas.randomRange(stack[0], stack[1]);
                break;
            case 32:
                // Conditional jumps use offsets from the current script's start. Opcode 32 jumps
                // when stack[0] is 0 or less, and 33 when it is above 0.
                if (stack[0] <= 0) this.pc = jumpTable[scriptState[0]] + stack[1];
                break;
            case 33:
                if (stack[0] > 0) this.pc = jumpTable[scriptState[0]] + stack[1];
                break;
            case 34:
                // Selects stack[1] when stack[0] is above 0, otherwise stack[2].
                result = (stack[0] > 0) ? stack[1] : stack[2];
                break;
            case 35:
                // With two operands, the first must be a register and receives stack[1]. With
                // three, stack[0] and stack[1] choose the bank and index, so the target is picked
                // at run time.
                if (operandCount == 2) registerBanks[operandTypes[0]][operandIndex[0]] = stack[1];
                else registerBanks[stack[0]][stack[1]] = stack[2];
                break;
            case 36:
                // Reads the register whose bank and index are given by stack[0] and stack[1].
                if (operandCount == 2) result = registerBanks[stack[0]][stack[1]];
                else registerBanks[operandTypes[2]][operandIndex[2]] = registerBanks[stack[0]][stack[1]];
                break;
            case 37:
                // Sets localRegs[37], the value opcode 38 tests, through the result store below.
                result = stack[0];
                break;
            case 38:
                // With two operands, jumps to offset stack[1] unless stack[0] equals the value set
                // by opcode 37. With three, jumps to offset stack[2] unless that value is above
                // stack[0] and at most stack[1]. For example, value 5 with bounds 2 and 5 does not
                // jump.
                if (operandCount == 2) {
                    if (stack[0] != localRegs[37]) pc = jumpTable[scriptState[0]] + stack[1];
                    break;
                } else if (stack[0] < localRegs[37] && stack[1] >= localRegs[37])
                    break;
                this.pc = jumpTable[scriptState[0]] + stack[2];
                break;
            case 39:
                pc = jumpTable[scriptState[0]] + stack[0];
                break;
            case 40:
                // step then skips this many calls before running again. running still decides
                // whether the rest of this step goes on.
                scriptState[3] = stack[0];
                break;
            case 41:
                host.loadCity(stack[0]);
                break;
            case 42:
                // Byte casts here and below keep only the low 8 bits of each operand.
                SeaBattleScene.stockLevel[stack[0]] = (byte) stack[1];
                break;
            case 43:
                host.startTalk(stack[0], stack[1]);
                break;
            case 44:
                host.showBanner(stack[0]);
                break;
            case 45:
                host.startTalk(stack[0], 0);
                break;
            case 46:
                SeaBattleScene.parkProgress[stack[0]] = 1;
                break;
            case 47:
                host.changeMode(stack[0]);
                break;
            case 48:
                host.showMessage(host.labelTexts.getLine(stack[0]), stack[1]);
                break;
            case 49:
                // Ignored unless exactly four operands are given. stack[3] is the entry index.
                if (operandCount == 4) {
                    SeaBattleScene.parkCellX[stack[3]] = (byte) stack[0];
                    SeaBattleScene.parkCellY[stack[3]] = (byte) stack[1];
                    SeaBattleScene.parkZone[stack[3]] = (byte) stack[2];
                }
                break;
            case 50:
                host.showChoices(stack[0], stack[1], stack[2]);
                break;
            case 51:
                host.discover(stack[0]);
                break;
            case 52:
                // Appends one obstacle at obstacleCount from six operands and then raises the
                // count.
                host.player.obstacleKind[host.player.obstacleCount] = (byte) stack[0];
                host.player.obstacleMap[host.player.obstacleCount] = (byte) stack[1];
                host.player.obstacleX[host.player.obstacleCount] = (byte) stack[2];
                host.player.obstacleY[host.player.obstacleCount] = (byte) stack[3];
                host.player.obstacleW[host.player.obstacleCount] = (byte) stack[4];
                host.player.obstacleH[host.player.obstacleCount] = (byte) stack[5];
                host.player.obstacleCount++;
                break;
            case 54:
                host.showDialog(host.dialogTexts.getLine(stack[0]), host.dialogTexts.getLine(stack[1]));
                host.dialogType = 12;
                host.portraitIndex = 2;
                break;
            case 55:
                host.startWeather(stack[0]);
                break;
            case 56:
                host.player.obstacleCleared[stack[0]] = 1;
                break;
            case 57:
                host.player.obstacleCleared[stack[0]] = 0;
                break;
            case 58:
                host.player.resetBoats();
                break;
            case 59:
                host.dialogOpen = false;
                break;
            case 60:
                host.player.initBoat(0, host.player.boatType[0] + 1);
                host.player.capBonus = 0;
                host.player.hpBonus = 0;
                host.player.shotBonus = 0;
                host.player.crewBonus = 0;
                break;
            case 61:
                host.player.initFleet(stack[0], stack[1]);
                break;
            case 62:
                // Affects boats stack[0] through stack[0]+stack[1]-1. A count of 0 changes
                // nothing.
                for (int i = stack[0]; i < stack[0] + stack[1]; i++)
                    host.player.boatMode[i] = 5;
                break;
            case 63:
                for (int i = stack[0]; i < stack[0] + stack[1]; i++)
                    host.player.boatMode[i] = 3;
                break;
        }
        // Every instruction ends here. Opcodes without a value, including unlisted ones such as
        // 53, reset their slot to 0, and so does a result written to a named register.
        localRegs[flag & 0x7F] = result;
    }

}
