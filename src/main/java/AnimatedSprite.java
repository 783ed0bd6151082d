/*
 * Plays frame animations described by shared static tables, and draws each frame as a list of
 * parts taken from either a SpriteSheet or one Image. Every table is indexed first by
 * animationIndex. frameStarts marks where each sequence's frames begin in frameIndices,
 * frameDurations and frameOffsets, and partOffsets marks where each frame's parts begin in
 * partData. setSequence picks a sequence and loads its first frame, update counts down that
 * frame's ticks and steps through the sequence, and the draw methods read the current partIndex
 * and offsets to place each part. The static tables must be filled before any sequence is set or
 * drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite implements GameConstants {
    /**
     * Row of the static tables this sprite reads; -1 makes setSequence and update do nothing.
     */
    int animationIndex;
    /**
     * Position of the current frame within its sequence, from 0 up to the sequence length minus
     * one.
     */
    int frameStep;
    public int currentSequence;
    /**
     * Frame number read from frameIndices; drawTransformed uses it to find this frame's parts
     * through partOffsets.
     */
    int partIndex;
    /**
     * Updates left before the next frame, loaded from frameDurations as an unsigned byte, so 0 to
     * 255.
     */
    int frameTicks;
    /**
     * Signed per-frame shift, -128 to 127, added to the position before each part's own offset.
     */
    byte offsetX;
    byte offsetY;
    /**
     * When false, the sequence stops at its last frame and sets finished instead of wrapping to
     * step 0.
     */
    public boolean loop;
    public boolean holdLast;
    public boolean finished;
    /**
     * Bit 1 mirrors part x offsets and bit 2 mirrors y offsets, and each also toggles the matching
     * bit of every part's drawRegion transform.
     */
    public int transform;
    /**
     * Bit 1 makes drawTransformed draw nothing.
     */
    public int flags;
    public short x;
    public short y;
    /**
     * The draw methods test usesSheet before usesImage, and they skip every part when neither is
     * set.
     */
    boolean usesSheet;
    boolean usesImage;
    SpriteSheet sheet;
    Image image;
    /**
     * When true, every part is clipped to clipRect (x, y, width, height) instead of to its own
     * bounds.
     */
    boolean useClip;
    int[] clipRect;
    
    static byte[][] frameDurations;
    /**
     * Two bytes per frame, x then y, so frame i's pair sits at 2i and 2i+1.
     */
    static byte[][] frameOffsets;
    static byte[][] frameIndices;
    /**
     * For each animation, entry s is the index of sequence s's first frame and entry s+1 ends it,
     * so {0, 3, 7} gives sequence 1 the four frames 3 to 6.
     */
    static short[][] frameStarts;
    /**
     * Start of each frame's parts in partData, with the next entry as the end; each part takes
     * four shorts.
     */
    static short[][] partOffsets;
    static short[][] partData;
    /**
     * Four entries per image frame: source x, y, width and height within the Image.
     */
    static short[][] imageRegions;

    /**
     * Leaves animationIndex at 0 with neither a sheet nor an image set.
     */
    public AnimatedSprite() {
    	this.loop = true;
        this.holdLast = true;
        this.finished = false;
        this.flags = 0;
        this.useClip = false;
        this.clipRect = new int[4];
    }

    /**
     * A negative sequence leaves the frame state unset. loop is assigned after setSequence, which
     * does not read it, and the sprite always draws from the given sheet.
     */
    public AnimatedSprite(int animData, int animationIndex, int sequence, SpriteSheet sprites, boolean loopAnim) {
        this.loop = true;
        this.holdLast = true;
        this.finished = false;
        this.flags = 0;
        this.useClip = false;
        this.clipRect = new int[4];
        
        this.animationIndex = animationIndex;
        
        if (sequence >= 0) {
            setSequence(sequence);
        }
        this.loop = loopAnim;
        setSheet(sprites);
    }
    
    private void setSheet(SpriteSheet sprites) {
        this.usesSheet = true;
        this.usesImage = false;
        this.sheet = sprites;
    }
    
    static void collectGarbage() {
        System.gc();
    }

  
    /**
     * Restarts the sequence at step 0 and keeps the current position.
     */
    public final void setSequence(int sequence) {
        startSequence(sequence, 0, this.x, this.y);
    }

    private void startSequence(int sequence, int startStep, int newX, int newY) {
        this.x = (short) newX;
        this.y = (short) newY;

        // An index of -1 means no animation; the position is still taken.
        if (this.animationIndex == -1) {
            return;
        }

        short startIdx = frameStarts[this.animationIndex][sequence];
        int frameCount;
        // An empty sequence returns here, before the modulo below, which would otherwise divide by
        // zero, and it keeps the previous frame state.
        if ((frameCount = frameStarts[this.animationIndex][sequence + 1] - startIdx) == 0) {
            return;
        }

        // startStep wraps, so 5 in a three-frame sequence starts at step 2.
        int step = startStep % frameCount;
        this.partIndex = frameIndices[this.animationIndex][startIdx + step] & 0xff;
        this.frameTicks = frameDurations[this.animationIndex][startIdx + step] & 0xff;
        // + binds tighter than <<, so this is (startIdx + step) * 2, the frame's x entry in
        // frameOffsets.
        this.offsetX = frameOffsets[this.animationIndex][startIdx + step << 1];
        this.offsetY = frameOffsets[this.animationIndex][(startIdx + step << 1) + 1];
        this.frameStep = step;
        this.currentSequence = sequence;
        // Clearing finished lets a sequence that had stopped play again.
        this.finished = false;
    }

    public final void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

   

    public final void update() {
        advanceFrame();
    }
    
    private void advanceFrame() {
        // A finished sprite stays on its frame until a sequence is set again.
        if (this.animationIndex == -1 || this.finished) {
            return;
        }
        
        // A loaded duration of 3 shows that frame for three calls: the count goes 2, 1, then 0
        // steps on.
        this.frameTicks--;
        if (frameTicks > 0) {
            return;
        }
        
        this.frameStep++;
        short startIdx = frameStarts[this.animationIndex][this.currentSequence];
        int frameCount = frameStarts[this.animationIndex][this.currentSequence + 1] - startIdx;
        
        // A non-looping sequence stops on its last frame; holdLast then turns looping back on, so
        // it loops once setSequence clears finished.
        if (this.frameStep >= frameCount) {
            if (!this.loop) {
                this.finished = true;
                if (this.holdLast) {
                    this.loop = true;
                }
                return;
            }
            this.frameStep = 0;
        }
        
        this.partIndex = frameIndices[this.animationIndex][startIdx + frameStep] & 0xff;
        this.frameTicks = frameDurations[this.animationIndex][startIdx + frameStep] & 0xff;
        
        // A zero duration turns looping off, so the sequence stops at its end instead of wrapping.
        // The count drops to -1 on the next call, so this frame shows for one update.
        if (frameTicks == 0) {
            this.loop = false;
            this.holdLast = true;
        }
        
        this.offsetX = frameOffsets[this.animationIndex][startIdx + frameStep << 1];
        this.offsetY = frameOffsets[this.animationIndex][(startIdx + frameStep << 1) + 1];
    }

    /**
     * Draws the parts of the given frame number rather than those of partIndex, with no tint.
     */
    public final void draw(Graphics g, int x, int y, int frameIndex) {
        drawParts(g, x, y, frameIndex, 0);
    }

    
    /**
     * Unlike drawTransformed, this ignores flags and keepClip, makes no anchor shift for rotated
     * parts and passes tintLevel on to the sheet. Parts are placed at the given x, y plus the
     * frame offset.
     */
    public final void drawParts(Graphics g, int x, int y, int frameIndex, int tintLevel) {
        int baseX = x;
        int baseY = y;
        
        int imageWidth = 0;
        int imageHeight = 0;
        Image sourceImage = null;
        SpriteSheet sprites = null;

        if (this.usesSheet) {
            sprites = this.sheet;
        } else if (this.usesImage) {
            sourceImage = this.image;
            imageWidth = sourceImage.getWidth();
            imageHeight = sourceImage.getHeight();
        }
        
        int srcX = 0;
    	int srcY = 0;
    	int width = 0;
    	int height = 0;
        // Indexing with an animationIndex of -1 throws here.
        short[] parts = partData[this.animationIndex];
        short[] regions = imageRegions[this.animationIndex];
        short partStart = partOffsets[this.animationIndex][frameIndex];
        short partEnd = partOffsets[this.animationIndex][frameIndex + 1];
        
        // each part is four entries: frame, y offset, x offset, transform
        for (int dataIndex = partStart; dataIndex < partEnd; dataIndex += 4) {
            int partFrame = parts[dataIndex] & 0xff;
            int partTransform = parts[dataIndex + 3] & 0xff;
            
            if (this.usesSheet) {
                // frameSizes holds a width byte and a height byte for each sheet frame.
                int offsetIndex = partFrame * 2;
                width = sprites.frameSizes[offsetIndex] & 0xff;
                height = sprites.frameSizes[offsetIndex + 1] & 0xff;
            } else if (this.usesImage) {
                // Four entries per image frame: x, y, width, height.
                partFrame <<= 2;
                srcX = regions[partFrame] & 0xff;
                srcY = regions[partFrame + 1] & 0xff;
                width = regions[partFrame + 2] & 0xff;
                height = regions[partFrame + 3] & 0xff;
            }
            
            int originX = baseX + this.offsetX;
            int originY = baseY + this.offsetY;
            
            int destX;
            // Mirroring negates the part's x offset, so a part at +6 lands at originX - 6.
            if ((transform & 1) != 0) {
                destX = originX - parts[dataIndex + 2];
                partTransform ^= 1;
            } else {
                destX = originX + parts[dataIndex + 2];
            }
            
            int destY;
            if ((transform & 2) != 0) {
                destY = originY - parts[dataIndex + 1];
                partTransform ^= 2;
            } else {
                destY = originY + parts[dataIndex + 1];
            }
            
            int clipWidth;
            int clipHeight;
            // In the MIDP transform values, those with bit 4 set (4 to 7) rotate by 90 or 270
            // degrees, so the clip takes the part's height as its width.
            if ((partTransform & 4) != 0) {
                clipWidth = height;
                clipHeight = width;
            } else {
                clipWidth = width;
                clipHeight = height;
            }
            
            if (this.usesSheet) {
                if (useClip) {
                    g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    g.setClip(destX, destY, clipWidth, clipHeight);
                }
                sprites.drawFrame(g, partFrame, destX, destY, partTransform, tintLevel);
                continue;
            }
            
            if (!this.usesImage) {
                continue;
            }
            
            // A region running past the image is cut to fit: with the image 64 wide, srcX 60 and
            // width 8, the width becomes 4.
            if (srcX + width > imageWidth) {
                width = imageWidth - srcX;
            }
            
            if (srcY + height > imageHeight) {
                height = imageHeight - srcY;
            }
            
            // Nothing is left to draw once clamping brings a side to zero or below.
            if (width <= 0 || height <= 0) {
                continue;
            }
            
            if (this.useClip) {
                g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            } else {
                g.setClip(destX, destY, clipWidth, clipHeight);
            }
            
            g.drawRegion(sourceImage, srcX, srcY, width, height, partTransform, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }

    


    /**
     * Draws the current frame at x, y; flag bit 1 hides the sprite. When the argument keepClip is
     * true and the sprite has no clip rectangle, the caller's clip is kept.
     */
    public final void drawTransformed(Graphics g, boolean keepClip) {

        if ((this.flags & 1) != 0) {
            return;
        }
        
        int baseX = this.x;
        int baseY = this.y;
        Image sourceImage = null;
        int imageWidth = 0;
        int imageHeight = 0;
        SpriteSheet sprites = null;
        
        if (this.usesSheet) {
            sprites = this.sheet;
        } else if (this.usesImage) {
            sourceImage = this.image;
            imageWidth = sourceImage.getWidth();
            imageHeight = sourceImage.getHeight();
        }
        
        int srcX = 0;

        int srcY = 0;

        int width = 0;

        int height = 0;

        short[] parts = partData[this.animationIndex];
        short[] regions = imageRegions[this.animationIndex];
        // Uses the frame last chosen by setSequence or update.
        short partStart = partOffsets[this.animationIndex][this.partIndex];
        short partEnd = partOffsets[this.animationIndex][this.partIndex + 1];
        
        for (int dataIndex = partStart; dataIndex < partEnd; dataIndex += 4) {
            int partFrame = parts[dataIndex] & 0xff;
            int transformFlags = parts[dataIndex + 3] & 0xff;
            
            if (this.usesSheet) {
                int offsetIndex = partFrame * 2;
                width = sprites.frameSizes[offsetIndex] & 0xff;
                height = sprites.frameSizes[offsetIndex + 1] & 0xff;
            } else if (this.usesImage) {
                partFrame <<= 2;
                srcX = regions[partFrame] & 0xff;
                srcY = regions[partFrame + 1] & 0xff;
                width = regions[partFrame + 2] & 0xff;
                height = regions[partFrame + 3] & 0xff;
            }
            
            int originX = baseX + this.offsetX;
            int originY = baseY + this.offsetY;
            
            int destX;
            if ((this.transform & 1) != 0) {
                destX = originX - parts[dataIndex + 2];
                transformFlags ^= 1;
            } else {
                destX = originX + parts[dataIndex + 2];
            }
            
            int destY;
            if ((this.transform & 2) != 0) {
                destY = originY - parts[dataIndex + 1];
                transformFlags ^= 2;
            } else {
                destY = originY + parts[dataIndex + 1];
            }
            
            int clipWidth;
            int clipHeight;
            if ((transformFlags & 4) != 0) {
                // rotated parts swap their extents and shift the anchor accordingly
                if ((transformFlags & 1) == 0) {
                    destX -= height;
                }
                
                if ((transformFlags & 2) != 0) {
                    destY -= width;
                }
                
                clipWidth = height;
                clipHeight = width;
            } else {
                clipWidth = width;
                clipHeight = height;
            }
            
            switch (transformFlags) {
                case 4: {
                    destX += clipWidth;
                    break;
                }
                case 6: {
                    destX += clipWidth;
                }
                // falls through
                case 7: {
                    destY += clipHeight;
                    break;
                }
                default:
                    break;
            }
            
            if (this.usesSheet) {
                // With keepClip false, each part is clipped to clipRect or to its own bounds.
                if (keepClip) {
                    if (this.useClip) {
                        g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                    }
                } else if (this.useClip) {
                    g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                } else {
                    g.setClip(destX, destY, clipWidth, clipHeight);
                }
                
                // Drawn untinted, unlike in drawParts.
                sprites.draw(g, partFrame, destX, destY, transformFlags);
                continue;
            }
            
            if (!this.usesImage) {
                continue;
            }
            
            if (srcX + width > imageWidth) {
                width = imageWidth - srcX;
            }
            
            if (srcY + height > imageHeight) {
                height = imageHeight - srcY;
            }
            
            if (width <= 0 || height <= 0) {
                continue;
            }
            
            // The image path ignores keepClip.
            if (this.useClip) {
                g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            } else {
                g.setClip(destX, destY, clipWidth, clipHeight);
            }
            
            g.drawRegion(sourceImage, srcX, srcY, width, height, transformFlags, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
