package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The court layer and the match: two teams of five (team 0 attacks +x and holds the user's player),
 * the ball, the clocks and the rules. Times handed to the players and the ball are the match's own
 * time, which stands still while the game is paused and is saved with the match.
 */
public final class Race extends Container {
   public static final String SAVE = "match";
   public static final int SHOT_CLOCK = 24000;
   public static final int GAME_CLOCK = 240000;
   private static final int MENU_SAVED = 1;
   private static final int MENU_DIFFICULTY = 2;
   private static final int MENU_FLAG = 3;
   private static final int MENU_PAUSE = 4;
   // The court spot of each slot while its team attacks (see Angles).
   private static final int[] SPOTS = {5, 3, 4, 1, 2};
   /**
    * This is the last Race made, and hasTime reads it before any match is set up.
    */
   private static Race current;

   public AiDriver playerCar;
   public int difficulty;
   // Game time played, frames run, the shot clock and the game clock left.
   public int elapsed;
   public int tickCount;
   public int lapWidth;
   public int lapHeight;
   public int sideLock;
   // 1 while a shot is live, until it touches the rim.
   public int eventFlag;
   public int leaderGap;
   public final AiDriver[] cars = new AiDriver[10];
   public final CarGroup[] teams = {new CarGroup(), new CarGroup()};
   public final AiDriver2 ball = new AiDriver2();
   public final int[] score = new int[2];
   public final int[][] stats = new int[10][17];
   /**
    * Starting above 0 keeps time < logUntil false until an event is logged.
    */
   public int time = 1000;
   public boolean started;
   public boolean over;
   public boolean suspended;
   public boolean attackTeam;
   // A set play (jump ball, inbound, free throw) holds the clocks until the ball is in play.
   public boolean setPlay;
   public boolean inFlight;
   public boolean busy;
   public AiDriver inbounder;
   private final TrackParams[] params = new TrackParams[10];
   private int[] stageLength;
   private int[][] stageEvents;
   private int firstEvent;
   // The rule event waiting for the ball to come down, and the dead ball after a whistle.
   private int pendingType = -1;
   private AiDriver pendingFirst;
   private AiDriver pendingSecond;
   private int pendingKind;
   private boolean eventsDue;
   /**
    * -1 means the ball is live.
    */
   private int deadUntil = -1;
   private boolean inboundTeam;
   private boolean baseline;
   private AiDriver freeThrower;
   // What the user sees: a logged event, the signal to inbound, the release meter.
   private int logType;
   private int logUntil;
   public int signal;
   public boolean focusLock;
   private int meterTime;
   private int meterTarget;
   public int view;
   public int phase;
   private int rimShake;
   private int held;
   private int menu;
   private int lastNow = -1;
   private final Vec3 spot = new Vec3();

   public Race(GameEngine owner) {
      super(owner, 0);
      current = this;
   }

   // Reads the ratings and the animation stages, and makes the players.
   public final void setUp() throws IOException {
      DataInputStream in = GameEngine.openEntry(MenuEngine.DATA_PACK, 0);
      for (int i = 0; i < 10; i++) {
         this.params[i] = new TrackParams(in);
      }
      in = GameEngine.openEntry(MenuEngine.DATA_PACK, 1);
      // There are 31 stages. Each has its length as an int, then a short count, then that many
      // (time, event) int pairs.
      this.stageLength = new int[31];
      this.stageEvents = new int[31][];
      for (int stage = 0; stage < 31; stage++) {
         this.stageLength[stage] = in.readInt();
         this.stageEvents[stage] = new int[in.readShort() * 2];
         for (int i = 0; i < this.stageEvents[stage].length; i++) {
            this.stageEvents[stage][i] = in.readInt();
         }
      }
      for (int i = 0; i < 10; i++) {
         this.cars[i] = new AiDriver();
         // Cars 0 to 4 are team 0 and cars 5 to 9 are team 1, with slot i % 5. writeCar and
         // readCar depend on this layout.
         this.teams[i / 5].cars[i % 5] = this.cars[i];
      }
      this.teams[0].rival = this.teams[1];
      this.teams[1].rival = this.teams[0];
      this.playerCar = this.cars[0];
   }

   // Starts the players and the ball; positions come from the jump ball or the save.
   private void prepare() throws IOException {
      for (int i = 0; i < 10; i++) {
         AiDriver car = this.cars[i];
         car.start(this, this.ball);
         // Fresh stats arrays start each match at zero; readState fills them after this.
         this.stats[i] = new int[17];
         car.configure(i % 5, this.params[i], this.stats[i], i < 5);
         car.setForward(i < 5);
      }
      this.ball.setRace(this, this.teams[0], this.teams[1]);
      this.started = true;
      this.over = false;
      this.teams[0].finished = this.teams[1].finished = false;
      // With lastNow at -1, the first frame after a start runs with dt 0.
      this.lastNow = -1;
   }

   public final void newMatch(int difficulty) throws IOException {
      this.difficulty = difficulty;
      this.prepare();
      this.score[0] = this.score[1] = 0;
      this.elapsed = this.tickCount = 0;
      this.lapHeight = GAME_CLOCK;
      this.jumpBall();
   }

   // The ball is tossed up at centre between the two centres; the others stand and watch it.
   private void jumpBall() {
      this.ball.reset(true);
      this.lapWidth = SHOT_CLOCK;
      this.setPlay = true;
      for (int i = 0; i < 10; i++) {
         AiDriver car = this.cars[i];
         int slot = i % 5;
         // Slots 0 to 3 stand at 3.0, 4.0, 5.0 and 6.0 from centre, alternating z = +3.0 and -3.0.
         // Slot 4 stands at 0.4 on the centre line. Forward players are placed at -x.
         int x = slot == 4 ? 26214 : 196608 + slot * 65536;
         int z = slot == 4 ? 0 : ((slot & 1) == 0 ? 196608 : -196608);
         car.translate(car.forward ? -x : x, z);
         // Each player's steer target is its own position, so it stands still.
         car.controller.setSteerTarget(car.position.x, car.position.z);
         car.notifyEvent(slot == 4 ? 5 : 2, this.time);
      }
   }

   // ── the frame ──────────────────────────────────────────

   public final void onFocus(int now) throws IOException {
      if (!this.started || this.over || this.suspended || this.menu != 0) {
         this.lastNow = -1;
         return;
      }
      // A long gap, such as a hidden canvas, is capped at 100 ms. The first frame after a pause or
      // menu only records lastNow.
      int dt = this.lastNow < 0 ? 0 : Math.min(100, now - this.lastNow);
      this.lastNow = now;
      if (dt > 0) {
         this.step(dt);
         this.requestLayout();
      }
   }

   // Runs the match for dt milliseconds.
   public final void step(int dt) throws IOException {
      this.time += dt;
      int now = this.time;
      // step is dt in seconds in 16.16, so 50 ms gives 3276.
      int step = (dt << 16) / 1000;
      this.tickCount++;
      if (this.deadUntil >= 0 && now >= this.deadUntil) {
         this.deadUntil = -1;
         // A pending free throw takes the place of the inbound.
         if (this.freeThrower != null) {
            this.freeThrow(now, dt);
         } else {
            this.inbound(now);
         }
      }
      // The clocks run only while the ball is live and no set play is on.
      if (!this.setPlay && this.deadUntil < 0) {
         this.elapsed += dt;
         this.lapHeight -= dt;
         this.lapWidth -= dt;
      }
      this.steerUser(now);
      for (int i = 0; i < 10; i++) {
         if (this.cars[i] != this.playerCar) {
            // The user's player takes no AI choice; steerUser and handleEvent drive it.
            this.cars[i].controller.chooseAction(this.playerCar, now, dt);
         }
      }
      for (int i = 0; i < 10; i++) {
         this.cars[i].update(this.playerCar, now, dt, step);
      }
      for (int i = 0; i < 10; i++) {
         // Each pair meets once, with the lower index first.
         for (int j = i + 1; j < 10; j++) {
            this.cars[i].tryInteract(this.cars[j], now);
         }
      }
      this.ball.update(now, step);
      this.refreshOrder();
      AiDriver holder = this.ball.chaseTarget;
      // The ball in the other team's hands turns possession over.
      if (holder != null && !this.setPlay && this.deadUntil < 0 && holder.teamFlag != this.attackTeam) {
         this.attack(holder.teamFlag, now);
      }
      this.judge(now);
      // Both ends wait for a flying shot to land, so a shot released before zero still counts. The
      // game clock is tested first, so when both run out the match ends.
      if (this.deadUntil < 0 && !this.setPlay && !this.inFlight) {
         if (this.lapHeight <= 0) {
            this.finishMatch(now);
         } else if (this.lapWidth <= 0) {
            // Shot clock violation.
            this.whistle(!this.attackTeam, false, now);
         }
      }
      this.rimShake = Math.max(0, this.rimShake - dt);
   }

   // Sets every controller to attack or defend, each defender marking the attacker of its slot.
   private void attack(boolean team, int now) {
      this.attackTeam = team;
      this.lapWidth = SHOT_CLOCK;
      this.signal = 0;
      for (int i = 0; i < 10; i++) {
         AiDriver car = this.cars[i];
         if (car.teamFlag == team) {
            car.notifyEvent(0, now);
         } else {
            // teams[team ? 0 : 1] is the attacking team, and each defender marks the attacker with
            // its own lapCount.
            car.controller.frontCar = this.teams[team ? 0 : 1].carAt(car.lapCount);
            car.notifyEvent(1, now);
         }
      }
      this.rebuildPath();
   }

   // The offence's players each take their slot's court spot.
   public final void rebuildPath() {
      CarGroup group = this.teams[this.attackTeam ? 0 : 1];
      for (int i = 0; i < 5; i++) {
         group.carAt(i).controller.trackTarget(0, SPOTS[i], this.time);
      }
   }

   // Ends a set play: the player who has the ball attacks.
   private void takeBall(AiDriver car) {
      this.setPlay = false;
      this.inbounder = null;
      this.attack(car.teamFlag, this.time);
   }

   // The whistle: play stops for a second, then the team inbounds (from its baseline after a basket).
   private void whistle(boolean team, boolean fromBaseline, int now) {
      // A dead ball lasts 1000 ms of match time.
      this.deadUntil = now + 1000;
      this.inboundTeam = team;
      this.baseline = fromBaseline;
      this.inFlight = false;
      this.ball.setAllowed(false, false, null, null);
      if (this.ball.chaseTarget != null) {
         this.ball.stopChase(this.ball.chaseTarget, now);
      }
      for (int i = 0; i < 10; i++) {
         this.cars[i].notifyEvent(5, now);
      }
   }

   private void inbound(int now) {
      CarGroup group = this.teams[this.inboundTeam ? 0 : 1];
      boolean forward = group.carAt(0).forward;
      if (this.baseline) {
         // The baseline spot is behind the team's own half, at z = 1.5.
         this.spot.set(forward ? -938842 : 938842, 0, 98304);
      } else {
         // The sideline spot is level with the ball, clamped to x = ±10.0, on the side of the
         // court where the ball was.
         this.spot.set(GameEngine.clamp(this.ball.carState.x, -655360, 655360), 0, this.ball.carState.z >= 0 ? 499384 : -499384);
      }
      AiDriver nearest = null;
      for (int i = 0; i < 5; i++) {
         AiDriver car = group.carAt(i);
         // The user's player is never the inbounder, so one of the other four is always picked.
         if (car != this.playerCar && (nearest == null || car.distanceTo(this.spot) < nearest.distanceTo(this.spot))) {
            nearest = car;
         }
      }
      this.attack(this.inboundTeam, now);
      this.inbounder = nearest;
      // setPlay is set after attack, so the clocks stay held until the inbound pass.
      this.setPlay = true;
      nearest.notifyEvent(5, now);
      nearest.controller.setSteerTarget(this.spot.x, this.spot.z);
      this.ball.finish(nearest);
      this.ball.setAllowed(false, false, nearest.teamFlag ? nearest : null, nearest.teamFlag ? null : nearest);
   }

   // One free throw for the fouled shooter; everybody else waits in place for the rebound.
   private void freeThrow(int now, int dt) throws IOException {
      AiDriver shooter = this.freeThrower;
      this.freeThrower = null;
      this.setPlay = true;
      // translate sets the position: x = ±532401 on z = 0, which is 301466 from the basket at
      // 833867.
      shooter.translate(shooter.forward ? 532401 : -532401, 0);
      for (int i = 0; i < 10; i++) {
         this.cars[i].controller.setSteerTarget(this.cars[i].position.x, this.cars[i].position.z);
      }
      this.ball.setAllowed(true, true, null, null);
      this.ball.abort(shooter, now);
      // Accuracy 100 gives no scatter; 80 gives miss = 2400 and offsets from -2400 to 2400.
      // Accuracy must stay at most 100 so the bound stays positive.
      int miss = (100 - shooter.trackParams.nearAccuracy) * 120;
      GameEngine engine = this.owner;
      this.ball.steer(0, engine.nextRandomBelow(2 * miss + 1) - miss, engine.nextRandomBelow(2 * miss + 1) - miss, 0, now, dt);
   }

   private void finishMatch(int now) {
      this.over = true;
      this.teams[0].finished = this.teams[1].finished = true;
      for (int i = 0; i < 10; i++) {
         this.cars[i].notifyEvent(5, now);
      }
      // A finished match is not offered for resuming.
      deleteSave();
   }

   private static void deleteSave() {
      try {
         // This throws when no match is saved, and that case is ignored.
         RecordStore.deleteRecordStore(SAVE);
      } catch (Exception e) {
         // no saved match
      }
   }

   // ── rule events ──────────────────────────────────────────

   /**
    * A rule event; the first player is the offender: 2 out of bounds, 8 goaltending, 10 a foul on
    * a steal, 11 a blocking foul, 12 a charge, 13 contact with a shooter. It is
    * judged once the ball is not on its way to the basket.
    */
   public final void queueEvent(int type, AiDriver first, AiDriver second, int now) {
      // New events are ignored during a dead ball and after the match.
      if (this.pendingType < 0 && this.deadUntil < 0 && !this.over) {
         this.pendingType = type;
         this.pendingFirst = first;
         this.pendingSecond = second;
         // The ball's phase at the moment of the event decides the points if goaltending is
         // called.
         this.pendingKind = this.ball.phase;
      }
   }

   // A player took the ball: what waits is judged now.
   public final void flushEvents() {
      this.eventsDue = true;
   }

   private void judge(int now) {
      // The event waits while a shot flies unless a catch flushed it. A flush with nothing waiting
      // is cleared and lost.
      if (this.pendingType < 0 || this.inFlight && !this.eventsDue) {
         this.eventsDue = false;
         return;
      }
      int type = this.pendingType;
      AiDriver second = this.pendingSecond;
      this.pendingType = -1;
      this.eventsDue = false;
      // The ball goes to the second player's team, or else to the offender's rivals.
      boolean team = second != null ? second.teamFlag : !this.pendingFirst.teamFlag;
      if (type == 13) {
         this.whistle(team, false, now);
         // This is set after the whistle, and step throws it when the dead ball ends.
         this.freeThrower = second;
         return;
      }
      if (type == 8) {
         // Goaltending counts the shot for the wronged team. The other team then inbounds from its
         // baseline, as after a basket.
         this.score[team ? 0 : 1] += points(this.pendingKind);
         team = !team;
      }
      this.whistle(team, type == 8, now);
   }

   private static int points(int kind) {
      // Kind 0 scores 1 (free throw), kind 2 scores 3, and any other kind scores 2.
      return kind == 0 ? 1 : (kind == 2 ? 3 : 2);
   }

   // Shows the user a block (3) or a steal (4) for a moment.
   public final void logEvent(int type, int now) {
      this.logType = type;
      this.logUntil = now + 1500;
   }

   // ── what the players and the ball report ─────────────────────

   public final void onCarMoved(AiDriver holder, Vec3 ball, int now) {
      Vec3 side = holder.getHeadingVec();
      // The ball sits 0.2 ahead along steerDelta and 0.3 to either side, depending on the last
      // action.
      int hand = holder.lastAction == 2 ? -19660 : (holder.lastAction == 1 ? 19660 : 0);
      ball.set(holder.position.x + GameEngine.fixedMul(holder.steerDelta.x, 13107) - GameEngine.fixedMul(side.z, hand), 0,
            holder.position.z + GameEngine.fixedMul(holder.steerDelta.z, 13107) + GameEngine.fixedMul(side.x, hand));
      boolean airborne = holder.state == 5 || holder.state == 7 || holder.state == 18;
      // targetSpeed serves as the holder's height here. The ball is 1.0 above it, or 2.3 in the
      // jump states 5, 7 and 18.
      ball.y = holder.targetSpeed + (airborne ? 150733 : 65536);
   }

   public final void onChaseStart(AiDriver2 ball, AiDriver catcher, int now) {
      // A catch starts a possession during a set play or when the catcher's team was defending.
      if (this.setPlay || catcher.teamFlag != this.attackTeam) {
         this.takeBall(catcher);
      }
   }

   public final void endChase() {
      this.lapWidth = SHOT_CLOCK;
   }

   // The ball went through the rim.
   public final void onChaseStep(AiDriver2 ball, AiDriver shooter, int kind, int now) {
      boolean team = shooter != null ? shooter.teamFlag : this.attackTeam;
      this.score[team ? 0 : 1] += points(kind);
      if (shooter != null) {
         // Stat 7 counts threes, 9 free throws and 5 other baskets.
         shooter.stats[kind == 2 ? 7 : (kind == 0 ? 9 : 5)]++;
      }
      this.inFlight = false;
      // After a basket, the other team inbounds from its baseline.
      this.whistle(!team, true, now);
   }

   // A free throw missed: the rebound is live.
   public final void onStall(int now) {
      this.setPlay = false;
   }

   // A shot touched the rim: the shot clock starts again.
   public final void cancelPass(int now) {
      this.lapWidth = SHOT_CLOCK;
   }

   public final void setInFlight(boolean inFlight) {
      this.inFlight = inFlight;
   }

   // Called at every launch: the shot is live and the user's release meter is done.
   public final void resetAssist() {
      this.inFlight = true;
      this.eventFlag = 1;
      this.focusLock = false;
   }

   // The holder came down without letting go, so the shot leaves late: the meter is done.
   public final void markCollided() {
      this.focusLock = false;
   }

   public final boolean canSwap() {
      return this.eventFlag != 0;
   }

   public final boolean isBusy() {
      return this.busy;
   }

   public final void setBusy(boolean busy) {
      this.busy = busy;
   }

   public final boolean isPaused() {
      return this.deadUntil >= 0;
   }

   public final boolean isLocked() {
      return this.over;
   }

   public static final boolean hasTime() {
      return current.lapHeight > 0;
   }

   // The last seconds of the shot clock halve the holder's decision interval.
   public final boolean isBoosted(AiDriver car) {
      // Under 8000 ms on the shot clock.
      return this.lapWidth < 8000;
   }

   // A mode-5 player caught the ball: the inbounder stays on its spot, anyone else ends the set play.
   public final void applySteer(AiDriver car, Vec3 target) {
      if (car == this.inbounder && this.setPlay) {
         car.translate(target.x, target.z);
      } else {
         this.takeBall(car);
      }
   }

   // A pass is thrown: only its receiver may catch it early, and an inbound pass ends the set play.
   public final void syncCar(AiDriver2 ball, AiDriver passer, int now) {

      this.busy = true;
      if (passer == this.inbounder && this.setPlay) {
         this.takeBall(passer);
      }
   }

   public final AiDriver nearestTo(AiDriver car) {
      AiDriver nearest = null;
      CarGroup group = this.groupOf(car);
      for (int i = 0; i < 5; i++) {
         AiDriver other = group.carAt(i);
         // Ties keep the earlier slot.
         if (other != car && (nearest == null || car.distanceTo(other.position) < car.distanceTo(nearest.position))) {
            nearest = other;
         }
      }
      return nearest;
   }

   // The player bringing the ball in steps onto the inbound spot and gets the ball at hand height.
   public final void placeAt(AiDriver car, Vec3 pos) {
      car.translate(this.spot.x, this.spot.z);
      // The ball starts at hand height, 1.0.
      pos.set(this.spot.x, 65536, this.spot.z);
   }

   public final void refreshOrder() {
      this.teams[0].refresh();
      this.teams[1].refresh();
   }

   public final void sendSignal(int signal) {
      this.signal = signal;
   }

   // The user's timed release: the jump's time, and the time to its top.
   public final void recordStep(int t) {
      this.meterTime = t;
   }

   public final void pushCamera(int delay) {
      this.meterTarget = delay;
   }

   public final void setFocusLock(boolean lock) {
      this.focusLock = lock;
   }

   public final void setView(int view) {
      this.view = view;
   }

   public final void setPhase(int phase) {
      this.phase = phase;
   }

   public final void resetPhase() {
      this.phase = 0;
   }

   // A dunk shakes the rim for the given time.
   public final void scheduleEvent(int delay) {
      this.rimShake = delay;
   }

   // Nothing on this court needs these two stage events yet.
   public final void advanceLap() {
   }

   public final void processCar(AiDriver car, int now) {
   }

   // ── teams, stages and saves ──────────────────────────────────

   public final CarGroup groupOf(AiDriver car) {
      return this.teams[car.teamFlag ? 0 : 1];
   }

   public final CarGroup neighborsOf(AiDriver car) {
      return this.teams[car.teamFlag ? 1 : 0];
   }

   public final int reactionDelay(int stage) {
      return this.stageLength[stage];
   }

   // The events of the stage timed after from and up to to; eventAt numbers them from the first.
   public final int eventCount(int stage, int from, int to) {
      int[] events = this.stageEvents[stage];
      int count = 0;
      this.firstEvent = -1;
      for (int i = 0; i < events.length; i += 2) {
         // Times count in (from, to]. eventAt assumes the matches sit together, so each stage's
         // events must be stored in time order.
         if (events[i] > from && events[i] <= to) {
            if (this.firstEvent < 0) {
               this.firstEvent = i;
            }
            count++;
         }
      }
      return count;
   }

   public final int eventAt(int stage, int index) {
      // This is valid only after eventCount on the same stage, with index below the count it
      // returned.
      return this.stageEvents[stage][this.firstEvent + index * 2 + 1];
   }

   public final AiDriver readCar(DataInputStream in) throws IOException {
      int index = in.readByte();
      return index < 0 ? null : this.cars[index];
   }

   public static final void writeCar(AiDriver car, DataOutputStream out) throws IOException {
      // Team 0 players are 0 to 4 and team 1 players 5 to 9; -1 stands for none.
      out.writeByte(car == null ? -1 : (car.teamFlag ? 0 : 5) + car.lapCount);
   }

   /**
    * The field order must match readState exactly.
    */
   public final void writeState(DataOutputStream out) throws IOException {
      out.writeInt(this.difficulty);
      out.writeInt(((MenuEngine)this.owner).ruleFlags[22]);
      out.writeInt(this.time);
      out.writeInt(this.score[0]);
      out.writeInt(this.score[1]);
      out.writeInt(this.elapsed);
      out.writeInt(this.tickCount);
      out.writeInt(this.lapWidth);
      out.writeInt(this.lapHeight);
      out.writeInt(this.deadUntil);
      out.writeBoolean(this.attackTeam);
      out.writeBoolean(this.setPlay);
      out.writeBoolean(this.inFlight);
      out.writeBoolean(this.busy);
      out.writeBoolean(this.inboundTeam);
      out.writeBoolean(this.baseline);
      out.writeInt(this.eventFlag);
      this.spot.writeState(out);
      writeCar(this.inbounder, out);
      writeCar(this.freeThrower, out);
      for (int i = 0; i < 10; i++) {
         this.cars[i].writeState(out);
         for (int j = 0; j < 17; j++) {
            out.writeInt(this.stats[i][j]);
         }
      }
      this.ball.save(out);
   }

   public final void readState(DataInputStream in) throws IOException {
      // prepare runs first, resetting the players and flags that the saved values then overwrite.
      this.prepare();
      this.difficulty = in.readInt();
      ((MenuEngine)this.owner).ruleFlags[22] = in.readInt();
      this.time = in.readInt();
      this.score[0] = in.readInt();
      this.score[1] = in.readInt();
      this.elapsed = in.readInt();
      this.tickCount = in.readInt();
      this.lapWidth = in.readInt();
      this.lapHeight = in.readInt();
      this.deadUntil = in.readInt();
      this.attackTeam = in.readBoolean();
      this.setPlay = in.readBoolean();
      this.inFlight = in.readBoolean();
      this.busy = in.readBoolean();
      this.inboundTeam = in.readBoolean();
      this.baseline = in.readBoolean();
      this.eventFlag = in.readInt();
      this.spot.readState(in);
      this.inbounder = this.readCar(in);
      this.freeThrower = this.readCar(in);
      for (int i = 0; i < 10; i++) {
         this.cars[i].readState(in);
         for (int j = 0; j < 17; j++) {
            this.stats[i][j] = in.readInt();
         }
      }
      this.ball.load(in);
   }

   // ── the user ──────────────────────────────────────────────

   public final void openStartMenu() {
      // Row 0 of this menu resumes the saved match; any other row starts a new one.
      if (GameEngine.loadRecord(SAVE, false)) {
         this.openMenu(MENU_SAVED, 19, new int[] {17, 20});
      } else {
         this.openDifficultyMenu();
      }
   }

   private void openDifficultyMenu() {
      this.openMenu(MENU_DIFFICULTY, 11, new int[] {12, 13, 14});
   }

   private void openMenu(int which, int title, int[] items) {
      this.menu = which;
      this.held = 0;
      OptionMenu options = new OptionMenu(this.owner);
      options.flags = 3;
      options.fillColor = 0x202020;
      options.borderColor = 0xFFFFFF;
      options.extra = 10;
      options.setTextIds(title, -1);
      for (int i = 0; items != null && i < items.length; i++) {
         options.addItem(items[i], i, i);
      }
      try {
         options.attach();
      } catch (IOException e) {
      }
      options.attachTo(this);
      this.owner.addLayer(options);
   }

   // The choice of an open menu: its row, or 5 for a cancel.
   public final boolean handleKeyPress(int index, int value) throws IOException {
      int which = this.menu;
      // The menu is cleared before handling so the handler can open the next menu. onFocus runs
      // the match only while no menu is open.
      this.menu = 0;
      switch (which) {
      case MENU_SAVED:
         // A resumed match's save is deleted; it is saved again only on quitting from the pause
         // menu.
         if (index == 0 && GameEngine.loadRecord(SAVE, true)) {
            deleteSave();
         } else {
            this.openDifficultyMenu();
         }
         break;
      case MENU_DIFFICULTY:
         // A cancel here reopens the same menu.
         if (index == 5) {
            this.openDifficultyMenu();
         } else {
            this.difficulty = value;
            this.openMenu(MENU_FLAG, 15, null);
         }
         break;
      case MENU_FLAG:
         ((MenuEngine)this.owner).ruleFlags[22] = index == 0 ? 1 : 0;
         deleteSave();
         this.newMatch(this.difficulty);
         break;
      case MENU_PAUSE:
         if (index == 1) {
            if (this.started && !this.over) {
               // Only a live match is saved before the exit.
               GameEngine.saveRecord(SAVE, true);
            }
            this.owner.requestExit();
         }
         break;
      }
      return true;
   }

   // Keys 3 and 4: the canvas was hidden or shown again.
   public final boolean handleKey(int key) throws IOException {
      if (key == 3) {
         this.suspended = true;
         // Held keys are cleared so no arrow stays pressed after the canvas returns.
         this.held = 0;
      } else if (key == 4) {
         this.suspended = false;
      }
      return false;
   }

   /**
    * Arrows move the user's player. Fire shoots with the ball (under rule flag 22 a second press
    * releases it) and reaches for a steal without it; 0 passes (or calls for the inbound pass)
    * with the ball and jumps without it.
    */
   public final boolean handleEvent(int key, int action) throws IOException {
      if (!this.started || this.over) {
         return false;
      }
      // The right soft key acts on its release, in handleEventUp.
      if ((action & 0x10000000) != 0) {
         return true;
      }
      AiDriver user = this.playerCar;
      boolean holding = this.ball.chaseTarget == user;
      // 0x78000 keeps the four arrow bits, 0x8000 to 0x40000.
      this.held |= action & 0x78000;
      if ((action & 0x08080000) != 0) {
         if (!holding) {
            if (this.ball.canAct(user.teamFlag)) {
               user.applyFlags(0x10, this.time, true);
            }
         } else if (((MenuEngine)this.owner).flag(22) != 0 && (user.state == 5 || user.state == 18)) {
            user.requestPass();
         } else {
            user.applyFlags(1, this.time, true);
         }
      } else if ((action & 0x04000000) != 0) {
         if (holding) {
            user.blockedBy = this.nearestTo(user);
            user.applyFlags(4, this.time, true);
         } else if (this.signal == 3 && this.inbounder != null && this.inbounder.teamFlag == user.teamFlag) {
            this.inbounder.blockedBy = user;
            this.inbounder.applyFlags(4, this.time, true);
         } else {
            user.applyFlags(8, this.time, true);
         }
      }
      return true;
   }

   // The pause menu opens on the release of the right soft key, so that the release does not reach it.
   public final boolean handleEventUp(int key, int action) throws IOException {
      this.held &= ~action;
      if ((action & 0x10000000) != 0 && this.started && !this.over) {
         this.openMenu(MENU_PAUSE, 16, new int[] {17, 18});
      }
      return this.started;
   }

   private void steerUser(int now) {
      AiDriver user = this.playerCar;
      // Opposite arrows held together cancel out.
      int dx = ((this.held & 0x10000) != 0 ? 1 : 0) - ((this.held & 0x8000) != 0 ? 1 : 0);
      int dz = ((this.held & 0x40000) != 0 ? 1 : 0) - ((this.held & 0x20000) != 0 ? 1 : 0);
      if (dx != 0 || dz != 0) {
         // The target is 5.0 away on each pressed axis, so a diagonal is not shortened.
         user.moveBy(user.position.x + dx * 327680, user.position.z + dz * 327680, true);
         user.applyFlags(32, now, true);
      } else if ((user.flags & 32) != 0) {
         user.applyFlags(32, now, false);
      }
   }

   // ── drawing ──────────────────────────────────────────────

   public final void draw(DrawSurface surface) {
      super.draw(surface);
      Graphics g = surface.graphics;
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.setFont(font);
      int left = surface.originX + this.getX() + this.getInnerX();
      int top = surface.originY + this.getY() + this.getInnerY();
      int width = this.getInnerWidth();
      int bar = font.getHeight() + 2;
      // The court keeps a 1812:933 ratio, fitted below the score bar. For a 176 by 208 area with a
      // 14-pixel bar, courtW = min(176, 194 * 1812 / 933 = 376) = 176 and courtH = 90.
      int courtW = Math.min(width, (this.getInnerHeight() - bar) * 1812 / 933);
      int courtH = courtW * 933 / 1812;
      int cx = left + (width >> 1);
      int cy = top + bar + (this.getInnerHeight() - bar >> 1);
      g.setColor(0xB07840);
      g.fillRect(cx - (courtW >> 1), cy - (courtH >> 1), courtW, courtH);
      g.setColor(0xFFFFFF);
      g.drawRect(cx - (courtW >> 1), cy - (courtH >> 1), courtW, courtH);
      g.drawLine(cx, cy - (courtH >> 1), cx, cy + (courtH >> 1));
      int circle = courtW * 180 / 2765;
      g.drawArc(cx - circle, cy - circle, circle * 2, circle * 2, 0, 360);
      int arc = courtW * 675 / 2765;
      for (int side = -1; side <= 1; side += 2) {
         // courtW pixels stand for 1812148 units, so the baskets at ±833867 sit just inside the
         // ends at ±906074.
         int rx = cx + side * (courtW * 833867 / 1812148);
         g.drawArc(rx - arc, cy - arc, arc * 2, arc * 2, side < 0 ? -90 : 90, 180);
         g.setColor(this.rimShake > 0 ? 0xFFFF00 : 0xFF4000);
         g.drawArc(rx - 2, cy - 2, 4, 4, 0, 360);
         g.setColor(0xFFFFFF);
      }
      if (!this.started) {
         return;
      }
      int size = Math.max(4, courtW * 80 / 2765);
      for (int i = 0; i < 10; i++) {
         AiDriver car = this.cars[i];
         int px = cx + (int)((long)car.position.x * courtW / 1812148);
         // Height is drawn at half scale, raising the dot.
         int py = cy + (int)((long)car.position.z * courtW / 1812148) - (int)((long)car.targetSpeed * courtW / 3624296);
         g.setColor(i < 5 ? 0xD02020 : 0x2040D0);
         g.fillArc(px - (size >> 1), py - (size >> 1), size, size, 0, 360);
         if (car == this.playerCar) {
            g.setColor(0xFFFFFF);
            g.drawArc(px - (size >> 1) - 1, py - (size >> 1) - 1, size + 1, size + 1, 0, 360);
         }
      }
      Vec3 at = this.ball.carState;
      int bx = cx + (int)((long)at.x * courtW / 1812148);
      int by = cy + (int)((long)at.z * courtW / 1812148);
      int lift = (int)((long)at.y * courtW / 3624296);
      g.setColor(0x000000);
      g.fillRect(bx - 1, by, 3, 2);
      g.setColor(0xFF8000);
      g.fillArc(bx - 2, by - 2 - lift, 5, 5, 0, 360);
      g.setColor(0xFFFFFF);
      // Seconds round up, so 1 ms left shows 1 and only 0 shows 0.
      String clock = clockText(this.lapHeight) + "  " + (Math.max(0, this.lapWidth) + 999) / 1000;
      g.drawString(this.score[0] + " - " + this.score[1], left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(clock, left + width - 2, top + 1, Graphics.TOP | Graphics.RIGHT);
      // A finished match is shown first, then a logged event, then the inbound call. Block and
      // steal read strings 21 and 22.
      String note = this.over ? GameEngine.readString(23)
            : (this.time < this.logUntil ? GameEngine.readString(18 + this.logType)
            : (this.signal == 3 && this.setPlay ? GameEngine.readString(24) : null));
      if (note != null) {
         g.drawString(note, cx, top + 1, Graphics.TOP | Graphics.HCENTER);
      }
      if (this.focusLock && this.meterTarget > 0) {
         // The fill is at most 40 pixels; meterTarget > 0 keeps the division defined.
         int fill = Math.min(40, this.meterTime * 40 / this.meterTarget);
         g.drawRect(cx - 21, top + bar + 2, 41, 4);
         g.fillRect(cx - 20, top + bar + 3, fill, 3);
      }
   }

   private static String clockText(int millis) {
      int seconds = (Math.max(0, millis) + 999) / 1000;
      // 240000 shows 4:00, and 61500 rounds up to 62 seconds and shows 1:02.
      return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
   }
}
