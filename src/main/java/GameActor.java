/*
 * Keeps a game's on-screen actors in three static linked lists (layers), each sorted by ascending
 * priority, and updates or draws every actor by its typeId. drawAll walks the lists in layer
 * order. With a null Graphics it advances the timed animations, reading step counts and durations
 * from AnimationData.cache; with a Graphics it switches on typeId to draw labels, item sprites,
 * text, numbers, tiles or one of the custom shapes in drawByType. Persistent actors are handled
 * only on the persistent pass, and there they are redrawn only when redrawNeeded or
 * GameCanvas.fullRedraw is set. Moving an actor between layers or priorities goes through
 * setLayerPriority, which removes and reinserts it. The static palette tables are filled lazily by
 * initPalette from resource 21, and drawCue reads them.
 */
import javax.microedition.lcdui.Graphics;

final class GameActor implements GameConstants {
   /**
    * Link to the following actor in the same layer list. It is null at the tail, and
    * removeFromLayer clears it when the actor leaves a list.
    */
   private GameActor next;
   /**
    * Sort key within a layer; lower values come first and so are drawn first. drawBallShadows also
    * picks out priorities 1 and 2 in layer 0.
    */
   private int priority;
   /**
    * Index into layers, 0 to 2. removeFromLayer searches only this layer's list, so it must not
    * change while the actor is listed; setLayerPriority takes care of that.
    */
   private int layer;
   AnimationData spriteData;
   int typeId;
   int posX = 0;
   int posY = 0;
   /**
    * Ticks spent on the current step. advanceFrame moves on once this reaches frameDuration.
    */
   byte frameTimer;
   int frameIndex;
   /**
    * Frame to switch to on the next advanceFrame; -1 means none is pending.
    */
   int pendingFrame = -1;
   /**
    * Current step within the frame's sequence in AnimationData.cache. For type 27 drawAll sets it
    * from the power meter, and type 89 passes it to drawStatusBar.
    */
   short sequenceIndex;
   byte frameDuration = 1;
   /**
    * At the end of a sequence, true wraps back to step 0 and false holds the last step.
    */
   boolean looping = true;
   /**
    * Marks an actor drawn only on the persistent pass of drawAll.
    */
   boolean persistent;
   boolean redrawNeeded;
   /**
    * Ten slots, each filled by initPalette with a ten-int array; paletteAlt takes the odd-numbered
    * resource values and palette the even ones.
    */
   static int[][] paletteAlt = new int[10][];
   static int[][] palette = new int[10][];
   static int alphaMask = 255;
   /**
    * Heads of the three layer lists. drawAll walks index 0 first, so later layers paint over
    * earlier ones.
    */
   static GameActor[] layers = new GameActor[3];
   int variant = 1;
   /**
    * Offset of the actor's image within its group, left at -1 until an image index is assigned.
    */
   int sheetIndex = -1;
   int slot = -1;
   /**
    * Frame, number or text offset, depending on typeId: drawNumber prints it, and the text cases
    * add it to the text index.
    */
   int imageFrame = 0;
   int textId = 1;
   int altFrame = -1;
   int skillIndex = 0;
   int overlayIndex = -1;
   boolean selected = false;
   boolean reversed = false;
   boolean active = false;
   boolean highlighted = false;
   boolean cleared = false;

   GameActor() {
   }

   /**
    * Only sheetIndex is set, so spriteData stays null. resetFrame copes with that by using
    * duration 0, but advanceFrame, isLastFrame and the default draw case read spriteData directly,
    * so such actors need a typeId whose cases skip them.
    */
   GameActor(int imageIndex, int reserved) {
      this.assignImageIndex(imageIndex, reserved);
   }

   /**
    * Loads animation data, so typeId ends up equal to the loaded animationId and any earlier value
    * is lost.
    */
   GameActor(int resourceId, int imageIndex, int reserved, int unused) {
      this.assignSprite(resourceId, imageIndex, reserved);
   }

   /**
    * The value -99 leaves type, sequence, frame and nextFrame unchanged, while x and y are always
    * overwritten. For example, configure(-99, 10, 20, -99, 3, -99, -1, -1, true) moves the actor
    * to (10, 20) and sets frame 3 while keeping type, step, priority and layer.
    */
   final void configure(int type, int x, int y, int sequence, int frame, int nextFrame, int newPriority, int newLayer, boolean keep) {
      if(type != -99) {
         this.typeId = (short)type;
      }

      this.posX = x;
      this.posY = y;
      if(sequence != -99) {
         this.sequenceIndex = (short)sequence;
      }

      if(frame != -99) {
         this.frameIndex = frame;
      }

      if(nextFrame != -99) {
         this.pendingFrame = nextFrame;
      }

      // If the actor is listed, the reinsertion here decides redrawNeeded from the persistent
      // value held before the next line updates it.
      this.setLayerPriority(newPriority, newLayer);
      this.persistent = keep;
   }

   /**
    * Same as configure without touching the animation fields; -99 keeps the type, and negative
    * priority or layer keeps the current value.
    */
   final void configureSimple(int type, int x, int y, int newPriority, int newLayer, boolean keep) {
      if(type != -99) {
         this.typeId = (short)type;
      }

      this.posX = x;
      this.posY = y;
      this.setLayerPriority(newPriority, newLayer);
      this.persistent = keep;
   }

   private void assignSprite(int resourceId, int imageIndex, int reserved) {
      if(resourceId != -1) {
         // The resource is requested only for a real id, yet getResourceBytes below is called with
         // resourceId in either case.
         GameCanvas.loadResource(resourceId);
      }

      GameCanvas.loadResources(-1);
      // Parses the resource bytes into AnimationData; advanceFrame and the default draw case then
      // index AnimationData.cache by its animationId.
      this.spriteData = AnimationData.load(GameCanvas.getResourceBytes(resourceId));
      this.typeId = this.spriteData.animationId;
      if(imageIndex != -1) {
         // Image indices are numbered first through labels, then itemSprites, then the following
         // group, and sheetIndex holds the offset within its group. With 10 labels and 4 item
         // sprites, index 12 gives 2 and index 15 gives 1. The group itself is not stored, so typeId
         // decides which array is drawn from later.
         if(imageIndex >= GameCanvas.itemSprites.length + GameCanvas.labels.length) {
            this.sheetIndex = imageIndex - GameCanvas.itemSprites.length - GameCanvas.labels.length;
            return;
         }

         if(imageIndex >= GameCanvas.labels.length) {
            this.sheetIndex = imageIndex - GameCanvas.labels.length;
            return;
         }

         this.sheetIndex = imageIndex;
      }

   }

