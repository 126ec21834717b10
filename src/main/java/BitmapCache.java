/*
 * Holds per-session lookup tables for bitmaps, pointer frames, glyphs, byte fragments and
 * palettes. Each table is indexed by a protocol-supplied id, and an out-of-range or missing entry
 * raises ProtocolException. A bitmap lookup that misses builds a fresh decoder by cropping a
 * shared alpha mask, which is loaded once from an image and kept in static fields for every
 * instance. Storing a bitmap goes through a memory budget kept in Config: the cost of stored
 * bitmaps is summed, and once free memory falls below a quarter of a baseline measured on first
 * use, bitmaps are dropped instead of cached until memory recovers.
 */
import javax.microedition.lcdui.Image;

/**
 *  Caches of the session: bitmaps, pointers, glyphs, glyph fragments and
 *  palettes. A bitmap missing from its cache is built from a shared alpha
 *  mask image; caching of a bitmap is skipped when free memory runs low.
 */
public final class BitmapCache
{
    /**
     * Fixed table sizes are 3 bitmap caches of 600 slots, 32 pointers, 12 rows of 256 glyphs, 256
     * fragments and 6 palettes, and an id at or beyond these raises ProtocolException in the
     * accessors.
     */
    public BitmapCache()
    {
        bitmaps = null;
        pointers = null;
        glyphs = null;
        fragments = null;
        palettes = null;
        bitmaps = new ImageDecoder[3][600];
        pointers = new ImageFrame[32];
        glyphs = new Glyph[12][256];
        fragments = new ByteChunk[256];
        palettes = new ColorMap[6];
    }

    public final void setPalette(int id, ColorMap palette)
        throws ProtocolException
    {
        // Only the upper bound is checked, and the error text carries the rejected id.
        if(id < palettes.length)
        {
            palettes[id] = palette;
            return;
        } else
        {
            throw new ProtocolException((new StringBuffer()).append(ErrorMessages.getErrorText(31)).append(id).toString());
        }
    }

    public final ImageDecoder getBitmap(int cacheId, int cacheIndex, int targetWidth, int targetHeight)
        throws ProtocolException
    {
    try { 
        // The first cache's length is used as the bound for all three caches, which all have 600
        // slots.
        if(cacheId >= bitmaps.length || cacheIndex >= bitmaps[0].length)
            throw new ProtocolException(ErrorMessages.getErrorText(32));
        ImageDecoder cached = bitmaps[cacheId][cacheIndex];
        if(cached != null)
            return cached;
        // The mask is built once per process on the first miss: a pixel whose ARGB value is
        // exactly -1 (opaque white) becomes 0, and any other pixel becomes 255.
        if(alphaMask == null)
        {
            Image img = ByteUtil.loadImage(3);
            maskWidth = img.getWidth();
            maskHeight = img.getHeight();
            int rgb[] = new int[maskWidth * maskHeight];
            img.getRGB(rgb, 0, maskWidth, 0, 0, maskWidth, maskHeight);
            alphaMask = new byte[rgb.length];
            for(int k = 0; k < rgb.length; k++)
                alphaMask[k] = (byte)(rgb[k] == -1 ? 0 : 255);

        }
        Image target = null;
        // The target-sized buffer starts zeroed, and only its top-left overlap with the mask is
        // copied; for a 10x8 mask and a 4x20 target, 4 columns of 8 rows are copied and rows 8 to
        // 19 stay 0.
        byte output[] = new byte[targetWidth * targetHeight];
        for(int y = 0; y < maskHeight && y < targetHeight; y++)
        {
            for(int x = 0; x < maskWidth && x < targetWidth; x++)
                output[y * targetWidth + x] = alphaMask[y * maskWidth + x];

        }

        // The new decoder is returned without being placed in the cache, so storing it is left to
        // putBitmap.
        return new ImageDecoder(output, targetWidth, targetHeight);
    } catch (Throwable e) { throw BitmapCache.<RuntimeException>rethrow(e); }
    }

