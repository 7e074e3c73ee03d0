package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

/**
 * The game's engine: it builds the court layer and the menus, and keeps the rule flags that the
 * menus set (flag 22: the user times the shot release).
 */
public final class MenuEngine extends GameEngine {
   public static final int DATA_PACK = 9;
   public final int[] ruleFlags = new int[32];
   public Race race;

   public MenuEngine(GameHost host, Display display, String packName) {
      super(host, display, packName);
   }

   public final int flag(int index) {
      return this.ruleFlags[index];
   }

   public final SpriteNode loadFont(int pack, int image, int glyphs) throws IOException {
      return this.loadCachedNode(pack, image, -1, -1, pack, glyphs);
   }

   // Marks the soft keys at the bottom corners: the left one selects, the right one goes back.
   public final void drawFrame(DrawSurface surface, boolean select, boolean back) {
      // These calls go straight to Graphics, so the surface origin does not move the marks.
      surface.graphics.setColor(colorWhite);
      if (select) {
         // A 6-pixel square, 2 pixels in from the left and bottom edges.
         surface.graphics.fillRect(2, surface.height - 8, 6, 6);
      }
      if (back) {
         surface.graphics.fillRect(surface.width - 8, surface.height - 8, 6, 6);
      }
   }

   // Layer types of the packs: 0 a plain container, 1 the court, anything else a plain widget.
   public final Widget createLayer(int type) {
      switch (type) {
      case 0:
         // Making a Race also sets Race.current, which hasTime reads.
         return new Container(this, 0);
      case 1:
         return new Race(this);
      default:
         return new Widget(this);
      }
   }

   // Loads the court behind the progress screen, then opens the first menu.
   public final void onInit() throws IOException {
      // The fade goes 0, then 50 once the court is loaded, then 100 once it is set up. Each level
      // is painted before the next long step.
      this.progress(0);
      this.showMessage(readString(10));
      this.race = (Race)this.loadLayer(DATA_PACK, 2);
      this.progress(50);
      this.race.setUp();
      this.race.attach();
      this.addLayer(this.race);
      this.progress(100);
      // The court must be set up and added first, because the start menu attaches to it and may
      // read the save into it.
      this.race.openStartMenu();
   }

   private void progress(int level) {
      this.setFadeLevel(level);
      this.repaint();
      // serviceRepaints waits for the paint, so the level shows even though loading blocks this
      // thread.
      this.serviceRepaints();
   }

   public final void readState(DataInputStream in) throws IOException {
      // This needs onInit to have made race.
      this.race.readState(in);
   }

   public final void writeState(DataOutputStream out) throws IOException {
      this.race.writeState(out);
   }
}
