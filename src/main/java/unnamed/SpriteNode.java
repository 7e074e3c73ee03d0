package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font: the glyphs stand side by side in one image row. The glyph table holds the
 * ascent, the row height, the first character, the glyph count and then an x offset and a width
 * for each glyph.
 */
public final class SpriteNode {
   public int ascent;
   private int rowHeight;
   private int firstChar;
   private short[] glyphX;
   private short[] glyphWidth;
   private final Image image;

   public SpriteNode(Image image) {
      this.image = image;
   }

   /**
    * The stream must hold four shorts, then count pairs of x offset and width; a negative count
    * makes the array allocation throw.
    */
   public final void readChildren(DataInputStream in) throws IOException {
      this.ascent = in.readShort();
      this.rowHeight = in.readShort();
      this.firstChar = in.readShort();
      int count = in.readShort();
      this.glyphX = new short[count];
      this.glyphWidth = new short[count];
      for (int i = 0; i < count; i++) {
         this.glyphX[i] = in.readShort();
         this.glyphWidth[i] = in.readShort();
      }
   }

   // Characters the table lacks take the width of a space: half the ascent.
   private int glyphOf(char c) {
      // The index counts from firstChar, so anything below it or past the last glyph gives -1.
      int index = c - this.firstChar;
      return index >= 0 && index < this.glyphX.length ? index : -1;
   }

   public final int textWidth(String text) {
      int width = 0;
      for (int i = 0; i < text.length(); i++) {
         int glyph = this.glyphOf(text.charAt(i));
         // Every character adds a 1 pixel gap, so a 5-wide glyph takes 6 and, with ascent >> 1 of
         // 3, a space takes 4.
         width += (glyph < 0 ? this.ascent >> 1 : this.glyphWidth[glyph]) + 1;
      }
      return width;
   }

   // y is the top of the glyphs.
   public final void drawText(DrawSurface surface, String text, int x, int y) {
      // Coordinates are relative to the surface origin.
      x += surface.originX;
      y += surface.originY;
      for (int i = 0; i < text.length(); i++) {
         int glyph = this.glyphOf(text.charAt(i));
         if (glyph < 0) {
            // Same advance as textWidth, so measured and drawn widths agree.
            x += (this.ascent >> 1) + 1;
         } else {
            // Glyphs are cut from the image starting at row 0, rowHeight tall.
            surface.graphics.drawRegion(this.image, this.glyphX[glyph], 0, this.glyphWidth[glyph], this.rowHeight,
                  Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.glyphWidth[glyph] + 1;
         }
      }
   }
}
