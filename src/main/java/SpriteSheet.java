/*
 * Reads a sprite sheet resource made of palettes and packed pixel indices, and turns frames into
 * MIDP RGB images on demand for drawing. load reads the flags word, then the header with its
 * palettes and index data, then the per-frame sizes and the per-frame offsets into the index data,
 * and finally selects palette 0. prepareFrames must run before drawing. It sizes the images array
 * with one entry per palette and frame, and either builds every frame of one palette at once or
 * sets up a ring of cache slots. drawFrame reuses a built image when its tint matches; otherwise
 * it decodes the frame into pixelBuffer and creates a new image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	/**
	 * Bit 0x400 selects fixed-size frames stored one byte per pixel, 0x80000 means per-frame sizes
	 * follow the header, and 0x200000 makes frame lengths two bytes instead of one.
	 */
	int flags, dataSize;
	/**
	 * Packed pixel data for all frames, located through frameOffsets.
	 */
	byte[] indices;
	byte[] frameSizes;
	/**
	 * shiftBits is the number of low bits in each packed byte that hold the palette index; the
	 * bits above them hold a run length.
	 */
	int shiftBits, indexMask;
	Image[] images;
	int[][] palettes;
	int[][][] paletteCache;
	int[] pixelCache[];
	int currentPalette = -1, frameWidth, frameHeight, frameCount;
	boolean useCache = false;
	int fixedWidth, fixedHeight;
	/**
	 * Tint level that each entry of images was built with, at the same index.
	 */
	int[] imageTintLevels;
	int[] pixelBuffer;
	int[] frameOffsets;
	int cacheSize, lruIndex;
	/**
	 * Each entry packs an image index in its high 16 bits and a use counter in bits 8 to 15; -1
	 * marks an empty slot.
	 */
	int[] lruSlots;
	int[] tintGradient;

	/**
	 * Shared by every sheet for frames of up to 2048 pixels, so its contents last only until the
	 * next decode.
	 */
	static int[] sharedBuffer = new int[2048];
    public SpriteSheet() {
	}

	/**
	 * Read errors are caught, which can leave the sheet partly filled.
	 */
	public final void load(String resourcePath) {
		try {
			DataInputStream dataInputStream = new DataInputStream(SpriteSheet.class
					.getResourceAsStream(resourcePath));
			readStream(dataInputStream);
			dataInputStream.close();
		} catch (Exception exception) {
		}
	}

	private void readStream(DataInputStream dataInputStream) {
		try {
			flags = dataInputStream.readInt();
			readHeader(dataInputStream);
			
			if ((flags & 0x80000) != 0) {
				frameCount = dataInputStream.readUnsignedShort();
				frameSizes = new byte[frameCount * 2];
				dataInputStream.readFully(frameSizes);
			}
			
			frameOffsets = new int[frameCount];
			int currentOffset = 0;
			
			for (int i = 0; i < frameCount; i++) {
				frameOffsets[i] = currentOffset;
				
				// Each frame's length is added to get the next start, so lengths 10 and 20 give
				// starts 0, 10 and 30. Fixed-size frames take 256 bytes each; otherwise each
				// length is one unsigned byte, or a signed short under flag 0x200000.
				if ((flags & 0x400) != 0) {
					currentOffset += 256;
				} else if (0 == (flags & 0x200000)) {
					currentOffset += dataInputStream.read();
				} else {
					currentOffset += dataInputStream.readShort();
				}
			}
			
			selectPalette(0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		System.gc();
	}

	private void readHeader(DataInputStream dataInputStream) {
		try {
			if ((flags & 0x400) != 0) {
				fixedWidth = dataInputStream.read() & 0xFF;
				fixedHeight = dataInputStream.read() & 0xFF;
				frameCount = dataInputStream.readShort() & 0xFFFF;
			} else {
				shiftBits = dataInputStream.read() & 0xFF;
				// - binds before >>, so shiftBits 5 gives 255 >> 3, a mask of 31.
				indexMask = 255 >> 8 - shiftBits;
			}
			dataSize = dataInputStream.readInt();
		

			palettes = new int[dataInputStream.read() & 0xff][];
			int paletteColors = dataInputStream.read() & 0xFF;
			
			for (int paletteIdx = 0; paletteIdx < palettes.length; paletteIdx++) {
				palettes[paletteIdx] = new int[paletteColors];
				
				for (int colorIdx = 0; colorIdx < paletteColors; colorIdx++) {
					// expand a 4-bit-per-channel ARGB value to 8 bits per channel
					int colorData = dataInputStream.readUnsignedShort();
					// Multiplying a nibble by 0x11 repeats it, so 0xF80A becomes 0xFF8800AA.
					int alpha = ((colorData & 0xf000) >>> 12) * 285212672 & ~0xffffff;
					int red = ((colorData & 0xf00) >>> 8) * 1114112 & 0xff0000;
					int green = ((colorData & 0xf0) >>> 4) * 4352 & 0xff00;
					int blue = (colorData & 0xf) * 17;
					
					palettes[paletteIdx][colorIdx] = alpha | red | green | blue;
					
					// Opaque 0xFFFF00FF is stored with zero alpha, as 0x00FF00FF.
					if (palettes[paletteIdx][colorIdx] == -65281) {
						palettes[paletteIdx][colorIdx] = 16711935;
					}
				}
			}
			
			paletteCache = new int[palettes.length][][];

			indices = new byte[dataSize];
			dataInputStream.readFully(indices);
		} catch (Exception ex) {
		}

		System.gc();
	}

	private boolean selectPalette(int paletteIndex) {
		// Returns true only when the palette changes; an index past the end is ignored.
		if (currentPalette != paletteIndex && paletteIndex < palettes.length) {
			currentPalette = paletteIndex;

			if (paletteCache[paletteIndex] == null) {
				paletteCache[paletteIndex] = new int[palettes[paletteIndex].length][];

				for (int colorIdx = 0; colorIdx < paletteCache[paletteIndex].length; colorIdx++) {
					paletteCache[paletteIndex][colorIdx] = new int[(255 >> this.shiftBits) + 1];

					for (int i = 0; i <= 255 >> this.shiftBits; i++) {
						paletteCache[paletteIndex][colorIdx][i] = palettes[paletteIndex][colorIdx];
					}
				}
			}

			return true;
		}

		return false;
	}

	public final void prepareFrames(int paletteIdx, int cacheSlots) {
		if (images == null) {
			// Images are indexed by frame + palette * frameCount, so with 10 frames, palette 2
			// frame 4 is entry 24.
			images = new Image[palettes.length * frameCount];
			if (useCache) {
				pixelCache = new int[palettes.length * frameCount][];
			}
		}

		if (imageTintLevels == null) {
			imageTintLevels = new int[palettes.length * frameCount];
		}
		
		// Resetting first makes selectPalette switch even when paletteIdx is already current.
		currentPalette = -1;
		selectPalette(paletteIdx);
		
		if (cacheSlots == 0) {
			for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
				loadFrameSize(frameIdx);
				if (frameWidth > 0 && frameHeight > 0) {
					decodeFrame(frameIdx, frameWidth * frameHeight);
					int imgIndex = frameIdx + paletteIdx * frameCount;
					
					for (int px = 0; px < pixelBuffer.length; px++) {
						// Pixels whose RGB is 0xFF00FF become 0, fully transparent, whatever their
						// alpha.
						if ((pixelBuffer[px] & 0xFFFFFF) == 0xFF00FF) {
							pixelBuffer[px] = 0;
						}
					}
					
					images[imgIndex] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
					
					if (useCache) {
						pixelCache[imgIndex] = new int[pixelBuffer.length];
						System.arraycopy(pixelBuffer, 0, pixelCache[imgIndex], 0, pixelBuffer.length);
					}
				}
			}
		} else {
			// The slots are filled later, one at a time, by drawFrame.
			cacheSize = cacheSlots;
			lruSlots = new int[cacheSlots];
			// -1 marks a slot that holds no image yet.
			for (int slot = 0; slot < cacheSlots; slot++) {
				lruSlots[slot] = -1;
			}
		}
	}

	private void clearImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++)
				images[i] = null;
			images = null;
		}
		lruSlots = null;
	}

	public final void release() {
		indices = null;
		frameOffsets = null;
		palettes = null;
		currentPalette = -1;
		imageTintLevels = null;
		paletteCache = null;
		clearImages();
		frameSizes = null;
	}

	private void loadFrameSize(int frameIdx) {
		if ((flags & 0x400) != 0) {
			frameWidth = fixedWidth;
			frameHeight = fixedHeight;
			return;
		}
		int sizeOffset = frameIdx * 2;
		frameWidth = frameSizes[sizeOffset] & 0xff;
		frameHeight = frameSizes[sizeOffset + 1] & 0xff;
	}

	public final int getFrameWidth(int frameIdx) {
		return frameSizes[frameIdx * 2] & 0xff;
	}

	public final int getFrameHeight(int frameIdx) {
		return frameSizes[frameIdx * 2 + 1] & 0xff;
	}

	private void decodeFrame(int frameIdx, int pixelCount) {
		decodeFrameWithTint(frameIdx, pixelCount, 0);
	}
	
	private void decodeFrameWithTint(int frameIdx, int pixelCount, int tintLevel) {
		int dstPos = 0;
		
		// A frame of more than 2048 pixels gets its own array.
		if (pixelCount > 2048) {
			pixelBuffer = new int[pixelCount];
		} else {
			pixelBuffer = sharedBuffer;
		}
		
		int[] palette = palettes[currentPalette];
		int srcPos = frameOffsets[frameIdx];
		
		while (dstPos < pixelCount) {
			// Fixed-size frames hold one palette index per pixel, with no runs.
			if ((flags & 0x400) != 0) {
				pixelBuffer[dstPos++] = palette[indices[srcPos++] & 0xff];
				continue;
			}
			
			// the high bits of each byte hold a run length, the low bits a palette index
			int rleCount;
			// With shiftBits 5, byte 0xA3 gives run 5 and index 3, and color 3 is written six
			// times because rleCount is incremented before the loop; a run of 0 writes one pixel.
			if ((rleCount = (indices[srcPos] & 0xFF) >> shiftBits) == 0) {
				if (tintLevel != 0) {
					int color = palette[indices[srcPos++] & indexMask];
					int[] tintOffset = { 0, 0x19000000, 0x32000000, 0x4C000000, 
						0x65000000, 0x7F000000, -0x68000000, -0x4F000000 };
					// The offset adds to the alpha byte and the sum wraps in the int, so alpha
					// 0xFF plus level 1's 0x19 gives 0x18. Pixels equal to 0 stay as they are, and
					// tintLevel must be 0 to 7.
					if (color != 0) color += tintOffset[tintLevel];
					pixelBuffer[dstPos++] = color;
				} else if (tintGradient != null) {
					int color = palette[indices[srcPos++] & indexMask];
					// Opaque white pixels take their value from tintGradient.
					pixelBuffer[dstPos] = color == -1 ? tintGradient[dstPos] : color;
					dstPos++;
				} else {
					pixelBuffer[dstPos++] = palette[indices[srcPos++] & indexMask];
				}
			} else {
				int color = palette[indices[srcPos++] & indexMask];
				
				if (tintLevel != 0) {
					int[] tintOffset = { 0, 0x19000000, 0x32000000, 0x4C000000, 
						0x65000000, 0x7F000000, -0x68000000, -0x4F000000 };
					if (color != 0) color += tintOffset[tintLevel];
				}
				
				rleCount++;
				for (int repeat = 0; repeat < rleCount; repeat++) {
					if (tintGradient != null) {
						pixelBuffer[dstPos] = color == -1 ? tintGradient[dstPos] : color;
						dstPos++;
					} else {
						pixelBuffer[dstPos++] = color;
					}
				}
			}
		}
	}

	public final void setTint(int tintStart, int tintStep, int tintMax) {
		tintGradient = new int[14 * 14];
		// Each row gets one value: tintStart minus tintStep times the row's distance. With tintMax
		// 1 the center is 7, so row 3 has distance 3 and row 10 has 14 - 10 = 4.
		int center = tintMax * 14 >> 1;
		
		for (int y = 0; y < 14; y++) {
			for (int x = 0; x < 14; x++) {
				int distance = y > center ? 14 - y : y;
				tintGradient[y * 14 + x] = tintStart - distance * tintStep;
			}
		}
	}

	public final void draw(Graphics g, int frame, int x, int y, int flip) {
		drawFrame(g, frame, x, y, flip, 0);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int flip, int tintLevel) {
		// Nothing is drawn before a palette is selected, or for a frame past the end.
		if (frame >= frameCount || currentPalette < 0) {
			return;
		}
		
		loadFrameSize(frame);
		
		if (frameWidth <= 0 || frameHeight <= 0) {
			return;
		}
		
		int flatIndex = frame + frameCount * currentPalette;
		
		// A built image is reused only when it was made with the same tint level.
		if (images[flatIndex] != null && this.imageTintLevels[flatIndex] == tintLevel) {
			g.drawRegion(images[flatIndex], 0, 0, frameWidth, frameHeight, flip, x, y, Graphics.TOP | Graphics.LEFT);
			pixelBuffer = null;
			return;
		}
		
		if (lruSlots != null) {
			// each slot holds the image index in the high 16 bits and a use counter above the low byte
			if (lruSlots[lruIndex] >= 0) {
				images[lruSlots[lruIndex] >> 16] = null;
			}

			// A new slot starts with its counter at 1.
			lruSlots[lruIndex] = flatIndex << 16;
			lruSlots[lruIndex] += 256;
			
			lruIndex = (lruIndex + 1) % cacheSize;
			// flatIndex % frameCount gives back the frame number.
			decodeFrameWithTint(flatIndex % frameCount, frameWidth * frameHeight, tintLevel);
			imageTintLevels[flatIndex] = tintLevel;

			try {
				images[flatIndex] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
			} catch (Exception ex) {
			}

			if (useCache) {
				// Copied, as in prepareFrames: pixelBuffer may be the shared buffer.
				pixelCache[flatIndex] = new int[pixelBuffer.length];
				System.arraycopy(pixelBuffer, 0, pixelCache[flatIndex], 0, pixelBuffer.length);
			}
			
		} else if (this.imageTintLevels[flatIndex] != tintLevel) {
			decodeFrameWithTint(flatIndex % frameCount, frameWidth * frameHeight, tintLevel);
			this.imageTintLevels[flatIndex] = tintLevel;
			
			try {
				images[flatIndex] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
			} catch (Exception ex) {
			}
		} else {
			touchCache(flatIndex);
		}
		
		
		g.drawRegion(images[flatIndex], 0, 0, frameWidth, frameHeight, flip, x, y, Graphics.TOP | Graphics.LEFT);
		// Dropping the reference lets a frame's own large buffer be collected.
		pixelBuffer = null;
	}

	private void touchCache(int imageIndex) {
		for (int slotIdx = 0; slotIdx < cacheSize; slotIdx++) {
			if (lruSlots != null && lruSlots[slotIdx] >> 16 == imageIndex) {
				// At counter 0xFF the counter goes back to 1: the slot keeps its index and its low
				// 16 bits become 0x0101. Otherwise the counter rises by one.
				if (65280 == (lruSlots[slotIdx] & 0xFF00)) {
					lruSlots[slotIdx] = (lruSlots[slotIdx] & -65536) + 257;
					return;
				}

				lruSlots[slotIdx] += 256;
				return;
			}
		}
	}
}
