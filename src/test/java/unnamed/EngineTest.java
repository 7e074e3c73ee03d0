/*
 * Exercises the engine on the headless device: layer stacking and focus notices, key mapping and
 * top-down dispatch, dirty-area painting, widget layout, pack resources and caches, records,
 * sound, the progress screen, option menus, fixed-point math and the seeded random generator.
 * Layer and Target are test doubles that log or capture what the engine hands them. Reflection
 * reaches the private processKeys and resume, so queued keys and resumption run synchronously
 * inside a test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Extends DeviceTest so the headless device and the shared host exist before any test builds an
 * engine.
 */
public class EngineTest extends DeviceTest {

   // A layer that records what reaches it and consumes the keys it is told to.
   static final class Layer extends Container {
      /**
       * Tests assert on the tail of this log, so the text formats written below must match the
       * expected strings exactly.
       */
      final List<String> log = new ArrayList<String>();
      boolean consume;
      /**
       * When set, the layer removes itself from the stack during dispatch, to check that removal
       * mid-dispatch still passes the event on.
       */
      boolean leave;
      boolean drawn;

      Layer(GameEngine owner, int extra) {
         super(owner, 0);
         // extra is the stacking key: the first test shows addLayer placing higher values nearer
         // the top.
         this.extra = extra;
         // A nonzero size gives repaint and dirty-area checks an area to cover.
         this.setSize(40, 40);
      }

      /**
       * Records engine notices as keyN; the tests read 0 as gaining the top, 1 as losing it, 2 as
       * a repaint from above, 3 as pause and 4 as resume.
       */
      public boolean handleKey(int key) {
         this.log.add("key" + key);
         return false;
      }

      public boolean handleEvent(int key, int action) {
         this.log.add("down " + key + " " + action);
         if (this.leave) {
            this.owner.removeLayer(this);
         }
         return this.consume;
      }

      public boolean handleEventUp(int key, int action) {
         this.log.add("up " + key + " " + action);
         return this.consume;
      }

      /**
       * Only marks the call, so painting tests can see which layers the engine redrew.
       */
      public void draw(DrawSurface surface) {
         this.drawn = true;
      }
   }

   /**
    * An engine on the test string table, with no court or match.
    */
   private static GameEngine plain() {
      return new GameEngine(host, display(), "/ts");
   }

   /**
    * Calls a private GameEngine method with zero or one argument; a null type selects the
    * no-argument form.
    */
   private static void invoke(GameEngine engine, String name, Class<?> type, Object arg) throws Exception {
      Method method = GameEngine.class.getDeclaredMethod(name, type == null ? new Class<?>[0] : new Class<?>[] {type});
      method.setAccessible(true);
      method.invoke(engine, type == null ? new Object[0] : new Object[] {arg});
   }

   @Test
   public void layerStackOrdersByExtraAndSendsFocusKeys() throws Exception {
      GameEngine engine = plain();
      Layer low = new Layer(engine, 0);
      Layer high = new Layer(engine, 5);
      Layer middle = new Layer(engine, 2);
      // Layers are added out of order, so the order must come from extra: 0, 5, 2 stack as low,
      // middle, high from the bottom.
      engine.addLayer(low);
      engine.addLayer(high);
      engine.addLayer(middle);
      assertSame(high, engine.topLayer);
      assertSame(low, engine.bottomLayer);
      assertSame(middle, GameEngine.prevOf(high));
      // low lost the top to high (key 1), high gained it (key 0); middle went in below the top.
      assertTrue(low.log.contains("key1"));
      assertTrue(high.log.contains("key0"));
      assertFalse(middle.log.contains("key0"));
      engine.removeLayer(high);
      assertSame(middle, engine.topLayer);
      assertTrue(middle.log.contains("key0"));
      // Repainting a layer's area sends key 2 to every layer under it.
      low.log.clear();
      engine.repaintLayer(middle, null);
      assertTrue(low.log.contains("key2"));
      // Pause reaches the bottom layer, and resume reaches the current top.
      engine.pause();
      assertTrue(low.log.contains("key3"));
      invoke(engine, "resume", null, null);
      assertTrue(middle.log.contains("key4"));
      assertSame(middle, engine.findLayerById(middle.widgetId));
   }

