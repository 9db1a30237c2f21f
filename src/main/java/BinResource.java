/*
 * Reads a packed resource file and serves its entries as streams or decoded images. The file holds
 * a one-byte entry count, one big-endian int offset per entry, then the entry bytes. When the
 * limit is positive, every byte before entry limit is loaded into memory, and those entries decode
 * through an optional cache that replaces the least recently used image. Later entries are read in
 * sequence from a stream that openEntry reopens, with current tracking which entry the stream is
 * positioned at.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class BinResource
{
    public Image cachedImage;
    public int entryCount = 0;
    private int[] offsets;
    private byte[] data;
    private DataInputStream stream;
    private Image[] cache;
    /**
     * Entry index held by each cache slot, or -1 when the slot is empty.
     */
    private short[] cacheKeys;
    /**
     * Recency rank per slot: the ranks form 0..cacheSize-1, with 0 the least recently used slot
     * and cacheSize-1 the most recent.
     */
    private short[] cacheAge;
    private short cacheSize = 0;
    private int current;
    private int limit = 0;
    private char resourceName;

    public BinResource(char name, int limit, int cacheSize) throws Exception
    {
        this.resourceName = name;
        this.limit = limit;
        this.cacheSize = (short)cacheSize;
        this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        this.readHeader();
    }

    private void readHeader() throws Exception
    {
        this.current = 0;
        this.entryCount = this.stream.readUnsignedByte();
        this.offsets = new int[this.entryCount];
        for (int i = 0; i < this.entryCount; i++)
        {
            this.offsets[i] = this.stream.readInt();
        }
        if (this.limit <= 0)
        {
            return;
        }
        // Limit must be below entryCount. Reading exactly offsets[limit] bytes leaves the stream
        // at the start of entry limit, which is why current is set to limit afterwards.
        this.data = new byte[this.offsets[this.limit]];
        this.stream.readFully(data);
        if (this.cacheSize > 0)
        {
            this.cache = new Image[this.cacheSize];
            this.cacheKeys = new short[this.cacheSize];
            this.cacheAge = new short[this.cacheSize];
            this.clearCache();
        }
        this.current = this.limit;
    }

    public final DataInputStream openEntry(int index) throws Exception
    {
        this.closeStream();
        this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceName));
        // Reopening is needed because the stream cannot seek back. The header takes 1 + 4 *
        // entryCount bytes, so with 10 entries, entry 3 starts 41 + offsets[3] bytes in.
        this.stream.skipBytes((this.entryCount << 2) + 1 + this.offsets[index]);
        this.current = index;
        return this.stream;
    }

    public final void closeStream()
    {
        try
        {
            this.stream.close();
        }
        catch (Exception ignored)
        {
        }
        this.stream = null;
    }

    public final DataInputStream nextStream()
    {
        // Advances the entry counter without reading, for callers that consume the current entry
        // themselves, so that a following readImage sizes the next entry correctly.
        this.current++;
        return this.stream;
    }

    public final Image readImage() throws Exception
    {
        // An entry's length is the gap to the next offset, so index current + 1 must exist in
        // offsets.
        byte[] bytes = new byte[this.offsets[this.current + 1] - this.offsets[this.current]];
        this.stream.readFully(bytes);
        Image image = Image.createImage(bytes, 0, bytes.length);
        this.current++;
        return image;
    }

    public final int entrySize(int index)
    {
        return this.offsets[index + 1] - this.offsets[index];
    }

    private short findCacheSlot(int key)
    {
        short slot;
        for (slot = 0; slot < this.cacheSize; slot++)
        {
            if (this.cacheKeys[slot] == key)
            {
                return slot;
            }
        }
        // On a miss, the slot with rank 0 is overwritten; the caller then updates the rank.
        slot = 0;
        for (short i = 0; i < this.cacheSize; i++)
        {
            if (this.cacheAge[i] == 0)
            {
                slot = i;
                break;
            }
        }
        this.cache[slot] = this.createImage(key);
        this.cacheKeys[slot] = (short)key;
        return slot;
    }

    public final void clearCache()
    {
        this.cachedImage = null;
        for (short i = 0; i < this.cacheSize; i++)
        {
            this.cacheKeys[i] = -1;
            this.cacheAge[i] = i;
            this.cache[i] = null;
        }
    }

    public final Image getImage(int index)
    {
        return this.getCachedImage(index);
    }

    private Image getCachedImage(int key)
    {
        this.cachedImage = null;
        if (this.cacheSize > 0)
        {
            short slot = this.findCacheSlot(key);
            short oldAge = this.cacheAge[slot];
            // Moves the used slot to the top rank and lowers each rank above its old one by one,
            // so the ranks stay a permutation; with ranks [0,1,2], using slot 0 gives [2,0,1].
            this.cacheAge[slot] = this.cacheSize;
            for (short i = 0; i < this.cacheSize; i++)
            {
                if (this.cacheAge[i] > oldAge)
                {
                    this.cacheAge[i]--;
                }
            }
            this.cachedImage = this.cache[slot];
        }
        else
        {
            this.cachedImage = this.createImage(key);
        }
        return this.cachedImage;
    }

    private Image createImage(int index)
    {
        Image image = null;
        try
        {
            int start = this.offsets[index];
            int length;
            // Zero-length entries decode to null, and so does any exception, such as an index at
            // or past limit whose bytes were never loaded.
            if ((length = this.offsets[index + 1] - this.offsets[index]) == 0)
            {
                return null;
            }
            image = Image.createImage(this.data, start, length);
        }
        catch (Exception e)
        {
        }
        return image;
    }

    public final int imageHeight(int index)
    {
        if (index >= this.limit)
        {
            return 0;
        }
        // Reads one byte of the preloaded entry; in a PNG, byte 23 is the low byte of the
        // big-endian IHDR height, so the value is taken modulo 256.
        return 0xff & this.data[this.offsets[index] + 23];
    }

    public final int imageWidth(int index)
    {
        if (index >= this.limit)
        {
            return 0;
        }
        // Same as imageHeight, using byte 19, the low byte of the IHDR width.
        return 0xff & this.data[this.offsets[index] + 19];
    }
}
