import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏画布 */
public class GameCanvas extends FullCanvas implements Runnable
{
   int screenHeight;
   int screenWidth = 240;
   int centerX2;
   static short[][] patternTable;
   // 判定闪烁
   boolean blinkOn;
   static int[] colorCache;
   static short[][] ciTable;
   boolean loaded;
   boolean messageReady;
   Font font;
   // 位图字体
   BitmapFont bitmapFont;
   static int bonusPoints;
   static int cameraHeight;
   // 当前显示区高度
   int progressStep;
   static int scaleShift;
   Image backImage;
   static int renderMode;
   static int clipBottom;
   static int columnEnd;
   static int entitySlot;
   static int[][] entities;
   String[] messages;
   static short[][] layerTable;
   boolean selectionChanged;
   static int viewHeight;
   static int lineStride;
   static int[] pixels;
   int cursorPos;
   int halfWidth;
   int centerX;
   int firstLine;
   boolean forceDraw;
   static int[][] palettes;
   boolean highlighted;
   static boolean canMove;
   int listY;
   int selectedLine;
   int focusIndex;

   /**
    * Draws the message box, its borders, the text typed so far and the cursor. Any exception skips
    * the rest of the frame.
    */
   private final void drawTextList(Graphics g) {
      try {
         g.setClip(0, 0, screenWidth, screenHeight);
         // 文本显示区域
         int chrHeight = bitmapFont.getLineHeight();

         g.setFont(MenuScreen.font);

         int msgTotal = focusIndex + 1;
         int msgScroll = selectedLine + 1;
         int o=0;

         // pageSize is how many lines fit in progressStep. The box is sized for that many lines
         // but never fewer than four, and the centred text block counts at least one line.
         int pageSize =progressStep / bitmapFont.getLineHeight(); // 页大小（每页可显示消息条数）
         int lineReal = messages.length-firstLine;
         if(lineReal>pageSize)lineReal = pageSize;
         int linePageCount=lineReal; // 页文本行数
         if(linePageCount<1) linePageCount=1;
         int linePageCount0=lineReal; // 页文本行数
         if(linePageCount0<4) linePageCount0=4;
         int textHeight=chrHeight * linePageCount0; // 文本高度（用以显示完整文本）
         int msgHeight=chrHeight * linePageCount; // 消息高度（用以显示完整消息）
         int scrollPos = listY+6;
         int scrollSize = screenWidth;
         // 显示区域
         int dialogHeight = textHeight + 7 + (bitmapFont.getLineHeight() >> 1);
         // selectionChanged is worked out once per new message, after which messageReady is
         // cleared.
         if(messageReady)
            selectionChanged = msgScroll>centerX2;
         messageReady=false;
         int sx = 0;

         // 高度取整为边框图块高度的倍数
         if (ciTable[16][3] > 0) {
            int tiles = dialogHeight / ciTable[16][3];
            if (ciTable[16][3] * tiles < dialogHeight)
               tiles++;
            dialogHeight = tiles * ciTable[16][3];
         }
         // The box and the top border strip above it, ciTable[38][3] tall, are centred together.
         int dialogTop = ((screenHeight - dialogHeight - ciTable[38][3]) >> 1) ;
         int drawY = dialogTop + ((dialogHeight - msgHeight) >> 1);
         g.setColor(0);
         g.fillRect(sx, dialogTop, screenWidth, dialogHeight);
         if (ciTable[16][3] > 0) {
            for (int off = 0; off < dialogHeight; off += ciTable[16][3]) {
               drawSpriteAligned(g, 16, 0, dialogTop + off, 0x14);
               // Tile 15 is right-aligned using its width, ciTable[15][2].
               drawSpriteAligned(g, 15, screenWidth - ciTable[15][2], dialogTop + off, 0x14);
            }
         }
         g.setColor(0x9c9e94);
         g.fillRect(sx, dialogTop, screenWidth, 1);
         g.fillRect(sx, dialogTop + dialogHeight - 1, screenWidth, 1);
         g.setColor(0x000000);
         g.fillRect(sx, dialogTop +dialogHeight, screenWidth, 1);
         if (ciTable[38][3] > 0) {
            for (int off = 0; off < screenWidth; off += ciTable[38][2]) {
               drawSpriteAligned(g, 38, off, dialogTop-ciTable[38][3], 0x14);
            }
         }

         // 已显示到的字符数
         int typed=0;
         // cursorPos counts characters across all messages, so lines above firstLine count as
         // already typed.
         for(int i=0;i<firstLine;i++)
            typed+=messages[i].length();
         int ax=0,ay=0;
         for(int i=firstLine;i<messages.length&&o<pageSize;i++,o++,drawY+=chrHeight){
            int lineWidth= bitmapFont.measureString(messages[i]);
            int x = (screenWidth - lineWidth) >> 1;
            // w2 is how many characters of this line are shown; a negative value means the cursor
            // has not reached the line.
            int w2=cursorPos-typed;
            if(w2>messages[i].length())
               w2=messages[i].length();
            if(w2>=0){ // 该行已开始显示
               // While loaded is set, only the cursor position is tracked, unless forceDraw asks
               // for the text.
               if(!loaded||forceDraw)
                  bitmapFont.drawStringAligned(g, messages[i], 0, w2, x, drawY, 0x14);
               // ax and ay end up after the last shown character of the last started line, which
               // is where the cursor goes.
               ax=x+bitmapFont.measureSubstring(messages[i], 0,w2);
               ay=drawY;
            }
            typed+=messages[i].length();
         }
         // Green when highlighted, pale yellow otherwise.
         g.setColor(0xff00);
         if(!highlighted)
            g.setColor(0xfffcb0);
         int w = bitmapFont.charAdvance(' ');
         int h = bitmapFont.getLineHeight();
         // 绘制光标
         if (!loaded&&(blinkOn||cursorPos<typed)) {
            g.fillRect(ax,ay, w, h);
         }
         // Two more characters are revealed on each call.
         cursorPos+=2;
      } catch (Exception e) {
      }
   }

