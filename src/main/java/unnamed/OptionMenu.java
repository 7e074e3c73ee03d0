/*
 * Shows a centred pop-up list of up to five labels, with an optional title and subtitle. Two
 * actions move a wrapping selection, and the chosen item is reported to a target container. layout
 * sizes the panel from the row count and the widest label, and places itemRect over the selected
 * row. draw lays out the rows on the same 17-pixel pitch that itemY computes. A confirm press only
 * arms pendingSelect; the matching release calls the target's handleKeyPress and removes this
 * layer, so attachTo must have set the target first.
 */
package unnamed;

import java.io.IOException;

public final class OptionMenu extends Container {
   private Container target;
   private String title;
   private String subtitle;
   /**
    * Fixed capacity of five; setItem indices must stay below it.
    */
   private String[] items = new String[5];
   private int[] itemValues = new int[5];
   private int selectedIndex;
   private int itemCount;
   private boolean pendingSelect;
   private SpriteNode textFont;
   private SpriteNode titleFont;
   private int maxItemWidth;
   private Rect itemRect = new Rect();
   private Rect highlightRect = new Rect();

   public OptionMenu(GameEngine owner) {
      super(owner, 0);
      this.lastState = 1003;
      this.items[0] = GameEngine.readString(142);
      this.items[1] = GameEngine.readString(143);
      this.items[3] = null;
      this.items[2] = null;
      this.itemCount = 2;
      this.selectedIndex = 0;
      this.pendingSelect = false;
   }

   public final void layout() throws IOException {
      super.layout();
      // Each item, the title and the subtitle take 17 pixels, plus 24 of padding. Example: two
      // items and a title give 3 * 17 + 24 = 75.
      int height = this.itemCount * 17;
      if (this.title != null) {
         height += 17;
      }

      if (this.subtitle != null) {
         height += 17;
      }

      height += 24;
      this.setSize(160, height);
      MenuEngine engine = (MenuEngine)super.owner;
      this.textFont = engine.loadFont(8, 12, 9);
      this.titleFont = engine.loadFont(8, 14, 9);
      // Rows are at least 96 wide, or as wide as the widest label plus 4.
      this.maxItemWidth = 96;

      for(int index = 0; index < this.itemCount; ++index) {
         if (this.textFont.textWidth(this.items[index]) + 4 > this.maxItemWidth) {
            this.maxItemWidth = this.textFont.textWidth(this.items[index]) + 4;
         }
      }

      // Subtraction binds tighter than the shift, so this centres the row: inner width 156 and row
      // width 96 give x 30.
      int x = this.getInnerWidth() - this.maxItemWidth >> 1;
      int y = this.itemY(this.selectedIndex);
      this.itemRect.set(x, y, this.maxItemWidth, 15);
   }

   public final void onUpdate() throws IOException {
      super.onUpdate();
   }

   public final boolean handleEvent(int key, int action) throws IOException {
      int x;
      int y;
      switch(action) {
      case 131072:
         --this.selectedIndex;
         // Moving past either end wraps to the other.
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount - 1;
         }

         x = this.getInnerWidth() - this.maxItemWidth >> 1;
         y = this.itemY(this.selectedIndex);
         // Repainting before and after moving itemRect clears the old highlight and draws the new
         // one.
         this.repaintItem();
         this.itemRect.set(x, y, this.maxItemWidth, 15);
         this.repaintItem();
         this.requestLayout();
         return true;
      case 262144:
         ++this.selectedIndex;
         if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = 0;
         }

