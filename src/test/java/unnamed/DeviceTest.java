package unnamed;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/**
 * Sets up MicroEmulator's headless device once, with a memory record store, and makes engines on
 * it. "/s" is the game's string table, "/ts" the tests' (string 0 names the test pack "/t").
 */
public abstract class DeviceTest {
   static GameHost host;

   @BeforeClass
   public static void device() {
      // host is static, so every later test class reuses the same device and host.
      if (host == null) {
         org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory"});
         host = new GameHost();
      }
   }

   static Display display() {
      return Display.getDisplay(host);
   }

   // The game's engine with its court set up, not yet in a match.
   static MenuEngine game(int seed) throws Exception {
      MenuEngine engine = new MenuEngine(host, display(), "/s");
      engine.seedTwister(seed);
      // Entry 2 of the data pack must load as a Race, or the cast fails.
      engine.race = (Race)engine.loadLayer(MenuEngine.DATA_PACK, 2);
      engine.race.setUp();
      engine.race.attach();
      engine.addLayer(engine.race);
      return engine;
   }

   static Race match(int seed) throws Exception {
      Race race = game(seed).race;
      race.newMatch(2);
      return race;
   }

   // A match past its jump ball: someone has the ball and the clocks run.
   static MenuEngine live(int seed) throws Exception {
      final Race race = match(seed);
      // Allows 20 seconds of match time, 1000 frames, for someone to take the jump ball.
      if (!run(race, 20000, new Until() {
         public boolean done() {
            return !race.setPlay && race.ball.chaseTarget != null;
         }
      })) {
         throw new AssertionError("nobody took the jump ball");
      }
      return (MenuEngine)race.owner;
   }

   static byte[] save(Race race) throws Exception {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      race.writeState(new java.io.DataOutputStream(bytes));
      return bytes.toByteArray();
   }

   // Dispatches the keys queued so far, then presses and releases each key given in turn.
   static void keys(GameEngine engine, int... codes) throws Exception {
      // processKeys is reached by reflection; the first call flushes keys already queued before
      // the new ones go in.
      java.lang.reflect.Method process = GameEngine.class.getDeclaredMethod("processKeys");
      process.setAccessible(true);
      process.invoke(engine);
      for (int code : codes) {
         engine.keyPressed(code);
         engine.keyReleased(code);
         // Each key is pressed and released before processing, so both events reach the layers in
         // the same pass.
         process.invoke(engine);
      }
   }

   // Runs the match in 20 ms frames until the condition holds or the time runs out.
   interface Until {
      boolean done() throws Exception;
   }

   static boolean run(Race race, int millis, Until until) throws Exception {
      // millis rounds up to whole 20 ms frames, so 30 runs two; the condition is checked only
      // after a step, never before the first.
      for (int t = 0; t < millis; t += 20) {
         race.step(20);
         if (until.done()) {
            return true;
         }
      }
      return false;
   }
}
