/*
 * Assembles small scripts as lists of (flag, type, value) byte positions and packs them into three
 * parallel byte arrays with a table of script starts. It runs them on a ScriptInterpreter built on
 * the booted game's GameScreen. Results are read back through getRegister, through arrays handed
 * to setBank and through the static globalRegs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** Small scripts run on an interpreter hosted by the booted game's GameScreen. */
public class ScriptInterpreterTest {
    static final int U = 32, S = 48, W = 64, I = 80, END = 0x80;

    @Rule
    public GameHarness game = new GameHarness();

    private final List<int[]> code = new ArrayList<int[]>();
    private final List<Integer> starts = new ArrayList<Integer>();

    /** One instruction: its flag, then (type, value) operand pairs; W takes 2 positions, I 4. */
    private void op(int flag, int... operands) {
        for (int k = 0; k < operands.length; k += 2) {
            // The flag goes only on an instruction's first position, and wide values are split
            // high byte first: op(35, 1, 66, W, 0xFFFE) adds [35,1,66], [0,64,0xFF] and
            // [0,64,0xFE].
            int n = operands[k] == W ? 2 : operands[k] == I ? 4 : 1;
            for (int j = n - 1; j >= 0; j--) {
                code.add(new int[] {k == 0 && j == n - 1 ? flag : 0, operands[k], operands[k + 1] >> 8 * j});
            }
        }
    }

    private void script() {
        starts.add(code.size());
    }

    private ScriptInterpreter load() {
        // The closing start marks where the last script ends, so the table has one entry more than
        // there are scripts and setCode is given table.length - 1.
        starts.add(code.size());
        short[] table = new short[starts.size()];
        for (int i = 0; i < table.length; i++) {
            table[i] = (short) (int) starts.get(i);
        }
        byte[][] abc = new byte[3][code.size() + 1];
        abc[0][code.size()] = (byte) END;
        for (int p = 0; p < code.size(); p++) {
            for (int k = 0; k < 3; k++) {
                abc[k][p] = (byte) code.get(p)[k];
            }
        }
        ScriptInterpreter s = new ScriptInterpreter(Main.engine);
        s.setCode(table.length - 1, table, abc[0], abc[1], abc[2]);
        return s;
    }

    @Test
    public void operandTypesAndRegisterBanks() {
        script();
        op(35, 1, 64, U, 0xF0);
        op(35, 1, 65, S, 0xF0);
        op(35, 1, 66, W, 0xFFFE);
        op(35, 1, 67, I, -123456789);
        op(35, 1, 68, 3, 1);
        // Opcode 10 adds its first two operands into the third, so 2 + 3 lands in bank 4 at index
        // 1.
        op(10, U, 2, U, 3, 4, 1);
        // With three operands, opcode 35 writes the third value into the bank and index named by
        // the first two, here bank 5, index 0.
        op(35, U, 5, U, 0, U, 9);
        op(35, 0, 4, U, 7);
        op(35, 2, 3, U, 8);
        ScriptInterpreter s = load();
        int[] bank4 = new int[2], bank5 = new int[1];
        // Index 1 of bank 3 holds the 77 that the register operand (3:1) reads.
        s.setBank(3, new int[] {0, 77});
        s.setBank(4, bank4);
        s.setBank(5, bank5);
        s.start(0);
        s.step();
        assertEquals("32: unsigned byte", 240, s.getRegister(1, 64));
        assertEquals("48: signed byte", -16, s.getRegister(1, 65));
        assertEquals("64: signed big-endian short", -2, s.getRegister(1, 66));
        assertEquals("80: big-endian int", -123456789, s.getRegister(1, 67));
        assertEquals("register operand (3:1)", 77, s.getRegister(1, 68));
        assertEquals("10 with a destination (4:1)", 5, bank4[1]);
        assertEquals("35 bank idx v", 9, bank5[0]);
        ScriptInterpreter other = new ScriptInterpreter(Main.engine);
        assertEquals("bank 0 is each interpreter's own", 7, s.getRegister(0, 4));
        assertEquals("bank 0 of another interpreter", 0, other.getRegister(0, 4));
        assertEquals("bank 1 is shared", 240, other.getRegister(1, 64));
        assertEquals("bank 2 is globalRegs", 8, ScriptInterpreter.globalRegs[3]);
    }

