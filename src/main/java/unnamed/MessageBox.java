package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text on a filled box, in the device font. info[0] is the text colour, info[1] the
 * fill colour and info[3] the inset around the text.
 */
public final class MessageBox extends Container {
   private String text = "";
   private final int textColor;

   public MessageBox(GameEngine owner, int[] info) {
      super(owner, 0);
      this.textColor = info[0];
      this.fillColor = info[1];
      // The same inset is used on both axes.
      this.insetX = this.insetY = info[3];
      this.flags = 1;
   }

   // fit resizes the box to the text.
   public final void setText(String text, boolean fit) {
      this.text = text;
      if (fit) {
         Font font = Font.getDefaultFont();
         // Without fit, the box keeps its earlier size whatever the text length.
         this.setPreferredSize(font.stringWidth(text), font.getHeight());
      }
   }

   public final void draw(DrawSurface surface) {
      // The box is drawn first so its fill lies under the text.
      super.draw(surface);
      Graphics g = surface.graphics;
      g.setFont(Font.getDefaultFont());
      g.setColor(this.textColor);
      // The text is drawn straight on Graphics, so the origin and the box position are added by
      // hand.
      g.drawString(this.text, surface.originX + this.getX() + this.getInnerX(), surface.originY + this.getY() + this.getInnerY(),
            Graphics.TOP | Graphics.LEFT);
   }
}
