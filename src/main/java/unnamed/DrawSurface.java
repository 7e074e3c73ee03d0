package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps the canvas Graphics. Drawing calls take coordinates relative to the origin; clip rects
 * are in screen coordinates. save and restore keep the clip and the origin on a stack.
 */
public final class DrawSurface {
   public final Graphics graphics;
   public final int width;
   public final int height;
   public int originX;
   public int originY;
   private final Rect clip = new Rect();
   private final Rect area = new Rect();
   private int[] stack = new int[96];
   private int depth;

   public DrawSurface(Graphics graphics, int width, int height) {
      this.graphics = graphics;
      this.width = width;
      this.height = height;
      // The origin starts at 0,0 and the clip at the whole surface.
      this.setClip(null);
   }

   public final void translate(int dx, int dy) {
      this.originX += dx;
      this.originY += dy;
   }

   public final void save() {
      // Each save takes six ints, and the stack doubles when the next six won't fit. 96 ints hold
      // 16 saves before the first growth.
      if (this.depth + 6 > this.stack.length) {
         int[] grown = new int[this.stack.length * 2];
         System.arraycopy(this.stack, 0, grown, 0, this.depth);
         this.stack = grown;
      }
      // restore pops these six in the reverse order, so the two methods must change together.
      this.stack[this.depth++] = this.clip.x;
      this.stack[this.depth++] = this.clip.y;
      this.stack[this.depth++] = this.clip.w;
      this.stack[this.depth++] = this.clip.h;
      this.stack[this.depth++] = this.originX;
      this.stack[this.depth++] = this.originY;
   }

   public final void restore() {
      // Every restore needs an earlier save; without one, depth goes below zero and the array
      // access throws.
      this.originY = this.stack[--this.depth];
      this.originX = this.stack[--this.depth];
      this.clip.h = this.stack[--this.depth];
      this.clip.w = this.stack[--this.depth];
      this.clip.y = this.stack[--this.depth];
      this.clip.x = this.stack[--this.depth];
      this.applyClip();
   }

   // null sets the clip to the whole surface.
   public final void setClip(Rect rect) {
      if (rect == null) {
         this.clip.set(0, 0, this.width, this.height);
      } else {
         this.clip.set(rect);
      }
      this.applyClip();
   }

   public final void clipTo(int x, int y, int w, int h) {
      // The area is in screen coordinates: unlike the drawing calls, the origin is not added here.
      this.area.set(x, y, w, h);
      this.clip.intersects(this.area);
      this.applyClip();
   }

   public final void clipTo(Rect rect) {
      this.clipTo(rect.x, rect.y, rect.w, rect.h);
   }

   // Clips to rect, given in screen coordinates, and tells whether anything is left to draw.
   public final boolean intersects(Rect rect) {
      this.clipTo(rect);
      return this.clip.w > 0 && this.clip.h > 0;
   }

   // null fills the whole surface.
   public final void fillRect(Rect rect, int color) {
      this.graphics.setColor(color);
      if (rect == null) {
         this.graphics.fillRect(0, 0, this.width, this.height);
      } else {
         // Only the drawing position is shifted by the origin; the clip set through Graphics is
         // not.
         this.graphics.fillRect(this.originX + rect.x, this.originY + rect.y, rect.w, rect.h);
      }
   }

   public final void drawRect(Rect rect, int color) {
      this.graphics.setColor(color);
      // Graphics.drawRect covers width + 1 by height + 1 pixels, so one is taken off to outline
      // exactly w by h.
      this.graphics.drawRect(this.originX + rect.x, this.originY + rect.y, rect.w - 1, rect.h - 1);
   }

   // The canvas shows what was drawn once paint returns; this only drops the clip.
   public final void flush() {
      // Unrestored saves are dropped here; the origin is left as it was.
      this.depth = 0;
      this.setClip(null);
   }

   private void applyClip() {
      this.graphics.setClip(this.clip.x, this.clip.y, this.clip.w, this.clip.h);
   }
}