         x = this.getInnerWidth() - this.maxItemWidth >> 1;
         y = this.itemY(this.selectedIndex);
         this.repaintItem();
         this.itemRect.set(x, y, this.maxItemWidth, 15);
         this.repaintItem();
         this.requestLayout();
         return true;
      case 524288:
      case 134217728:
         // A press only arms the selection and falls through to return true; every action is
         // consumed.
         this.pendingSelect = true;
         this.requestLayout();
      default:
         return true;
      }
   }

   public final boolean handleEventUp(int key, int action) throws IOException {
      switch(action) {
      case 524288:
      case 134217728:
         // A release with no armed press does nothing.
         if (this.pendingSelect) {
            this.target.handleKeyPress(this.selectedIndex, this.itemValues[this.selectedIndex]);
            this.pendingSelect = false;
            this.closeMenu();
         }
         break;
      case 268435456:
         // Index 5 lies outside the five item slots 0 to 4, so the target can tell this from an
         // item choice.
         this.target.handleKeyPress(5, 0);
         this.closeMenu();
      }

      return true;
   }

   public final void onFocus(int index) throws IOException {
   }

   private void closeMenu() {
      super.owner.removeLayer(this);
   }

   public final void draw(DrawSurface surface) {
      super.draw(surface);
      int contentX = this.getX() + this.getInnerX();
      int contentY = this.getY() + this.getInnerY();
      surface.translate(contentX, contentY);
      // A title line is reserved even when no title is shown, so the first item row starts at 29,
      // or at 46 with a subtitle, matching itemY.
      int lineY = 12;
      if (this.title != null) {
         int titleX = this.getInnerWidth() - this.titleFont.textWidth(this.title) >> 1;
         this.titleFont.drawText(surface, this.title, titleX, lineY);
      }

      if (this.subtitle != null) {
         lineY += 17;
         int subtitleX = this.getInnerWidth() - this.titleFont.textWidth(this.subtitle) >> 1;
         this.titleFont.drawText(surface, this.subtitle, subtitleX, lineY);
      }

      // Offsets labels within the 15-pixel row by half the space the ascent leaves: an ascent of
      // 11 gives (15 - 11 + 1) >> 1 = 2.
      int textOffset = 15 - this.textFont.ascent + 1 >> 1;
      lineY += 17;

      for(int index = 0; index < this.itemCount; ++index) {
         int rowX = this.getInnerWidth() - this.maxItemWidth >> 1;
         this.highlightRect.set(rowX, lineY, this.maxItemWidth, 15);
         if (this.selectedIndex == index) {
            surface.fillRect(this.highlightRect, -11240008);
         }

         String label;
         if ((label = this.items[index]) != null) {
            int labelX = this.getInnerWidth() - this.textFont.textWidth(label) >> 1;
            this.textFont.drawText(surface, label, labelX, lineY + textOffset);
         }

         lineY += 17;
      }

      surface.translate(-contentX, -contentY);
      ((MenuEngine)super.owner).drawFrame(surface, true, true);
   }

   public final void setTextIds(int titleId, int subtitleId) {
      // A negative id means no text.
      this.setTexts(titleId > -1 ? GameEngine.readString(titleId) : null, subtitleId > -1 ? GameEngine.readString(subtitleId) : null);
   }

   public final void setTexts(String newTitle, String newSubtitle) {
      if (newTitle != null) {
         this.title = new String(newTitle);
      } else {
         this.title = null;
      }

      if (newSubtitle != null) {
         this.subtitle = new String(newSubtitle);
      } else {
         this.subtitle = null;
      }

   }

   public final void attachTo(Container menuTarget) {
      this.target = menuTarget;
      // Centres the menu on the target's inner area using its current size, so layout should run
      // first. Example: 240x320 and 160x75 give (40, 122).
      this.setPosition(this.target.getInnerWidth() - this.getWidth() >> 1, this.target.getInnerHeight() - this.getHeight() >> 1);
   }

   public final void selectIndex(int index) {
      this.selectedIndex = index;
      int x = this.getInnerWidth() - this.maxItemWidth >> 1;
      int y = this.itemY(this.selectedIndex);
      this.itemRect.set(x, y, this.maxItemWidth, 15);
   }

   private void repaintItem() {
      this.repaintAt(this.itemRect);
   }

   public final void addItem(int textId, int index, int value) {
      this.setItem(GameEngine.readString(textId), index, value);
   }

   private void setItem(String label, int index, int value) {
      this.items[index] = label;
      this.itemValues[index] = value;
      // Setting a slot past the end grows itemCount; slots skipped over stay null, and draw skips
      // their labels.
      this.itemCount = Math.max(this.itemCount, index + 1);
   }

   private int itemY(int index) {
      // Must match the row positions that draw uses.
      return 12 + 17 * (this.subtitle != null ? 2 : 1) + 17 * index;
   }
}