   /**
    * Copies one column of pixels down through dst, one row per lineStride. The source offset for
    * each row is eo[col] + row, and the pixel is darkened by sh/32 when sh is below 32.
    */
   private static final void copyShadedRow(int[] dst, int[] src, short[] eo, int startIdx, int pixelEnd, int col, int row, int sh) {
      int pixel;
      int lineStep = GameCanvas.lineStride;
      if (renderMode > 2) {
         int posIdx;
         if (sh < 32) {
            posIdx = startIdx;
            // Index and column both advance before the first write. Callers therefore pass
            // startIdx one row above the first target pixel and col one below the first pattern
            // entry. pixelEnd itself is never written.
            while ((posIdx += lineStep) < pixelEnd) {
               col++;

               pixel = src[eo[col] + row];
               // Each channel is masked, scaled by sh/32 and masked again, so it cannot spill into
               // its neighbour. For 0x808080 with sh 16 the result is 0x404040. The top byte is
               // dropped here, while the sh >= 32 branch copies the pixel with its top byte.
               int sub = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
               // Render modes above 2 write every pixel twice, at posIdx and posIdx + 1, so the
               // target column is two entries wide.
               dst[posIdx] = sub;
               dst[posIdx + 1] = sub;
            }
            return;
         } else {
            posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               dst[posIdx] = src[eo[col] + row];
               dst[posIdx + 1] = dst[posIdx];
            }
            return;
         }
      }
      if (sh < 32) {
         int posIdx = startIdx;
         while ((posIdx += lineStep) < pixelEnd) {
            col++;
            pixel = src[eo[col] + row];
            dst[posIdx] = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
         }
         return;
      }
      int posIdx = startIdx;
      while ((posIdx += lineStep) < pixelEnd) {
         col++;
         dst[posIdx] = src[eo[col] + row];
      }
   }

   /**
    * Same as copyShadedRow but walks up the buffer, moving the column back one entry per row. It
    * stops before reaching pixelEnd.
    */
   private static final void copyShadedRowReverse(int[] dst, int[] src, short[] eo, int startIdx, int pixelEnd, int col, int row, int sh) {
      int pixel;
      int lineStep = GameCanvas.lineStride;

      if (renderMode > 2) {
         int posIdx;
         if (sh < 32) {
            posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col--;
               pixel = src[eo[col] + row];
               int sub = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
               dst[posIdx] = sub;
               dst[posIdx + 1] = sub;
            }
            return;
         } else {
            posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col--;
               dst[posIdx] = src[eo[col] + row];

               dst[posIdx + 1] = dst[posIdx];
            }
            return;
         }
      }
      if (sh < 32) {
         int posIdx = startIdx;

         while ((posIdx -= lineStep) > pixelEnd) {
            col--;

            pixel = src[eo[col] + row];
            dst[posIdx] = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
         }

         return;
      }
      int posIdx = startIdx;
      while ((posIdx -= lineStep) > pixelEnd) {
         col--;

         dst[posIdx] = src[eo[col] + row];
      }
   }

   /**
    * Scaled column copy. The catch ends the row on any exception, keeping what was already
    * written.
    */
   private static final void copyScaledRow(int[] dst, int[] src, int startIdx, int pixelEnd, int col, int row,
                                           int width, int sh, int len, int bowlIdx) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;
      try {
         // A non-positive len returns before the division.
         if (len <= 0) {
            return;
         }
         // step is 65536 / len in 16.16 fixed point, so the source row is about col * bowlIdx /
         // len. With len 64, bowlIdx 32 and col 10: 10 * 32 * 1024 = 327680, and 327680 >> 16 = 5.
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (sh < 32) {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  pixel = src[(col * bowlIdx * step >> 16) * width + row];

                  // A zero pixel counts as transparent and leaves the target untouched.
                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;


                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  pixel = src[(col * bowlIdx * step >> 16) * width + row];

                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (sh < 32) {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = src[(col * bowlIdx * step >> 16) * width + row];

               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = src[(col * bowlIdx * step >> 16) * width + row];

               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   private static final void copyScaledIndexedRow(int[] dst, byte[] map, int[] palette,
                                                  int startIdx, int pixelEnd, int col, int row, int width,
                                                  int sh, int len, int bowlIdx) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;

      try {

         if (len <= 0) {
            return;
         }
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (sh < 32) {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  // Map entries are signed bytes, so only 0..127 index the palette. A negative
                  // entry throws, and the catch ends the row.
                  pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;
                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (sh < 32) {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];

               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];
               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   private static final void copyScaledRowReverse(int[] dst, int[] src, int startIdx, int pixelEnd, int col, int row,
                                                  int width, int sh, int len, int bowlIdx) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;
      try {
         if (len <= 0) {
            return;
         }
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (sh < 32) {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  // The column counts up while the target walks up the buffer, so the source comes
                  // out vertically flipped.
                  col++;
                  pixel = src[(col * bowlIdx * step >> 16) * width + row];

                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;
                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  col++;
                  pixel = src[(col * bowlIdx * step >> 16) * width + row];
                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (sh < 32) {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = src[(col * bowlIdx * step >> 16) * width + row];
               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = src[(col * bowlIdx * step >> 16) * width + row];

               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   private static final void copyScaledIndexedRowReverse(int[] dst, byte[] map, int[] palette,
                                                         int startIdx, int pixelEnd, int col, int row, int width,
                                                         int sh, int len, int bowlIdx) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;

      try {

         if (len <= 0) {
            return;
         }
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (sh < 32) {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  col++;
                  pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;
                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  col++;
                  pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (sh < 32) {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];

               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * sh >> 5) & 16711680) + (((pixel & '\uff00') * sh >> 5) & '\uff00') + (((pixel & 255) * sh >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = palette[map[(col * bowlIdx * step >> 16) * width + row]];

               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Draws one screen column of a layer as cameraHeight stacked segments, then its sprite and the
    * floor below it.
    */
   private static final void renderTileLayer(int startIdx, int col, int focus, int layerIdx, int varType, int shade,
                                             int screenY, int distSq, int primaryColor) {

      int cellStart = computeSpacing(col);
      int[] cache = colorCache;
      int[][] palette = palettes;
      short[][] eo = patternTable;
      int layerPos = (GameCanvas.entities[8][GameCanvas.entitySlot] + GameCanvas.bonusPoints);
      int maxLimit = lineStride * viewHeight;
      int botRow = cameraHeight - 1;
      int rem = (cameraHeight * focus) >> scaleShift;
      // Addition binds tighter than shift, so this shifts by 6 + scaleShift.
      int centerY = (viewHeight >> 1) + ((focus * layerPos) >> 6 + scaleShift);
      int h = col;
      // Pattern entries are picked by segment height, so every height is clamped to the last entry
      // of patternTable.
      if (h >= patternTable.length) {
         h = patternTable.length - 1;
      }
      int colRemaining = h;
      int scanSteps = cameraHeight >> 1;
      // The column of rem rows is split into cameraHeight segments stacked upward from centerY.
      // The first segment gets half of rem minus the middle segments, each middle one gets
      // colRemaining, and the last gets whatever rem still holds. With cameraHeight 4, col 10 and
      // rem 60, the segments are 20, 10, 10 and 20 rows.
      int topH = (rem >> 1) - (scanSteps - 1) * colRemaining;
      // With an odd cameraHeight, another half segment is taken off the first one.
      if ((scanSteps << 1) < cameraHeight) {
         topH -= (colRemaining >> 1);
      }
      if (topH >= patternTable.length) {
         topH = patternTable.length - 1;
      }
      h = topH;
      int drawCount = centerY - h;
      int sprTop = drawCount + h;

      int pixelStart = 0;

      int shf = cache[varType];
      for (int scan = 0; scan < cameraHeight; scan++) {
         // The last segment keeps its bottom edge on the top of the one before and takes the rest
         // of rem as its height.
         if (scan == botRow) {
            int last = drawCount + topH;
            topH = rem;
            if (topH >= patternTable.length) {
               topH = patternTable.length - 1;
            }
            h = topH;
            drawCount = last - topH;
         }
         int pano = 0;
         // Rows above the view are skipped by starting pano further into the pattern and
         // shortening h.
         if (drawCount < 0) {
            pano = -drawCount;
            h -= pano;
            drawCount = 0;
         }
         if (drawCount + h > viewHeight) {
            h = viewHeight - drawCount;
         }
         int pixelIdx = drawCount * lineStride + startIdx;
         int pixelEnd = pixelIdx + h * lineStride;

         // pano wraps modulo topH and is then decremented, because the copy advances the column
         // before reading.
         while (pano >= topH) {
            pano -= topH;
         }
         pano = pano - 1;
         // Start one row above the first pixel, because the copy advances the index first.
         pixelStart = pixelIdx - lineStride;
         int mapIdx = layerTable[layerIdx][scan];
         if (drawCount < viewHeight) {
            copyShadedRow(pixels, palette[mapIdx], eo[topH], pixelStart, pixelEnd, pano, shf, cellStart);
         }
         // In render mode 2 an even column records two positions in the odd column beside it (+1):
         // clipBottom is the row just below its bottom segment, and columnEnd is the row just
         // above its top segment.
         if (renderMode == 2 && (startIdx >> 1) * 2 == startIdx) {
            if (scan == 0) {
               clipBottom = pixelEnd + 1;
            }
            if (scan == botRow) {
               columnEnd = pixelStart + 1;
            }
         }
         // An odd column pads from its own segment ends out to those marks by repeating one pixel.
         // The pixel comes from clipBottom, or from the last drawn row when clipBottom lies past
         // the buffer. At the top it comes from columnEnd, or from the top drawn row when
         // columnEnd is negative.
         if (renderMode == 2 && (startIdx >> 1) * 2 != startIdx) {

            int v0, v1, j, max;
            v0 = lineStride ;

            v1 = pixelEnd;
            j = clipBottom;
            if (j >= maxLimit) {
               j = pixelEnd - v0;
            }
            max = clipBottom;
            int[] imgPixels = pixels;
            if (scan == 0) {
               while (v1 < max) {
                  imgPixels[v1] = imgPixels[j];
                  v1 += v0;
               }
            }
            v1 = pixelStart;

            j = columnEnd;
            if (j < 0) {
               j = pixelStart + v0;
            }
            max = columnEnd;
            if (scan == botRow) {
               while (v1 > max) {
                  imgPixels[v1] = imgPixels[j];
                  v1 -= v0;
               }
            }
         }
         // Later segments are colRemaining rows tall and sit directly above the previous one.
         rem -= topH;
         topH = colRemaining;
         drawCount -= topH;
         h = topH;
      }
      // After the loop, drawCount + topH is the top of the last segment and pixelStart is the row
      // above it.
      drawSprite(pixels, layerIdx, sprTop, varType, focus, topH, maxLimit, startIdx, true, startIdx + maxLimit, -lineStride + startIdx);
      // Modes above 1 draw the floor slice only on even columns.
      if (renderMode > 1) {
         if ((startIdx >> 1) * 2 == startIdx)
            drawFloorSlice(pixels, layerPos, drawCount + topH, pixelStart, startIdx, screenY, distSq, primaryColor, shade, sprTop);
      } else
         drawTexturedBand(pixels, layerPos, drawCount + topH, pixelStart, startIdx, screenY, distSq, primaryColor, shade, sprTop);
   }

   /**
    * Variant of renderTileLayer whose stack is lifted by layerPos and which draws spans and a
    * floor below.
    */
   private static final void renderTileLayerAlt(int startIdx, int focus, int layerPos,
                                                int col, int varType, int shade, int screenY, int spriteRow, int imgPixels,
                                                int distSq, int primaryColor, int maxLimit) {

      int cellStart = computeSpacing(col);
      int[] cache = colorCache;

      short[][] eo = patternTable;

      int rem = (cameraHeight * varType) >> scaleShift;
      int centerY = (viewHeight >> 1) + ((varType * (GameCanvas.entities[8][GameCanvas.entitySlot] + GameCanvas.bonusPoints)) >> 6 + scaleShift);

      int h = col;
      if (h >= patternTable.length) {
         h = patternTable.length - 1;
      }
      int colRemaining = h;
      int scanSteps = (cameraHeight >> 1) - 1;
      int pixelEnd = lineStride * viewHeight;
      int topH = (rem >> 1) - scanSteps * colRemaining;
      if ((cameraHeight >> 1 << 1) < cameraHeight) {
         topH -= (colRemaining >> 1);
      }
      if (topH >= patternTable.length) {
         topH = patternTable.length - 1;
      }
      h = topH;

      // The stack base is centerY raised by (varType * layerPos) >> (6 + scaleShift).
      int drawCount = centerY - ((varType * layerPos) >> 6 + scaleShift) - h;
      int sprTop = drawCount + h;

      int pixelStart = 0;

      int shf = cache[screenY];
      for (int scan = 0; scan < cameraHeight; scan++) {
         if (scan == cameraHeight - 1) {
            int last = drawCount + topH;
            topH = rem;
            if (topH >= patternTable.length) {
               topH = patternTable.length - 1;
            }
            h = topH;
            drawCount = last - topH;
         }
         int pano = 0;
         if (drawCount < 0) {
            pano = -drawCount;
            h -= pano;
            drawCount = 0;
         }
         if (drawCount + h > viewHeight) {
            h = viewHeight - drawCount;
         }
         int pixelIdx = drawCount * lineStride + startIdx;
         int pixelEnd2 = pixelIdx + h * lineStride;
         // In render mode 2 an odd column starts no higher than one row below columnEnd and ends
         // no lower than clipBottom, as left by the last even column. Each skipped row advances
         // pano so the pattern stays aligned.
         if (renderMode == 2 && (startIdx >> 1) * 2 != startIdx) {
            int dy = lineStride + columnEnd;
            while (pixelIdx < dy) {
               pixelIdx += lineStride;
               pano++;
            }
            if (pixelEnd2 > clipBottom) {
               pixelEnd2 = clipBottom;
            }
         }
         while (pano >= topH) {
            pano -= topH;
         }
         pano--;
         pixelStart = pixelIdx - lineStride;
         int mapIdx = layerTable[shade][scan];
         if (drawCount < viewHeight) {
            copyShadedRow(pixels, palettes[mapIdx], eo[topH], pixelStart, pixelEnd2, pano, shf, cellStart);
         }
         if (renderMode == 2 && (startIdx >> 1) * 2 != startIdx) {

            int v0, v1, j, max;

            v0 = lineStride;
            v1 = pixelEnd2;
            j = clipBottom;
            if (j >= pixelEnd) {
               j = pixelEnd2 - v0;
            }
            max = clipBottom;
            int[] buf = pixels;
            if (scan == 0) {
               while (v1 < max) {
                  buf[v1] = buf[j];
                  v1 += v0;
               }
            }
            v1 = pixelStart;

            j = columnEnd;
            if (j < 0) {
               j = pixelStart + v0;
            }
            max = columnEnd;
            if (scan == cameraHeight - 1) {
               while (v1 > max) {
                  buf[v1] = buf[j];
                  v1 -= v0;
               }
            }
         }
         rem -= topH;
         topH = colRemaining;
         drawCount -= topH;
         h = topH;
      }

      drawSprite(pixels, shade, sprTop, screenY, varType, topH, pixelEnd, startIdx, true, startIdx + pixelEnd, -lineStride + startIdx);
      if (renderMode > 1) {
         // Spans are drawn on even columns, or on every column while canMove is false.
         if (((startIdx >> 1) * 2 == startIdx) || !canMove) {
            drawSpans(pixels, drawCount + topH, pixelStart, startIdx, imgPixels, distSq, primaryColor, spriteRow, focus, maxLimit);
            fillRowRangeAlt(startIdx, pixelStart);
         }

         int max = drawCount + topH;
         int end = pixelStart + lineStride;
         int endLimit = viewHeight * lineStride + startIdx;
         if (end > endLimit)
            end = endLimit;

         if ((startIdx >> 1) * 2 == startIdx) {
            drawTexturedRowPair(pixels, sprTop * lineStride + startIdx, startIdx, endLimit, focus, distSq, imgPixels, maxLimit, primaryColor);
            fillRowRange(startIdx, sprTop, pixelEnd);
         }
      } else {
         drawSpans(pixels, drawCount + topH, pixelStart, startIdx, imgPixels, distSq, primaryColor, spriteRow, focus, maxLimit);
         fillRowRangeAlt(startIdx, pixelStart);

         int offset = drawCount + topH;
         int end = pixelStart + lineStride;
         int endLimit = viewHeight * lineStride + startIdx;
         if (end > endLimit)
            end = endLimit;

         drawFloorSpan(pixels, sprTop * lineStride + startIdx, startIdx, endLimit, focus, distSq, imgPixels, maxLimit, primaryColor);
         fillRowRange(startIdx, sprTop, pixelEnd);
      }
   }
}
