/*
 * Holds a mutable integer rectangle as an origin plus width and height, and combines two
 * rectangles in place: intersects clips this one to another, and union grows it to cover both.
 */
package unnamed;

public final class Rect {
   public int x;
   public int y;
   public int w;
   public int h;

   public final void reset() {
      this.set(0, 0, 0, 0);
   }

   public final void set(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
   }

   public final void set(Rect other) {
      this.set(other.x, other.y, other.w, other.h);
   }

   /**
    * Clips this rect to other in place and tells whether anything is left.
    */
   public final boolean intersects(Rect other) {
      // The far edges are taken before x and y are overwritten, because they depend on the old
      // origin; computing them afterwards would shift the result.
      int right = Math.min(this.x + this.w, other.x + other.w);
      int bottom = Math.min(this.y + this.h, other.y + other.h);
      this.x = Math.max(this.x, other.x);
      this.y = Math.max(this.y, other.y);
      // Example: (0,0,10,10) clipped to (5,5,10,10) gives right 10, x 5 and w 5; for disjoint
      // rects the clamp keeps w or h at 0, never negative.
      this.w = Math.max(0, right - this.x);
      this.h = Math.max(0, bottom - this.y);
      return this.w > 0 && this.h > 0;
   }

   // Grows this rect to the smallest one holding both.
   public final void union(Rect other) {
      int right = Math.max(this.x + this.w, other.x + other.w);
      int bottom = Math.max(this.y + this.h, other.y + other.h);
      this.x = Math.min(this.x, other.x);
      this.y = Math.min(this.y, other.y);
      this.w = right - this.x;
      this.h = bottom - this.y;
   }
}