   @Test
   public void keysAreMappedAndDispatchedTopDown() throws Exception {
      GameEngine engine = plain();
      Layer bottom = new Layer(engine, 0);
      Layer top = new Layer(engine, 1);
      engine.addLayer(bottom);
      engine.addLayer(top);
      engine.keyPressed(Canvas.KEY_NUM2);
      engine.keyReleased(Canvas.KEY_NUM2);
      // A raw negative device code, pressed without a release; it maps to bit 8192 with action
      // 268435456. Because it is queued last, the key-2 entries sit third and second from the end
      // of top's log.
      engine.keyPressed(-7);
      invoke(engine, "processKeys", null, null);
      // Key 2 is key bit 4 with the up action; not consumed on top, so it reaches the bottom.
      assertEquals("down 4 131072", top.log.get(top.log.size() - 3));
      assertEquals("up 4 131072", top.log.get(top.log.size() - 2));
      assertEquals("down 8192 268435456", bottom.log.get(bottom.log.size() - 1));
      top.consume = true;
      bottom.log.clear();
      // Key 5 maps to bit 32 with action 524288; top consumes it, so bottom's log stays empty.
      engine.keyPressed(Canvas.KEY_NUM5);
      invoke(engine, "processKeys", null, null);
      assertTrue(bottom.log.isEmpty());
      assertEquals("down 32 524288", top.log.get(top.log.size() - 1));
      // A layer that leaves the stack on a key it does not consume still passes it on.
      top.consume = false;
      top.leave = true;
      engine.keyPressed(Canvas.KEY_NUM5);
      invoke(engine, "processKeys", null, null);
      assertSame(bottom, engine.topLayer);
      assertEquals("down 32 524288", bottom.log.get(bottom.log.size() - 1));
   }

   @Test
   public void onlyDirtyLayersAreDrawn() throws Exception {
      GameEngine engine = plain();
      Layer under = new Layer(engine, 0);
      Layer over = new Layer(engine, 1);
      // At (100,100), over lies outside under's 40x40 area, so a repaint of under does not reach
      // it.
      over.setPosition(100, 100);
      engine.addLayer(under);
      engine.addLayer(over);
      Image screen = Image.createImage(engine.getWidth(), engine.getHeight());
      engine.paint(screen.getGraphics());
      assertTrue(under.drawn && over.drawn);
      // A zero-width dirty area after painting shows the engine clears it once the layer is drawn.
      assertEquals(0, under.dirtyArea.w);
      under.drawn = over.drawn = false;
      under.requestLayout();
      engine.paint(screen.getGraphics());
      assertTrue(under.drawn);
      assertFalse(over.drawn);
   }

   @Test
   public void widgetsAlignStackAndPack() throws Exception {
      GameEngine engine = plain();
      Container box = new Container(engine, 1);
      box.spacing = 2;
      box.setSize(100, 80);
      Widget first = new Widget(engine);
      first.setSize(30, 10);
      Widget second = new Widget(engine);
      second.setSize(20, 20);
      // A widget that is in no container yet has nothing to repaint.
      first.requestLayout();
      box.appendChild(first);
      box.appendChild(second);
      // Stacked below first: first's height 10 plus spacing 2 gives y 12.
      assertEquals(12, second.getY());
      second.setAlignment(3, 0);
      // 80 is the box width 100 less second's width 20, so code 3 places it against the right
      // edge.
      assertEquals(80, second.getX());
      first.setAlignment(2, 0);
      // 35 is (100 - 30) / 2, so code 2 centres first.
      assertEquals(35, first.getX());
      second.setAlignment(6, 0);
      assertEquals(65, second.getX());

      Container loose = new Container(engine, 0);
      Widget a = new Widget(engine);
      a.setSize(5, 5);
      a.setPosition(10, 20);
      Widget b = new Widget(engine);
      b.setSize(5, 5);
      b.setPosition(30, 5);
      loose.appendChild(a);
      loose.appendChild(b);
      // The children span x 10 to 35 and y 5 to 25; pack moves that span to the origin, so a lands
      // at (0,15) and the container becomes 25 by 20.
      loose.pack();
      assertEquals(0, a.getX());
      assertEquals(15, a.getY());
      assertEquals(25, loose.getWidth());
      assertEquals(20, loose.getHeight());
   }

   @Test
   public void aWidgetTreeIsReadFromAPack() throws Exception {
      MenuEngine engine = new MenuEngine(host, display(), "/ts");
      // Loads tree 3 from the test pack; attach must run before layout values such as the inner
      // width are read.
      Container tree = engine.loadLayer(0, 3);
      tree.attach();
      assertEquals(5, tree.widgetId);
      assertEquals(2, tree.childCount);
      // A border and insets of 4: the inner area is 100 - 8 - 2 wide.
      assertEquals(90, tree.getInnerWidth());
      Widget right = tree.findChildById(7);
      assertEquals(12, right.getY());
      assertEquals(60, right.getX());
      // An id that no child has gives null rather than an exception.
      assertNull(tree.findChildById(99));
   }

