import javax.microedition.lcdui.Image;

/**
 *  Resource cache holding sprites, animations, glyphs, objects and layers.
 *  Sprites are built from a shared alpha mask image; caching of a sprite is
 *  skipped when free memory runs low.
 */
public final class TileMap
{
    public TileMap()
    {
        sprites = null;
        animations = null;
        glyphs = null;
        objects = null;
        layers = null;
        sprites = new ImageDecoder[3][600];
        animations = new ImageFrame[32];
        glyphs = new Glyph[12][256];
        objects = new ByteChunk[256];
        layers = new ColorMap[6];
    }

    public final void setLayer(int id, ColorMap layer)
        throws ProtocolException
    {
        if(id < layers.length)
        {
            layers[id] = layer;
            return;
        } else
        {
            throw new ProtocolException((new StringBuffer()).append(ErrorMessages.getErrorText(31)).append(id).toString());
        }
    }

    public final ImageDecoder loadSprite(int layerId, int spriteId, int targetWidth, int targetHeight)
        throws ProtocolException
    {
    try { 
        if(layerId >= sprites.length || spriteId >= sprites[0].length)
            throw new ProtocolException(ErrorMessages.getErrorText(32));
        ImageDecoder cached = sprites[layerId][spriteId];
        if(cached != null)
            return cached;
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
        byte output[] = new byte[targetWidth * targetHeight];
        for(int y = 0; y < maskHeight && y < targetHeight; y++)
        {
            for(int x = 0; x < maskWidth && x < targetWidth; x++)
                output[y * targetWidth + x] = alphaMask[y * maskWidth + x];

        }

        return new ImageDecoder(output, targetWidth, targetHeight);
    } catch (Throwable e) { throw TileMap.<RuntimeException>rethrow(e); }
    }

    public final void cacheSprite(int layerId, int spriteId, ImageDecoder sprite)
        throws ProtocolException
    {
        if(layerId >= sprites.length || spriteId >= sprites[0].length)
            throw new ProtocolException(ErrorMessages.getErrorText(33));
        if(Config.baselineMemory == 0L)
            try
            {
                Config.memoryCredit = 0L;
                System.gc();
                Config.baselineMemory = Runtime.getRuntime().freeMemory();
            }
            catch(Exception exception) { }
        if(Config.memoryCredit >= 0L)
        {
            Config.memoryCredit += sprite.size * sprite.flags + 100;
            if(Config.memoryCredit > 25000L)
            {
                Config.memoryCredit = 0L;
                System.gc();
                if(Config.baselineMemory / 4L > Runtime.getRuntime().freeMemory())
                {
                    sprite = null;
                    Config.memoryCredit = -1L;
                }
            }
        } else
        {
            if(--Config.memoryCredit < -25L)
            {
                Config.memoryCredit = -1L;
                System.gc();
                if(Config.baselineMemory / 4L + sprite.size * sprite.flags + 100L < Runtime.getRuntime().freeMemory())
                {
                    Config.memoryCredit = 0L;
                } else
                {
                    sprite = null;
                }
            } else
            {
                sprite = null;
            }
        }
        sprites[layerId][spriteId] = sprite;
    }

    public final ImageFrame getAnimation(int id)
        throws ProtocolException
    {
        ImageFrame ani;
        if(id >= animations.length || (ani = animations[id]) == null)
            throw new ProtocolException(ErrorMessages.getErrorText(34));
        else
            return ani;
    }

    public final void setAnimation(int id, ImageFrame ani)
        throws ProtocolException
    {
        if(id < animations.length)
        {
            animations[id] = ani;
            return;
        } else
        {
            throw new ProtocolException(ErrorMessages.getErrorText(35));
        }
    }

    public final void setGlyph(Glyph glyph)
        throws ProtocolException
    {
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

    public final ByteChunk getObject(int id)
        throws ProtocolException
    {
        ByteChunk obj;
        if(id >= objects.length || (obj = objects[id]) == null || obj.getData() == null)
            throw new ProtocolException((new StringBuffer()).append(ErrorMessages.getErrorText(38)).append(id).toString());
        else
            return obj;
    }

    public final void setObject(int id, ByteChunk obj)
        throws ProtocolException
    {
        if(id < objects.length)
        {
            objects[id] = obj;
            return;
        } else
        {
            throw new ProtocolException(ErrorMessages.getErrorText(39));
        }
    }

    private static byte alphaMask[] = null;
    private static int maskWidth = 0;
    private static int maskHeight = 0;
    private ImageDecoder sprites[][];
    private ImageFrame animations[];
    private Glyph glyphs[][];
    private ByteChunk objects[];
    private ColorMap layers[];

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
