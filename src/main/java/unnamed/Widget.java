/*
 * Base node of the widget tree. It holds an outer bounds rectangle in the parent's inner
 * coordinates, an inner content rectangle relative to that, and sibling links. Alignment rules
 * place the widget against its parent, the screen or its previous sibling. Sizing either rectangle
 * derives the other from the insets and a one-pixel border, then re-aligns. Properties load from a
 * fixed-order binary record with readChildren as the hook for nested data, and attach and detach
 * wrap the layout and onUpdate hooks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Widget {
   public int widgetId;
   /**
    * -1 here; Container sets 0, which findChildById treats as a container.
    */
   public int kind;
   public int insetX;
   public int insetY;
   public int flags;
   public int fillColor;
   public int borderColor;
   public int extra;
   public int offsetX;
   public int offsetY;
   public int alignX;
   public int alignY;
   public int alignXMode;
   public int alignYMode;
   public GameEngine owner;
   public Container parent;
   public Widget prev;
   public Widget next;
   public Rect inner;
   public Rect bounds;
   public int lastState;
   public boolean visible;
   public boolean needsUpdate;
   public boolean attached;

   public Widget(GameEngine owner) {
      this.inner = new Rect();
      this.bounds = new Rect();
      this.owner = owner;
      this.kind = -1;
      this.lastState = -1;
      // A new widget starts visible and due for attaching by its parent's layout.
      this.needsUpdate = true;
      this.visible = true;
      this.inner.reset();
      this.bounds.reset();
   }

   /**
    * Field order defines the record format. Inner x and y are not stored; setSize or
    * setPreferredSize derives them. readChildren runs last so nested records follow.
    */
   public final void readProperties(DataInputStream in) throws IOException {
      this.widgetId = in.readInt();
      this.bounds.x = in.readShort();
      this.bounds.y = in.readShort();
      this.bounds.w = in.readShort();
      this.bounds.h = in.readShort();
      this.inner.w = in.readShort();
      this.inner.h = in.readShort();
      this.insetX = in.readShort();
      this.insetY = in.readShort();
      this.flags = in.readInt();
      this.fillColor = in.readInt();
      this.borderColor = in.readInt();
      this.extra = in.readInt();
      this.visible = in.readBoolean();
      this.alignX = in.readShort();
      this.alignY = in.readShort();
      this.alignXMode = in.readShort();
      this.alignYMode = in.readShort();
      this.offsetX = in.readShort();
      this.offsetY = in.readShort();
      this.needsUpdate = in.readBoolean();
      this.readChildren(in);
   }

   public void readChildren(DataInputStream in) throws IOException {
   }

   public void draw(DrawSurface surface) {
      // Flag bit 1 fills the bounds and bit 2 outlines them, with the border drawn over the fill.
      if ((this.flags & 1) != 0) {
         surface.fillRect(this.bounds, this.fillColor);
      }

      if ((this.flags & 2) != 0) {
         surface.drawRect(this.bounds, this.borderColor);
      }

   }

   /**
    * Container.drawVisibleChildren draws only widgets whose attached flag this sets.
    */
   public final void attach() throws IOException {
      this.layout();
      this.attached = true;
   }

   public final void detach() throws IOException {
      this.onUpdate();
      this.attached = false;
   }

   public void setSize(int width, int height) {
      this.bounds.w = width;
      this.bounds.h = height;
      // Bit 2 reserves a one-pixel border on each side inside the insets. Example: 100x50 with
      // insets 4 and a border gives inner (5, 5) 90x40; setPreferredSize maps 90x40 back to
      // 100x50.
      if ((this.flags & 2) != 0) {
         this.inner.x = 1 + this.insetX;
         this.inner.y = 1 + this.insetY;
         this.inner.w = this.bounds.w - (this.insetX << 1) - 2;
         this.inner.h = this.bounds.h - (this.insetY << 1) - 2;
      } else {
         this.inner.x = this.insetX;
         this.inner.y = this.insetY;
         this.inner.w = this.bounds.w - (this.insetX << 1);
         this.inner.h = this.bounds.h - (this.insetY << 1);
      }

      this.applyAlignment();
   }

   public void setPreferredSize(int width, int height) {
      this.inner.w = width;
      this.inner.h = height;
      if ((this.flags & 2) != 0) {
         this.inner.x = 1 + this.insetX;
         this.inner.y = 1 + this.insetY;
         this.bounds.w = this.inner.w + (this.insetX << 1) + 2;
         this.bounds.h = this.inner.h + (this.insetY << 1) + 2;
      } else {
         this.inner.x = this.insetX;
         this.inner.y = this.insetY;
         this.bounds.w = this.inner.w + (this.insetX << 1);
         this.bounds.h = this.inner.h + (this.insetY << 1);
      }

      this.applyAlignment();
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
      this.applyAlignment();
   }

   public final void setAlignment(int horizontal, int vertical) {
      this.alignX = horizontal;
      this.alignY = vertical;
      this.applyAlignment();
   }

   public void layout() throws IOException {
   }

   public void onUpdate() throws IOException {
   }

   public final int getX() {
      return this.bounds.x;
   }

   public final int getY() {
      return this.bounds.y;
   }

   public final int getWidth() {
      return this.bounds.w;
   }

   public final int getHeight() {
      return this.bounds.h;
   }

   public final int getInnerX() {
      return this.inner.x;
   }

   public final int getInnerY() {
      return this.inner.y;
   }

   public final int getInnerWidth() {
      return this.inner.w;
   }

   public final int getInnerHeight() {
      return this.inner.h;
   }

   public final int getLeft() {
      return this.bounds.x;
   }

   public final int getTop() {
      return this.bounds.y;
   }

   /**
    * Moves the widget without re-aligning it; setPosition likewise writes bounds directly.
    */
   public final void translate(int dx, int dy) {
      this.bounds.x += dx;
      this.bounds.y += dy;
   }

   public final void setPosition(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }

   /**
    * Each ancestor adds its position plus its inner offset, since a child's bounds are measured
    * from its parent's inner rectangle.
    */
   public final int computeAbsoluteX() {
      int x = this.bounds.x;

      for(Widget ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
         x += ancestor.bounds.x + ancestor.inner.x;
      }

      return x;
   }

   public final int computeAbsoluteY() {
      int y = this.bounds.y;

      for(Widget ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
         y += ancestor.bounds.y + ancestor.inner.y;
      }

      return y;
   }

   public final void applyAlignment() {
      int anchor;
      // An align value of 0 leaves the coordinate untouched. The anchor is the point on this
      // widget that lands on the reference. Mode 0 picks it from the align value: half the size
      // for 2 and 5, the full size for 3 and 4. Mode 2 is always half, mode 3 always full,
      // anything else 0.
      if (this.alignX != 0) {
         anchor = 0;
         switch(this.alignXMode) {
         case 0:
            switch(this.alignX) {
            case 2:
            case 5:
               anchor = this.bounds.w >> 1;
               break;
            case 3:
            case 4:
               anchor = this.bounds.w;
            }
            break;
         case 2:
            anchor = this.bounds.w >> 1;
            break;
         case 3:
            anchor = this.bounds.w;
         }

         // Reference: 2 is the centre and 3 the far edge of the parent's inner area or of the
         // screen; 4, 5 and 6 are the start, centre and end of the previous sibling; other values
         // use just the offset. Example: align 2, mode 0, width 40, parent inner width 200 give x
         // 80.
         this.bounds.x = -anchor + this.offsetX;
         switch(this.alignX) {
         case 2:
            if (this.parent != null) {
               this.bounds.x += this.parent.getInnerWidth() >> 1;
            } else {
               this.bounds.x += this.owner.screenWidth() >> 1;
            }
            break;
         case 3:
            if (this.parent != null) {
               this.bounds.x += this.parent.getInnerWidth();
            } else {
               this.bounds.x += this.owner.screenWidth();
            }
            break;
         case 4:
            if (this.prev != null) {
               this.bounds.x += this.prev.getX();
            }
            break;
         case 5:
            if (this.prev != null) {
               this.bounds.x += this.prev.getX() + (this.prev.getWidth() >> 1);
            }
            break;
         case 6:
            if (this.prev != null) {
               this.bounds.x += this.prev.getX() + this.prev.getWidth();
            }
         }
      }

      if (this.alignY != 0) {
         anchor = 0;
         switch(this.alignYMode) {
         case 0:
            switch(this.alignY) {
            case 2:
            case 5:
               anchor = this.bounds.h >> 1;
               break;
            case 3:
            case 4:
               anchor = this.bounds.h;
            }
            break;
         case 2:
            anchor = this.bounds.h >> 1;
            break;
         case 3:
            anchor = this.bounds.h;
         }

         // The vertical pass mirrors the horizontal one but falls back to the owner's usable
         // height instead of the screen width.
         this.bounds.y = -anchor + this.offsetY;
         switch(this.alignY) {
         case 2:
            if (this.parent != null) {
               this.bounds.y += this.parent.getInnerHeight() >> 1;
            } else {
               this.bounds.y += this.owner.usableHeight() >> 1;
            }
            break;
         case 3:
            if (this.parent != null) {
               this.bounds.y += this.parent.getInnerHeight();
            } else {
               this.bounds.y += this.owner.usableHeight();
            }
            break;
         case 4:
            if (this.prev != null) {
               this.bounds.y += this.prev.getY();
            }
            break;
         case 5:
            if (this.prev != null) {
               this.bounds.y += this.prev.getY() + (this.prev.getHeight() >> 1);
            }
            break;
         case 6:
            if (this.prev != null) {
               this.bounds.y += this.prev.getY() + this.prev.getHeight();
            }
         }
      }

      // The parent restacks afterwards, so in stacking modes it overrides the aligned coordinate
      // on the stacked axis.
      if (this.parent != null) {
         this.parent.layoutChildren();
      }

   }

   public void requestLayout() {
      // A widget with no parent is on no screen yet; a container (a layer) has its own override.
      if (this.parent != null) {
         this.parent.repaintChild(this);
      }

   }
}