   /**
    * Applies the same group offset rules as assignSprite without loading any sprite data.
    */
   private void assignImageIndex(int imageIndex, int reserved) {
      if(imageIndex != -1) {
         if(imageIndex >= GameCanvas.itemSprites.length + GameCanvas.labels.length) {
            this.sheetIndex = imageIndex - GameCanvas.itemSprites.length - GameCanvas.labels.length;
            return;
         }

         if(imageIndex >= GameCanvas.labels.length) {
            this.sheetIndex = imageIndex - GameCanvas.labels.length;
            return;
         }

         this.sheetIndex = imageIndex;
      }

   }

   static void collectGarbage() {
      System.gc();
   }

   /**
    * Draws to GameCanvas.backBufferGraphics, not to a Graphics held by the caller, and runs update
    * on every call, so a sprite drawn twice in one pass advances twice.
    */
   static void drawAnimation(AnimatedSprite sprite, int x, int y, boolean keepClip) {
      sprite.setPosition(x, y);
      sprite.update();
      sprite.drawTransformed(GameCanvas.backBufferGraphics, keepClip);
   }

   /**
    * Draws the glyph tiles of textGlyphs[textIndex] using fontSheet frame widths. The anchor bit 1
    * (Graphics.HCENTER) centres each line on x, and either low bit shifts y up by half a line. A
    * new line starts every charsPerLine glyphs and lies two line heights below the previous one.
    */
   private static void drawText(Graphics g, int textIndex, int x, int y, int charsPerLine, int anchor) {
      int clipLeft = g.getClipX();
      int clipTop = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int lineHeight = GameCanvas.fontSheet.getFrameHeight(0);
      int tileCount = GameCanvas.textGlyphs[textIndex].length;
      int tileX = 0;
      if((anchor & 3) != 0) {
         y -= lineHeight >> 1;
      }

      // Zero or negative means no wrapping: with 1024 glyphs per line, any shorter text stays on
      // one line.
      if(charsPerLine <= 0) {
         charsPerLine = 1024;
      }

      for(int i = 0; i < tileCount; ++i) {
         // at the start of each line measure it for centring
         if(i % charsPerLine == 0) {
            int rowW = 0;

            // The measured width counts one extra pixel per glyph. With five glyphs of width 6 it
            // is 35, so a centred line starts at x - 17.
            for(int j = i; j < Math.min(tileCount, i + charsPerLine); ++j) {
               rowW += GameCanvas.fontSheet.getFrameWidth(GameCanvas.textGlyphs[textIndex][j]);
               ++rowW;
            }

            if((anchor & 1) != 0) {
               tileX = x - (rowW >> 1);
            } else {
               tileX = x;
            }
         }

         short tile = GameCanvas.textGlyphs[textIndex][i];
         int tileWidth = GameCanvas.fontSheet.getFrameWidth(tile);
         // Glyphs entirely outside the current clip are skipped, but their width still advances
         // tileX so the following glyphs keep their places.
         if(overlaps(clipLeft, clipTop, clipW, clipH, tileX, y, tileWidth, lineHeight)) {
            GameCanvas.fontSheet.draw(g, tile, tileX, y, 0);
         }

         tileX += tileWidth;
         if(charsPerLine != 0 && (i + 1) % charsPerLine == 0) {
            y += lineHeight << 1;
         }
      }

   }

