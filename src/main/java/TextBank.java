/*
 * Holds text lines decoded from one UTF-8 block, and splits strings into lines that fit a pixel
 * width measured with GameCanvas.font.
 */
import java.io.DataInputStream;

public final class TextBank
{
    public int lineCount;
    private String[] lines;
    private static String punctuation = ".,;。，；？！?!、)]}>）'`”";

    public TextBank(DataInputStream stream) throws Exception
    {
        this.lineCount = stream.readUnsignedShort();
        short[] ends = new short[this.lineCount + 1];
        for (int i = 1; i <= this.lineCount; i++)
        {
            // Each line length is one unsigned byte, so a line has at most 255 characters; ends
            // holds prefix sums, e.g. lengths 3 and 5 give 0, 3, 8.
            ends[i] = (short)(ends[i - 1] + stream.readUnsignedByte());
        }
        int length;
        byte[] bytes = new byte[length = stream.readInt()];
        stream.readFully(bytes, 0, length);
        String text = new String(bytes, 0, length, "UTF-8");
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; i++)
        {
            this.lines[i] = text.substring(ends[i], ends[i + 1]);
        }
        System.gc();
    }

    public final String getLine(int index)
    {
        if (index >= 0 && index < this.lineCount)
        {
            return this.lines[index];
        }
        return "";
    }

    public static byte[] wrapText(String text, int maxWidth, int step)
    {
        int length = text.length();
        int end = step;
        int start = 0;
        int count = 0;
        // result[0] is the line count and result[1..count] the line lengths; every line but the
        // last has at least step characters, which bounds the count.
        byte[] result = new byte[length / step + 2];
        while (true)
        {
            if (length <= start + end)
            {
                if (length - start != 0)
                {
                    result[++count] = (byte)(length - start);
                }
                result[0] = (byte)count;
                return result;
            }
            // Measures one character more than end, and if that is too wide the line keeps end
            // characters, plus the next one when it is punctuation; with 6 characters fitting and
            // 7 not, the line is 6 long, or 7 before a comma.
            if (GameCanvas.font.substringWidth(text, start, end + 1) > maxWidth)
            {
                if (start + end < length && punctuation.indexOf(text.charAt(start + end)) >= 0)
                {
                    end++;
                }
                result[++count] = (byte)end;
                start += end;
                end = step;
            }
            else
            {
                end++;
            }
        }
    }
}