   @Test
   public void packsServeStringsEntriesImagesAndSprites() throws Exception {
      // Building an engine loads the test pack and makes it GameEngine.instance, which the static
      // calls below rely on.
      plain();
      assertEquals("hello", GameEngine.readString(1));
      try {
         GameEngine.openEntry(0, 5);
         fail("entry 5 is past the last");
      } catch (IOException expected) {
      }
      Image image = GameEngine.getImage(0, 0);
      assertEquals(4, image.getWidth());
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
      // The composite's top-left pixel is blue, not the red of image 0 alone, so the second image
      // covers the first there.
      GameEngine.getCompositeImage(0, 0, 0, 1).getRGB(pixel, 0, 1, 0, 0, 1, 1);
      assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
      GameEngine engine = GameEngine.instance;
      FrameSet frames = engine.getFrames(0, 2);
      assertEquals(8, frames.frames.length);
      // getFrames caches by its arguments, and loadSprite shares the cached set instead of loading
      // another copy.
      assertSame(frames, engine.getFrames(0, 2));
      AnimatedSprite sprite = engine.loadSprite(0, 0, 0, 1, 0, 2);
      assertSame(frames, sprite.frames);
      // The flag empties the frame cache, so the next call builds a new set.
      GameEngine.flushCaches(GameEngine.FLUSH_FRAMES);
      assertNotSame(frames, engine.getFrames(0, 2));
   }

   @Test
   public void fontNodesAreCachedUntilFlushed() throws Exception {
      MenuEngine engine = new MenuEngine(host, display(), "/s");
      SpriteNode font = engine.loadFont(8, 12, 9);
      // The same arguments return the cached font node.
      assertSame(font, engine.loadFont(8, 12, 9));
      // Glyphs are 5 wide plus a 1 pixel gap; a space is 3.
      assertEquals(6 + 6 + 4, font.textWidth("AB "));
      GameEngine.flushCaches(GameEngine.FLUSH_NODES | GameEngine.FLUSH_IMAGES);
      assertNotSame(font, engine.loadFont(8, 12, 9));
   }

   @Test
   public void recordsAreSavedProbedAndLoaded() throws Exception {
      final int[] read = new int[1];
      new GameEngine(host, display(), "/ts") {
         public void writeState(DataOutputStream out) throws IOException {
            out.writeInt(1234);
         }

         public void readState(DataInputStream in) throws IOException {
            read[0] = in.readInt();
         }
      };
      // Nothing is stored yet under this name, so loading reports false.
      assertFalse(GameEngine.loadRecord("engine-test", false));
      assertTrue(GameEngine.saveRecord("engine-test", true));
      // Saving again over an existing record still succeeds.
      assertTrue(GameEngine.saveRecord("engine-test", true));
      // With false, loadRecord only checks for the record: it returns true without calling
      // readState, so read stays 0.
      assertTrue(GameEngine.loadRecord("engine-test", false));
      assertEquals(0, read[0]);
      assertTrue(GameEngine.loadRecord("engine-test", true));
      assertEquals(1234, read[0]);
   }

   @Test
   public void soundsLoadPlayAndStop() throws Exception {
      GameEngine engine = plain();
      engine.loadSound(0, 4, 3, "audio/x-wav");
      engine.playSound(3, -1);
      // Without an audio device the player may fail; either way the engine stays consistent.
      assertTrue(engine.playerState == 1 && engine.currentSound == 3 || engine.playerState == 0 && engine.currentSound == -1);
      // Saving the music stops the player, leaving state 0 whether or not playback had started.
      engine.saveMusic();
      assertEquals(0, engine.playerState);
      engine.restoreMusic();
      // Turning sound off clears the current sound, and later play requests leave it at -1.
      engine.setSoundEnabled(false);
      assertEquals(-1, engine.currentSound);
      engine.playSound(3, 0);
      assertEquals(-1, engine.currentSound);
   }

   @Test
   public void theProgressScreenShowsItsBarAndMessage() throws Exception {
      GameEngine engine = plain();
      // Fade level 40 fills only the left part of the bar: left + 20 lies in the red fill and left
      // + 70 in the grey rest.
      engine.setFadeLevel(40);
      engine.showMessage("Wait");
      Image screen = Image.createImage(engine.getWidth(), engine.getHeight());
      engine.paint(screen.getGraphics());
      int[] row = new int[engine.getWidth()];
      // The bar row is 5 rows into a 12-high block centred vertically, less 1; the 102-wide bar is
      // centred across the screen.
      int barY = (engine.getHeight() - 12 >> 1) - 1 + 5;
      screen.getRGB(row, 0, row.length, 0, barY, row.length, 1);
      int left = engine.getWidth() - 102 >> 1;
      assertEquals(0xFF0000, row[left + 20] & 0xFFFFFF);
      assertEquals(0x808080, row[left + 70] & 0xFFFFFF);
      // The message box: black fill with white text, below the bar.
      int[] box = new int[engine.getWidth() * 20];
      screen.getRGB(box, 0, engine.getWidth(), 0, (engine.getHeight() >> 1) + 12, engine.getWidth(), 20);
      boolean text = false;
      for (int i = 0; i < box.length; i++) {
         text |= (box[i] & 0xFFFFFF) == 0xFFFFFF;
      }
      assertTrue(text);
      // Input waits for the transition to end.
      Layer layer = new Layer(engine, 0);
      engine.addLayer(layer);
      engine.keyPressed(Canvas.KEY_NUM5);
      invoke(engine, "processKeys", null, null);
      assertFalse(layer.log.contains("down 32 524288"));
   }

