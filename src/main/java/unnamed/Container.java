/*
 * Keeps child widgets in a doubly linked list and lays them out, draws them, routes their repaint
 * requests and loads them from a stream. Every insertion re-runs layoutChildren, which stacks
 * children in modes 1 and 2 and leaves them where they are otherwise. Resizing re-aligns each
 * child against the new inner area before restacking. Repaint requests walk the parent chain to
 * the root container and fill the shared scratch rectangle. They reach the owner only when that
 * root is shown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Container extends Widget {
   public Widget firstChild;
   public Widget lastChild;
   public int childCount;
   public int layoutMode;
   public int spacing;
   public boolean shrinkToFit;
   public boolean shown;
   public Rect visibleArea;
   public Rect dirtyArea;
   public Rect clipRect;
   /**
    * Reused by every invalidate, validate and repaint call and passed to the owner as is, so its
    * contents last only until the next such call.
    */
   private Rect scratch;

   public Container(GameEngine owner, int layoutMode) {
      super(owner);
      this.visibleArea = new Rect();
      this.dirtyArea = new Rect();
      this.clipRect = new Rect();
      this.scratch = new Rect();
      this.layoutMode = layoutMode;
      this.kind = 0;
   }

   public void init() throws IOException {
      this.detach();
      this.removeAll();
   }

   public final void setSize(int width, int height) {
      super.setSize(width, height);

      // Children may align against this container's inner size, so each is re-aligned first; the
      // stacking pass then overrides the coordinate on the stacked axis.
      for(Widget child = this.firstChild; child != null; child = child.next) {
         child.applyAlignment();
      }

      this.layoutChildren();
      if (this.shown) {
         super.owner.refreshLayer(this);
      }

   }

   public final void setPreferredSize(int width, int height) {
      super.setPreferredSize(width, height);

      for(Widget child = this.firstChild; child != null; child = child.next) {
         child.applyAlignment();
      }

      this.layoutChildren();
      if (this.shown) {
         super.owner.refreshLayer(this);
      }

   }

   public int getBaseWidth(int index) throws IOException {
      return 100;
   }

   public boolean handleEvent(int key, int action) throws IOException {
      return false;
   }

   public boolean handleEventUp(int key, int action) throws IOException {
      return false;
   }

   public void onFocus(int index) throws IOException {
   }

   public boolean handleKeyPress(int key, int value) throws IOException {
      return false;
   }

   public boolean handleKey(int key) throws IOException {
      return false;
   }

   /**
    * Children's bounds are relative to this container's inner rectangle, so the surface is shifted
    * by the bounds and then by the inner offset, and shifted back in reverse order.
    */
   public void draw(DrawSurface surface) {
      super.draw(surface);
      surface.translate(this.bounds.x, this.bounds.y);
      surface.translate(this.inner.x, this.inner.y);
      if (this.childCount > 0) {
         this.drawVisibleChildren(surface);
      }

      surface.translate(-this.inner.x, -this.inner.y);
      surface.translate(-this.bounds.x, -this.bounds.y);
   }

   /**
    * Links the child at the tail, sets this container as its parent and restacks; a null child is
    * ignored.
    */
   public final void appendChild(Widget child) {
      if (child == null) {
         return;
      }

      child.prev = this.lastChild;
      child.next = null;
      if (this.lastChild != null) {
         this.lastChild.next = child;
      }

      this.lastChild = child;
      if (this.firstChild == null) {
         this.firstChild = child;
      }

      child.parent = this;
      ++this.childCount;
      this.layoutChildren();
   }

   public final void prependChild(Widget child) {
      if (child == null) {
         return;
      }

      child.next = this.firstChild;
      child.prev = null;
      if (this.firstChild != null) {
         this.firstChild.prev = child;
      }

      this.firstChild = child;
      if (this.lastChild == null) {
         this.lastChild = child;
      }

      child.parent = this;
      ++this.childCount;
      this.layoutChildren();
   }

   public final void removeChild(Widget child) {
      // A child whose parent is another container, or none, is not in this list, and the call
      // returns without changing anything.
      if (child == null || child.parent != this) {
         return;
      }

      if (this.firstChild == child) {
         this.firstChild = child.next;
         if (this.firstChild != null) {
            this.firstChild.prev = null;
         }
      } else {
         if (child.prev == null) {
            return;
         }

         child.prev.next = child.next;
      }

      if (this.lastChild == child) {
         this.lastChild = child.prev;
         if (this.lastChild != null) {
            this.lastChild.next = null;
         }
      } else {
         if (child.next == null) {
            return;
         }

         child.next.prev = child.prev;
      }

      child.parent = null;
      --this.childCount;
   }

   /**
    * Checks direct children before descending into child containers in list order, so a direct
    * match beats a deeper one with the same id; returns null if none matches.
    */
   public final Widget findChildById(int id) {
      Widget child;
      for(child = this.firstChild; child != null; child = child.next) {
         if (id == child.widgetId) {
            return child;
         }
      }

      for(child = this.firstChild; child != null; child = child.next) {
         Widget found;
         if (child.kind == 0 && (found = ((Container)child).findChildById(id)) != null) {
            return found;
         }
      }

      return null;
   }

   /**
    * Maps a rectangle from this container's local coordinates into its parent's by adding this
    * container's position; unoffsetRect is the inverse, and sizes are copied unchanged.
    */
   public final void offsetRect(Rect target, Rect source) {
      target.x = source.x + this.getX();
      target.y = source.y + this.getY();
      target.w = source.w;
      target.h = source.h;
   }

   public final void unoffsetRect(Rect target, Rect source) {
      target.x = source.x - this.getX();
      target.y = source.y - this.getY();
      target.w = source.w;
      target.h = source.h;
   }

   public final void requestLayout() {
      this.invalidateAt(null);
   }

   // Copies the area (or the whole bounds) into scratch, shifted up to the root, and returns the root.
   private Container locateRoot(Rect area) {
      Container root = this;
      if (area != null) {
         this.scratch.set(area);
      } else {
         this.scratch.set(0, 0, this.bounds.w, this.bounds.h);
      }

      // Adds the position of this container and of each ancestor below the root, but not the
      // root's own position, so the result is in root-local coordinates. Example: this at x 10
      // directly inside the root turns area x 0 into 10.
      for(; root.parent != null; root = root.parent) {
         this.scratch.x += root.getX();
         this.scratch.y += root.getY();
      }

      return root;
   }

   /**
    * Takes an area in this container's local coordinates, or null for its whole bounds; validateAt
    * differs only in calling repaintLayer.
    */
   public final void invalidateAt(Rect area) {
      Container root = this.locateRoot(area);
      // Only a shown root passes the rectangle to the owner; otherwise the call does nothing.
      if (root.shown) {
         super.owner.repaintLayerQuietly(root, this.scratch);
      }

   }

   public final void validateAt(Rect area) {
      Container root = this.locateRoot(area);
      if (root.shown) {
         super.owner.repaintLayer(root, this.scratch);
      }

   }

   // Like locateRoot, but the area is given relative to the inner rectangle.
   private Container locateRootOffset(Rect area) {
      Container root = this;
      if (area != null) {
         this.scratch.set(area);
         this.scratch.x += root.getInnerX();
         this.scratch.y += root.getInnerY();
      } else {
         this.scratch.set(this.inner.x, this.inner.y, this.inner.w, this.inner.h);
      }

      // Each level adds its position plus its parent's inner offset, since child bounds are
      // measured from the parent's inner rectangle. Example: area x 0, inner x 2, position 10 and
      // root inner x 1 give 13.
      for(; root.parent != null; root = root.parent) {
         this.scratch.x += root.getX() + root.parent.getInnerX();
         this.scratch.y += root.getY() + root.parent.getInnerY();
      }

      return root;
   }

   public final void repaintAt(Rect area) {
      Container root = this.locateRootOffset(area);
      if (root.shown) {
         super.owner.repaintLayerQuietly(root, this.scratch);
      }

   }

   public final void repaintChild(Widget child) {
      this.repaintAt(child.bounds);
   }

   /**
    * Shifts the children so the smallest x and y become 0, then sizes the inner area to their
    * largest right and bottom edges. Example: (4,6) 10x10 and (8,2) 5x5 move to (0,4) and (4,0),
    * giving 10x14. With no children the size becomes 0x0.
    */
   public final void pack() {
      int limitX = 5000;
      int limitY = 5000;

      Widget child;
      for(child = this.firstChild; child != null; child = child.next) {
         limitX = Math.min(limitX, child.getX());
         limitY = Math.min(limitY, child.getY());
      }

      if (limitX != 0 || limitY != 0) {
         for(child = this.firstChild; child != null; child = child.next) {
            child.translate(-limitX, -limitY);
         }
      }

      limitX = 0;
      limitY = 0;

      for(child = this.firstChild; child != null; child = child.next) {
         limitX = Math.max(limitX, child.getX() + child.getWidth());
         limitY = Math.max(limitY, child.getY() + child.getHeight());
      }

      this.setPreferredSize(limitX, limitY);
      this.applyAlignment();
      // setPreferredSize has already refreshed a shown container; otherwise its bounds are
      // repainted through validateAt.
      if (this.shown) {
         super.owner.refreshLayer(this);
      } else {
         this.validateAt(null);
      }

   }

   public final void removeAll() {
      while(this.firstChild != null) {
         Widget child = this.firstChild;
         this.firstChild = this.firstChild.next;
         child.parent = null;
         child.next = null;
         child.prev = null;
         // Recursing empties the whole subtree, not just this level.
         if (child instanceof Container) {
            ((Container)child).removeAll();
         }
      }

      this.lastChild = null;
      this.childCount = 0;
   }

   // Mode 1 stacks the children vertically, mode 2 horizontally.
   public final void layoutChildren() {
      Widget child;
      int position;
      switch(this.layoutMode) {
      case 1:
         position = 0;

         for(child = this.firstChild; child != null; child = child.next) {
            child.setPosition(child.getX(), position);
            // Example: heights 10 and 20 with spacing 3 put the children at 0 and 13; the other
            // coordinate is kept.
            position += child.getHeight() + this.spacing;
         }
         break;
      case 2:
         position = 0;

         for(child = this.firstChild; child != null; child = child.next) {
            child.setPosition(position, child.getY());
            position += child.getWidth() + this.spacing;
         }
      }

   }

   /**
    * A positive inner size wins. Otherwise a non-positive bounds size is added to the parent's
    * inner size, or to the screen's for a root, so it is measured from that size. Example: width
    * -10 in a parent 100 wide gives 90.
    */
   public void layout() throws IOException {
      if (this.inner.w > 0 && this.inner.h > 0) {
         this.setPreferredSize(this.inner.w, this.inner.h);
      } else {
         int width = this.bounds.w;
         int height = this.bounds.h;
         if (this.bounds.w <= 0) {
            if (this.parent != null && this.parent.getInnerWidth() > 0) {
               width += this.parent.getInnerWidth();
            } else {
               width += super.owner.screenWidth();
            }
         }

         if (this.bounds.h <= 0) {
            if (this.parent != null && this.parent.getInnerHeight() > 0) {
               height += this.parent.getInnerHeight();
            } else {
               height += super.owner.usableHeight();
            }
         }

         this.setSize(width, height);
      }

      // Attaching runs the child's own layout and marks it drawable; only flagged children are
      // attached, then aligned to the new size.
      for(Widget child = this.firstChild; child != null; child = child.next) {
         if (child.needsUpdate) {
            child.attach();
            child.applyAlignment();
         }
      }

      if (this.shrinkToFit) {
         this.pack();
      }

   }

   public void onUpdate() throws IOException {
      for(Widget child = this.firstChild; child != null; child = child.next) {
         child.detach();
      }

   }

   /**
    * Goes from the last child to the first, so earlier children are painted over later ones. Only
    * visible, attached children whose bounds, moved by the surface origin, pass the surface's
    * intersects check are drawn, each between save and restore.
    */
   public final void drawVisibleChildren(DrawSurface surface) {
      int originX = surface.originX;
      int originY = surface.originY;

      for(Widget child = this.lastChild; child != null; child = child.prev) {
         if (child.visible && child.attached) {
            this.clipRect.x = originX + child.getX();
            this.clipRect.y = originY + child.getY();
            this.clipRect.w = child.getWidth();
            this.clipRect.h = child.getHeight();
            surface.save();
            if (surface.intersects(this.clipRect)) {
               child.draw(surface);
            }

            surface.restore();
         }
      }

   }

   /**
    * Reads the header, then per child a short layer id followed by its properties and nested
    * children, until id -1. Each append restacks the children read so far.
    */
   public void readChildren(DataInputStream in) throws IOException {
      this.readHeader(in);

      for(short layerId = in.readShort(); layerId != -1; layerId = in.readShort()) {
         Widget child = super.owner.createLayer(layerId);
         child.readProperties(in);
         this.appendChild(child);
      }

   }

   /**
    * The field order is part of the stream format.
    */
   public final void readHeader(DataInputStream in) throws IOException {
      this.layoutMode = in.readShort();
      this.spacing = in.readShort();
      this.shrinkToFit = in.readBoolean();
   }
}
