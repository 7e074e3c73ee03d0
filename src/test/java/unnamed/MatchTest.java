/*
 * Drives whole basketball matches through Race and the DeviceTest helpers, checking scoring,
 * turnovers, clocks, AI reactions and saving. Each test builds a race from a seed with match, live
 * or game, places players with translate, and hands over the ball with give. It then advances the
 * race with step or run until an Until callback reports done, and asserts on scores, per-player
 * stat slots, the inbounder, lapHeight as the game clock and lapWidth as the shot clock. A
 * finished state is compared with save, which gives its bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MatchTest extends DeviceTest {


   // Hands the ball to the player and lets the match settle for a frame.
   private static void give(Race race, AiDriver car) throws Exception {
      race.ball.abort(car, race.time);
      race.step(20);
   }

   @Test
   public void aMatchFromTheJumpBallScores() throws Exception {
      final Race race = match(4);
      assertTrue(race.setPlay);
      // A new match starts at the full GAME_CLOCK; the check after the run shows the clock has
      // counted down.
      assertEquals(Race.GAME_CLOCK, race.lapHeight);
      // run returns whether done became true within the time budget, so asserting it makes the
      // scoring a requirement.
      boolean scored = run(race, 60000, new Until() {
         public boolean done() throws Exception {
            // The user calls for the inbound pass when the court asks for it.
            if (race.signal == 3 && race.setPlay) {
               race.handleEvent(0, 0x04000000);
            }
            // A point for either team ends the wait.
            return race.score[0] + race.score[1] > 0;
         }
      });
      assertTrue(scored);
      assertTrue(race.lapHeight < Race.GAME_CLOCK);
   }

   @Test
   public void aDunkAddsTwoAndAThreeAddsThree() throws Exception {
      final Race race = live(3).race;
      AiDriver dunker = race.cars[1];
      give(race, dunker);
      // The dunker drives at the basket himself; the run waits for the pause that follows the
      // basket.
      race.ball.startDrive(race.time, 0);
      assertTrue(run(race, 3000, new Until() {
         public boolean done() {
            return race.isPaused();
         }
      }));
      // Two for team 0, with one count in stat slot 5 of the scorer, cars[1].
      assertEquals(2, race.score[0]);
      assertEquals(1, race.stats[1][5]);
      // The other team brings the ball in from behind its own baseline.
      assertTrue(run(race, 1200, new Until() {
         public boolean done() {
            return race.inbounder != null;
         }
      }));
      assertFalse(race.inbounder.teamFlag);
      // The inbounder stands past x 906074, behind the baseline at the positive end.
      assertTrue(race.inbounder.position.x > 906074);

      // Calls onChaseStep directly for cars[6] instead of simulating a flight, which adds three
      // for team 1, counts stat slot 7, and pauses play.
      race.onChaseStep(race.ball, race.cars[6], 2, race.time);
      assertEquals(3, race.score[1]);
      assertEquals(1, race.stats[6][7]);
      assertTrue(race.isPaused());
   }

   // Player 3 shoots from the free throw line the way a free throw leaves, aimed off the basket's
   // centre by steer's jitter: across the court, and short of it.
   private static Race shoot(int across, int along) throws Exception {
      Race race = live(9).race;
      AiDriver shooter = race.cars[3];
      give(race, shooter);
      // x 532401 is the spot the free throw test later expects its shooter to stand on.
      shooter.translate(532401, 0);
      // Reports the move so the ball starts from the shooter's new place, not from where give left
      // it.
      race.onCarMoved(shooter, race.ball.carState, race.time);
      // The across and along offsets move the aim off the basket's centre, as the helper's comment
      // describes.
      race.ball.steer(0, across, along, 0, race.time, 0);
      return race;
   }

   @Test
   public void aShotThroughTheRimAwayFromItsCentreCounts() throws Exception {
      final Race race = shoot(4000, 0);
      // The predicted trail bends down as the ball falls.
      race.ball.enableTrail();
      race.step(20);
      // Each rise between trail points is smaller than the one before, so the curve is concave.
      assertTrue(race.ball.getTrail(2).y - race.ball.getTrail(1).y < race.ball.getTrail(1).y - race.ball.getTrail(0).y);
      // Single-element arrays so the anonymous Until can write results: the rim offset, then the
      // vertical speed once the ball is done.
      final int[] offset = {-1, 0};
      assertTrue(run(race, 3000, new Until() {
         public boolean done() {
            Vec3 ball = race.ball.carState;
            // Taken only once, on the first frame the ball is falling (cameraPos.y below zero) and
            // below height 199753.
            if (offset[0] < 0 && ball.y < 199753 && race.ball.cameraPos.y < 0) {
               // Distance in the x/z plane from the point (833867, 0); y is passed as zero.
               offset[0] = GameEngine.vectorLength(ball.x - 833867, 0, ball.z);
            }
            if (race.ball.done && offset[1] == 0) {
               offset[1] = race.ball.cameraPos.y;
            }
            return race.isPaused();
         }
      }));
      // Through the rim more than 0.05 from its centre, inside its radius of 0.23.
      assertTrue(offset[0] > 3424 && offset[0] < 14981);
      // It drops on at three quarters of its speed, not at the slowest bound of 0.5.
      assertTrue(offset[1] < -131072);
      // One point for team 0 and one count in the shooter's slot 9, the slot the free throw test
      // compares with the score.
      assertEquals(1, race.score[0]);
      assertEquals(1, race.cars[3].stats[9]);
   }

   @Test
   public void aShotOffTheFrontOfTheRimBouncesAndRestartsTheShotClock() throws Exception {
      final Race race = shoot(0, 14000);
      // Starts the shot clock low so the check after the bounce can show it was restarted above
      // 20000.
      race.lapWidth = 10000;
      final int[] fall = {0};
      assertTrue(run(race, 3000, new Until() {
         public boolean done() {
            // Stops on the first frame the ball is blocked; fall keeps the vertical speed from the
            // frame before.
            if (race.ball.blocked) {
               return true;
            }
            fall[0] = race.ball.cameraPos.y;
            return false;
         }
      }));
      // Met on its way down, short of the basket, and sent up again.
      assertTrue(race.ball.carState.x < 833867 - 6554);
      // It was falling just before it was met and is rising just after.
      assertTrue(fall[0] < 0 && race.ball.cameraPos.y > 0);
      assertTrue(race.lapWidth > 20000);
      // Once it has touched the rim, a block on it is no goaltending.
      assertFalse(race.canSwap());
      // The rest of the play runs to the pause, and the bounce scores nothing.
      run(race, 3000, new Until() {
         public boolean done() {
            return race.isPaused();
         }
      });
      assertEquals(0, race.score[0]);
   }

   @Test
   public void anAiHolderInASetOffenceActsWithTimeOnTheShotClock() throws Exception {
      final Race race = live(1).race;
      final AiDriver holder = race.cars[7];
      give(race, holder);
      // All five attackers in their front half.
      for (int i = 5; i < 10; i++) {
         // Spreads the five attackers at steps of 20000 in x and 150000 in z, so they stand apart
         // in one half.
         race.cars[i].translate(-600000 + (i - 5) * 20000, -300000 + (i - 5) * 150000);
      }
      assertTrue(run(race, 20000, new Until() {
         public boolean done() {
            // Done once the AI holder no longer has the ball, whether by pass, shot or drive.
            return race.ball.chaseTarget != holder;
         }
      }));
      assertEquals(5, race.teams[1].count);
      // The holder acted before the shot clock ran down from its start.
      assertTrue(race.lapWidth > 10000);
   }

   @Test
   public void theDefenderOfALongPassReceiverReactsToThePass() throws Exception {
      Race race = live(1).race;
      AiDriver passer = race.cars[2];
      AiDriver receiver = race.cars[1];
      AiDriver defender = race.cars[6];
      defender.trackParams.boost = 99;
      // A quarter of long passes make a defender with the highest boost react.
      for (int i = 0; i < 40 && defender.controller.speedLevel != 7; i++) {
         give(race, passer);
         passer.translate(-393216, 0);
         receiver.translate(393216, 131072);
         defender.translate(330000, 131072);
         race.onCarMoved(passer, race.ball.carState, race.time);
         // blockedBy names the receiver, and applyFlags with 4 starts the pass to him.
         passer.blockedBy = receiver;
         passer.applyFlags(4, race.time, true);
         // Steps until no one is chasing the ball, for up to a second, before the next attempt.
         for (int t = 0; t < 1000 && race.ball.chaseTarget != null; t += 20) {
            race.step(20);
         }
      }
      // The reacting defender has switched his front car to the receiver.
      assertSame(receiver, defender.controller.frontCar);
      assertEquals(7, defender.controller.speedLevel);
   }

   @Test
   public void outOfBoundsGivesTheBallToTheOtherTeam() throws Exception {
      final Race race = match(5);
      AiDriver thrower = race.cars[2];
      give(race, thrower);
      // Sends the ball toward z 8*65536, well past the side line.
      race.ball.setTarget(thrower, thrower, new Vec3(0, 32768, 8 * 65536), race.time, 0);
      assertTrue(run(race, 3000, new Until() {
         public boolean done() {
            // Done only once the ball is headed for the inbounder, not just when one is chosen.
            return race.ball.chaseTarget != null && race.ball.chaseTarget == race.inbounder;
         }
      }));
      assertFalse(race.inbounder.teamFlag);
      assertFalse(race.attackTeam);
      // The inbounder stands out of bounds on the side the ball went out.
      assertTrue(race.inbounder.position.z > 466616);
   }

   @Test
   public void contactWithAShooterGivesHimAFreeThrow() throws Exception {
      final Race race = live(9).race;
      final AiDriver shooter = race.cars[3];
      // High near accuracy for the shooter; a miss is still allowed for by the wait below.
      shooter.trackParams.nearAccuracy = 99;
      give(race, shooter);
      // Queues a contact event, type 13, from cars[8] against the shooter; one step is enough to
      // pause play.
      race.queueEvent(13, race.cars[8], shooter, race.time);
      race.step(20);
      assertTrue(race.isPaused());
      assertTrue(run(race, 1500, new Until() {
         public boolean done() {
            return !race.isPaused();
         }
      }));
      // The shooter is moved to the free throw spot, x 532401 within 6554.
      assertEquals(532401, shooter.position.x, 6554);
      assertEquals(0, race.ball.phase);
      assertEquals(0, race.ball.mode);
      // Stat slot 8 records the free throw awarded.
      assertEquals(1, shooter.stats[8]);
      assertTrue(race.setPlay);
      // Made, it counts one; missed, the rebound is live and the clocks run again.
      assertTrue(run(race, 4000, new Until() {
         public boolean done() {
            return race.score[0] > 0 || !race.setPlay;
         }
      }));
      // Slot 9 matches the points, so a made throw counts one and a miss counts nothing.
      assertEquals(race.score[0], shooter.stats[9]);
   }

   @Test
   public void theShotClockAndGoaltendingGiveTheBallAway() throws Exception {
      final Race race = live(10).race;
      boolean attackers = race.attackTeam;
      // A shot clock of 10 runs out within a single 20 ms step.
      race.lapWidth = 10;
      race.step(20);
      assertTrue(race.isPaused());
      assertTrue(run(race, 1200, new Until() {
         public boolean done() {
            return race.inbounder != null;
         }
      }));
      // The ball goes to the side that was not attacking.
      assertEquals(!attackers, race.inbounder.teamFlag);
      // A block on a falling shot counts the shot (3 from beyond the arc), then the blockers inbound.
      run(race, 3000, new Until() {
         public boolean done() {
            return !race.setPlay;
         }
      });
      // Forces the ball's phase to 2, a falling shot, before cars[1] blocks cars[7] with event 8.
      race.ball.phase = 2;
      race.queueEvent(8, race.cars[1], race.cars[7], race.time);
      run(race, 1200, new Until() {
         public boolean done() {
            return race.inbounder != null && race.inbounder.teamFlag;
         }
      });
      assertEquals(3, race.score[1]);
      // The blocking team inbounds from behind the other baseline, at negative x.
      assertTrue(race.inbounder.position.x < -906074);
   }

   @Test
   public void aPassReachesItsReceiver() throws Exception {
      final Race race = match(4);
      AiDriver passer = race.cars[0];
      final AiDriver receiver = race.cars[1];
      give(race, passer);
      passer.translate(0, 0);
      receiver.translate(196608, 131072);
      // The receiver is named as the pass target through blockedBy before applyFlags(4) throws.
      passer.blockedBy = receiver;
      passer.applyFlags(4, race.time, true);
      assertTrue(run(race, 3000, new Until() {
         public boolean done() {
            // Waits for anyone other than the passer to be chasing the ball, then checks it is the
            // receiver.
            return race.ball.chaseTarget != null && race.ball.chaseTarget != race.cars[0];
         }
      }));
      assertSame(receiver, race.ball.chaseTarget);
   }

   @Test
   public void aStealHandsTheBallOver() throws Exception {
      Race race = match(6);
      AiDriver holder = race.cars[2];
      AiDriver defender = race.cars[7];
      defender.trackParams.stealSkill = 99;
      holder.trackParams.handleSkill = 1;
      // The steal is retried up to 200 times with the skills set to favour it; it stops once the
      // defender has the ball.
      for (int i = 0; i < 200 && race.ball.chaseTarget != defender; i++) {
         give(race, holder);
         holder.translate(0, 0);
         // The defender is placed 39321 to the holder's negative x side before each try.
         defender.translate(-39321, 0);
         race.onCarMoved(holder, race.ball.carState, race.time);
         race.ball.tryIntercept(holder, defender, race.time, 0);
      }
      assertSame(defender, race.ball.chaseTarget);
      // One count in the defender's stat slot 14; after one more step the attack has changed
      // sides.
      assertEquals(1, defender.stats[14]);
      race.step(20);
      assertFalse(race.attackTeam);
   }

   @Test
   public void theMatchEndsWhenTheGameClockRunsOut() throws Exception {
      final Race race = live(8).race;
      // A game clock of 500 runs out well inside the two-second run.
      race.lapHeight = 500;
      assertTrue(run(race, 2000, new Until() {
         public boolean done() {
            return race.over;
         }
      }));
      // When the match is over, the AI controller of cars[7] is in mode 5.
      assertEquals(5, race.cars[7].controller.mode);
      int time = race.time;
      // Focus timing after the end no longer advances race.time.
      race.onFocus(1000);
      race.onFocus(1100);
      assertEquals(time, race.time);
   }

   @Test
   public void aMatchStateIsWrittenAndReadBackEqual() throws Exception {
      Race race = match(12);
      // done never returns true, so the race runs its whole 30000 budget before the state is
      // taken.
      run(race, 30000, new Until() {
         public boolean done() {
            return false;
         }
      });
      byte[] written = save(race);
      // A fresh race takes the state written by the first; saving it again must give the same
      // bytes.
      Race other = game(1).race;
      other.readState(new DataInputStream(new ByteArrayInputStream(written)));
      assertArrayEquals(written, save(other));
      // The chasers are different objects in the two races, so they are compared by their
      // lapCount, with -1 for no chaser.
      assertEquals(race.ball.chaseTarget == null ? -1 : race.ball.chaseTarget.lapCount,
            other.ball.chaseTarget == null ? -1 : other.ball.chaseTarget.lapCount);
   }
}