    public final void putBitmap(int cacheId, int cacheIndex, ImageDecoder bitmap)
        throws ProtocolException
    {
        if(cacheId >= bitmaps.length || cacheIndex >= bitmaps[0].length)
            throw new ProtocolException(ErrorMessages.getErrorText(33));
        // Baseline free memory is sampled once, after a collection, the first time any bitmap is
        // stored.
        if(Config.baselineMemory == 0L)
            try
            {
                Config.memoryCredit = 0L;
                System.gc();
                Config.baselineMemory = Runtime.getRuntime().freeMemory();
            }
            catch(Exception exception) { }
        // A non-negative credit means caching is on. Each bitmap adds size times flags plus 100,
        // and whenever the total passes 25000 a collection runs. If free memory is then below a
        // quarter of the baseline (under 1,000,000 bytes for a 4,000,000 baseline), this bitmap is
        // dropped and caching switches off with credit -1.
        if(Config.memoryCredit >= 0L)
        {
            Config.memoryCredit += bitmap.size * bitmap.flags + 100;
            if(Config.memoryCredit > 25000L)
            {
                Config.memoryCredit = 0L;
                System.gc();
                if(Config.baselineMemory / 4L > Runtime.getRuntime().freeMemory())
                {
                    bitmap = null;
                    Config.memoryCredit = -1L;
                }
            }
        } else
        {
            // While caching is off, each call lowers the credit and drops its bitmap. On the 25th
            // call the credit reaches -26, memory is rechecked, and caching resumes at 0 only if
            // free memory exceeds the quarter baseline plus this bitmap's cost.
            if(--Config.memoryCredit < -25L)
            {
                Config.memoryCredit = -1L;
                System.gc();
                if(Config.baselineMemory / 4L + bitmap.size * bitmap.flags + 100L < Runtime.getRuntime().freeMemory())
                {
                    Config.memoryCredit = 0L;
                } else
                {
                    bitmap = null;
                }
            } else
            {
                bitmap = null;
            }
        }
        // A dropped bitmap leaves null in the slot, so a later getBitmap rebuilds it from the
        // mask.
        bitmaps[cacheId][cacheIndex] = bitmap;
    }

    public final ImageFrame getPointer(int id)
        throws ProtocolException
    {
        ImageFrame pointer;
        // An out-of-range id and an empty slot are reported as the same protocol error.
        if(id >= pointers.length || (pointer = pointers[id]) == null)
            throw new ProtocolException(ErrorMessages.getErrorText(34));
        else
            return pointer;
    }

    public final void setPointer(int id, ImageFrame pointer)
        throws ProtocolException
    {
        if(id < pointers.length)
        {
            pointers[id] = pointer;
            return;
        } else
        {
            throw new ProtocolException(ErrorMessages.getErrorText(35));
        }
    }

    public final void setGlyph(Glyph glyph)
        throws ProtocolException
    {
        // Row and column come from the glyph itself, so each glyph is stored at its own position.
        if(glyph.getRow() < glyphs.length && glyph.getColumn() < glyphs[0].length)
        {
            glyphs[glyph.getRow()][glyph.getColumn()] = glyph;
            return;
        } else
        {
            throw new ProtocolException(ErrorMessages.getErrorText(36));
        }
    }

    public final Glyph getGlyph(int row, int column)
        throws ProtocolException
    {
        Glyph glyph;
        if(row >= glyphs.length || column >= glyphs[0].length || (glyph = glyphs[row][column]) == null)
            throw new ProtocolException((new StringBuffer()).append(ErrorMessages.getErrorText(37)).append(row).append(" ").append(column).toString());
        else
            return glyph;
    }

    public final ByteChunk getFragment(int id)
        throws ProtocolException
    {
        ByteChunk fragment;
        // A fragment whose data is null counts as missing, just like an empty slot.
        if(id >= fragments.length || (fragment = fragments[id]) == null || fragment.getData() == null)
            throw new ProtocolException((new StringBuffer()).append(ErrorMessages.getErrorText(38)).append(id).toString());
        else
            return fragment;
    }

    public final void setFragment(int id, ByteChunk fragment)
        throws ProtocolException
    {
        if(id < fragments.length)
        {
            fragments[id] = fragment;
            return;
        } else
        {
            throw new ProtocolException(ErrorMessages.getErrorText(39));
        }
    }

    /**
     * Shared by every instance and filled lazily by getBitmap; maskWidth is the row stride used
     * when indexing the mask.
     */
    private static byte alphaMask[] = null;
    private static int maskWidth = 0;
    private static int maskHeight = 0;
    private ImageDecoder bitmaps[][];
    private ImageFrame pointers[];
    private Glyph glyphs[][];
    private ByteChunk fragments[];
    private ColorMap palettes[];

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