    /** Jump targets count from the running script's start, so the tested code is script 1. */
    @Test
    public void jumpsLoopsCallsAndReturn() {
        // Script 0 is the subroutine: opcode 6 sets a repeat count of 5, 10 adds 1 to register 75,
        // 8 jumps back to position 1 while the count lasts, and 4 returns with 2.
        script();
        op(6, U, 5);
        op(10, 1, 75, U, 1, 1, 75);
        op(8, U, 1);
        op(4, U, 2);
        script();
        // Each operand fills one position here, so this instruction covers 0 and 1 and target 4
        // skips the write to register 70; 39 at position 12 jumps to 15 unconditionally.
        op(32, U, 0, U, 4);
        op(35, 1, 70, U, 1);
        op(33, U, 0, U, 8);
        op(35, 1, 71, U, 1);
        op(33, U, 1, U, 12);
        op(35, 1, 72, U, 1);
        op(39, U, 15);
        op(35, 1, 73, U, 1);
        op(32, U, 1, U, 19);
        op(35, 1, 74, U, 1);
        // Opcode 6 sets the caller's count to 2 and 3 calls script 0. The return skips positions
        // 21 and 22 and lands on the loop at 23, which jumps back to the call. So register 76
        // stays 0 and register 75 is incremented ten times.
        op(6, U, 2);
        op(3, U, 0);
        op(35, 1, 76, U, 1);
        op(8, U, 20);
        script();
        op(35, 1, 78, U, 1);
        ScriptInterpreter s = load();
        s.start(1);
        s.step();
        assertEquals("32 jumps on 0", 0, s.getRegister(1, 70));
        assertEquals("33 does not jump on 0", 1, s.getRegister(1, 71));
        assertEquals("33 jumps on 1", 0, s.getRegister(1, 72));
        assertEquals("39 jumps", 0, s.getRegister(1, 73));
        assertEquals("32 does not jump on 1", 1, s.getRegister(1, 74));
        assertEquals("2 calls x 5 loops: the call keeps the caller's counter", 10, s.getRegister(1, 75));
        assertEquals("return 2 skips the 2 positions after the call", 0, s.getRegister(1, 76));
        assertEquals("back in script 1", 1, s.getRegister(0, 0));
        assertTrue("the step ran to the script's end", s.atEnd);
        assertEquals("the end does not fall into script 2", 0, s.getRegister(1, 78));
    }

    @Test
    public void stepEndsWaitsAndTheScriptEnd() {
        script();
        // The first step runs this write and stops on its END flag; the wait of 2 below then
        // delays register 81's write to the fifth step.
        op(35 | END, 1, 80, U, 1);
        op(40 | END, U, 2);
        op(35, 1, 81, U, 1);
        // Opcode 0 with END stops the fifth step, so register 82 is written only by a later step.
        op(END, U, 0);
        op(35, 1, 82, U, 1);
        script();
        op(35, 1, 83, U, 1);
        ScriptInterpreter s = load();
        s.start(0);
        s.step();
        assertEquals("high bit ends the step after its instruction", 1, s.getRegister(1, 80));
        assertEquals("next instruction waits for the next step", 0, s.getRegister(1, 81));
        for (int i = 2; i <= 4; i++) {
            s.step();
            assertEquals("step " + i + " is the wait or waited", 0, s.getRegister(1, 81));
        }
        s.step();
        assertEquals("runs after 2 waited steps", 1, s.getRegister(1, 81));
        assertEquals("opcode 0 (0x80) ends the step", 0, s.getRegister(1, 82));
        s.step();
        s.step();
        assertEquals("last instruction", 1, s.getRegister(1, 82));
        assertTrue("the script has ended", s.atEnd);
        assertEquals("steps after the end run nothing", 0, s.getRegister(1, 83));
    }
}