   /**
    * Bounds are inclusive, so rectangles that only touch count as overlapping. With a clip from x
    * 0 to 240, a tile at x 240 is still drawn.
    */
   private static boolean overlaps(int clipLeft, int clipTop, int clipW, int clipH, int x, int y, int w, int h) {
      if(y + h >= clipTop && y <= clipTop + clipH && x + w >= clipLeft && x <= clipLeft + clipW) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Called once per update tick. A pending frame takes priority and restarts at step 0 without
    * waiting for the timer. Otherwise the step advances once the timer reaches frameDuration, and
    * the step count is the first byte of extraData[frameIndex]. For example, with a count of 3 the
    * step goes 0, 1, 2, then back to 0 when looping, or stays at 2 when not.
    */
   private void advanceFrame() {
      ++this.frameTimer;
      if(this.pendingFrame != -1) {
         this.frameIndex = this.pendingFrame;
         this.sequenceIndex = 0;
         this.frameTimer = 0;
         this.pendingFrame = -1;
      } else if(this.frameTimer >= this.frameDuration) {
         this.frameTimer = 0;
         ++this.sequenceIndex;
         if(this.sequenceIndex >= (AnimationData.cache[this.spriteData.animationId].extraData[this.frameIndex][0] & 255)) {
            if(this.looping) {
               this.sequenceIndex = 0;
            } else {
               --this.sequenceIndex;
            }
         }
      }

      // Each step's entry in extraData selects a pair in frameData, and the low seven bits of the
      // pair's first value are the duration in ticks. A duration of 0 lets the step advance on
      // every tick.
      this.frameDuration = (byte)(AnimationData.cache[this.spriteData.animationId].frameData[(AnimationData.cache[this.spriteData.animationId].extraData[this.frameIndex][1 + this.sequenceIndex] & 255) << 1] & 127);
   }

   /**
    * Setting the timer equal to the duration means the first advanceFrame afterwards already meets
    * the threshold and moves straight to step 1.
    */
   private void resetFrame() {
      this.sequenceIndex = 0;
      this.frameDuration = this.spriteData != null?(byte)(AnimationData.cache[this.spriteData.animationId].frameData[(AnimationData.cache[this.spriteData.animationId].extraData[this.frameIndex][1 + this.sequenceIndex] & 255) << 1] & 127):0;
      this.frameTimer = this.frameDuration;
   }

   /**
    * Clears any pending frame and restores looping, so an earlier non-looping setting does not
    * carry over.
    */
   final void setFrame(int frame) {
      this.frameIndex = frame;
      this.pendingFrame = -1;
      this.resetFrame();
      this.looping = true;
   }

   /**
    * The casts to short wrap coordinates outside the range -32768 to 32767.
    */
   final void setPosition(int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
   }

   final void startImageSequence() {
      // Reads from labels whichever group sheetIndex was mapped from.
      GameCanvas.labels[this.sheetIndex].setSequence(this.imageFrame);
   }

   /**
    * Searches only the list of the current layer.
    */
   final boolean isListed() {
      return isInLayer(this, this.layer);
   }

   final void addToList() {
      insertIntoLayer(this, this.layer);
   }

   final void removeFromList() {
      removeFromLayer(this);
   }

   /**
    * A listed actor is taken out, rekeyed and reinserted so its list stays sorted. An unlisted
    * actor just takes the new values and remains unlisted. A negative priority or layer keeps the
    * current value.
    */
   final void setLayerPriority(int newPriority, int newLayer) {
      boolean wasListed;
      if(wasListed = this.isListed()) {
         this.removeFromList();
      }

      if(newPriority >= 0) {
         this.priority = newPriority;
      }

      if(newLayer >= 0) {
         this.layer = newLayer;
      }

      if(wasListed) {
         this.addToList();
      }

   }

   /**
    * Compares the step with the sequence count minus one. For a frame whose count is 0 this means
    * comparing with -1, which a non-negative step never equals.
    */
   final boolean isLastFrame() {
      return this.sequenceIndex == (AnimationData.cache[this.spriteData.animationId].extraData[this.frameIndex][0] & 255) - 1;
   }

   /**
    * spriteIds maps the index to a tile group, whose tiles are tileGroupData entries starting at
    * tileGroupStarts and counted by tileGroupSizes. It is reached with overlayIndex, which starts
    * at -1, so the types that use it must have overlayIndex set.
    */
   private void drawTiles(Graphics g, int spriteIndex) {
      byte count = GameCanvas.tileGroupSizes[GameCanvas.spriteIds[spriteIndex]];
      short offset = GameCanvas.tileGroupStarts[GameCanvas.spriteIds[spriteIndex]];

      // tiles laid out in rows of 17
      for(int k = 0; k < count; ++k) {
         // Cells are 13 by 15 pixels, so tile 18 lands in column 1, row 1, at (posX + 13, posY +
         // 15).
         GameCanvas.tileIndexSheet.draw(g, GameCanvas.tileGroupData[offset + k], this.posX + 13 * (k % 17), this.posY + 15 * (k / 17), 0);
      }

   }

   /**
    * Setting redrawNeeded makes a persistent ring redraw on the next persistent pass too, which
    * keeps the pulse moving. The first clip is replaced before anything is drawn, and the 14-pixel
    * circle surrounds the 13-pixel box at (x, y).
    */
   private void drawSelectionRing(int x, int y, Graphics g) {
      g.setClip(x, y, 13, 13);
      this.redrawNeeded = true;
      // framesDrawn&15 gives 16 brightness steps, from 255 down to 15; a value of 4 gives 191.
      int color = GameCanvas.scaleBrightness(16711680, 255 - (GameCanvas.framesDrawn & 15) * 16);
      g.setClip(0, 0, 240, 320);
      g.setColor(color);
      g.drawArc(x - 1, y - 1, 14, 14, 0, 360);
   }

   /**
    * level is the filled height in pixels, from 0 to 232. The clip shows only the bottom level
    * rows of gaugeImage, so level 116 clips from posY + 116 with height 116.
    */
   private void drawGauge(int level, Graphics g) {
      int top = 232 - level;
      g.setClip(this.posX, this.posY + top, 9, 232 - top);
      g.drawImage(GameCanvas.gaugeImage, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws a three-segment stick from (x, y) away along angle + 128, using lookupCos and lookupSin
    * scaled by 16384. The segment ends lie 7, 84 and 104 pixels out, and y is subtracted because
    * screen y grows downward. The sector of the angle picks pixel offsets for the parallel lines:
    * thick sectors add two side lines per segment, and the edge offsets place the two black
    * outline lines on either side.
    */
   private static void drawCue(int angle, int x, int y, Graphics g) {
      int mainDx = 0;
      int mainDy = 0;
      int sideDx = 0;
      int sideDy = 0;
      int edgeDx = 0;
      int edgeDy = 0;
      int side2Dx = 0;
      int side2Dy = 0;
      int edge2Dx = 0;
      int edge2Dy = 0;
      int thick = 0;
      // line offsets depend on which sector the angle falls in
      if(angle >= 10 && angle <= 245) {
         if(angle < 52) {
            thick = 1;
            mainDx = 1;
            mainDy = 1;
            sideDx = 1;
            edgeDx = 1;
            edgeDy = 2;
            side2Dx = 2;
            edge2Dx = -1;
            edge2Dy = -1;
         } else if(angle < 74) {
            mainDx = 1;
            edgeDx = 2;
            edge2Dx = -1;
         } else if(angle < 117) {
            thick = 1;
            mainDx = 1;
            mainDy = -1;
            sideDy = -1;
            edgeDx = 1;
            edgeDy = -2;
            side2Dy = -1;
            edge2Dx = -1;
            edge2Dy = 1;
         } else if(angle < 138) {
            mainDy = -1;
            edgeDy = -2;
            edge2Dy = 1;
         } else if(angle < 181) {
            thick = 1;
            mainDx = -1;
            mainDy = -1;
            sideDx = -1;
            edgeDx = -2;
            edgeDy = -2;
            side2Dx = -1;
            edge2Dx = 1;
            edge2Dy = 1;
         } else if(angle < 202) {
            mainDx = -1;
            edgeDx = -2;
            edge2Dx = 1;
         } else {
            thick = 1;
            mainDx = -1;
            mainDy = 1;
            sideDy = 1;
            edgeDx = -2;
            edgeDy = 2;
            side2Dx = -2;
            edge2Dx = 1;
            edge2Dy = -1;
         }
      } else {
         mainDy = 1;
         edgeDy = 2;
         edge2Dy = -1;
      }

      // With cos at 16384 for the rotated angle, the inner point is x + 7, the middle x + 84 and
      // the tip x + 104.
      int rotated = angle + 128;
      int innerX = x + (GameCanvas.lookupCos(rotated) * 7 >> 14);
      int innerY = y - (GameCanvas.lookupSin(rotated) * 7 >> 14);
      int midX = x + (GameCanvas.lookupCos(rotated) * 84 >> 14);
      int midY = y - (GameCanvas.lookupSin(rotated) * 84 >> 14);
      int tipX = x + (GameCanvas.lookupCos(rotated) * 104 >> 14);
      int tipY = y - (GameCanvas.lookupSin(rotated) * 104 >> 14);
      g.setClip(0, 0, 240, 320);
      g.setColor(15264453);
      g.drawLine(x + mainDx, y + mainDy, innerX + mainDx, innerY + mainDy);
      if(thick != 0) {
         g.drawLine(x + sideDx, y + sideDy, innerX + sideDx, innerY + sideDy);
         g.drawLine(x + side2Dx, y + side2Dy, innerX + side2Dx, innerY + side2Dy);
      }

      g.drawLine(x, y, innerX, innerY);
      // The middle segment takes its colour from the palette of the current player, so
      // initPalette must already have run for that index.
      g.setColor(palette[GameCanvas.playerPalettes[GameCanvas.activePlayer]][3]);
      g.drawLine(innerX + mainDx, innerY + mainDy, midX + mainDx, midY + mainDy);
      if(thick != 0) {
         g.drawLine(innerX + sideDx, innerY + sideDy, midX + sideDx, midY + sideDy);
         g.drawLine(innerX + side2Dx, innerY + side2Dy, midX + side2Dx, midY + side2Dy);
      }

      g.drawLine(innerX, innerY, midX, midY);
      g.setColor(3026216);
      g.drawLine(midX + mainDx, midY + mainDy, tipX + mainDx, tipY + mainDy);
      if(thick != 0) {
         g.drawLine(midX + sideDx, midY + sideDy, tipX + sideDx, tipY + sideDy);
         g.drawLine(midX + side2Dx, midY + side2Dy, tipX + side2Dx, tipY + side2Dy);
      }

      g.drawLine(midX, midY, tipX, tipY);
      // The two black lines span the whole stick from (x, y) to the tip, outlining all three
      // segments.
      g.setColor(0);
      g.drawLine(x + edgeDx, y + edgeDy, tipX + edgeDx, tipY + edgeDy);
      g.drawLine(x + edge2Dx, y + edge2Dy, tipX + edge2Dx, tipY + edge2Dy);
   }

   private static void drawMarker(Graphics g, int x, int y) {
      GameCanvas.labels[3].drawParts(g, x, y, 1, 0);
   }

   /**
    * Draws a framed black 148 by 157 box with a centre image, a marker and a knob. The fill
    * rectangle is larger than its clip, so the clip trims it to the 144 by 153 interior inside the
    * border.
    */
   private static void drawPanel(int x, int y, Graphics g) {
      g.setClip(x, y, 148, 157);
      g.setColor(7902195);
      g.drawRect(x + 1, y + 1, 145, 154);
      g.setColor(16775679);
      g.drawRect(x, y, 147, 156);
      g.setColor(0);
      g.setClip(x + 2, y + 2, 144, 153);
      g.fillRect(x + 2, y + 2, 147, 156);
      GameCanvas.labels[3].drawParts(g, 74 + x, 78 + y, 0, 0);
      drawMarker(g, 74 + x, 78 + y);
      // spinOffset is fixed point with 14 fraction bits, so 49152 moves the knob 3 pixels right.
      int offsetX = GameCanvas.spinOffset[0] >> 14;
      int offsetY = GameCanvas.spinOffset[1] >> 14;
      // The knob's frame is 5, or 6 while showGuide is set, and it is offset from the panel centre
      // (74, 78) by spinOffset in whole pixels.
      int pressed = GameCanvas.showGuide?1:0;
      GameCanvas.labels[3].drawParts(g, 74 + x + offsetX, 78 + y + offsetY, 5 + pressed, 0);
   }

   /**
    * Does nothing unless alwaysOn is set. Otherwise it saves ball snapshots and applies the shot
    * to the cue ball's snapshot before drawGuideLines simulates from it, and frameIndex is reset
    * to 1 on each call.
    */
   private void drawAimGuide(Graphics g) {
      if(GameCanvas.alwaysOn) {
         Ball.saveSnapshots();
         GameCanvas.applyShot(GameCanvas.cueBall.snapshot, true);
         // drawGuideLines takes the looping flag as its guide switch.
         this.frameIndex = 1;
         drawGuideLines(g, this.looping);
      }
   }

   /**
    * The clip is placed at (x, y) while the frame is drawn at posX and posY; drawByType passes the
    * same pair for both.
    */
   private void drawIcon(Graphics g, int x, int y) {
      g.setClip(x, y, 23, 23);
      GameCanvas.labels[5].drawParts(g, this.posX, this.posY, 4, 0);
   }

   /**
    * size is 320, so the lines cover a 320 by 320 square that the clip trims to the 240 by 320
    * screen. The first loop fills the triangle above the diagonal from the top-left corner and the
    * second fills the part below it, leaving the screen filled with the colour.
    */
   private static void drawBackdrop(Graphics g, int color) {
      int size = Math.max(240, 320);
      g.setClip(0, 0, 240, 320);
      g.setColor(color);

      for(int line = 0; line <= size; ++line) {
         g.drawLine(0, line, line, 0);
      }

      for(int line = size; line >= 0; --line) {
         g.drawLine(size, line, line, size);
      }

   }

   /**
    * Draws the decimal digits of value as frames firstFrame + digit, spaced 15 pixels apart. For a
    * negative value the '-' sign maps to frame firstFrame - 3.
    */
   private static void drawNumber(Graphics g, AnimatedSprite digits, int x, int y, int value, int firstFrame) {
      String text;
      int length = (text = Integer.toString(value)).length();
      char[] chars = text.toCharArray();

      for(int pos = 0; pos < length; ++pos) {
         int digit = chars[pos] - 48;
         if(pos > 0) {
            // a preceding "1" is narrower, so pull the digit left
            int shift = 0;
            if(chars[pos - 1] - 48 == 1) {
               shift = 1;
            }

            // The shift applies only to the digit right after a "1" and does not add up. For 105,
            // "1" is at x, "0" at x + 14 and "5" at x + 30.
            digits.draw(g, x + pos * 15 - shift, y, firstFrame + digit);
         } else {
            digits.draw(g, x, y, firstFrame + digit);
         }
      }

   }

   /**
    * What value means depends on the type: an angle for 24 and a filled height for 27, while the
    * other cases ignore it. Type 89 uses sequenceIndex instead, and types not listed draw nothing.
    */
   private void drawByType(int value, Graphics g) {
      switch(this.typeId) {
      case -1:
         return;
      case 24:
         drawCue(value, this.posX, this.posY, g);
         return;
      case 27:
         this.drawGauge(value, g);
         return;
      case 41:
         this.drawIcon(g, this.posX, this.posY);
         return;
      case 43:
         drawPanel(this.posX, this.posY, g);
         return;
      case 61:
         this.drawSelectionRing(this.posX, this.posY, g);
         return;
      case 83:
         this.drawAimGuide(g);
         return;
      case 89:
         GameCanvas.drawStatusBar(g, this.sequenceIndex);
         break;
      case 92:
         drawBackdrop(g, 0);
         return;
      default:
         break;
      }
   }

   private static boolean isInLayer(GameActor actor, int layerIndex) {
      // A null actor is reported as not listed, so isListed and setLayerPriority can be used
      // before an actor is placed.
      if(actor == null) {
         return false;
      } else {
         GameActor current;
         for(current = layers[layerIndex]; current != null; current = current.next) {
            if(actor == current) {
               return true;
            }
         }

         return false;
      }
   }

   // keeps each layer list sorted by ascending priority
   private static void insertIntoLayer(GameActor actor, int layerIndex) {
      // An actor already in the list is left in place, so inserting twice has no effect. A new
      // actor goes before the first entry whose priority is at least its own, so it lands ahead of
      // equal priorities. For example, inserting priority 3 into [1, 3, 5] gives [1, new 3, old 3,
      // 5].
      if(actor == null) {
         return;
      }

      GameActor prev;
      for(prev = layers[layerIndex]; prev != null; prev = prev.next) {
         if(actor == prev) {
            return;
         }
      }

      // A persistent actor that was just inserted gets drawn on the next persistent pass even
      // without a full redraw.
      if(actor.persistent) {
         actor.redrawNeeded = true;
      }

      if(layers[layerIndex] == null) {
         actor.next = null;
         layers[layerIndex] = actor;
      } else {
         // The one-entry case gives the same order as the general walk below, either in front of
         // or after the head.
         if(layers[layerIndex].next == null) {
            if(actor.priority <= layers[layerIndex].priority) {
               actor.next = layers[layerIndex];
               layers[layerIndex] = actor;
               return;
            }

            layers[layerIndex].next = actor;
            actor.next = null;
            return;
         }

         if(actor.priority <= layers[layerIndex].priority) {
            actor.next = layers[layerIndex];
            layers[layerIndex] = actor;
            return;
         }

         prev = layers[layerIndex];

         GameActor current;
         for(current = layers[layerIndex].next; current != null; current = current.next) {
            if(actor.priority <= current.priority) {
               prev.next = actor;
               actor.next = current;
               return;
            }

            prev = current;
         }

         // current is null here, so the actor becomes the new tail.
         prev.next = actor;
         actor.next = current;
      }

   }

   /**
    * Searches the list given by actor.layer. If the actor is not found there, nothing changes.
    */
   private static void removeFromLayer(GameActor actor) {
      int layerIndex = actor.layer;
      GameActor current;
      if((current = layers[layerIndex]) == actor) {
         layers[layerIndex] = actor.next;
         actor.next = null;
      } else {
         while(current != null) {
            if(current.next == actor) {
               current.next = actor.next;
               actor.next = null;
               break;
            }

            current = current.next;
         }

      }
   }

   // with a null Graphics only animations are advanced; otherwise actors are drawn
   static void drawAll(Graphics g, boolean persistentPass) {
      // Shadows must be drawn before this loop, because the loop clears redrawNeeded and
      // drawBallShadows reads the same flag to decide whether a persistent actor is shown.
      drawBallShadows(g, persistentPass);

      // Each list runs from head to tail, so later entries and later layers paint over earlier
      // ones.
      for(int layerIndex = 0; layerIndex < layers.length; ++layerIndex) {
         for(GameActor actor = layers[layerIndex]; actor != null; actor = actor.next) {
            // On the persistent pass only persistent actors are handled, and when drawing, only
            // those with redrawNeeded or during fullRedraw, which clears the flag. On the other
            // pass only non-persistent actors are handled. In update mode every persistent actor
            // on the persistent pass is updated.
            boolean visible = true;
            if(persistentPass) {
               if(actor.persistent) {
                  if(g != null) {
                     if(!GameCanvas.fullRedraw && !actor.redrawNeeded) {
                        visible = false;
                     } else {
                        actor.redrawNeeded = false;
                     }
                  }
               } else {
                  visible = false;
               }
            } else if(actor.persistent) {
               visible = false;
            }

            if(visible) {
               if(g == null) {
                  // These types have no timed animation, so their steps are left as they are.
                  switch(actor.typeId) {
                  case -35:
                  case -34:
                  case -33:
                  case -32:
                  case -31:
                  case -26:
                  case -25:
                  case -24:
                  case -22:
                  case -19:
                  case -18:
                  case -17:
                  case -16:
                  case -15:
                  case -14:
                  case -13:
                  case -12:
                  case -11:
                  case -1:
                  case 16:
                  case 24:
                  case 39:
                  case 41:
                  case 43:
                  case 46:
                  case 55:
                  case 60:
                  case 61:
                  case 66:
                  case 79:
                  case 83:
                  case 89:
                  case 92:
                     break;
                  // The gauge step follows powerMeterLevel instead of its timer; powerMeterLevel 16384
                  // gives step 9 and 8192 gives step 4.
                  case 27:
                     actor.sequenceIndex = (short)(GameCanvas.powerMeterLevel * 9 >> 14);
                     break;
                  default:
                     // While interruptPending is set, animations stay frozen on their current step.
                     if(!GameCanvas.interruptPending) {
                        actor.advanceFrame();
                     }
                     break;
                  }
               } else {
                  // The clip is reset for every actor because several drawing helpers narrow it
                  // and leave it narrowed.
                  g.setClip(0, 0, 240, 320);
                  switch(actor.typeId) {
                  case -35:
                  case -33:
                  case -25:
                  case -16:
                  case -14:
                  case -13:
                     drawAnimation(GameCanvas.labels[actor.sheetIndex], actor.posX, actor.posY, false);
                     // Cases that end with continue skip the tile drawing below. Only -12 and 79
                     // reach drawTiles, so -12 draws its frame and then tiles, while 79 draws
                     // tiles only.
                     continue;
                  case -34:
                     drawNumber(g, GameCanvas.labels[actor.sheetIndex], actor.posX, actor.posY, actor.imageFrame, 54);
                     continue;
                  case -32:
                     drawNumber(g, GameCanvas.labels[actor.sheetIndex], actor.posX, actor.posY, actor.imageFrame, 7);
                     continue;
                  case -31:
                     GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, 0, 0);
                     continue;
                  case -26:
                     g.setClip(0, STORY_CLIP_Y, 240, STORY_CLIP_HEIGHT);

                     // Lines from imageFrame up to imageFrame + STORY_LAST_LINES[storyIndex] are
                     // drawn 17 pixels apart. A last-line value of 2 gives three lines.
                     for(int line = 0; line <= STORY_LAST_LINES[GameCanvas.storyIndex]; ++line) {
                        drawText(g, actor.imageFrame + line, actor.posX, actor.posY + line * 17, -1, Graphics.HCENTER | Graphics.VCENTER);
                     }
                     continue;
                  case -24:
                     drawAnimation(GameCanvas.effectAnims[actor.sheetIndex], actor.posX, actor.posY, false);
                     continue;
                  case -22:
                     {
                        int clearedIdx = actor.cleared?1:0;
                        int highlightIdx = actor.highlighted?1:0;
                        int reversedIdx = actor.reversed?1:0;
                        // The frame comes from the cleared and highlighted state, and it is one
                        // lower when reversed.
                        GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, STAGE_ICON_FRAMES[clearedIdx][highlightIdx] - reversedIdx, 0);
                        continue;
                     }
                  case -19:
                     {
                        GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, SKILL_ICON_FRAMES[actor.skillIndex] + actor.imageFrame, 0);
                        continue;
                     }
                  case -18:
                     {
                        int frame = actor.imageFrame;
                        GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, STAGE_TITLE_FRAMES[frame][0], 0);
                        GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX + 3, actor.posY + 60, STAGE_TITLE_FRAMES[frame][1], 0);
                        continue;
                     }
                  case -17:
                     GameCanvas.itemSprites[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, actor.imageFrame, 0);
                     continue;
                  case -15:
                     {
                        GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, actor.imageFrame, 0);
                        continue;
                     }
                  case -12:
                     {
                        GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, actor.altFrame, 0);
                        break;
                     }
                  case -11:
                     drawText(g, actor.textId + actor.imageFrame, actor.posX, actor.posY, -1, Graphics.HCENTER | Graphics.VCENTER);
                     continue;
                  case -1:
                  case 43:
                  case 61:
                  case 83:
                  case 89:
                  case 92:
                     actor.drawByType(0, g);
                     continue;
                  case 16:
                     continue;
                  case 24:
                     // The cue angle is derived from the aim vector, with the y component passed
                     // first.
                     actor.drawByType(GameCanvas.fixedAtan2(GameCanvas.aimVector[1], GameCanvas.aimVector[0]), g);
                     continue;
                  case 27:
                     // powerMeterLevel 16384 fills the whole gauge (232), and 8192 fills 116.
                     actor.drawByType(GameCanvas.powerMeterLevel * 232 >> 14, g);
                     continue;
                  case 39:
                     {
                        int frame;
                        // The listed frames are drawn with transform 7 and all others with 0. When
                        // reversed, the previous frame number is used in either case.
                        if((frame = actor.imageFrame) != 9 && frame != 16 && frame != 26 && frame != 12 && frame != 13 && frame != 74 && frame != 92) {
                           if(actor.reversed) {
                              GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, frame - 1, 0);
                              continue;
                           }

                           GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, frame, 0);
                           continue;
                        }

                        if(actor.reversed) {
                           GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, frame - 1, 7);
                           continue;
                        }

