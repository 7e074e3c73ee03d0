/*
 * Drives the game as the user does, through MenuEngine key presses, soft keys and menus, and
 * checks what reaches the race. Tests cover moving and shooting with the user's player, releasing
 * a shot by hand under rule flag 22, and the start menus that set difficulty and that flag. Others
 * check that the option menu and pause freeze race time while onFocus keeps arriving, and that
 * quitting saves a match the next start resumes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UserTest extends DeviceTest {
   /**
    * Key codes for fire and the right soft key, sent through keys like the Canvas number keys.
    */
   private static final int FIRE = -5;
   private static final int RIGHT_SOFT = -7;

   // A match past its jump ball with the ball in the user's hands, standing 7.0 from the basket.
   private static MenuEngine userWithBall(int seed) throws Exception {
      MenuEngine engine = live(seed);
      Race race = engine.race;
      AiDriver user = race.playerCar;
      user.translate(376832, 0);
      // abort puts the ball on the user, and one step lets the race settle.
      race.ball.abort(user, race.time);
      race.step(20);
      return engine;
   }

   @Test
   public void arrowsMoveThePlayerAndFireShoots() throws Exception {
      MenuEngine engine = userWithBall(21);
      final Race race = engine.race;
      final AiDriver user = race.playerCar;
      int x = user.position.x;
      engine.keyPressed(Canvas.KEY_NUM6);
      keys(engine);
      run(race, 400, new Until() {
         public boolean done() {
            return false;
         }
      });
      // Holding key 6 for 400 ms moves the player more than 16384 in +x.
      assertTrue(user.position.x > x + 16384);
      engine.keyReleased(Canvas.KEY_NUM6);
      keys(engine);
      race.step(20);
      // After the release, bit 32 of the player's flags is clear; the pause test checks the same
      // bit.
      assertEquals(0, user.flags & 32);
      keys(engine, FIRE);
      // Fire starts a shot; any of states 5, 7 or 18 is accepted.
      assertTrue(user.state == 5 || user.state == 7 || user.state == 18);
      // Without rule flag 22 the shot leaves by itself.
      assertTrue(run(race, 1500, new Until() {
         public boolean done() {
            // The shot has left: the user no longer holds the ball but was its last holder.
            return race.ball.chaseTarget != user && race.ball.lastTarget == user;
         }
      }));
   }

   @Test
   public void underFlag22TheUserReleasesTheShot() throws Exception {
      MenuEngine engine = userWithBall(22);
      engine.ruleFlags[22] = 1;
      final Race race = engine.race;
      final AiDriver user = race.playerCar;
      keys(engine, FIRE);
      assertEquals(5, user.state);
      run(race, 700, new Until() {
         public boolean done() {
            return false;
         }
      });
      // Past the moment the AI lets go, the user still holds the ball, timing it on the meter.
      assertSame(user, race.ball.chaseTarget);
      // focusLock holds while the user times the release; the second fire lets go, resets the
      // ball's mode and clears it.
      assertTrue(race.focusLock);
      keys(engine, FIRE);
      race.step(20);
      assertFalse(user == race.ball.chaseTarget);
      assertEquals(0, race.ball.mode);
      assertFalse(race.focusLock);
   }

   @Test
   public void theMenusSetTheDifficultyAndTheFlag() throws Exception {
      try {
         // Removes any saved match so the start opens on the menus; the exception when no store
         // exists is ignored.
         RecordStore.deleteRecordStore(Race.SAVE);
      } catch (Exception e) {
      }
      MenuEngine engine = new MenuEngine(host, display(), "/s");
      engine.onInit();
      assertTrue(engine.topLayer instanceof OptionMenu);
      // Down twice to "Hard", select; then select the flag menu's first row, "Yes".
      keys(engine, Canvas.KEY_NUM8, Canvas.KEY_NUM8, FIRE);
      assertTrue(engine.topLayer instanceof OptionMenu);
      // The race does not start until the flag menu is answered as well.
      assertFalse(engine.race.started);
      keys(engine, FIRE);
      assertSame(engine.race, engine.topLayer);
      assertEquals(2, engine.race.difficulty);
      assertEquals(1, engine.flag(22));
      assertTrue(engine.race.started);
   }

   @Test
   public void aCancelResumesTheMatch() throws Exception {
      MenuEngine engine = userWithBall(23);
      Race race = engine.race;
      keys(engine, RIGHT_SOFT);
      assertTrue(engine.topLayer instanceof OptionMenu);
      // With the option menu on top, 50 ms of focus time does not advance race.time; after a
      // second RIGHT_SOFT closes it, 50 ms does.
      int time = race.time;
      race.onFocus(1000);
      race.onFocus(1050);
      assertEquals(time, race.time);
      keys(engine, RIGHT_SOFT);
      assertSame(race, engine.topLayer);
      race.onFocus(2000);
      race.onFocus(2050);
      assertEquals(time + 50, race.time);
   }

   @Test
   public void pausingStopsTheClocks() throws Exception {
      MenuEngine engine = userWithBall(24);
      Race race = engine.race;
      race.onFocus(1000);
      race.onFocus(1050);
      // The game clock is read after the first 50 ms, so only time while paused is counted against
      // it.
      int clock = race.lapHeight;
      engine.pause();
      race.onFocus(5000);
      race.onFocus(9000);
      assertEquals(clock, race.lapHeight);
      // Input is dropped while paused.
      engine.keyPressed(Canvas.KEY_NUM6);
      keys(engine);
      assertEquals(0, race.playerCar.flags & 32);
      // resume is private on GameEngine, so it is reached by reflection.
      Method resume = GameEngine.class.getDeclaredMethod("resume");
      resume.setAccessible(true);
      resume.invoke(engine);
      race.onFocus(9020);
      race.onFocus(9060);
      // After resume, the 40 ms between the two focus calls comes off the game clock.
      assertEquals(clock - 40, race.lapHeight);
   }

   @Test
   public void quitSavesTheMatchAndTheNextStartResumesIt() throws Exception {
      MenuEngine engine = userWithBall(25);
      Race race = engine.race;
      // The soft key opens the menu, key 8 moves down a row, and fire chooses the row that quits.
      keys(engine, RIGHT_SOFT, Canvas.KEY_NUM8, FIRE);
      assertTrue(engine.exitRequested);
      byte[] quit = save(race);

      MenuEngine next = new MenuEngine(host, display(), "/s");
      next.onInit();
      assertNotNull(next.race);
      assertFalse(next.race.started);
      // Fire on the first screen resumes the saved match, whose state must equal the one saved at
      // quit.
      keys(next, FIRE);
      assertTrue(next.race.started);
      assertArrayEquals(quit, save(next.race));
      // After the resume, loadRecord returns false for the save record.
      assertFalse(GameEngine.loadRecord(Race.SAVE, false));
   }
}