   // The target of an option menu.
   static final class Target extends Container {
      int index = -1;
      int value = -1;

      Target(GameEngine owner) {
         super(owner, 0);
         this.setSize(176, 200);
      }

      /**
       * Captures the index and value the menu reports and claims the event.
       */
      public boolean handleKeyPress(int index, int value) {
         this.index = index;
         this.value = value;
         return true;
      }
   }

   @Test
   public void optionMenuWrapsSelectsOnReleaseAndCancels() throws Exception {
      MenuEngine engine = new MenuEngine(host, display(), "/s");
      Target target = new Target(engine);
      OptionMenu menu = new OptionMenu(engine);
      menu.setTextIds(11, -1);
      // Items get indices 0 to 2 with values 7 to 9; the tests check that the chosen item's index
      // and value reach the target.
      menu.addItem(12, 0, 7);
      menu.addItem(13, 1, 8);
      menu.addItem(14, 2, 9);
      menu.attach();
      menu.attachTo(target);
      engine.addLayer(menu);
      // Action 131072 moves up from the first item and wraps to the last; a press alone does not
      // choose it.
      menu.handleEvent(0, 131072);
      menu.handleEvent(0, 134217728);
      assertEquals(-1, target.index);
      // The release chooses item 2 and sends value 9, and the menu leaves the stack, so no layer
      // remains.
      menu.handleEventUp(0, 134217728);
      assertEquals(2, target.index);
      assertEquals(9, target.value);
      assertNull(engine.topLayer);

      engine.addLayer(menu);
      // Action 262144 moves the selection past the end of the list, from item 2 back to item 0,
      // which the release then chooses.
      menu.handleEvent(0, 262144);
      menu.handleEvent(0, 524288);
      menu.handleEventUp(0, 524288);
      assertEquals(0, target.index);
      assertEquals(7, target.value);
      engine.addLayer(menu);
      // Releasing the soft-key action cancels: the target receives index 5 and value 0 instead of
      // an item.
      menu.handleEventUp(0, 268435456);
      assertEquals(5, target.index);
      assertEquals(0, target.value);
   }

   @Test
   public void fixedPointMathAndTheTwister() {
      // In 16.16, 1.5 times 2 is 3 and 1 divided by 2 is 0.5.
      assertEquals(0x30000, GameEngine.fixedMul(0x18000, 0x20000));
      assertEquals(0x8000, GameEngine.fixedDiv(0x10000, 0x20000));
      assertEquals(0x20000, GameEngine.fixedSqrt(0x40000), 2);
      // 102944 is about pi/2 and 205887 about pi, so sine gives about 1 and cosine about -1.
      assertEquals(65536, GameEngine.fixedSin(102944), 200);
      assertEquals(-65536, GameEngine.fixedCos(205887), 200);
      // atan2 with y 1 and x 2 is about 0.4636, which is 30384 in 16.16.
      assertEquals(30384, GameEngine.fixedAtan2(65536, 131072), 100);
      // Truncation goes toward zero: both -1.5 and -1.0 give -1.
      assertEquals(-1, GameEngine.fixedTruncate(-0x18000));
      assertEquals(-1, GameEngine.fixedTruncate(-0x10000));
      // A ratio whose square overflows: atan(256) is pi/2 - 1/256.
      assertEquals(102689, GameEngine.fixedAtan2(256 << 16, 65536), 16);
      int[] unit = new int[3];
      // A 3-4-5 triangle: the length is 5, and the x component becomes 0.6, about 39321.
      assertEquals(5 << 16, GameEngine.normalizeVector(3 << 16, 4 << 16, 0, unit), 16);
      assertEquals(39321, unit[0], 16);

      GameEngine engine = plain();
      // Reseeding with the same value repeats the sequence, which makes matches reproducible.
      engine.seedTwister(42);
      int first = engine.nextRandom();
      int second = engine.nextRandom();
      engine.seedTwister(42);
      assertEquals(first, engine.nextRandom());
      assertEquals(second, engine.nextRandom());
      boolean low = false;
      // In 2000 draws every value stays within 0 to 9, and 0 appears at least once.
      for (int i = 0; i < 2000; i++) {
         int draw = engine.nextRandomBelow(10);
         assertTrue(draw >= 0 && draw < 10);
         low |= draw == 0;
      }
      assertTrue(low);
   }
}