                        GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, frame, 7);
                        continue;
                     }
                  case 41:
                     GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, 4, 0);
                     continue;
                  case 46:
                     GameCanvas.itemSprites[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, 0, 0);
                     continue;
                  case 55:
                     g.setClip(0, 43, 240, 277);
                     continue;
                  case 60:
                     GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, 6, 0);
                     continue;
                  case 66:
                     GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, 1, 0);
                     continue;
                  case 79:
                     break;
                  default:
                     {
                        // The drawn frame is the current step's entry in extraData, plus an offset
                        // picked by animation id. Animation 0 adds 73, and animations 1 and 9 add
                        // variantOffsets[variant - 1], so variant counts from 1. For example, step
                        // value 2 with variant 1 draws frame 2 + variantOffsets[0]. Other
                        // animation ids draw nothing.
                        int frameValue = getFrameValue(actor.spriteData.animationId, actor.frameIndex, actor.sequenceIndex);
                        if(actor.spriteData.animationId == 0) {
                           GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, frameValue + 73, 0);
                           continue;
                        }

                        if(actor.spriteData.animationId == 1) {
                           GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, frameValue + variantOffsets[actor.variant - 1], 0);
                           continue;
                        }

                        if(actor.spriteData.animationId == 9) {
                           GameCanvas.labels[actor.sheetIndex].drawParts(g, actor.posX, actor.posY, frameValue + variantOffsets[actor.variant - 1], 0);
                        }
                        continue;
                     }
                  }

                  actor.drawTiles(g, actor.overlayIndex);
               }
            }
         }
      }
   }

   /**
    * Draws an 11-pixel disc, 2 pixels up and left of each chosen actor, clipped to the rectangle
    * at (35, 19) sized 148 by 282. It returns early in update mode or when layer 1 is empty.
    */
   private static void drawBallShadows(Graphics g, boolean persistentPass) {
      if(g == null) {
         return;
      } else if(layers == null) {
         return;
      } else if(layers[1] == null) {
         return;
      }

      GameActor actor = layers[0];

      while(actor != null) {
         // Only layer 0 is scanned for shadows, yet nothing is drawn when layer 1 is empty. The
         // visibility test matches drawAll but leaves redrawNeeded set.
         if(actor.priority == 1 || actor.priority == 2) {
            boolean visible = true;
            if(persistentPass) {
               if(actor.persistent) {
                  if(!GameCanvas.fullRedraw && !actor.redrawNeeded) {
                     visible = false;
                  }
               } else {
                  visible = false;
               }
            } else if(actor.persistent) {
               visible = false;
            }

            if(visible) {
               g.setClip(35, 19, 148, 282);
               g.setColor(GameCanvas.cursorTicks2);
               g.fillArc(actor.posX - 2, actor.posY - 2, 11, 11, 0, 360);
            }
         }

         actor = actor.next;
      }

   }

   /**
    * Draws the background label, then the table label at (19, 3) using frame tableIndex, then one
    * corner icon at (220, 302).
    */
   static void drawHud(Graphics g) {
      g.setClip(0, 0, 240, 320);
      GameCanvas.labels[6].drawParts(g, 0, 0, 0, 0);
      g.setClip(0, 0, 240, 320);
      GameCanvas.labels[2].drawParts(g, 19, 3, GameCanvas.tableIndex, 0);
      // Match types 1 and 3 show the shots left. Otherwise only player groups 3, 8 and 11 get an
      // icon.
      if(GameCanvas.matchType != 1 && GameCanvas.matchType != 3) {
         if(GameCanvas.playerGroups[GameCanvas.activePlayer] == 3) {
            GameCanvas.labels[3].drawParts(g, 220, 302, 2, 0);
         } else if(GameCanvas.playerGroups[GameCanvas.activePlayer] == 8) {
            GameCanvas.labels[3].drawParts(g, 220, 302, 3, 0);
         } else if(GameCanvas.playerGroups[GameCanvas.activePlayer] == 11) {
            GameCanvas.labels[3].drawParts(g, 220, 302, 4, 0);
         }
      } else {
         // The frame is 7 plus the shots left, so 2 shots left shows frame 9.
         GameCanvas.labels[3].drawParts(g, 220, 302, 7 + GameCanvas.stageShotsLeft, 0);
      }

   }

   /**
    * Clears the snapshot's velocity, spin, delay and threshold while keeping its position and
    * direction. Any nonzero speed becomes 1638400, which is 100 in the 14-bit fixed point used
    * here, so the simulation reaches the first contact no matter how hard the shot is.
    */
   private static void prepareGuideShot() {
      GameCanvas.cameraX2 = 0;
      GameCanvas.cueBall.snapshot.delay = 0;
      GameCanvas.cueBall.snapshot.threshold = 0;
      GameCanvas.setVector(GameCanvas.cueBall.snapshot.velocity, 0, 0);
      GameCanvas.cueBall.snapshot.spin = 0;
      if(GameCanvas.cueBall.snapshot.speed != 0) {
         GameCanvas.cueBall.snapshot.speed = 1638400;
      }

   }

   /**
    * Simulates the cue ball's path only while aimPathStale is set and stores the ghost ball and
    * path end points in GameCanvas. It then draws the guides that guideLevel allows whenever
    * showGuides is true.
    */
   private static void drawGuideLines(Graphics g, boolean showGuides) {
      if(GameCanvas.aimPathStale) {
         int steps = 0;
         int hit = 0;
         prepareGuideShot();
         g.setClip(0, 0, 240, 320);
         Ball.movingMask = 1;

         // simulate until the first contact
         while(Ball.movingMask != 0 && steps < 1) {
            Ball.movingMask = 0;
            if((hit = Ball.stepWithCollisions(Ball.ballCopies, 1000, true)) >= 0) {
               if(Ball.collidingB.kind == 1) {
                  GameCanvas.guideContactBall = Ball.collidingA;
                  // The path end lies 22 units along the contact direction, and y is negated for
                  // the screen.
                  GameCanvas.contactPathEndX = GameCanvas.fixedAdd(GameCanvas.guideContactBall.posX, GameCanvas.guideContactBall.direction[0] * 22) >> 14;
                  GameCanvas.contactPathEndY = -GameCanvas.fixedAdd(GameCanvas.guideContactBall.posY, GameCanvas.guideContactBall.direction[1] * 22) >> 14;
               } else {
                  GameCanvas.guideContactBall = null;
               }

               // Contacts other than kinds 1, 8 and 16 set steps to 1 before the increment. Either
               // way the loop stops after this hit.
               if(Ball.collidingB.kind != 1 && Ball.collidingB.kind != 8 && Ball.collidingB.kind != 16) {
                  steps = 1;
               }

               ++steps;
            }
         }

         // Clearing aimPathStale means the path is simulated once until it is set again, while the
         // guides below are redrawn on every call.
         GameCanvas.aimPathStale = false;
         // Screen positions are the fixed-point values shifted down by 14, with y negated and
         // moved down one pixel.
         GameCanvas.ghostBallX = GameCanvas.cueBall.snapshot.posX >> 14;
         GameCanvas.ghostBallY = (-GameCanvas.cueBall.snapshot.posY >> 14) + 1;
         Ball shot;
         // Speeds up to 16384 (1.0) collapse the cue path to a point.
         if((shot = GameCanvas.cueBall.snapshot).speed > 16384) {
            GameCanvas.cuePathEndX = GameCanvas.fixedAdd(shot.posX, shot.direction[0] * 22) >> 14;
            GameCanvas.cuePathEndY = (-GameCanvas.fixedAdd(shot.posY, shot.direction[1] * 22) >> 14) + 1;
         } else {
            GameCanvas.cuePathEndX = GameCanvas.ghostBallX;
            GameCanvas.cuePathEndY = GameCanvas.ghostBallY;
         }
      }

      if(showGuides) {
         int left = GameCanvas.ghostBallX - 5;
         int top = GameCanvas.ghostBallY - 5 - 1;
         // Each guide level adds one more guide, and the contact line appears only on level 3 when a
         // ball was hit.
         if(GameCanvas.guideLevel >= 1) {
            g.setColor(GameCanvas.BALL_COLORS[0]);
            g.drawLine(GameCanvas.cueBall.actor.posX, GameCanvas.cueBall.actor.posY, GameCanvas.ghostBallX, GameCanvas.ghostBallY);
            g.setClip(0, 0, 240, 320);
            g.setColor(SLOT_COLORS[GameCanvas.tableIndex]);
            // bonusCount sets the ghost ball's size: the filled disc is one pixel smaller than the
            // outline drawn around it.
            g.fillArc(left + 1, top + 2, GameCanvas.bonusCount - 1, GameCanvas.bonusCount - 1, 0, 360);
            g.setColor(16777215);
            g.drawArc(left, top + 1, GameCanvas.bonusCount, GameCanvas.bonusCount, 0, 360);
         }

         if(GameCanvas.guideLevel >= 2) {
            g.setColor(GameCanvas.BALL_COLORS[0]);
            g.drawLine(GameCanvas.cuePathEndX, GameCanvas.cuePathEndY, GameCanvas.ghostBallX, GameCanvas.ghostBallY);
         }

         if(GameCanvas.guideLevel == 3 && GameCanvas.guideContactBall != null) {
            int colorIndex = GameCanvas.guideContactBall.index;
            // With loaderStage 1 every index except 8 collapses to 1 below 8 and to 3 above it.
            if(GameCanvas.loaderStage == 1 && colorIndex != 8) {
               colorIndex = colorIndex < 8?1:3;
            }

            // BALL_COLORS is read only for indices up to 15.
            if(colorIndex <= 15 && showGuides) {
               g.setColor(GameCanvas.BALL_COLORS[colorIndex]);
               g.drawLine(GameCanvas.contactPathEndX, GameCanvas.contactPathEndY, GameCanvas.guideContactBall.actor.posX, GameCanvas.guideContactBall.actor.posY);
            }
         }
      }

      // Zeroing the speed after every call leaves the next simulation relying on applyShot to set
      // it again, as drawAimGuide does before each call.
      GameCanvas.cueBall.snapshot.speed = 0;
   }

   /**
    * Builds palette[index] and paletteAlt[index] once, loading resource 21 the first time any
    * index is built. index must be 0 to 9 to fit the tables.
    */
   static void initPalette(int index) {
      if(palette[index] == null || paletteAlt[index] == null) {
         if(GameCanvas.paletteData == null) {
            GameCanvas.loadResource(21);
            GameCanvas.loadResources(-1);
            GameCanvas.paletteData = GameCanvas.getResourceBytes(21);
         }

         // six 32-bit colour values per entry
         int offset = index * 24;
         int[] values = new int[6];

         for(int k = 0; k < 6; ++k) {
            values[k] = GameCanvas.readInt32(GameCanvas.paletteData, offset);
            offset += 4;
         }

         // Both arrays share one layout, with the same constants at even positions. palette takes
         // values 4, 0, 4, 2 and 4, and paletteAlt takes values 5, 1, 5, 3 and 5, so drawCue's
         // element 3 is values[0].
         palette[index] = new int[10];
         paletteAlt[index] = new int[10];
         palette[index][0] = 1;
         paletteAlt[index][0] = 1;
         palette[index][1] = values[4];
         paletteAlt[index][1] = values[5];
         palette[index][2] = 71;
         paletteAlt[index][2] = 71;
         palette[index][3] = values[0];
         paletteAlt[index][3] = values[1];
         palette[index][4] = 1;
         paletteAlt[index][4] = 1;
         palette[index][5] = values[4];
         paletteAlt[index][5] = values[5];
         palette[index][6] = 34;
         paletteAlt[index][6] = 34;
         palette[index][7] = values[2];
         paletteAlt[index][7] = values[3];
         palette[index][8] = 1;
         paletteAlt[index][8] = 1;
         palette[index][9] = values[4];
         paletteAlt[index][9] = values[5];
      }

   }

   /**
    * Returns the same per-step entry that advanceFrame uses to look up the step's duration.
    */
   private static int getFrameValue(int animation, int frame, int step) {
      return AnimationData.cache[animation].extraData[frame][1 + step] & 255;
   }
}
