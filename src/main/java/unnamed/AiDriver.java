/*
 * Simulates one AI-driven car: its position, its heading and a numeric state machine whose current
 * state (state) drives a timed stage index (mode). Each frame, update fires the stage events that
 * come due, runs the motion step for the current state, then turns steerDelta toward desiredVel in
 * stepSteering; tick and drive then hand the outcome to the director. Input bits reach applyFlags,
 * which switches states through setMode, and setMode picks the stage through setStage.
 * headingVec/headingSpeed and distanceCache are caches rebuilt only when dirty or dirtyHeading is
 * set. start must run before configure, because start clears trackParams, which most methods read.
 * readState and writeState use the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AiDriver {

  /**
   * Scratch vectors shared by the methods below; a value left in one is overwritten by the next
   * call that uses it, so none may be held across calls.
   */
  private Vec3 scratchA = new Vec3();
  private Vec3 scratchB = new Vec3();
  private Vec3 scratchC = new Vec3();
  private Vec3 offsetVec = new Vec3();
  private Vec3 deltaVec = new Vec3();
  private Vec3 tmpHeading = new Vec3();
  private Vec3 tmpPos = new Vec3();
  private Vec3 tmpSteer = new Vec3();
  private Vec3 tmpAim = new Vec3();
  private Vec3 tmpVel = new Vec3();
  private Vec3 tmpDir = new Vec3();
  /**
   * One-slot out array handed to computeGrip by tick; computeGrip writes it only for the player
   * car with menu flag 22, so otherwise the slot keeps its earlier value.
   */
  private int[] timerBuf = new int[1];
  private Vec3 tmpTarget = new Vec3();
  private Vec3 tmpCheck = new Vec3();
  private Vec3 tmpPassVec = new Vec3();
  private Vec3 tmpD = new Vec3();
  private Vec3 aheadVec = new Vec3();
  private Vec3 relVec = new Vec3();
  private Vec3 gapVec = new Vec3();
  private Vec3 blockVec = new Vec3();
  private Vec3 goalDir = new Vec3();
  /**
   * Shared fixed point that states 14 and 15 snap their heading toward through aimAtPoint.
   */
  private static final Vec3 normalVec = new Vec3(256, 0, 256);
  private Vec3 tmpI = new Vec3();
  private Vec3 tmpG = new Vec3();
  private Vec3 tmpH = new Vec3();
  private Vec3 tmpLaneB = new Vec3();
  /**
   * Filled by Physics.intercept in resolveCollision, then read as hit count, first travel and
   * second travel.
   */
  public int[] dims = new int[3];
  private Vec3 interceptOut = new Vec3();
  public SteeringController controller = new SteeringController();
  public Race world;
  /**
   * Per-car counters: slots 2 and 3 hold seconds and milliseconds of play, and slots 10, 11, 14,
   * 15 and 16 count director and overtake events.
   */
  public int[] stats;
  /**
   * Null after start until configure supplies it; nearly every motion and decision method reads
   * it.
   */
  public TrackParams trackParams = null;
  /**
   * ball.chaseTarget names the single car that many branches below treat specially.
   */
  public AiDriver2 ball = null;
  /**
   * Picks which end the car heads for: x = 833867 when true, -833867 when false.
   */
  public boolean forward;
  public boolean teamFlag;
  public AiDriver blockedBy;
  public int lapCount;
  public int lastAction;
  public Vec3 position = new Vec3();
  /**
   * Holds the current height of the arc worked out in update (adjustSpeed, state 8 and states
   * 14/15); it is zero on the ground, and canReach and shouldOvertake compare it with target
   * heights.
   */
  public int targetSpeed;
  public Vec3 steerDelta = new Vec3();
  public Vec3 desiredVel = new Vec3();
  public Vec3 accelVec = new Vec3();
  public int throttle;
  /**
   * Heading angle in the units of GameEngine.fixedAtan2; stepSteering wraps it into 0..411775.
   */
  public int angleIndex;
  public int actionTimer;
  public boolean stuck;
  /**
   * Current state number, changed through setMode and only otherwise by start, reset and
   * readState.
   */
  public int state;
  public int stateArg;
  /**
   * Stage index passed to world.eventCount/eventAt; -1 means no stage, and update then fires no
   * events.
   */
  public int mode;
  public int pathIndex;
  public int stateTime;
  public boolean wantsPass;
  public AiDriver pendingCar;
  public AiDriver blockingCar;
  public Vec3 speedVec = new Vec3();
  public Vec3 steerVec = new Vec3();
  /**
   * Bit set: 0x20 holds the accelerate input, 0x1000 and 0x8000 select alternative states in
   * applyFlags and setMode.
   */
  public int flags;
  public Vec3 goalPos = new Vec3();
  public Vec3 goalVel = new Vec3();
  public int speedLimit;
  public int accelLimit;
  public int stateStart;
  public boolean turning;
  public boolean canAccel;
  public boolean isBraking;
  /**
   * True when headingVec and headingSpeed no longer match position; computeSpeed clears it.
   */
  public boolean dirty;
  public boolean dirtyHeading;
  public int headingSpeed;
  public Vec3 headingVec = new Vec3();
  public int distanceCache;
  public boolean yielding;
  public boolean pendingPass;
  public Vec3 passVec = new Vec3();
  public boolean wasBraking;
  /**
   * Time of the last committed action; canReach and shouldOvertake refuse for 250 after it, and
   * the start value of -250 lets a call at time 0 pass.
   */
  public int lastUpdate;

  public AiDriver() {
  }

  /**
   * Binds the car to a race and a director and clears all motion state; configure must follow,
   * since trackParams becomes null here.
   */
  public final void start(Race world, AiDriver2 ball) throws IOException {
    this.trackParams = null;
    this.world = world;
    this.ball = ball;
    lastAction = -1;
    state = -1;
    throttle = 0;
    actionTimer = 0;
    lastUpdate = -250;
    flags = 0;
    wantsPass = false;
    pendingCar = null;
    blockedBy = null;
    blockingCar = null;
    angleIndex = 0;
    steerDelta.set(65536, 0, 0);
    desiredVel.set(steerDelta);
    canAccel = true;
    isBraking = false;
    headingSpeed = 0;
    headingVec.set(0, 0, 0);
    dirty = true;
    dirtyHeading = true;
    yielding = false;
    pendingPass = false;
    passVec.set(0, 0, 0);
    mode = -1;
    stateTime = 0;
    // Binding the controller last lets it see the car already reset.
    controller.bind(world, this);
  }

  public final void configure(int lapCount, TrackParams trackParams, int[] stats, boolean teamFlag) {
    this.trackParams = trackParams;
    this.stats = stats;
    this.teamFlag = teamFlag;
    this.lapCount = lapCount;
  }

  /**
   * Computes a ballistic arc from stateStart: vel = speed - 481689·t and height = speed·t -
   * 240845·t², where 240845 is half of 481689, so vel is the rate of change of height. The height
   * goes into targetSpeed and t into world.recordStep.
   */
  private void adjustSpeed(int speed, int now) {
    int t = GameEngine.fixedMul(now - stateStart << 16, 66);
    int tSquared = GameEngine.fixedMul(t, t);
    int vel = speed + GameEngine.fixedMul(-481689, t);
    int spd = GameEngine.fixedMul(speed, t) + GameEngine.fixedMul(-240845, tSquared);
    // Only the car that ball.chaseTarget points at, while falling and below 5000 in height,
    // triggers a pass and a collision mark; state 7 is left out of this branch.
    if ((state != 7) && (vel < 0) && spd < 5000 && (ball.chaseTarget == this)) {
      // The height is clamped at zero but the state is kept, since the pass request is handled
      // later in tick.
      wantsPass = true;
      world.markCollided();
      if (spd < 0) spd = 0;
    } else if (spd < 0) {
      spd = 0;
      if ((state == 5) || (now - stateArg >= world.reactionDelay(mode))) setMode(0, now);
    }
    targetSpeed = spd;
    world.recordStep(t);
  }

  /**
   * Advances the car by one frame: collects play time, fires due stage events, runs the motion of
   * the current state, applies the 0x8000 facing override and finally turns the heading in
   * stepSteering. other names the car that, like the chase target, slows down rather than stopping
   * when accelerate is released.
   */
  public final void update(AiDriver other, int now, int dt, int step) throws IOException {
    int cornerDelta = 0;
    // yielding lasts only while update is called with this car as other.
    if (yielding && other != this) {
      yielding = false;
    }

    // stats[3] gathers milliseconds and stats[2] counts whole seconds. For example, 950 +
    // 80 becomes 30 and adds one to [2]. dt is cast to short before it is added.
    stats[3] += (short) dt;
    if (stats[3] >= 1000) {
      stats[2]++;
      stats[3] -= 1000;
    }
    // Fire the events of the current stage that passed since the last update
    if (mode >= 0 && mode < 31) {
      // pathIndex holds the elapsed value from the previous call and is passed with the new one
      // before being overwritten; setStage resets it to 0 when a stage begins.
      int elapsed = now - stateTime;
      int eventCount = world.eventCount(mode, pathIndex, elapsed);
      pathIndex = elapsed;
      if (eventCount > 0) {
        for (int index = 0; index < eventCount; index++) {
          int event = world.eventAt(mode, index);
          // Each event code maps to one reaction; unknown codes are ignored.
          if (event == 1396856841) lastAction = 1;
          else if (event == -196898883) lastAction = 2;
          else if (event == 1158516032) lastAction = 0;
          else
            switch (event) {
              case -1760683980:
                turning = false;
                break;
              case -1519619913:
                setMode(2, now);
                break;
              case -1236687124:
                world.processCar(this, now);
                break;
              case -1062034221:
                setMode(0, now);
                break;
              case -852150587:
                // Starting the arc clock lets adjustSpeed and state 8 begin their arcs, as both
                // skip the arc while stateStart is 0.
                stateStart = now;
                if (this == world.playerCar && ((MenuEngine) ((Widget) world).owner).flag(22) != 0)
                  world.setFocusLock(true);
                break;
              case 296876602: {
                AiDriver chaser = ball.chaseTarget;
                if (chaser != null) {
                  // Hands this car to the chase target as the car to intercept; tick consumes it
                  // once.
                  chaser.blockingCar = this;
                }
                break;
              }
              case 557322702:
                if (this != world.playerCar || ((MenuEngine) ((Widget) world).owner).flag(22) == 0)
                  wantsPass = true;
                break;
              case 574021816:
                wantsPass = true;
                turning = true;
                world.scheduleEvent(500);
                break;
              case 1159191206:
                world.advanceLap();
                break;
              case 1365257524:
                wantsPass = true;
                break;
              case 1395520005:
                world.resetPhase();
                break;
              case 1440277441:
                stateStart = now;
                if (this == world.playerCar && state == 18 && ((MenuEngine) ((Widget) world).owner).flag(22) != 0)
                  world.setFocusLock(true);
                break;
              case 1677192755:
                // Takes the car recorded in blockedBy as the pending collision partner; tick
                // resolves it next through resolveCollision.
                pendingCar = blockedBy;
                break;
              case 1838503717:
                stateStart = now;
                break;
              case 2001343022:
                stateStart = now;
                break;
              default:
                break;
            }
        }
      }
    }

    // Time spent in the current state, taken from the stateArg that setMode records.
    int sinceState = now - stateArg;
    switch (state) {
      case 19: {
        // Rotate the desired heading while spinning
        int angle = GameEngine.fixedMul(GameEngine.fixedDiv(now - stateArg << 16, 43712512), 411774);
        int cos = GameEngine.fixedCos(angle);
        int sin = GameEngine.fixedSin(angle);
        int xSin = GameEngine.fixedMul(steerVec.x, sin);
        int zSin = GameEngine.fixedMul(steerVec.z, sin);
        int xCos = GameEngine.fixedMul(steerVec.x, cos);
        int zCos = GameEngine.fixedMul(steerVec.z, cos);
        desiredVel.x = xCos + zSin;
        desiredVel.z = zCos - xSin;
        desiredVel.y = 0;
        steerDelta.set(desiredVel);
      }
      // fall through
      case 2:
      case 3:
      case 4: {
        // Speed caps by state: 2 and 19 use topSpeed, 4 uses cruiseSpeed, and 3 uses half of
        // topSpeed with half the acceleration.
        int speedCap;
        int accelCap = 458752;
        if ((state == 2) || (state == 19)) {
          speedCap = trackParams.topSpeed;
        } else {
          speedCap = trackParams.cruiseSpeed;
        }
        if (state == 3) {
          accelCap >>= 1;
          speedCap = trackParams.topSpeed >> 1;
        }
        // While accelerate is held, throttle rises by accelCap per unit of step; when it is
        // released the chase target (or the car passed as other) brakes at 458752, unless the
        // controller is in mode 5, and every other car stops at once.
        if ((flags & 0x20) != 0) {
          throttle += GameEngine.fixedMul(accelCap, step);
        } else if (((this == ball.chaseTarget) || (this == other)) && (controller.mode != 5)) {
          throttle -= GameEngine.fixedMul(458752, step);
        } else {
          throttle = 0;
        }
        if (throttle > speedCap) throttle = speedCap;
        else if (throttle <= 0 && ((flags & 0x20) == 0)) {
          throttle = 0;
          if (state == 2) setMode(0, now);
          else if (state == 4) setMode(1, now);
          else if (state == 3) setMode(0, now);
          break;
        }
        if (state == 4) {
          // State 4 picks its stage again every frame as the move direction changes relative to
          // the heading.
          int newMode = chooseStance();
          if (newMode != mode) setStage(newMode, now);
        } else
          if ((state == 3)
              && (sinceState >= 1700)) {
            // Clearing 0x8000 after 1700 in state 3 sends the car back to state 2 through
            // applyFlags.
            applyFlags(0x8000, now, false);
          }
        int speedStep = GameEngine.fixedMul(throttle, step);
        if (state != 19) {
          // Each axis steps toward speedVec on its own and stops at its bound: ±906074 on x and
          // ±466616 on z.
          updateVelocity(0, 906074, speedStep, 0);
          updateVelocity(2, 466616, speedStep, 0);
        } else {
          // State 19 ignores speedVec and slides straight along steerVec, clamped to the same
          // bounds.
          accelVec.set(steerVec);
          accelVec.scale(speedStep);
          position.add(accelVec);
          position.x = GameEngine.clamp(position.x, -906074, 906074);
          position.z = GameEngine.clamp(position.z, -466616, 466616);
          position.y = 0;
        }
        // Both axes report zero velocity once updateVelocity has reached the target on each of
        // them; that releases the accelerate bit, which ends the drive on the next frame through
        // the zero-throttle branch.
        if (((accelVec.x == 0) && (accelVec.z == 0)) && (step != 0)) {
          applyFlags(32, now, false);
        }
        dirty = true;
        dirtyHeading = true;
        break;
      }
      case 5:
        // stateStart stays 0 after setMode until a stage event sets it, so the arc begins at that
        // event, with actionTimer as launch speed.
        if (stateStart > 0) adjustSpeed(actionTimer, now);
        break;
      case 6:
        if (blockedBy != null) aimAtCar(blockedBy);
        break;
      case 7:
      case 18:
        // While turning is set, stateStart moves forward by dt, so the arc's elapsed time stands
        // still.
        if (turning) stateStart += dt;
        if (stateStart > 0) {
          // The launch speed √(963378·speedLimit) uses 963378 = 2·481689, so the arc in
          // adjustSpeed peaks at a height of exactly speedLimit.
          adjustSpeed(GameEngine.fixedSqrt(GameEngine.fixedMul(963378, speedLimit)), now);
        }
        if (ball.chaseTarget == this) {
          // The chase target moves along a straight line from goalPos toward goalVel and arrives
          // at goalVel when t equals accelLimit.
          int t = GameEngine.fixedMul(sinceState << 16, 66);
          scratchB.setDifference(goalVel, goalPos);
          scratchB.scale(GameEngine.fixedDiv(t, accelLimit));
          position.sum(goalPos, scratchB);
          dirty = true;
          dirtyHeading = true;
        }
        break;
      case 8:
        if (stateStart > 0) {
          int t = GameEngine.fixedMul(now - stateStart << 16, 66);
          int tSquared = GameEngine.fixedMul(t, t);
          int spd = GameEngine.fixedMul(actionTimer, t)
              + GameEngine.fixedMul(-240845, tSquared);
          if (spd < 0) {
            spd = 0;
            // After landing and the reaction delay, a car still carrying throttle drives on toward
            // a point one steerVec ahead; otherwise it returns to state 0.
            if (sinceState >= world.reactionDelay(mode)) {
              if (throttle > 0) {
                setMode(2, now);
                scratchA.set(position);
                scratchA.add(steerVec);
                setMoveTarget(scratchA);
              } else setMode(0, now);
            }
          }
          targetSpeed = spd;
        }
        // Horizontal drift at throttle along steerVec runs every frame, even before the arc has
        // started.
        position.x += GameEngine.fixedMul(GameEngine.fixedMul(throttle, steerVec.x), step);
        position.z += GameEngine.fixedMul(GameEngine.fixedMul(throttle, steerVec.z), step);
        position.x = GameEngine.clamp(position.x, -906074, 906074);
        position.z = GameEngine.clamp(position.z, -466616, 466616);
        dirty = true;
        dirtyHeading = true;
        break;
      case 10:
        // State 10 is a fixed 500 pause before returning to state 0.
        if (sinceState >= 500) setMode(0, now);
        break;
      case 14:
      case 15: {
        int t = GameEngine.fixedMul(now - stateArg << 16, 66);
        int tSquared = GameEngine.fixedMul(t, t);
        // Fixed launch speed 229376 measured from stateArg; no landing branch, so the height
        // simply stays at 0 after the arc ends.
        int spd = GameEngine.fixedMul(229376, t) + GameEngine.fixedMul(-240845, tSquared);
        if (spd < 0) {
          spd = 0;
        }
        targetSpeed = spd;
        break;
      }
      default:
        break;
    }

    int flagOverride = 0x8000;
    if ((flags & flagOverride) != 0) {
      // For the chase target while 0x8000 is set, a nonzero world.sideLock whose side (1 for
      // teamFlag true) matches this car turns desiredVel away from the car's own end; the steering
      // step below then applies it.
      if ((world.sideLock != 0) && (ball.chaseTarget == this)) {
        if (teamFlag == (world.sideLock == 1)) {
          if (dirty) {
            computeSpeed();
          }
          desiredVel.x = -headingVec.x;
          desiredVel.y = 0;
          desiredVel.z = -headingVec.z;
        }
      }
    }
    stepSteering(step);
  }

  /**
   * Moves one axis of position toward speedVec by steerVec·amount, at least one unit per call so
   * that tiny steps still progress. Overshooting on the side dir points to makes the overshot
   * value the new goal, zeroes that steer component and renormalises steerVec over the remaining
   * axis. Example: pos 0, goal 2000, dir 65536, amount 3000 gives pos 3000 > 2000, so goal becomes
   * 3000 and the axis is done. accelVec gets dir·throttle, or 0 if the axis was already at its
   * goal.
   */
  private void updateVelocity(int axis, int limit, int amount, int guard) {
    int pos = position.component(axis);
    int goal = speedVec.component(axis);
    int dir = steerVec.component(axis);
    boolean reached = false;
    int vel = 0;
    if (pos != goal) {
      vel = GameEngine.fixedMul(dir, throttle);
      int move = GameEngine.fixedMul(dir, amount);
      if (move == 0) {
        move = (dir > 0) ? 1 : -1;
      }
      pos += move;
      if (guard < 256) {
        if (dir > 0) {
          if (pos > goal) {
            goal = pos;
            dir = 0;
            reached = true;
          }
        } else if (pos < goal) {
          goal = pos;
          dir = 0;
          reached = true;
        }
      }
      // Controller mode 5 lifts the field bounds.
      if (controller.mode != 5) {
        pos = GameEngine.clamp(pos, -limit, limit);
      }
    }
    position.setComponent(axis, pos);
    speedVec.setComponent(axis, goal);
    steerVec.setComponent(axis, dir);
    accelVec.setComponent(axis, vel);
    if (reached) {
      steerVec.normalize();
    }
  }

  /**
   * Each input bit is handled in a fixed order, and each later check sees the state that earlier
   * bits already set. set true presses the input and false releases it; most bits act only on
   * press.
   */
  public final void applyFlags(int bits, int now, boolean set) {
    int action;
    if ((bits & 1) != 0 && set) {
      if (((state == 0) || (state == 2) || (state == 3)) && ball.chaseTarget == this) {
        // wasBraking stores isAhead at the moment of the action, and tick later uses it to pick
        // steer style 2 or 1. The 0x8000 bit is cleared first, so state 3 falls back to 2 before
        // chooseAction runs.
        wasBraking = isAhead();
        if ((flags & 0x8000) != 0) applyFlags(0x8000, now, false);
        action = chooseAction();
        setMode(action, now);
        if ((this == world.playerCar) && ((action == 5) || (action == 18))
            && ((MenuEngine) ((Widget) world).owner).flag(22) != 0) {
          int camDelay;
          if (action == 5) {
            // Both camera delays are launch speed divided by 481689, the arc's deceleration, which
            // is the time to the arc's peak.
            camDelay = GameEngine.fixedDiv(actionTimer, 481689);
          } else {
            camDelay = GameEngine.fixedSqrt(GameEngine.fixedMul(963378, speedLimit));
            camDelay = GameEngine.fixedDiv(camDelay, 481689);
          }
          world.pushCamera(camDelay);
        }
        // Entering an action drops the accelerate bit, so the throttle is not rebuilt afterwards.
        flags &= 0xFFFFFFDF;
      }
    }
    if ((bits & 4) != 0 && set) {
      if ((state == 0) || (state == 2)) {
        flags &= 0xFFFFFFDF;
        setMode(6, now);
      }
    }
    if ((bits & 8) != 0 && set) {
      if ((state >= 0) && (state <= 4)) {
        flags &= 0xFFFFFFDF;
        setMode(8, now);
      }
    }
    if ((bits & 0x10) != 0 && set) {
      if ((state >= 0) && (state <= 4)) {
        flags &= 0xFFFFFFDF;
        setMode(9, now);
      }
    }
    if ((bits & 32) != 0) {
      if ((state >= 0) && (state <= 4)) {
        if (set) {
          // Accelerate is honoured only while canAccel holds; the 0x1000 bit routes the drive into
          // state 4 instead of 2.
          if (canAccel) {
            flags |= 0x20;
            if ((state != 2) && (state != 3) && ((flags & 0x1000) == 0)) {
              setMode(2, now);
            } else if ((state != 4) && ((flags & 0x1000) != 0)) {
              setMode(4, now);
            }
          } else flags &= 0xFFFFFFDF;
        } else flags &= 0xFFFFFFDF;
      }
    }
    // Bit 0x1000 toggles between the pairs 0↔1 and 2↔4 in both directions.
    if ((bits & 0x1000) != 0) {
      if (set) {
        flags |= 0x1000;
        if (state == 0) setMode(1, now);
        else if (state == 2) setMode(4, now);
        if (this == world.playerCar) world.setPhase(5);
      } else {
        flags &= 0xFFFFEFFF;
        if (state == 1) setMode(0, now);
        else if (state == 4) setMode(2, now);
      }
    }
    if ((bits & 0x40) != 0) {
      if (set) {
        if ((state == 0) || (state == 2)) {
          flags &= 0xFFFFFFDF;
          setMode(11, now);
        }
      } else if (state == 11) {
        setMode(0, now);
      }
    }
    if ((bits & 0x80) != 0 && set) {
      if ((state == 0) || (state == 2)) chaseNearest(now);
    }
    // These four bits switch state unconditionally on press, from any state.
    if ((bits & 0x100) != 0 && set) setMode(12, now);
    if ((bits & 0x200) != 0 && set) setMode(13, now);
    if ((bits & 0x400) != 0 && set) setMode(14, now);
    if ((bits & 0x800) != 0 && set) setMode(15, now);
    // Acts only when the bit actually changes. Re-entering state 0 (or 1) through setMode picks
    // the stage again, because the stage choice for state 0 reads the 0x8000 bit.
    if ((bits & 0x8000) != 0) {
      if (set) {
        if ((flags & 0x8000) == 0) {
          flags |= 0x8000;
          if (state == 2) setMode(3, now);
          else if (state == 0) setMode(state, now);
        }
      } else {
        if ((flags & 0x8000) != 0) {
          flags &= 0xFFFF7FFF;
          if (state == 3) setMode(2, now);
          else if ((state == 0) || (state == 1)) setMode(state, now);
        }
      }
    }
    if ((bits & 0x4000) != 0 && set) {
      if ((state == 2) && (this == ball.chaseTarget)) setMode(19, now);
    }
  }

  /**
   * True when the car lies within 196608 of its target line in x and within squared distance
   * 1048576 of that line's centre point; scratchC receives the offset from the car to that point.
   */
  public final boolean isSlow() {
    int dist = distanceToLine(true, scratchC);
    if ((Math.abs(scratchC.x) <= 196608) && (dist <= 1048576)) return true;
    return false;
  }

  /**
   * dx and dz are taken as an absolute target point and not added to position.
   */
  public final void moveBy(int dx, int dz, boolean set) {
    offsetVec.set(dx, 0, dz);
    this.setMoveTarget(offsetVec);
  }

  /**
   * Used for state 3. When the target is more than 46341 ahead along headingVec, the result is a
   * point offset from position by the sideways unit vector (on the target's side) and the offset
   * to the target, each weighted by 46341; otherwise the target is returned unchanged. The result
   * is written into result.
   */
  private void computeSteer(Vec3 target, Vec3 result) {
    if (dirty) computeSpeed();
    tmpHeading.x = -headingVec.z;
    tmpHeading.y = 0;
    tmpHeading.z = headingVec.x;
    deltaVec.setDifference(target, position);
    if (Vec3.dot(headingVec, deltaVec) > 46341) {
      if (Vec3.dot(tmpHeading, deltaVec) > 0) {
        result.x = GameEngine.fixedMul(tmpHeading.x, 46341) + GameEngine.fixedMul(deltaVec.x, 46341);
        result.z = GameEngine.fixedMul(tmpHeading.z, 46341) + GameEngine.fixedMul(deltaVec.z, 46341);
        result.y = 0;
      } else {
        result.x = GameEngine.fixedMul(-tmpHeading.x, 46341) + GameEngine.fixedMul(deltaVec.x, 46341);
        result.z = GameEngine.fixedMul(-tmpHeading.z, 46341) + GameEngine.fixedMul(deltaVec.z, 46341);
        result.y = 0;
      }
      result.add(position);
    } else {
      result.set(target);
    }
  }

  /**
   * Runs after a state 5/18 action in tick. For each of the 5 neighbours that is in state 8 and
   * within squared distance 97429, it rolls against a chance that falls as the neighbour's
   * awareness rises: at awareness 50 the chance is 9830 + 3276 = 13106 of 65536, at 100 it is
   * about 3079. The first success queues event 13 and ends the scan.
   */
  private void checkOvertake(int now) {
    CarGroup group = world.neighborsOf(this);
    for (int index = 0; index < 5; index++) {
      AiDriver other = group.carAt(index);
      if (other.state == 8) {
        tmpPos.setDifference(position, other.position);
        if (tmpPos.lengthSquared() <= 97429) {
          int chance = GameEngine.fixedMul(
              65536 - GameEngine.fixedMul(other.trackParams.awareness - 50 << 16, 1337),
              9830) + 3276;
          if (((Widget) world).owner.nextRandomBelow(65536) < chance) {
            world.queueEvent(13, other, this, now);
            return;
          }
        }
      }
    }
  }

  /**
   * Sets the point the car drives toward and the unit direction in steerVec; the airborne and
   * fixed-motion states listed below ignore new targets, and y is always dropped.
   */
  public final void setMoveTarget(Vec3 target) {
    switch (state) {
      case 5:
      case 7:
      case 8:
      case 12:
      case 13:
      case 18:
      case 19:
        return;
      default:
        speedVec.set(target.x, 0, target.z);
        if (state == 3) {
          computeSteer(target, tmpAim);
          speedVec.set(tmpAim.x, 0, tmpAim.z);
        } else {
          speedVec.set(target.x, 0, target.z);
        }
        tmpSteer.setDifference(speedVec, position);
        // Each nonzero offset component is raised to at least 1024 in size, so every axis still to
        // travel keeps a share of the normalised direction; for example (10, 5000) becomes (1024,
        // 5000).
        if (tmpSteer.x > 0) {
          tmpSteer.x = Math.max(tmpSteer.x, 1024);
        } else if (tmpSteer.x < 0) {
          tmpSteer.x = Math.min(tmpSteer.x, -1024);
        }
        if (tmpSteer.z > 0) {
          tmpSteer.z = Math.max(tmpSteer.z, 1024);
        } else if (tmpSteer.z < 0) {
          tmpSteer.z = Math.min(tmpSteer.z, -1024);
        }
        tmpSteer.x <<= 2;
        tmpSteer.z <<= 2;
        steerVec.set(tmpSteer);
        steerVec.normalize();
        return;
    }
  }

  /**
   * Passes a controller event through to the steering controller unchanged.
   */
  public final void notifyEvent(int event, int now) {
    controller.setMode(event, now);
  }

  /**
   * Closes a car's turn: forced turns count as not live; otherwise non-player cars ask
   * controller.update and the player car is always live. Live turns update team statistics by
   * director mode, and every turn flushes world events, drops pending pass requests and hands the
   * car to director.startChase.
   */
  public final void drive(AiDriver2 director, int now, int arg, boolean forced) throws IOException {
    boolean live = true;
    if (forced) {
      live = false;
    } else {
      // The player car skips the controller check, so it is live unless forced.
      if (this != world.playerCar) {
        live = controller.update();
      }
      if (live) {
        if (director.mode == 4) {
          if (world.elapsed > 0) {
            // Director mode 4 with elapsed time counts for stats[10] when the previous focus
            // car is on the same team and for stats[11] otherwise.
            if ((director.prevFocusCar != null) && (director.prevFocusCar.teamFlag == teamFlag)) {
              stats[10]++;
            } else stats[11]++;
          }
        } else
          if ((director.mode == 3)
              && (director.prevFocusCar != null)
              && (director.prevFocusCar.teamFlag != teamFlag)) {
            stats[14]++;
            director.prevFocusCar.stats[15]++;
            world.logEvent(4, now);
          }
      }
    }
    world.flushEvents();
    wantsPass = false;
    pendingCar = null;
    director.startChase(this, live, now, arg);
  }

  /**
   * Every position change must mark both caches stale, because headingVec and distanceCache are
   * derived from position.
   */
  public final void translate(int x, int z) {
    position.set(x, 0, z);
    dirty = true;
    dirtyHeading = true;
  }

  private void moveTo(Vec3 target) {
    this.translate(target.x, target.z);
  }

  /**
   * headingVec is the unit vector from the car to its own end, rebuilt only while dirty.
   */
  public final Vec3 getHeadingVec() {
    if (dirty) computeSpeed();
    return headingVec;
  }

  /**
   * Returns the value normalize gave for the vector to the car's own end, recomputed only while
   * dirty.
   */
  public final int getSpeed() {
    if (dirty) return computeSpeed();
    return headingSpeed;
  }

  /**
   * Returns Physics.sectorOf for the reversed heading, with its z placed in y, cached in
   * distanceCache until position changes.
   */
  public final int getTimeToTarget() {
    if (dirtyHeading) {
      tmpVel.set(getHeadingVec());
      tmpDir.x = -tmpVel.x;
      tmpDir.y = -tmpVel.z;
      distanceCache = Physics.sectorOf(tmpDir, forward);
      dirtyHeading = false;
    }
    return distanceCache;
  }

  /**
   * Switching sides re-enters state 0, so the stage is chosen again for the new side.
   */
  public final void setForward(boolean forward) {
    targetSpeed = 0;
    this.forward = forward;
    setMode(0, 0);
    setMode(0, 0);
  }

  /**
   * Returns false only in a zone near the car's own end: with |x| ≥ 655192 and |z| < 439458, or
   * with 359452 ≤ |x| < 655192, |z| < 439458 and squared distance below 3434289 from (±833867, 0).
   * Being in the other half of x, or near the centre with |x| < 359452, gives true.
   */
  public final boolean isAhead() {
    if (position.x >= 0) {
      if (!forward) return true;
    } else {
      if (forward) return true;
    }
    int absX = Math.abs(position.x);
    if (absX >= 655192) {
      if (Math.abs(position.z) >= 439458) return true;
      else return false;
    }
    if (absX >= 359452) {
      if (Math.abs(position.z) >= 439458) return true;
      int dist = (int) GameEngine.squaredLength2(
          position.x - ((position.x >= 0) ? 833867 : -833867), position.z);
      if (dist >= 3434289) return true;
      else return false;
    } else return true;
  }

  /**
   * True only on the car's own half (x exactly 0 counts as negative) and within squared distance
   * 298378 of its end point.
   */
  public final boolean isNear() {
    if (forward != (position.x > 0)) return false;
    int gapX = 833867 - Math.abs(position.x);
    int gapXSq = GameEngine.fixedMul(gapX, gapX);
    int distSq = gapXSq + GameEngine.fixedMul(position.z, position.z);
    if (distSq <= 298378) return true;
    return false;
  }

  /**
   * Checks whether a point lies inside the car's reach: horizontally within radius + reach, and
   * vertically between the current arc height minus radius and that height plus jump reach plus
   * radius. The jump reach is jumpPower × 2.5 in state 8 and × 2 otherwise. It always fails within
   * 250 of lastUpdate.
   */
  public final boolean canReach(Vec3 target, int radius, int now) {
    if ((now - lastUpdate) < 250) {
      return false;
    }
    int height;
    if (state == 8) {
      height = GameEngine.fixedMul(163840, trackParams.jumpPower);
    } else {
      height = GameEngine.fixedMul(131072, trackParams.jumpPower);
    }
    int range = radius + trackParams.reach;
    int distSq = (int) GameEngine.squaredLength2(target.x - position.x, target.z - position.z);
    int radiusSq = GameEngine.fixedMul(range, range);
    if (distSq <= radiusSq) {
      if ((targetSpeed - radius) > target.y) return false;
      if ((targetSpeed + height) + radius < target.y) return false;
      return true;
    }
    return false;
  }

  /**
   * Squared 3D distance, narrowed to int.
   */
  public final int distanceTo(Vec3 target) {
    return (int) GameEngine.squaredLength3(target.x - position.x,
        target.y - position.y, target.z - position.z);
  }

  /**
   * towardGoal picks the line this car heads toward (833867 on the forward side). Returns the
   * squared distance in 16.16, and out may be null.
   */
  public final int distanceToLine(boolean towardGoal, Vec3 out) {
    // When forward is false, the two ends swap, so towardGoal still selects the car's own end.
    int lineX;
    if (forward) {
      lineX = towardGoal ? 833867 : -833867;
    } else {
      lineX = !towardGoal ? 833867 : -833867;
    }
    int dx = lineX - position.x;
    int dz = -position.z;
    if (out != null) {
      out.x = dx;
      out.y = 0;
      out.z = dz;
    }
    int dxSq = GameEngine.fixedMul(dx, dx);
    return dxSq + GameEngine.fixedMul(dz, dz);
  }

  /**
   * Lifts the acceleration lock and braking flag, then re-enters an equivalent state so the stage
   * is chosen again: 0 and 2 re-enter themselves, 1 and 11 go to 0, and 3 and 4 go to 2.
   */
  public final void reactTo(int now) {
    canAccel = true;
    isBraking = false;
    if ((state == 0) || (state == 2)) {
      setMode(state, now);
    } else {
      if ((state == 1) || (state == 11)) setMode(0, now);
      else {
        if (state == 4) {
          setMode(2, now);
          return;
        }
        if (state == 3) {
          setMode(2, now);
        }
      }
    }
  }

  /**
   * Commits the frame's pending actions in priority order; each branch that acts records
   * lastUpdate and returns. The order is intercept, then pass request, then collision partner,
   * then pushed pass. A pass request in any other state is simply dropped.
   */
  public final void tick(AiDriver2 director, Vec3 target, int now, int arg) throws IOException {
    if ((this == world.playerCar) && (forward ? (position.x >= 359452) : (position.x <= -359452))) {
      world.setPhase(2);
    }
    // blockingCar is cleared before the attempt, so a failed intercept is not retried on the next
    // tick.
    if (this.blockingCar != null) {
      AiDriver blocking = this.blockingCar;
      this.blockingCar = null;
      if (director.tryIntercept(this, blocking, now, arg)) {
        wantsPass = false;
        pendingCar = null;
        return;
      }
    }
    world.onCarMoved(this, target, now);
    if (wantsPass) {
      wantsPass = false;
      if ((state == 5) || (state == 18)) {
        // The grip comes from computeGrip, which also fills timerBuf with the release quality; the
        // steer style is 2 when the action began with isAhead true, else 1.
        director.steer(0, computeGrip(timerBuf, false), timerBuf[0], wasBraking ? 2 : 1, now, arg);
        lastUpdate = now;
        checkOvertake(now);
        return;
      }
      if (state == 7) {
        boolean passed = false;
        int scale = unitScale();
        if (ball.chaseTarget == this) {
          CarGroup group = world.neighborsOf(this);
          for (int index = 0; index < 5; index++) {
            AiDriver other = group.carAt(index);
            // The first state-8 neighbour that passes shouldOvertake takes the ball target, aimed
            // along its heading scaled by three, and its stats[16] counts it.
            if ((other.state == 8) && other.shouldOvertake(ball, now)) {
              tmpTarget.set(other.steerDelta);
              tmpTarget.scale(196608);
              other.stats[16]++;
              ball.setTarget(this, other, tmpTarget, now, arg);
              passed = true;
              break;
            }
          }
        }
        if (!passed) {
          if (mode == 20) {
            director.steer(262144, scale, 65536, 6, now, arg);
          } else {
            director.startDrive(now, arg);
          }
        }
        lastUpdate = now;
        return;
      }
    } else {
      if (pendingCar != null) {
        resolveCollision(director, now, arg);
        lastUpdate = now;
        return;
      }
      if (pendingPass) {
        pendingPass = false;
        lastUpdate = now;
        director.setTarget(this, this, passVec, now, arg);
        director.applyTrail(now);
        return;
      }
      // While the director is chasing, nothing else is committed this tick.
      if (director.chasing) {
        return;
      }
      // In controller mode 5 only a held accelerate refreshes director.lastTime; outside it, state
      // 12 refreshes it.
      if (controller.mode == 5) {
        if ((flags & 0x20) != 0) {
          director.lastTime = now;
          return;
        }
      } else {
        if (state == 12) {
          director.lastTime = now;
        }
      }
    }
  }

  public final void aimAtTarget(boolean nearerEnd) {
    boolean ahead;
    // With nearerEnd, the goal is whichever end matches this car's side of x = 0. Otherwise it is
    // the car's own forward end.
    if (nearerEnd) ahead = position.x >= 0;
    else ahead = forward;
    // desiredVel points from the car to the chosen end at z = 0; it is left unnormalised because
    // stepSteering normalises it.
    int endX = ahead ? 833867 : -833867;
    desiredVel.set(endX - position.x, 0, -position.z);
  }

  /**
   * Each aim helper only sets desiredVel; stepSteering then turns toward it gradually.
   */
  public final void aimFromPath(AiDriver2 director) {
    desiredVel.setDifference(director.carState, position);
  }

  public final void aimAtCar(AiDriver other) {
    desiredVel.setDifference(other.position, position);
  }

  /**
   * Unlike the other aim helpers, also snaps steerDelta and angleIndex at once through
   * setSteerAngle.
   */
  public final void aimAtPoint(Vec3 target) {
    desiredVel.setDifference(target, position);
    setSteerAngle(desiredVel);
  }

  /**
   * True when the target is within squared catchRange horizontally and the heading points toward
   * it with a dot of at least 32768, half of 65536, which for unit vectors means within 60
   * degrees.
   */
  public final boolean isClose(Vec3 target) {
    tmpCheck.setDifference(target, position);
    tmpCheck.y = 0;
    if (tmpCheck.lengthSquared() <= trackParams.catchRange) {
      tmpCheck.normalize();
      int along = Vec3.dot(tmpCheck, steerDelta);
      if (along >= 32768) {
        return true;
      }
    }
    return false;
  }

  /**
   * A car ahead along the heading can always be passed; one behind only within a range that grows
   * with marking: 59930 at 50, and about 167745 at 60, since each point adds 539372·1310/65536 ≈
   * 10782.
   */
  public final boolean canPass(AiDriver other) {
    tmpPassVec.setDifference(other.position, position);
    if (Vec3.dot(tmpPassVec, steerDelta) > 0) return true;
    int range = 59930
        + GameEngine.fixedMul(539372, (trackParams.marking - 50) * 1310);
    int rangeSq = GameEngine.fixedMul(range, range);
    if (tmpPassVec.lengthSquared() > rangeSq) return false;
    else return true;
  }

  /**
   * Resolves overlap between two cars whose clearances touch. Each car that can steer moves away
   * by half the overlap; if this car cannot move, the other takes both halves. Example: clearances
   * 40000 apart at distance 30000 push each car 5000 away. For opposing teams a head-on meeting
   * (heading dot below -56756) becomes a random contest, and a glancing one slows the car driving
   * into the other.
   */
  public final boolean tryInteract(AiDriver other, int now) {
    int reachSum = other.clearance() + clearance();
    int reachSq = GameEngine.fixedMul(reachSum, reachSum);
    if (!other.canSteer()) return false;
    tmpPassVec.setDifference(other.position, position);
    tmpPassVec.y = 0;
    int distSq = tmpPassVec.lengthSquared();
    // Zero distance is excluded because the push direction cannot be normalised.
    if ((distSq <= reachSq) && (distSq > 0)) {
      int alongSelf = Vec3.dot(steerVec, tmpPassVec);
      int alongOther = Vec3.dot(other.steerVec, tmpPassVec);
      int facing = Vec3.dot(other.steerVec, steerVec);
      int dist = GameEngine.fixedSqrt(distSq);
      if (dist > 0) {
        // Push both cars apart by half the overlap each
        tmpPassVec.scale(GameEngine.fixedDiv(65536, dist));
        tmpPassVec.scale(reachSum - dist >> 1);
        if (other.canSteer()) {
          tmpD.sum(other.position, tmpPassVec);
          if (!canSteer()) tmpD.add(tmpPassVec);
          other.moveTo(tmpD);
        }
        if (canSteer()) {
          tmpD.setDifference(position, tmpPassVec);
          if (!other.canSteer()) tmpD.subtract(tmpPassVec);
          moveTo(tmpD);
        }
        if (other.teamFlag == teamFlag) return true;
        AiDriver chaser = ball.chaseTarget;
        int thresh = -56756;
        boolean knockedDown = false;
        // rand is 0..999, plus 250 when this car's headingSpeed exceeds 219744. A chase target at
        // full topSpeed wins with rand < 500 and knocks down a slow rival in states 0–4. Otherwise
        // both cars lose a quarter of throttle (×49152).
        if (facing < thresh) {
          int rand = ((Widget) world).owner.nextRandomBelow(1000);
          if (headingSpeed > 219744) rand += 250;
          if ((other == chaser) && (other.state == 2) && (other.throttle == other.trackParams.topSpeed)
              && (rand < 500)) {
            if ((throttle < 65536) && (state <= 4)) knockedDown = true;
            other.throttle = GameEngine.fixedMul(other.throttle, 49152);
            if (ball.chasing) {
              if (knockedDown) world.queueEvent(12, other, this, now);
              else world.queueEvent(11, this, other, now);
            }
          } else
            if ((this == chaser) && (state == 2)
                && (throttle == trackParams.topSpeed) && (rand < 500)) {
              if ((other.throttle < 65536) && (other.state <= 4)) knockedDown = true;
              throttle = GameEngine.fixedMul(throttle, 49152);
              if (ball.chasing) {
                if (knockedDown) world.queueEvent(12, this, other, now);
                else world.queueEvent(11, other, this, now);
              }
            } else {
              other.throttle = GameEngine.fixedMul(other.throttle, 49152);
              throttle = GameEngine.fixedMul(throttle, 49152);
            }
        } else {
          // tmpPassVec points from this car to the other, so alongSelf ≥ 32768 means this car
          // drives into the other, and alongOther ≤ -32768 means the other drives back into this
          // one.
          if (alongSelf >= 32768) {
            if (other.state == 11) setMode(10, now);
            else throttle = GameEngine.fixedMul(throttle, 49152);
          }
          if (alongOther <= -32768) {
            if (state == 11) other.setMode(10, now);
            else other.throttle = GameEngine.fixedMul(other.throttle, 49152);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * False in the airborne states 5, 7, 18 and 19, for a chase target that may not accelerate, and
   * in controller modes 2, 3 and 5.
   */
  public final boolean canSteer() {
    if ((state == 5) || (state == 7) || (state == 18) || (state == 19)
        || ((this == ball.chaseTarget) && !canAccel)
        || (controller.mode == 5) || (controller.mode == 2)
        || (controller.mode == 3)) {
      return false;
    }
    return true;
  }

  /**
   * Rolls whether this car reaches the director's point. With no chase target it tests a point
   * 26214 ahead along the heading: the point must lie within 7990 along it, within 7990 + reach
   * sideways, and within the jump band above the current arc height. Otherwise only horizontal
   * range and reachable height count. Success is nextRandomBelow(odds) < interceptChance, so
   * raising odds makes success rarer: with interceptChance 100, odds 200 gives 50% and 400 gives
   * 25%.
   */
  public final boolean shouldOvertake(AiDriver2 director, int now) {
    if ((now - lastUpdate) < 250) return false;
    if (director.chaseTarget == null) {
      aheadVec.set(steerDelta);
      aheadVec.scale(26214);
      aheadVec.add(position);
      relVec.setDifference(director.carState, aheadVec);
      int along = Vec3.dot(steerDelta, relVec);
      // relVec becomes the director's point minus its part along the heading, relative to the
      // point ahead raised to the arc height, which leaves the sideways and vertical offsets.
      if (Math.abs(along) <= 7990) {
        relVec.set(steerDelta);
        relVec.scale(-along);
        relVec.add(director.carState);
        aheadVec.y = targetSpeed;
        relVec.subtract(aheadVec);
        if ((relVec.y < -7990) || (relVec.y > GameEngine.fixedMul(trackParams.jumpPower, 163840) + 7990))
          return false;
        int height = relVec.y;
        relVec.y = 0;
        int range = 7990 + trackParams.reach;
        int rangeSq = GameEngine.fixedMul(range, range);
        if (relVec.lengthSquared() > rangeSq) return false;
        relVec.y = height;
        lastUpdate = now;
        int odds = 200;
        if (teamFlag != world.playerCar.teamFlag) {
          switch (world.difficulty) {
            case 0: odds = 400; break;
            case 1: odds += 100; break;
            default: break;
          }
        }
        if (((Widget) world).owner.nextRandomBelow(odds) < trackParams.interceptChance) return true;
      }
    } else {
      int range = this.clearance() + 7990;
      gapVec.setDifference(director.carState, position);
      gapVec.y = 0;
      if (gapVec.lengthSquared() <= GameEngine.fixedMul(range, range)
          && (targetSpeed + GameEngine.fixedMul(163840, trackParams.jumpPower)) >= 191763) {
        // Pushing lastUpdate 750 into the future makes the 250 cooldown last 1000 from now.
        lastUpdate = now + 750;
        int odds = 400;
        if (teamFlag != world.playerCar.teamFlag) {
          switch (world.difficulty) {
            case 0: odds = 700; break;
            case 1: odds = 550; break;
            default: break;
          }
        }
        if (((Widget) world).owner.nextRandomBelow(odds) < trackParams.interceptChance) return true;
      }
    }
    return false;
  }

  /**
   * Decides whether this car stops the target point taken from other. It needs canReach with
   * radius 7990, which records lastUpdate. The point must be behind the car's heading or far
   * (squared ≥ 2435735) from other. The chance is (tackling + awareness - 100)·668, ×1.5 when far,
   * out of 98304; the other's composure then gives a dodge chance of (composure - 50)·1337 of
   * 65536, ×0.75 when far. Example: tackling 70 and awareness 60 give 20040 (about 20%).
   */
  public final boolean canBrake(Vec3 target, Vec3 out, AiDriver other, int now) {
    if (canReach(target, 7990, now)) {
      lastUpdate = now;
      blockVec.setDifference(target, other.position);
      int distSq = blockVec.lengthSquared();
      boolean far = distSq >= 2435735;
      if ((Vec3.dot(out, steerDelta) < 0) || far) {
        int chance = GameEngine.fixedMul(trackParams.tackling - 50 + (trackParams.awareness - 50) << 16, 668);
        if (far) chance = GameEngine.fixedMul(chance, 98304);
        if (((Widget) world).owner.nextRandomBelow(98304) < chance) {
          int dodge = GameEngine.fixedMul(other.trackParams.composure - 50 << 16, 1337);
          if (far) dodge = GameEngine.fixedMul(dodge, 49152);
          if (((Widget) world).owner.nextRandomBelow(65536) < dodge) return false;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Within squared distance 589824 of other, turns the offset to the target by one random
   * perpendicular of the heading, sets its length to half of |out|, and passes it to the director
   * as a target from prevFocusCar to this car.
   */
  public final boolean tryBlock(Vec3 target, Vec3 out, AiDriver other, AiDriver2 director, int now) {
    blockVec.setDifference(other.position, position);
    int distSq = blockVec.lengthSquared();
    if (distSq <= 589824) {
      blockVec.setDifference(target, position);
      int rand = ((Widget) world).owner.nextRandomBelow(2);
      if (rand == 0) {
        blockVec.x += steerDelta.z;
        blockVec.z -= steerDelta.x;
      } else {
        blockVec.x -= steerDelta.z;
        blockVec.z += steerDelta.x;
      }
      blockVec.normalize();
      blockVec.scale(GameEngine.fixedMul(out.magnitude(), 32768));
      director.setTarget(director.prevFocusCar, this, blockVec, now, 0);
      return true;
    } else return false;
  }

  private static int unitScale() {
    return 65536;
  }

  /**
   * Accuracy by distance to the car's line: near inside 139837, a linear blend near→mid up to
   * 319628, mid→far up to 439458, then a falloff. The blend weights 23889 and 35842 are 65536
   * divided by each band's width, so blend runs from 65536 at a band's inner edge to 0 at its
   * outer edge; for example dist 229732 gives blend ≈ 32768, an even mix of near and mid.
   */
  public final int computeAccel() {
    int distSq = distanceToLine(true, null);
    int dist = GameEngine.fixedSqrt(distSq);
    // Each rating adds (rating - 50)·1337/65536 of its swing: 50 gives the base value, and 100
    // adds about 1.02 times the swing.
    int near = 45875 + GameEngine.fixedMul(19660,
        GameEngine.fixedMul(trackParams.nearAccuracy - 50 << 16, 1337));
    int mid = 19660 + GameEngine.fixedMul(39321,
        GameEngine.fixedMul(trackParams.midAccuracy - 50 << 16, 1337));
    int far = 13107 + GameEngine.fixedMul(32768,
        GameEngine.fixedMul(trackParams.farAccuracy - 50 << 16, 1337));
    int result;
    if (dist <= 139837) {
      result = near;
    } else if (dist <= 319628) {
      int blend = GameEngine.fixedMul(319628 - dist, 23889);
      result = GameEngine.fixedMul(near, blend) + GameEngine.fixedMul(mid, 65536 - blend);
    } else if (dist <= 439458) {
      int blend = GameEngine.fixedMul(439458 - dist, 35842);
      result = GameEngine.fixedMul(mid, blend) + GameEngine.fixedMul(far, 65536 - blend);
    } else {
      // falloff is 58982 + 6554 = 65536 at 439458 and shrinks linearly beyond it; past 599261 the
      // far rating no longer counts and a fixed 16384 is used.
      int falloff = GameEngine.fixedMul(58982,
          65536 - GameEngine.fixedMul(dist - 439458, 7167)) + 6554;
      result = GameEngine.fixedMul(falloff, far);
      if (dist > 599261) {
        result = GameEngine.fixedMul(falloff, 16384);
      }
    }
    return result;
  }

  /**
   * Combines three factors: release timing, distance accuracy from computeAccel, and pressure from
   * the nearest car ahead. Opponents of the player are cut to ×0.6 at difficulty 0 and ×0.75 at
   * difficulty 1.
   */
  public final int computeGrip(int[] out, boolean withPressure) {
    int pressure = 65536;
    int timing;
    if ((this == world.playerCar) && ((MenuEngine) ((Widget) world).owner).flag(22) != 0) {
      // quality is 65536 minus the gap between the current arc height and power as a fraction of
      // power, so a release at height power gives timing 32768 + 65536, and a gap of half of power
      // gives 65536.
      int quality = 65536
          - GameEngine.fixedDiv(Math.abs(targetSpeed - trackParams.power), trackParams.power);
      if (out != null) {
        out[0] = quality;
      }
      timing = 32768 + GameEngine.fixedMul(quality, 65536);
    } else {
      timing = 65536;
    }
    int accel = computeAccel();
    if ((world.playerCar == this) && (((MenuEngine) ((Widget) world).owner).flag(22) == 0)) {
      accel = GameEngine.fixedMul(accel, 81920);
    }
    if (withPressure) {
      CarGroup group = world.neighborsOf(this);
      AiDriver nearest = null;
      int nearestDist = Integer.MAX_VALUE;
      // ahead measures each neighbour's distance along the heading from this car; only neighbours
      // at or beyond it are considered, and the nearest is kept.
      int offset = -Vec3.dot(position, steerDelta);
      for (int index = 0; index < 5; index++) {
        AiDriver other = group.carAt(index);
        int ahead = Vec3.dot(other.position, steerDelta) + offset;
        if ((ahead >= 0) && ((nearest == null) || (ahead < nearestDist))) {
          nearest = other;
          nearestDist = ahead;
        }
      }
      if (nearest != null) {
        int ratingGap = nearest.trackParams.rating - trackParams.rating;
        // The rating gap counts 5461/65536 per point, so a gap of 12 reaches the ±65536 clamp.
        int ratingFactor = GameEngine.clamp(GameEngine.fixedMul(ratingGap << 16, 5461), -65536, 65536);
        // Pressure cuts grip only when the nearest car ahead is closer than 131072, up to the full
        // cut at 65536 or nearer; the cut is 9830 plus awareness and rating shares.
        pressure = 65536 - GameEngine.fixedMul(GameEngine.clamp(131072 - nearestDist, 0, 65536),
            9830 + GameEngine.fixedMul(29491, GameEngine.fixedMul(trackParams.awareness - 50 << 16, 1337))
                + GameEngine.fixedMul(ratingFactor, 9830));
      } else pressure = 65536;
    }
    int grip = GameEngine.fixedMul(GameEngine.fixedMul(timing, accel), pressure);
    if (teamFlag != world.playerCar.teamFlag) {
      switch (world.difficulty) {
        case 0: grip = GameEngine.fixedMul(grip, 39321); break;
        case 1: grip = GameEngine.fixedMul(grip, 49152); break;
        default: break;
      }
    }
    return grip;
  }

  /**
   * Collision radius by stage: reach ×1.5 for 4, 5, 8, 9 and 11, ×1.75 for 0, 15 and 25, ×2 for 3,
   * and plain reach otherwise.
   */
  public final int clearance() {
    switch (mode) {
      case 4:
      case 5:
      case 8:
      case 9:
      case 11:
        return GameEngine.fixedMul(trackParams.reach, 98304);
      case 0:
      case 15:
      case 25:
        return GameEngine.fixedMul(trackParams.reach, 114688);
      case 3:
        return GameEngine.fixedMul(trackParams.reach, 131072);
      case 1:
      case 2:
      case 6:
      case 7:
      case 10:
        return trackParams.reach;
      case 12:
      case 13:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      default:
        return trackParams.reach;
    }
  }

  /**
   * With a leader, squared distance at most 152233 gives 1 while the leader is in states 5, 7, 17
   * or 18 and 0 otherwise, at least 262144 gives 2, and anything between gives 1.
   */
  public final int getPriority() {
    AiDriver leader = this.ball.chaseTarget;
    if (leader == null) {
      // With no leader, the priority depends on the ball's mode alone.
      if (this.ball.mode == 1) return 0;
      else return 1;
    }
    int dist = distanceTo(leader.position);
    if (dist <= 152233) {
      int leaderState = leader.state;
      if ((leaderState == 5) || (leaderState == 7) || (leaderState == 17) || (leaderState == 18)) return 1;
      else return 0;
    }
    if (dist >= 262144) return 2;
    return 1;
  }

  /**
   * Only a car idling (0) or driving (2) yields; state 10 then returns to 0 after 500.
   */
  public final void yieldTo(int now) {
    if ((state == 2) || (state == 0)) {
      setMode(10, now);
    }
  }

  public final void stop(int now) {
    setMode(0, now);
  }

  /**
   * Reads the fields in exactly the order writeState writes them. The two leading ints are read
   * and discarded. wasBraking, trackParams, stats and the scratch vectors are not in the stream.
   */
  public final void readState(DataInputStream in) throws IOException {
    in.readInt();
    in.readInt();
    controller.readState(in);
    forward = in.readBoolean();
    teamFlag = in.readBoolean();
    blockedBy = world.readCar(in);
    lapCount = in.readInt();
    lastAction = in.readInt();
    targetSpeed = in.readInt();
    position.readState(in);
    steerDelta.readState(in);
    desiredVel.readState(in);
    accelVec.readState(in);
    stuck = in.readBoolean();
    throttle = in.readInt();
    angleIndex = in.readInt();
    actionTimer = in.readInt();
    lastUpdate = in.readInt();
    state = in.readInt();
    stateArg = in.readInt();
    mode = in.readInt();
    pathIndex = in.readInt();
    stateTime = in.readInt();
    wantsPass = in.readBoolean();
    pendingCar = world.readCar(in);
    blockingCar = world.readCar(in);
    speedVec.readState(in);
    steerVec.readState(in);
    flags = in.readInt();
    goalPos.readState(in);
    goalVel.readState(in);
    speedLimit = in.readInt();
    accelLimit = in.readInt();
    stateStart = in.readInt();
    turning = in.readBoolean();
    canAccel = in.readBoolean();
    isBraking = in.readBoolean();
    headingSpeed = in.readInt();
    headingVec.readState(in);
    distanceCache = in.readInt();
    yielding = in.readBoolean();
    pendingPass = in.readBoolean();
    passVec.readState(in);
    // The caches were read too, but are marked stale so they are rebuilt from the restored
    // position.
    dirty = true;
    dirtyHeading = true;
  }

  public final void writeState(DataOutputStream out) throws IOException {
    // Two fixed ints that readState reads back and discards.
    out.writeInt(296358452);
    out.writeInt(14);
    controller.writeState(out);
    out.writeBoolean(forward);
    out.writeBoolean(teamFlag);
    // Car references go through Race.writeCar and come back through world.readCar.
    Race.writeCar(blockedBy, out);
    out.writeInt(lapCount);
    out.writeInt(lastAction);
    out.writeInt(targetSpeed);
    position.writeState(out);
    steerDelta.writeState(out);
    desiredVel.writeState(out);
    accelVec.writeState(out);
    out.writeBoolean(stuck);
    out.writeInt(throttle);
    out.writeInt(angleIndex);
    out.writeInt(actionTimer);
    out.writeInt(lastUpdate);
    out.writeInt(state);
    out.writeInt(stateArg);
    out.writeInt(mode);
    out.writeInt(pathIndex);
    out.writeInt(stateTime);
    out.writeBoolean(wantsPass);
    Race.writeCar(pendingCar, out);
    Race.writeCar(blockingCar, out);
    speedVec.writeState(out);
    steerVec.writeState(out);
    out.writeInt(flags);
    goalPos.writeState(out);
    goalVel.writeState(out);
    out.writeInt(speedLimit);
    out.writeInt(accelLimit);
    out.writeInt(stateStart);
    out.writeBoolean(turning);
    out.writeBoolean(canAccel);
    out.writeBoolean(isBraking);
    out.writeInt(headingSpeed);
    headingVec.writeState(out);
    out.writeInt(distanceCache);
    out.writeBoolean(yielding);
    out.writeBoolean(pendingPass);
    passVec.writeState(out);
  }

  /**
   * Near-axis directions (a component below 256) use fixed angles instead of atan2. steerDelta
   * becomes (cos a, 0, sin a) because z is the negated sine of -a.
   */
  private void setSteerAngle(Vec3 target) {
    int dx = target.x;
    int dz = target.z;
    int angle;
    if (Math.abs(dz) < 256) {
      angle = (dx >= 0) ? 0 : 205887;
    } else if (Math.abs(dx) < 256) {
      angle = (dz >= 0) ? 102944 : 308831;
    } else {
      angle = GameEngine.fixedAtan2(dz, dx);
    }
    angleIndex = angle;
    int cosA = GameEngine.fixedCos(-angle);
    int sinA = GameEngine.fixedSin(-angle);
    steerDelta.x = cosA;
    steerDelta.y = 0;
    steerDelta.z = -sinA;
  }

  /**
   * Records when the stage began; pathIndex restarts so update fires the new stage's events from
   * its start.
   */
  private void setStage(int stage, int time) {
    stateTime = time;
    mode = stage;
    if (mode != -1) {
      pathIndex = 0;
    }
  }

  /**
   * Every call zeroes accelVec, targetSpeed and stuck and records time in stateArg before choosing
   * a stage. Branches that redirect to another state call setMode again and return, so setStage
   * runs only once, from the inner call. States with no case get stage -1.
   */
  private void setMode(int newState, int time) {
    int stage = -1;
    accelVec.zero();
    state = newState;
    stateArg = time;
    stuck = false;
    targetSpeed = 0;
    switch (state) {
      case 0:
      case 10:
        throttle = 0;
        // The chase target chooses stage 14 only if it may accelerate, is braking and the
        // controller is not in mode 5; other cars with 0x8000 set pick 13 or 12 by whether their z
        // side matches forward.
        if (ball.chaseTarget == this) {
          if (canAccel && isBraking && controller.mode != 5) {
            stage = 14;
          } else {
            stage = 16;
          }
        } else if ((flags & 0x8000) != 0) {
          if ((position.z > 0) == forward) {
            stage = 13;
          } else {
            stage = 12;
          }
        } else {
          stage = 1;
        }
        break;
      case 1:
        throttle = 0;
        stage = 9;
        break;
      case 2:
        // stuck makes stepSteering face the drive direction while throttle is positive.
        stuck = true;
        targetSpeed = 0;
        if (ball.chaseTarget == this) {
          isBraking = true;
          if ((flags & 0x8000) != 0) {
            // A chase target holding 0x8000 drives in state 3, and a non-chase car cannot stay in
            // 3.
            setMode(3, time);
            return;
          } else {
            stage = 15;
            break;
          }
        } else {
          stage = 0;
          break;
        }
      case 3:
        stuck = false;
        if (ball.chaseTarget == this) {
          stage = 25;
          break;
        } else {
          setMode(0, time);
          return;
        }
      case 4:
        stage = chooseStance();
        break;
      case 5: {
        // Facing along the heading to the car's end (dot ≥ 0) uses stage 17. Otherwise a slow
        // (headingSpeed < 139837), highly rated car picks 24 or 22 at random, and a fast player
        // car uses 17. The launch speed √(963378·power) peaks at height power.
        int along = Vec3.dot(steerDelta, headingVec);
        actionTimer = GameEngine.fixedSqrt(GameEngine.fixedMul(963378, trackParams.power));
        if (along >= 0) {
          stage = 17;
        } else
          if ((headingSpeed < 139837) && (trackParams.rating >= 81)) {
            stage = ((Widget) world).owner.nextRandomBelow(2) == 0 ? 24 : 22;
          } else if ((this == world.playerCar) && (headingSpeed > 319628)) {
            stage = 17;
          } else {
            stage = 22;
          }
        stateStart = 0;
        // The action locks acceleration if the car was braking.
        canAccel = !isBraking;
        aimAtTarget(false);
        break;
      }
      case 6:
        stage = 21;
        break;
      case 7:
      case 17:
      case 18: {
        // States 7 and 17 are stored as 7 and differ only in stage (19 and 20); 18 keeps its own
        // number and uses stage 23.
        if (state == 17) {
          stage = 20;
        } else {
          if (state == 18) {
            stage = 23;
          } else {
            stage = 19;
          }
        }
        if (state != 18) {
          state = 7;
        }
        stateStart = 0;
        turning = false;
        canAccel = false;
        switch (stage) {
          case 19:
            speedLimit = 67994;
            accelLimit = 72090;
            break;
          case 20:
            speedLimit = 42597;
            accelLimit = 43909;
            break;
          case 23:
            speedLimit = trackParams.power;
            accelLimit = 43909;
            break;
          default:
            break;
        }
        if ((stage >= 18) || (stage <= 19)) {
          // Moves speedLimit toward 199753 as jumpPower drops: jumpPower 65536 leaves it
          // unchanged, and for stage 19 a jumpPower of 32768 gives 199753 - 131759/2 ≈ 133873.
          speedLimit = 199753 - GameEngine.fixedMul(199753 - speedLimit, trackParams.jumpPower);
        }
        goalPos.set(position);
        if (stage == 23) {
          goalVel.set(steerVec);
          goalVel.scale(GameEngine.fixedMul(accelLimit * 3 >> 2, throttle));
          goalVel.add(position);
        } else {
          // Stage 23 aims ahead along steerVec. The others aim at the goal point. Both are then
          // pulled back toward the start by reach + 0.23, the rim's radius (three times that for
          // stage 20), so a dunker ends with his reach at the near edge of the rim.
          goalVel.set(forward ? 833867 : -833867, 0, 0);
        }
        // Example: reach 20000 gives an overshoot of 34981, or 104943 for stage 20.
        int overshoot = trackParams.reach + 14981;
        if (stage == 20) {
          overshoot *= 3;
        }
        goalDir.setDifference(goalPos, goalVel);
        goalDir.normalize();
        goalVel.addScaled(goalDir, overshoot);
        aimAtTarget(false);
        break;
      }
      case 8: {
        int power = trackParams.power;
        stateStart = 0;
        // Moving against the heading kills the throttle; moving with it raises power by a third of
        // power times the throttle's share of topSpeed. The launch speed is then set so the arc
        // peaks at that power.
        if (throttle > 0) {
          if (Vec3.dot(steerVec, steerDelta) <= 0) {
            throttle = 0;
          } else {
            power += GameEngine.fixedMul(GameEngine.fixedMul(21845, trackParams.power),
                GameEngine.fixedDiv(throttle, trackParams.topSpeed));
          }
        }
        actionTimer = GameEngine.fixedSqrt(GameEngine.fixedMul(963378, power));
        throttle = GameEngine.fixedMul(46341, throttle);
        stage = 2;
        break;
      }
      case 9:
        stage = 3;
        break;
      case 11:
        throttle = 0;
        stage = 6;
        break;
      case 12:
        stage = 27;
        break;
      case 13:
        stage = 28;
        break;
      case 14:
        stage = 29;
        aimAtPoint(normalVec);
        break;
      case 15:
        stage = 30;
        aimAtPoint(normalVec);
        break;
      case 19: {
        stage = 26;
        // Adding the perpendicular in equal parts turns steerVec by 45 degrees; the car then
        // drives toward a point 655360 along it.
        steerVec.set(steerVec.x + steerVec.z, 0, steerVec.z - steerVec.x);
        steerVec.normalize();
        speedVec.set(steerVec);
        speedVec.scale(655360);
        speedVec.add(position);
        // roll above 32768 alerts every following neighbour through its controller. Otherwise,
        // with roll below a chance that is 32768 at reflexes 50 and shrinks as reflexes rise, the
        // car queues a backward push of 0.75 to 1.0 times steerVec that tick applies next.
        int chance = GameEngine.fixedMul(
            65536 - GameEngine.fixedMul(trackParams.reflexes - 50 << 16, 1337), 32768);
        int roll = ((Widget) world).owner.nextRandomBelow(65536);
        if (roll > 32768) {
          CarGroup group = world.neighborsOf(this);
          for (int index = 0; index < 5; index++) {
            AiDriver other = group.carAt(index);
            if (other.controller.isFollowing(this)) {
              other.controller.engage(this, time);
            }
          }
        } else if (roll < chance) {
          passVec.set(steerVec);
          passVec.scale(-(((Widget) world).owner.nextRandomBelow(16384) + 65536 - 16384));
          pendingPass = true;
        }
        desiredVel.set(steerVec);
        desiredVel.scale(-65536);
        break;
      }
      default:
        break;
    }
    this.setStage(stage, time);
  }

  /**
   * Rebuilds headingVec as the flattened unit vector from position to the car's own end, stores
   * what normalize returns as headingSpeed, and clears dirty.
   */
  private int computeSpeed() {
    if (forward) {
      headingVec.set(833867, 0, 0);
    } else {
      headingVec.set(-833867, 0, 0);
    }
    headingVec.subtract(position);
    headingVec.y = 0;
    headingSpeed = headingVec.normalize();
    dirty = false;
    return headingSpeed;
  }

  /**
   * Scans world.groupOf, not neighborsOf, for the other car with the smallest squared horizontal
   * distance, and has that car's controller plan a path toward this one.
   */
  private void chaseNearest(int now) {
    AiDriver nearest = null;
    int nearestDist = 0;
    CarGroup group = world.groupOf(this);
    for (int index = 0; index < 5; index++) {
      AiDriver other = group.carAt(index);
      if (other != this) {
        int dist = (int) GameEngine.squaredLength2(position.x - other.position.x, position.z - other.position.z);
        if ((nearest == null) || (dist < nearestDist)) {
          nearestDist = dist;
          nearest = other;
        }
      }
    }
    nearest.controller.planPath(this, null, now);
  }

  /**
   * Runs only for the director's chase target; any other car just drops the pending partner. It
   * predicts where the partner's motion meets a radius of 786432 around the director's point,
   * keeps that point within the field, and hands it to the partner's controller and the director.
   */
  private void resolveCollision(AiDriver2 director, int now, int arg) {
    AiDriver pending = pendingCar;
    if (director.chaseTarget != this) {
      pendingCar = null;
      return;
    }
    boolean plannerBusy = controller.mode == 5;
    world.syncCar(director, this, now);
    if (plannerBusy && world.elapsed <= 120000 && world.tickCount >= 3) {
      world.rebuildPath();
    }
    tmpG.set(director.carState);
    tmpG.y = 0;
    tmpH.set(pending.position);
    tmpH.y = 0;
    pendingCar = null;
    int travel;
    // With two hits and a negative first travel, the second (forward) solution is used; with no
    // hit, the partner's current spot is used with travel 131072.
    if (Physics.intercept(tmpH, pending.accelVec, tmpG, 786432, dims)) {
      int hits = dims[0];
      travel = dims[1];
      int second = dims[2];
      if ((hits > 1) && (travel < 0)) {
        travel = second;
      }
      tmpI.set(pending.accelVec);
      tmpI.scale(travel);
      tmpI.add(pending.position);
      tmpI.y = 0;
    } else {
      travel = 131072;
      tmpI.set(pending.position);
    }
    // Keep the target point inside the field bounds
    if ((tmpI.x <= -938842) && (tmpH.x > -938842)) {
      adjustVelX(-906074);
    } else if ((tmpI.x >= 938842) && (tmpH.x < 938842)) {
      adjustVelX(906074);
    }
    if ((tmpI.z <= -499384) && (tmpH.z > -499384)) {
      adjustVelY(-466616);
    } else
      if ((tmpI.z >= 499384) && (tmpH.z < 499384)) {
        adjustVelY(466616);
      }
    pending.controller.moveTo(tmpI, now);
    // Below composure 75 there is a chance to miss, 1 - composure/75 (20% at 60), which shifts the
    // point by up to ±32768 in x and z; the z sign follows the parity of now.
    if ((trackParams.composure < 75) && (((Widget) world).owner.nextRandomBelow(65536)
        > GameEngine.fixedDiv(trackParams.composure, 75))) {
      int error = ((Widget) world).owner.nextRandomBelow(65536) - 32768;
      tmpI.x += error;
      tmpI.z += (now & 1) == 0 ? error : -error;
    }
    director.driveTo(pending, tmpI, travel, now, arg);
  }

  /**
   * Keeps the direction from tmpH to tmpI but shortens it so x lands exactly on edge, scaling z by
   * the same ratio; for example an x travel of 1000000 with edge 906074 turns z 200000 into about
   * 181215. Callers use it only after the x threshold was crossed from tmpH's side, so the x
   * difference is never 0.
   */
  private void adjustVelX(int edge) {
    tmpLaneB.setDifference(tmpI, tmpH);
    tmpLaneB.z = GameEngine.fixedMul(GameEngine.fixedDiv(edge - tmpH.x, tmpLaneB.x), tmpLaneB.z);
    tmpLaneB.x = edge - tmpH.x;
    tmpI.sum(tmpLaneB, tmpH);
  }

  /**
   * Same as adjustVelX with the roles of x and z swapped.
   */
  private void adjustVelY(int edge) {
    tmpLaneB.setDifference(tmpI, tmpH);
    tmpLaneB.x = GameEngine.fixedMul(GameEngine.fixedDiv(edge - tmpH.z, tmpLaneB.z), tmpLaneB.x);
    tmpLaneB.z = edge - tmpH.z;
    tmpI.sum(tmpLaneB, tmpH);
  }

  /**
   * Stage for state 4 from the angle between heading and move direction: 11 with 0x8000 set, 8
   * when they roughly agree (dot ≥ 46341), and 4 when they roughly oppose. Otherwise the sign of
   * the cross term picks 4 or 5.
   */
  private int chooseStance() {
    int along = Vec3.dot(steerDelta, steerVec);
    if ((flags & 0x8000) != 0) {
      return 11;
    }
    if (along >= 46341) {
      return 8;
    }
    if (along <= -46341) {
      return 4;
    }
    int cross = steerDelta.z * steerVec.x + -steerDelta.x * steerVec.z;
    if (cross < 0) return 4;
    return 5;
  }

  /**
   * Picks an action state. A stopped car near its line may choose 7 when power, jump and skill are
   * high enough, and otherwise 5. A moving car facing its line chooses by speed: with max = (range
   * - speed)/range, it chooses 7 when 65536 - max ≤ skill. For speed at half of range, that needs
   * skill ≥ 32768, about finishing 75.
   */
  public final int chooseAction() {
    int action = 5;
    int distSq = distanceToLine(true, null);
    int skill = GameEngine.fixedMul(trackParams.finishing - 50 << 16, 1337);
    if (throttle == 0 && distSq <= 97429) {
      int power = trackParams.power + GameEngine.fixedMul(trackParams.jumpPower, 163840)
          + GameEngine.fixedMul(skill, 13107) + ((Widget) this.world).owner.nextRandomBelow(7990);
      if (power >= 215733 && skill > 0) {
        action = 7;
      }
    } else {
      if (throttle == 0) return 5;
      // getSpeed returns the distance to the car's line, so the range test grows harder farther
      // out.
      int speed = this.getSpeed();
      int range = 216268;
      if (teamFlag != world.playerCar.teamFlag) {
        switch (world.difficulty) {
          case 0: range = GameEngine.fixedMul(range, 49152); break;
          case 1: range = GameEngine.fixedMul(range, 58982); break;
          default: break;
        }
      }
      if (Vec3.dot(headingVec, steerVec) > ((this == world.playerCar) ? -46341 : 0)) {
        int max = Math.max(0, GameEngine.fixedDiv(range - speed, range));
        if (65536 - max <= skill) action = 7;
        else if (max > 0) action = 17;
        else if (throttle > 65536) return 18;
        if (action == 7) {
          // Count opponents in the way
          CarGroup group = world.neighborsOf(this);
          int count = 0;
          for (int index = 0; index < 5; index++) {
            AiDriver other = group.carAt(index);
            // A neighbour counts as in the way when it lies ahead within that distance and its
            // sideways offset is at most both clearances combined; more than two blockers force
            // 18, and fewer may downgrade the action to 17.
            int hitTime = Physics.distanceAlong(other.position, position, headingVec, interceptOut);
            if ((hitTime >= 0) && (hitTime < speed)) {
              int side = GameEngine.fixedMul(other.position.x - position.x, -headingVec.z)
                  + GameEngine.fixedMul(other.position.z - position.z, headingVec.x);
              if (Math.abs(side) <= clearance() + other.clearance()) {
                count++;
              }
            }
          }
          if (count > 2) action = 18;
          else if (count > 1 || ((count > 0) && (trackParams.finishing < 90))
              || Math.abs(position.x) > 833867) action = 17;
        }
      }
    }
    return action;
  }

  /**
   * Turns steerDelta toward desiredVel by a fraction min(65536, dt·4) of the remaining angle, with
   * the difference wrapped to ±205887 so the turn takes the short way; nearly aligned headings
   * (cross below 256, dot positive) snap at once. Example: a difference of 100000 at a fraction of
   * 32768 turns by 50000.
   */
  private void stepSteering(int dt) {
    if (stuck && throttle > 0 && steerVec.lengthSquared() > 0) {
      desiredVel.set(steerVec);
    }
    desiredVel.normalize();
    int along = Vec3.dot(steerDelta, desiredVel);
    int cross = GameEngine.fixedMul(-steerDelta.z, desiredVel.x)
            + GameEngine.fixedMul(steerDelta.x, desiredVel.z);
    if ((Math.abs(cross) < 256) && (along > 0)) {
      steerDelta.set(desiredVel);
    } else {
      int rate = dt << 2;
      int turnRate = Math.min(65536, rate);
      int angleVal;
      if (Math.abs(desiredVel.z) < 256) {
        angleVal = (desiredVel.x >= 0) ? 0 : 205887;
      } else if (Math.abs(desiredVel.x) < 256) {
        angleVal = (desiredVel.z >= 0) ? 102944 : 308831;
      } else {
        angleVal = GameEngine.fixedAtan2(desiredVel.z, desiredVel.x);
      }
      angleVal -= angleIndex;
      if (angleVal > 205887) angleVal -= 411775;
      else if (angleVal < -205887) angleVal += 411775;
      angleVal = GameEngine.fixedMul(angleVal, turnRate);
      angleIndex += angleVal;
      // Keeps angleIndex within 0..411775 after each turn.
      if (angleIndex > 411775) angleIndex -= 411775;
      else if (angleIndex < 0) angleIndex += 411775;
      int cosA = GameEngine.fixedCos(-angleIndex);
      int sinA = GameEngine.fixedSin(-angleIndex);
      steerDelta.x = cosA;
      steerDelta.y = 0;
      steerDelta.z = -sinA;
    }
  }

  /**
   * Clears the same motion state as start without rebinding the world, director or controller, and
   * without touching trackParams or stateTime.
   */
  public final void reset() {
    state = -1;
    throttle = 0;
    actionTimer = 0;
    lastUpdate = -250;
    flags = 0;
    wantsPass = false;
    pendingCar = null;
    blockedBy = null;
    blockingCar = null;
    angleIndex = 0;
    steerDelta.set(65536, 0, 0);
    desiredVel.set(steerDelta);
    canAccel = true;
    isBraking = false;
    headingSpeed = 0;
    headingVec.set(0, 0, 0);
    dirty = true;
    dirtyHeading = true;
    yielding = false;
    pendingPass = false;
    passVec.set(0, 0, 0);
    mode = -1;
  }

  /**
   * True in states 0, 2 and 3 only.
   */
  public final boolean isMoving() {
    if ((state == 0) || (state == 2) || (state == 3)) {
      return true;
    }
    return false;
  }

  /**
   * Only airborne actions (states 5 and 18) accept the request; tick consumes it.
   */
  public final void requestPass() {
    if (state == 5 || state == 18) {
      wantsPass = true;
    }
  }
}
