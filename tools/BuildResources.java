import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's resources into the folder named by the first argument (the build's output
 * folder), in the layouts that BinResource, TextBank and the game's loaders read. The art and the
 * sounds are missing: every image is a blank placeholder of one flat colour at the size the code
 * lays it out, and every track is a silent but valid file. Run by Maven in generate-resources.
 */
public class BuildResources {
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        loadingScreen();
        sounds();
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
            b.writeInt(4);
            b.write(new byte[] {0, (byte) 0xff, 0x2f, 0}); // end of track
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
        if (w > 255 || h > 255) {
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
