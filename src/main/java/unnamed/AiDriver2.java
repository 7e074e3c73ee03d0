/*
 * Simulates one object in 16.16 fixed point. While a driver holds it, that driver's tick moves it.
 * Otherwise update splits the elapsed time into sub-steps for simulate, which moves the position
 * (carState) by the velocity (cameraPos), applies a constant gravity step and resolves floor, rim
 * and box contacts. Launch methods stop the current hold and set a ballistic velocity; after each
 * free step simulate checks how a launch ended and lets drivers of either group that can reach the
 * object take it. computeInterception predicts where the object reaches height zero and sends up
 * to four of the nearest drivers there. mode selects the behaviour and is -1 while held; save and
 * load share one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Moves the tracked object under gravity, resolves its bounces and hands it between drivers.
 */
public final class AiDriver2 {
    /**
     * 8.0 in 16.16; driveTo divides the horizontal distance by it to get a flight time when none
     * is given.
     */
    private static final int MAX_DRIVE_SPEED = 524288;
    /**
     * 10.0 in 16.16; driveTo uses it both as the distance that raises the speed cap and as that
     * raised cap, and the same distance enables the defender reaction.
     */
    private static final int BOOST_SPEED = 655360;
    private static final int BOOST_RATING_THRESHOLD = 50;
    /**
     * The boost rating above BOOST_RATING_THRESHOLD, times this, is compared with a roll below
     * BOOST_CHANCE: a rating of 80 gives (80 - 50) × 1337 = 40110, about a 15% chance for each
     * following driver.
     */
    private static final int BOOST_RATING_SCALE = 1337;
    private static final int BOOST_CHANCE = 262144;

    /**
     * Values of mode. simulate moves the object alike for 0 to 4 and leaves it untouched for any
     * other value, such as the -1 that startChase sets.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_CHASE = 1;
    private static final int STATE_CAMERA_HOLD = 2;
    private static final int STATE_TRACK_BALL = 3;
    private static final int STATE_STEER_TO_TARGET = 4;

    // Scratch vectors.
    private Vec3 startPos = new Vec3();
    /**
     * Reused on every launch; steer and startDrive build the aim point in steerVel, and startDrive
     * also copies the new position from it.
     */
    private Vec3 steerVel = new Vec3();
    private Vec3 chaseVel = new Vec3();
    private Vec3 targetVel = new Vec3();
    private Vec3 aimVel = new Vec3();
    /**
     * Target minus position in applyDrive, possibly pushed outward in x before the velocity is
     * derived from it.
     */
    private Vec3 predictPos = new Vec3();
    private Vec3 predictVel = new Vec3();
    /**
     * Working copies of velocity (ballPos) and position (carPos) inside simulate, so tryBlock can
     * move and bounce them before they are written back.
     */
    private Vec3 ballPos = new Vec3();
    private Vec3 carPos = new Vec3();
    /**
     * lockPos is the side point on the object's current x side; leadPos is the object's horizontal
     * offset from it.
     */
    private Vec3 lockPos = new Vec3();
    private Vec3 leadPos = new Vec3();
    private Vec3 sidePos = new Vec3();
    private Vec3 offsetPos = new Vec3();
    private Vec3 bestPos = new Vec3();
    /**
     * Squared distances to the predicted landing point and their drivers, sorted together by
     * computeInterception and rewritten on every call.
     */
    public int[] sortKeys = new int[10];
    public AiDriver[] sortCars = new AiDriver[10];

    // Blocking interception helpers.
    private Vec3 tmpVec = new Vec3();
    /**
     * Unit up vector (1.0 in y), used as the floor normal for the bounce and shared by every
     * instance.
     */
    private static final Vec3 UP_VECTOR = new Vec3(0, 65536, 0);
    /**
     * The field sideVec holds the side point in tryBlock; the tryBlock parameter of the same name
     * is the velocity, so the code there reaches the point as this.sideVec.
     */
    private Vec3 sideVec = new Vec3();
    private Vec3 timeSpan = new Vec3();
    private Vec3 dirVec = new Vec3();
    private Vec3 orientVec = new Vec3();
    private Vec3 lookVec = new Vec3();
    private Vec3 sideDelta = new Vec3();
    private Vec3 relVel = new Vec3();
    private Vec3 relPos = new Vec3();
    private Vec3 relOffset = new Vec3();
    private Vec3 shiftVec = new Vec3();
    private Vec3 brakeVec = new Vec3();

    /**
     * Plane offset of the box face under test: minus its normal dotted with its centre, so
     * normal·position + lastDot is the signed distance from the face.
     */
    private int lastDot;
    /**
     * One entry per face of a box. trailOffsets give the full size on each axis that is checked
     * (zero means unchecked). trailTilts is subtracted from the box anchor to get the face centre.
     * trailSpans is the unit face normal. setRace fills all three.
     */
    private Vec3[] trailOffsets = new Vec3[6];
    private Vec3[] trailTilts = new Vec3[6];
    private Vec3[] trailSpans = new Vec3[6];

    // State shared with the race.
    public Race race;
    public CarGroup ownTeam;
    public CarGroup rivalTeam;
    /**
     * chaseTarget is the holder, null while the object is free; lastTarget is skipped by the
     * pickup loop, so a passer cannot retake its own launch until cleared.
     */
    public AiDriver chaseTarget;
    public AiDriver lastTarget;
    /**
     * Fallback drivers that simulate uses for a side whose allowA or allowB is false.
     */
    public AiDriver leftBlocker;
    public AiDriver rightBlocker;
    /**
     * Set by driveTo to the passer; simulate reads blockCar.pendingCar and its stats while mode is
     * 1, so it has to be set then.
     */
    public AiDriver blockCar;
    /**
     * Driver credited with the last touch; an object out of bounds queues event 2 for it and
     * clears it.
     */
    public AiDriver focusCar;
    public AiDriver prevFocusCar;
    /**
     * Position of the object; cameraPos is its velocity per unit of time, as the integration in
     * simulate uses it.
     */
    public Vec3 carState;
    public Vec3 cameraPos;
    public Vec3[] trailPoints;
    public int mode;
    /**
     * startTime and timeLimit time the pass set by driveTo; targetTime is when the last shot
     * began, lastTime when the current hold began, and targetDist the time setTarget ran.
     */
    public int startTime;
    public int timeLimit;
    public int targetTime;
    public int lastTime;
    public int targetDist;
    /**
     * Launch kind from applyDrive, or 5 from startDrive; phase 0 makes a missed landing call
     * race.onStall.
     */
    public int phase;
    /**
     * allowA and allowB gate pickup by ownTeam and rivalTeam in simulate, and tryIntercept by a
     * defender whose teamFlag is true or false.
     */
    public boolean allowA;
    public boolean allowB;
    public boolean chasing;
    /**
     * ready is false from a shot until simulate sees it drop below rim height; done then marks a
     * landing at the lock point.
     */
    public boolean ready;
    public boolean done;
    /**
     * Set by any rim or box contact and cleared only by setRace and when a shot starts.
     */
    public boolean blocked;
    /**
     * Set by tryBlock when a falling object passes just under rim height close above the side
     * point; a landing counts as done only with it.
     */
    public boolean closeBy;
    public boolean trailing;

    /**
     * Only the trail array is allocated here, so getTrail returns null and every race call fails
     * until setRace has run.
     */
    public AiDriver2() {
        carState = new Vec3();
        cameraPos = new Vec3();
        trailPoints = new Vec3[3];
    }

    /** Installs the race context and resets the car into a legal neutral AI state. */
    public final void setRace(Race race, CarGroup own, CarGroup rival) {
        // Every link to another driver is cleared so no earlier hold or pass carries over, and the
        // object starts free in camera-hold mode.
        this.race = race;
        ownTeam = own;
        rivalTeam = rival;
        chaseTarget = null;
        lastTarget = null;
        mode = STATE_CAMERA_HOLD;
        allowB = true;
        allowA = true;
        leftBlocker = null;
        rightBlocker = null;
        blockCar = null;
        prevFocusCar = null;
        focusCar = null;
        chasing = false;
        targetDist = 0;
        done = false;
        ready = true;
        blocked = false;
        closeBy = false;
        // The face arrays get new vectors on every setRace.
        for (int i = 0; i < 6; i++) {
            trailOffsets[i] = new Vec3();
            trailTilts[i] = new Vec3();
            trailSpans[i] = new Vec3();
        }
        // Faces 0 and 1 are the two x faces 3278 apart, 2 and 3 the y faces at about ±39950, 4 and
        // 5 the z faces at ±59926. With the anchor (858941, 219728, 0) in tryBlock this gives one
        // box of 3278 × 79901 × 119852 around (857302, 219728, 0), mirrored in x for the negative
        // side.
        trailOffsets[0].set(0, 79901, 119852);
        trailTilts[0].set(0, 0, 0);
        trailSpans[0].set(-65536, 0, 0);
        trailOffsets[1].set(0, 79901, 119852);
        trailTilts[1].set(3278, 0, 0);
        trailSpans[1].set(65536, 0, 0);
        trailOffsets[2].set(3278, 0, 119852);
        trailTilts[2].set(1639, 39950, 0);
        trailSpans[2].set(0, 65536, 0);
        trailOffsets[3].set(3278, 0, 119852);
        trailTilts[3].set(1639, -39951, 0);
        trailSpans[3].set(0, -65536, 0);
        trailOffsets[4].set(3278, 79901, 0);
        trailTilts[4].set(1639, 0, -59926);
        trailSpans[4].set(0, 0, -65536);
        trailOffsets[5].set(3278, 79901, 0);
        trailTilts[5].set(1639, 0, 59926);
        trailSpans[5].set(0, 0, 65536);
        // initTrail allocates the three trail points and turns the trail off.
        initTrail();
    }

    /** Advances this controller over the elapsed interval. */
    public final void update(int startTime, int deltaTime) throws IOException {
        // Kept so that leaving STATE_DEFAULT during this update can be reported to the race.
        final int previousState = mode;

        // While held, the holder's tick moves the object for the whole interval, and no
        // sub-stepping or contact test runs here.
        if (chaseTarget != null) {
            chaseTarget.tick(this, carState, startTime, deltaTime);
        } else {
            int stepSize = 1310;
            int interpolationCount = 20;
            // Finer sub-steps everywhere except right at (±833867, z = 0).
            int rimDx = 833867 - Math.abs(carState.x);
            // The sum is a squared distance in raw units, so the coarser 1310 step applies only
            // within about 624 raw units of those points; the long casts keep the squares from
            // overflowing int.
            if ((long) rimDx * rimDx + (long) carState.z * carState.z > 389663) {
                stepSize = 655;
                interpolationCount = 10;
            }

            // Sub-step times end at startTime, each interpolationCount units after the previous
            // one, because interpolationStep equals interpolationCount << 16. Example: deltaTime
            // 2000, step 655 and count 10 give three steps and range 30. The sub-steps run at
            // startTime - 20, - 10 and + 0, and the remaining 35 runs at startTime.
            if (deltaTime > stepSize) {
                final int interpolationSteps = deltaTime / stepSize;
                final int interpolationRange = interpolationSteps * interpolationCount;
                final int interpolationWidth = interpolationRange << 16;
                final int interpolationStep = interpolationWidth / interpolationSteps;

                int interpolationFraction = 0;
                int interpolationStart = startTime - interpolationRange;
                while (deltaTime > stepSize) {
                    interpolationFraction += interpolationStep;
                    simulate(interpolationStart + (interpolationFraction >> 16), stepSize);
                    deltaTime -= stepSize;
                }
                // interpolationStart + interpolationRange equals the original startTime, so the
                // remainder below stepSize is simulated at that time.
                startTime = interpolationStart + interpolationRange;
            }
            if (deltaTime > 0) {
                simulate(startTime, deltaTime);
            }
            // Only a change away from STATE_DEFAULT made during these sub-steps clears the race's
            // in-flight flag.
            if (previousState == STATE_DEFAULT && previousState != mode) {
                race.setInFlight(false);
            }
            // If chaseTarget was set during the sub-steps, the new holder gets one tick for the
            // remaining deltaTime.
            if (chaseTarget != null) {
                chaseTarget.tick(this, carState, startTime, deltaTime);
            }
        }
        // The trail is updated only while mode is STATE_DEFAULT and is turned off in every other
        // mode, so enableTrail must run again after that.
        if (mode == 0) {
            updateTrail();
        } else {
            clearFlag();
        }
    }

    /** Starts a pursuit behavior against the selected chase target. */
    public final void startChase(AiDriver chaser, boolean live, int time, int dt) throws IOException {
        // Taking the object from a focus car of the other team ends the race's current chase and
        // stores the time in leaderGap.
        if (focusCar != null && focusCar.teamFlag != chaser.teamFlag) {
            race.endChase();
            race.leaderGap = time;
        }
        prevFocusCar = null;
        chaseTarget = chaser;
        mode = -1; // simulate() leaves the position alone in this mode
        focusCar = chaser;
        ready = true;
        done = false;
        // reactTo runs before the first tick, and lastTime marks the hold start that relativeTime
        // measures from.
        chaser.reactTo(time);
        chaseTarget.tick(this, carState, time, dt);
        chasing = live;
        lastTime = time;
        // Only a live hold is announced to the race.
        if (live) {
            race.onChaseStart(this, chaser, time);
        }
    }

    /** Stops a specific pursuit behavior and returns this controller to default state. */
    public final void stopChase(AiDriver chaser, int time) {
        // Calls for any driver other than the current holder change nothing.
        if (chaseTarget != chaser) return;
        chaseTarget.reactTo(time);
        chaseTarget = null;
        chasing = false;
        lastTarget = null;
        // The object is then free and keeps its current velocity in cameraPos.
        mode = 2;
    }

    /** Moves to the start position the race gives for the driver and clamps it to the bounds. */
    public final void finish(AiDriver finisher) {
        // After the hold ends, race.placeAt fills startPos for the driver before it is copied into
        // the position.
        if (chaseTarget != null) {
            stopChase(chaseTarget, 0);
        }
        lastTarget = null;
        mode = 2;
        blockCar = null;
        focusCar = null;
        race.placeAt(finisher, startPos);
        setCarState(startPos);
        // These are the x and z limits that isOutOfBounds tests, so the placed object starts
        // within them.
        carState.x = GameEngine.clamp(carState.x, -938842, 938842);
        carState.z = GameEngine.clamp(carState.z, -499384, 499384);
        race.refreshOrder();
        cameraPos.set(0, 131072, 0); // (0, 2)
    }

    /** Ends any current chase and hands this object to the given driver. */
    public final void abort(AiDriver aborter, int time) throws IOException {
        if (chaseTarget != null) {
            stopChase(chaseTarget, time);
        }
        // applyFlags runs before drive hands the object to aborter with a zero interval.
        aborter.applyFlags(57341, time, false);
        aborter.drive(this, time, 0, true);
        // These links are cleared after the handover, whatever they held before it.
        lastTarget = null;
        blockCar = null;
        focusCar = null;
    }

    /**
     * Translates a shared AI timestamp into this controller's local phase.
     */
    public final int relativeTime(int time) {
        // Time since the hold began, as stamped by startChase.
        return time - lastTime;
    }

    private boolean isActive() {
        // True for STATE_CAMERA_HOLD, STATE_TRACK_BALL, STATE_STEER_TO_TARGET and any higher
        // value; false for -1, STATE_DEFAULT and STATE_CHASE.
        return mode >= STATE_CAMERA_HOLD;
    }

    public final Vec3 getCamera() {
        // While held, the holder's accelVec is returned instead of this controller's velocity.
        return chaseTarget == null ? cameraPos : chaseTarget.accelVec;
    }

    public final void resetCamera() {
        // Zeroes the velocity only; the position stays.
        cameraPos.zero();
    }

    public final Vec3 getTrail(int index) {
        // Returns the live point, so later updateTrail calls change what the caller holds.
        return trailPoints[index];
    }

    private void initTrail() {
        trailing = false;
        for (int i = 0; i < 3; i++) {
            trailPoints[i] = new Vec3();
        }
    }

    public final void enableTrail() {
        trailing = true;
        for (int i = 0; i < 3; i++) {
            // All three points start at the current position until the next updateTrail spreads
            // them along the path.
            trailPoints[i].set(carState);
        }
    }

    private void clearFlag() {
        trailing = false;
    }

    private void updateTrail() {
        if (!trailing) return;

        // New copies, so the position and velocity themselves stay untouched.
        Vec3 previousTrail = new Vec3(carState);
        Vec3 smoothedCameraVec = new Vec3(cameraPos);
        // Velocity times 5000 is the displacement over a step of 5000 raw time units, and
        // gravityScaled is -240844 times that step squared. Each point adds the displacement to
        // the previous point, then the displacement's y drops by gravityScaled, so the three
        // points bend downward.
        smoothedCameraVec.scale(5000);
        int gravityScaled = GameEngine.fixedMul(-240844, GameEngine.fixedMul(5000, 5000));
        for (int i = 0; i < 3; i++) {
            previousTrail.add(smoothedCameraVec);
            smoothedCameraVec.y += gravityScaled;
            trailPoints[i].set(previousTrail);
        }
    }

    public final void setCarState(Vec3 pos) {
        carState.set(pos);
    }

    public final void setCarStateXyz(int newX, int newY, int newZ) {
        carState.set(newX, newY, newZ);
    }

    /**
     * Runs the interception pass for the current position and velocity.
     */
    public final void applyTrail(int row) {
        // row is passed on as the time for the approach orders.
        computeInterception(cameraPos, carState, row);
    }

    /**
     * Sets which sides may take the object and the fallback driver of each side.
     *
     * @param left  whether the first group may take it
     * @param right whether the second group may take it
     * @param l     fallback driver of the first group
     * @param r     fallback driver of the second group
     */
    public final void setAllowed(boolean left, boolean right, AiDriver l, AiDriver r) {
        allowA = left;
        allowB = right;
        leftBlocker = l;
        rightBlocker = r;
    }

    /** @return {@code true} if the chosen side is allowed or has a fallback driver */
    public final boolean canAct(boolean left) {
        if (left) {
            return allowA || leftBlocker != null;
        } else {
            return allowB || rightBlocker != null;
        }
    }

    /** Aborts the current chase and resets idle positions/cameras for a fresh AI pass. */
    public final void reset(boolean warmStart) {
        // Any hold is ended first, with time 0 passed to stopChase.
        if (chaseTarget != null) {
            stopChase(chaseTarget, 0);
        }
        mode = STATE_CAMERA_HOLD;
        lastTarget = null;
        blockCar = null;
        focusCar = null;
        if (warmStart) {
            carState.set(0, 32768, 0); // (0, 0.5)
            cameraPos.set(0, 425983, 0); // (0, 6.5)
        } else {
            carState.set(0, 7990, 0); // (0, 0.12192)
            cameraPos.zero();
        }
    }

    public final void setTarget(AiDriver prev, AiDriver newTarget, Vec3 dir, int elapsed, int dist) {
        // Proceeds when prev is the holder (null counts when nothing is held), or when nothing is
        // held and prev equals prevFocusCar.
        if (prev != chaseTarget && (prev != prevFocusCar || chaseTarget != null)) {
            return;
        }
        prevFocusCar = prev;
        focusCar = newTarget;
        lastTarget = null;
        if (prev != null) {
            stopChase(prev, elapsed);
        }
        // STATE_TRACK_BALL with targetDist set to elapsed opens a 500-unit window in which
        // simulate skips pickup, so the touching driver cannot regain the object at once; dir
        // becomes the new velocity.
        mode = STATE_TRACK_BALL;
        targetDist = elapsed;
        cameraPos.set(dir);
    }

    public final void lockOn(AiDriver driver, AiDriver ball, Vec3 targetPos, int time, int dt) {
        // stopChase changes nothing unless driver holds the object.
        stopChase(driver, time);
        lastTarget = null;
        focusCar = ball;
        mode = STATE_CAMERA_HOLD;
        ready = true;
        done = false;
        cameraPos.set(targetPos);
        // The new velocity targetPos is used at once to send nearby drivers toward its landing
        // point.
        computeInterception(cameraPos, carState, time);
        race.logEvent(3, time);
        race.setView(1);
    }

    /**
     * Launches toward the anchor over the given flight time; a long launch may
     * make a defender marking the given driver react.
     */
    public final void driveTo(AiDriver driveCar, Vec3 anchor, int flightTime, int time, int dt) {
        // A holder is required, because chaser.controller is read below.
        AiDriver chaser = chaseTarget;
        stopChase(chaser, time);
        // Both sides may take the pass and no fallback driver is set; lastTarget keeps the passer
        // out of the pickup loop until timeLimit runs out.
        setAllowed(true, true, null, null);
        lastTarget = chaser;
        blockCar = chaser;
        prevFocusCar = chaser;
        focusCar = chaser;
        startTime = time;
        // flightTime in 16.16 becomes whole thousandths: 65536 gives 1000 and 32768 gives 500;
        // simulate compares this with the time since startTime.
        timeLimit = flightTime * 1000 >> 16;
        targetVel.set(anchor);
        int targetSpeed = 98304;
        // The aim point is the anchor at height 1.5 (98304).
        targetVel.y = targetSpeed;
        chaseVel.setDifference(targetVel, carState);
        int rise = chaseVel.y;
        chaseVel.y = 0;
        // distance is horizontal only; rise is the height left to climb to the aim point.
        int distance = chaseVel.magnitude();
        int maxSpeed = MAX_DRIVE_SPEED;
        int speed = flightTime;
        int speedLimit = 131072;
        // speedLimit divides the gravity part of the vertical speed gT/speedLimit + rise/T. At 2.0
        // the object reaches rise exactly after time T; at 4.0 it arrives lower by gravity × T² /
        // 4, a flatter throw. Short passes get 4.0 half the time, and every pass does when the
        // passer's controller is in STATE_TRACK_BALL.
        if (distance < 393216 && ((Widget) race).owner.nextRandomBelow(100) < 50) {
            speedLimit = 262144;
        }
        if (distance >= BOOST_SPEED) {
            maxSpeed = BOOST_SPEED;
        }
        if (chaser.controller.mode == STATE_TRACK_BALL) {
            speedLimit = 262144;
        }
        // With no flight time given, T = distance / maxSpeed: a pass of 5.0 at 8.0 takes 0.625
        // (40960).
        if (speed <= 0) {
            speed = GameEngine.fixedDiv(distance, maxSpeed);
        }
        // pulsePeriod is 1/T, so the horizontal velocity covers chaseVel in time T.
        int pulsePeriod = GameEngine.fixedDiv(65536, speed);
        cameraPos.x = GameEngine.fixedMul(chaseVel.x, pulsePeriod);
        cameraPos.y = GameEngine.fixedDiv(
            GameEngine.fixedMul(481689, speed),
            speedLimit) + GameEngine.fixedMul(rise, pulsePeriod);
        cameraPos.z = GameEngine.fixedMul(chaseVel.z, pulsePeriod);
        mode = STATE_CHASE;

        // On a long pass, each of the five neighbours whose controller follows driveCar gets one
        // roll, and the first success switches that driver to speed mode 7.
        if (distance >= BOOST_SPEED) {
            CarGroup rivals = race.neighborsOf(driveCar);
            for (int i = 0; i < 5; i++) {
                AiDriver driver = rivals.carAt(i);
                if (driver.controller.isFollowing(driveCar)) {
                    int change = GameEngine.fixedMul(driver.trackParams.boost - BOOST_RATING_THRESHOLD << 16, BOOST_RATING_SCALE);
                    if (((Widget) race).owner.nextRandomBelow(BOOST_CHANCE) < change) {
                        driver.controller.applySpeedMode(7, time);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lets a defender try to take the object from its holder.
     *
     * @return {@code true} if the object was taken or knocked away
     */
    public final boolean tryIntercept(AiDriver holder, AiDriver defender, int time, int dt) throws IOException {
        // Returns false while nothing is held.
        if (this.chaseTarget == null) {
            return false;
        }
        // Holders in states 5, 7, 17 and 18 cannot be challenged.
        switch (holder.state) {
        case 5:
        case 7:
        case 17:
        case 18:
            return false;
        default:
            if (defender.teamFlag == holder.teamFlag) {
                return false;
            }
            // A defender whose teamFlag is true is checked against allowA, one whose flag is false
            // against allowB.
            if (defender.teamFlag) {
                if (!allowA) {
                    return false;
                }
            } else if (!allowB) {
                return false;
            }
            boolean foul = false;
            // Only a defender close to the object gets a chance; otherwise the call returns false.
            if (defender.isClose(carState)) {
                // A foul is rolled unless stealSkill is at least 95: a roll below 6554 must exceed
                // stealSkill × 65536 / 950, so stealSkill 60 gives 4139 and a foul about 37% of
                // the time.
                if (defender.trackParams.stealSkill < 95
                        && ((Widget) race).owner.nextRandomBelow(6554) > GameEngine.fixedDiv(defender.trackParams.stealSkill, 950)) {
                    foul = true;
                }
                if (foul) {
                    // A fouling defender whose boost beats a roll below 200 gets away with nothing
                    // happening; otherwise the foul is queued as event 10 further down and false
                    // is returned.
                    if (((Widget) race).owner.nextRandomBelow(200) < defender.trackParams.boost) {
                        return false;
                    }
                } else {
                    // A clean try succeeds with chance stealSkill / range. range is 200 for the
                    // player's team and for difficulties other than 0 and 1; for the other team it
                    // is 300 on difficulty 1 and 400 on difficulty 0. The holder then blocks the
                    // try with chance handleSkill / 200.
                    int range = 200;
                    if (defender.teamFlag != race.playerCar.teamFlag) {
                        switch (race.difficulty) {
                        case 0:
                            range = 400;
                            break;
                        case 1:
                            range += 100;
                            break;
                        default:
                            break;
                        }
                    }
                    if (((Widget) race).owner.nextRandomBelow(range) >= defender.trackParams.stealSkill) {
                        return false;
                    }
                    if (((Widget) race).owner.nextRandomBelow(200) < this.chaseTarget.trackParams.handleSkill) {
                        return false;
                    }
                }
                AiDriver owner = this.chaseTarget;
                if (!foul) {
                    // Of the clean tries that succeed, 40% become a steal counted in stats 14 and
                    // 15 and the rest knock the object away; both return true.
                    if (((Widget) race).owner.nextRandomBelow(100) < 40) {
                        stopChase(holder, time);
                        defender.drive(this, time, dt, false);
                        defender.stats[14]++;
                        owner.stats[15]++;
                        race.logEvent(4, time);
                    } else {
                        // Knock the object away from the defender.
                        aimVel.setDifference(carState, defender.position);
                        aimVel.normalize();
                        // The knock direction points from defender to object and has length 2.0
                        // before y is replaced by an upward speed of 0.5.
                        aimVel.scale(131072);
                        aimVel.y = 32768;
                        // setTarget releases the holder, credits the defender as focusCar and
                        // starts the 500-unit pickup pause.
                        setTarget(this.chaseTarget, defender, aimVel, time, dt);
                        computeInterception(aimVel, carState, time);
                        holder.yieldTo(time);
                    }
                    return true;
                }
                race.queueEvent(10, defender, holder, time);
            }
            return false;
        }
    }

    /** Puts the object at the owner's side point and starts it falling. */
    public final void startDrive(int speedSample, int elapsedTime) {
        // Needs a holder, whose stats and forward flag are read.
        AiDriver owner = this.chaseTarget;
        targetTime = speedSample;
        phase = 5;
        stopChase(owner, speedSample);
        lastTarget = owner;
        ready = false;
        done = false;
        blocked = false;
        closeBy = false;
        owner.stats[4]++;
        race.resetAssist();
        // The object starts 7990 above the holder's side point, which is also the lock point
        // simulate tests, and falls straight down at 4.0. Passing just under rim height sets
        // closeBy in tryBlock (ballSide stays 0), so it can end as done at the lock point once
        // below 191763.
        steerVel.x = owner.forward ? 833867 : -833867;
        steerVel.y = 199753;
        steerVel.z = 0;
        carState.set(steerVel);
        carState.y = carState.y + 7990; // 0.12192
        cameraPos.set(0, -262144, 0); // (0, -4.0)
        mode = STATE_DEFAULT;
    }

    public final void steer(int flightTime, int accuracy, int release, int kind, int time, int dt) {
        // prevFocusCar keeps the shooter for the check in setTarget; the aim starts at the
        // shooter's side point.
        prevFocusCar = chaseTarget;
        steerVel.set(chaseTarget.forward ? 833867 : -833867, 199753, 0);
        if (kind == 0) {
            // With kind 0, the jitter is scaled by 14981 / 12288. The sign flip depends on
            // direction, so forward and backward drivers spread the same way about their own side.
            int angleJitter = GameEngine.fixedDiv(14981, 12288);
            if (!chaseTarget.forward) {
                accuracy = -accuracy;
            } else {
                release = -release;
            }

            // The factor is 14981 × 65536 / 12288, about 1.22, so an accuracy of 0.1 moves the aim
            // about 0.12 in z, and release moves it in x.
            int lateralJitter = GameEngine.fixedMul(angleJitter, accuracy);
            int forwardJitter = GameEngine.fixedMul(angleJitter, release);
            steerVel.x = steerVel.x + forwardJitter;
            steerVel.z = steerVel.z + lateralJitter;
        } else {
            int speedLeft = 65536;
            int angleBase;
            int angleRange;
            // The more accurate the shot, the smaller the random offset band. At full accuracy
            // the band is a single value at 0.
            if (speedLeft - accuracy <= 0) {
                angleRange = 1;
                angleBase = 0;
            } else if ((speedLeft - accuracy) <= 13107) {
                angleRange = 8192;
                angleBase = 4352;
            } else if ((speedLeft - accuracy) <= 32768) {
                angleRange = 8192;
                angleBase = 6656;
            } else if (speedLeft - accuracy <= 52429) {
                angleRange = 8192;
                angleBase = 9216;
            } else {
                angleRange = 8192;
                angleBase = 14981;
            }

            int angle = angleBase + ((Widget) race).owner.nextRandomBelow(angleRange);
            // A random angle below 411775 (2π in 16.16) puts the aim on a circle of that radius
            // around the side point, with sin on x and cos on z.
            int steerAngle = ((Widget) race).owner.nextRandomBelow(411775);
            int xOffset = GameEngine.fixedMul(GameEngine.fixedSin(steerAngle), angle);
            int yOffset = GameEngine.fixedMul(GameEngine.fixedCos(steerAngle), angle);
            steerVel.x = steerVel.x + xOffset;
            steerVel.z = steerVel.z + yOffset;
        }

        applyDrive(steerVel, flightTime, release, kind, time, dt);
    }

    /**
     * Sets the launch velocity that carries the object from its position to the target.
     *
     * @param targetPos target position to drive toward.
     * @param flightTime flight time, or 0 to derive it from the height curve.
     * @param elapsed unused.
     * @param kind launch kind, stored as the phase.
     * @param time time at which the launch starts.
     * @param limit unused.
     */
    private void applyDrive(Vec3 targetPos, int flightTime, int elapsed, int kind, int time, int limit) {
        // Needs a holder; the launch records its time and kind, frees the object and credits the
        // holder as focusCar.
        AiDriver owner = this.chaseTarget;
        targetTime = time;
        phase = kind;
        stopChase(owner, time);
        lastTarget = owner;
        ready = false;
        done = false;
        blocked = false;
        closeBy = false;
        focusCar = owner;
        int[] stateHist = owner.stats;
        // Kind 2, kinds 1, 5 and 6, and every other kind each count in their own slot of the
        // owner's match statistics.
        if (kind == 2) {
            stateHist[6] = stateHist[6] + 1;
        } else if (kind == 1 || kind == 5 || kind == 6) {
            stateHist[4] = stateHist[4] + 1;
        } else {
            stateHist[8] = stateHist[8] + 1;
        }
        race.resetAssist();
        // predictPos is the full offset to the target; distX is its length but at least 3.0.
        predictPos.setDifference(targetPos, carState);
        int distX = Math.max(predictPos.magnitude(), 196608);
        int speed;
        // With flightTime 0, lerpTable gives an apex height for the horizontal distance. T is the
        // rise time to it, sqrt(2g × heightDelta) / g with 963378 = 2g and 8916 = 1/g for the
        // 481689 gravity step, plus a term that grows with the drop from apex to target, using
        // 4458 = 1/(2g).
        if (flightTime == 0) {
            int distZ = GameEngine.fixedSqrt(GameEngine.fixedMul(predictPos.x, predictPos.x) + GameEngine.fixedMul(predictPos.z, predictPos.z));
            int apexHeight = lerpTable(distZ);
            int heightDelta = apexHeight - carState.y;
            int grossError = targetPos.y - apexHeight;
            speed = GameEngine.fixedMul(GameEngine.fixedSqrt(GameEngine.fixedMul(heightDelta, 963378)), 8916) // gravity + height correction
                + GameEngine.fixedSqrt(GameEngine.fixedMul(-grossError, 4458)); // gravity correction
        } else {
            // Otherwise the value is distX / flightTime; from here on speed serves as the flight
            // time T.
            speed = GameEngine.fixedDiv(distX, flightTime);
        }
        int speedSq = GameEngine.fixedMul(speed, speed);
        int inverseSpeed = GameEngine.fixedDiv(65536, speed);
        boolean adjusted = false;
        // Kind 1 is pushed outward a quarter of the time and kind 6 three quarters of the time.
        if (kind == 1) {
            adjusted = ((Widget) race).owner.nextRandomBelow(4) == 0;
        } else if (kind == 6 && ((Widget) race).owner.nextRandomBelow(4) != 0) {
            adjusted = true;
        }

        if (adjusted) {
            // lateralAdjust is 17084 + 34168 = 51252, moving the aim farther from x = 0 on the
            // target's side.
            int lateralAdjust = 17084 + GameEngine.fixedDiv(17084, 32768);
            if (targetPos.x > 0) {
                predictPos.x = predictPos.x + lateralAdjust;
            } else {
                predictPos.x = predictPos.x - lateralAdjust;
            }
        }

        // The velocity is the offset / T horizontally and (dy + g/2 × T²) / T vertically, the
        // speed that reaches the target height after T under simulate's gravity. With T = 1.0 and
        // dy = 0 the upward speed is 240844, half the gravity step.
        cameraPos.x = GameEngine.fixedMul(predictPos.x, inverseSpeed);
        cameraPos.y = GameEngine.fixedMul(predictPos.y + GameEngine.fixedMul(240844, speedSq), inverseSpeed);
        cameraPos.z = GameEngine.fixedMul(predictPos.z, inverseSpeed);
        mode = STATE_DEFAULT;
    }

    /**
     * Piecewise-linear apex height by horizontal distance. Each band returns targetB at its lower
     * edge a and targetA at its upper edge b, and adjoining bands share values, so the curve is
     * continuous from 259679 (flat below 99877) up to 519351 at 1772709 and extrapolates beyond
     * that.
     */
    private static int lerpTable(int value) {
        int targetA;
        int targetB;
        int a;
        int b;
        if (value < 99877) {
            targetA = 259679;
            targetB = 259679;
            a = 0;
            b = 99877;
        } else if (value < 199754) {
            targetA = 319628;
            targetB = 259679;
            a = 99877;
            b = 199754;
        } else if (value < 296681) {
            targetA = 399506 - 19977;
            targetB = 319628;
            a = 199754;
            b = 296681;
        } else if (value < 499384) {
            targetA = 465042 - 39954;
            targetB = 379529;
            a = 296681;
            b = 499384;
        } else {
            targetA = 519351;
            targetB = 425088;
            a = 499384;
            b = 1772709;
        }
        // Example: 150000 falls in the second band, gives t ≈ 0.502 and returns about 0.502 ×
        // 319628 + 0.498 × 259679 ≈ 289800.
        int t = GameEngine.fixedDiv(value - a, b - a);
        return GameEngine.fixedMul(targetA, t) + GameEngine.fixedMul(targetB, 65536 - t);
    }

    /**
     * True only past a limit while the velocity on that axis is zero or still outward, so an
     * object already heading back in is not reported.
     */
    private boolean isOutOfBounds() {
        if ((cameraPos.x <= 0 && carState.x < -938842)
            || (cameraPos.x >= 0 && carState.x > 938842)
            || (cameraPos.z <= 0 && carState.z < -499384)
            || (cameraPos.z >= 0 && carState.z > 499384)) {
            return true;
        }
        return false;
    }

    /**
     * blockCar, prevFocusCar, trailing and the trail points are not part of the record and keep
     * their current values.
     */
    public final void load(DataInputStream in) throws IOException {
        // The two leading ints written by save are read and not used; every field after them must
        // stay in the order save writes them.
        in.readInt();
        in.readInt();
        // Drivers are read through race.readCar, so race must already be set.
        chaseTarget = race.readCar(in);
        lastTarget = race.readCar(in);
        leftBlocker = race.readCar(in);
        rightBlocker = race.readCar(in);
        focusCar = race.readCar(in);
        carState.readState(in);
        cameraPos.readState(in);
        mode = in.readInt();
        startTime = in.readInt();
        timeLimit = in.readInt();
        targetTime = in.readInt();
        lastTime = in.readInt();
        targetDist = in.readInt();
        phase = in.readInt();
        allowA = in.readBoolean();
        allowB = in.readBoolean();
        chasing = in.readBoolean();
        ready = in.readBoolean();
        done = in.readBoolean();
        blocked = in.readBoolean();
        closeBy = in.readBoolean();
    }

    public final void save(DataOutputStream out) throws IOException {
        // A fixed marker and the number 9 lead the record, and load skips both.
        out.writeInt(-290844108);
        out.writeInt(9);
        Race.writeCar(chaseTarget, out);
        Race.writeCar(lastTarget, out);
        Race.writeCar(leftBlocker, out);
        Race.writeCar(rightBlocker, out);
        Race.writeCar(focusCar, out);
        carState.writeState(out);
        cameraPos.writeState(out);
        out.writeInt(mode);
        out.writeInt(startTime);
        out.writeInt(timeLimit);
        out.writeInt(targetTime);
        out.writeInt(lastTime);
        out.writeInt(targetDist);
        out.writeInt(phase);
        out.writeBoolean(allowA);
        out.writeBoolean(allowB);
        out.writeBoolean(chasing);
        out.writeBoolean(ready);
        out.writeBoolean(done);
        out.writeBoolean(blocked);
        out.writeBoolean(closeBy);
    }

    /**
     * One fixed step of deltaTime at time startTime: it moves and bounces the object, checks how a
     * launch ended, reports out of bounds and gives the object to a driver that can reach it. The
     * parameter shadows the startTime field, which is reached here as this.startTime.
     */
    private void simulate(int startTime, int deltaTime) throws IOException {
        switch (mode) {
        case STATE_CHASE:
            // Once the pass time is up, the passer may take the object again and the race is no
            // longer busy; the interception is recomputed on each such step while nothing holds
            // the object.
            if (startTime - this.startTime >= this.timeLimit) {
                if (this.lastTarget != null) {
                    this.lastTarget = null;
                }
                if (this.race.isBusy()) {
                    this.race.setBusy(false);
                }
                if (this.chaseTarget == null) {
                    this.computeInterception(cameraPos, carState, startTime);
                }
            }
            // fall through
        case STATE_DEFAULT:
        case STATE_CAMERA_HOLD:
        case STATE_TRACK_BALL:
        case STATE_STEER_TO_TARGET:
            // Explicit Euler step: the position moves by the old velocity, then the velocity's y
            // drops by 481689 × deltaTime.
            this.predictVel.set(carState);
            carState.addScaled(cameraPos, deltaTime);
            cameraPos.y = cameraPos.y + GameEngine.fixedMul(-481689, deltaTime);
            ballPos.set(cameraPos);
            carPos.set(carState);
            // The positive-x side, which also holds the floor test, is tried first; the negative
            // side runs only if that found no contact.
            if (tryBlock(carPos, ballPos, true, startTime) || tryBlock(carPos, ballPos, false, startTime)) {
                // After a contact, an object out of bounds is reported when eventFlag is nonzero
                // or a pass is in flight; a rim contact zeroes eventFlag first.
                if (focusCar != null && (race.eventFlag != 0 || mode == 1)) {
                    if (isOutOfBounds()) {
                        race.queueEvent(2, focusCar, null, startTime);
                        focusCar = null;
                    }
                }
            }

            // Landing checks run only between a shot and its first drop below rim height.
            if (!this.ready) {
                this.lockPos.set(carPos.x > 0 ? 833867 : -833867, 199753, 0);
                this.leadPos.setDifference(carPos, this.lockPos);
                this.leadPos.y = 0;
                // A falling object below 191763 ends the launch. Within the rim's radius (3424
                // squared) of the lock point and closeBy, it counts as done and drops at the lock
                // point. Otherwise it goes to STATE_STEER_TO_TARGET.
                if (ballPos.y < 0 && carPos.y < 191763) {
                    this.ready = true;
                    int rimDist = this.leadPos.lengthSquared();
                    if (rimDist >= 3424 || !this.closeBy) {
                        if (this.mode != 4) {
                            this.mode = STATE_STEER_TO_TARGET;
                            this.computeInterception(ballPos, carPos, startTime);
                        }
                        if (this.phase == 0) {
                            this.race.onStall(startTime);
                        }
                    } else {
                        this.done = true;
                        ballPos.scale(49152); // 0.75
                        ballPos.x = 0;
                        ballPos.y = GameEngine.clamp(ballPos.y, -262144, -32768); // -4.0 .. -0.5
                        ballPos.z = 0;
                        carState.x = this.lockPos.x;
                        carState.z = this.lockPos.z;
                        // blockCar is credited in stats 12 only when the shot began less than 4500
                        // after the last pass started.
                        if (this.blockCar != null && this.targetTime - this.startTime < 4500) {
                            this.blockCar.stats[12] = this.blockCar.stats[12] + 1;
                        }
                        this.race.onChaseStep(this, this.lastTarget, this.phase, startTime);
                        this.mode = 2;
                    }
                    this.lastTarget = null;
                } else if (this.blocked && Vec3.dot(ballPos, this.leadPos) >= 0) {
                    int leadDist = this.leadPos.lengthSquared();
                    boolean needsCorrection = true;
                    if (leadDist < 3424) {
                        int riseTime = GameEngine.fixedMul(ballPos.y, 8916);
                        int spare = GameEngine.fixedMul(-240845, GameEngine.fixedMul(riseTime, riseTime));
                        int carY = carPos.y + (GameEngine.fixedMul(ballPos.y, riseTime) + spare);
                        int targetY = this.lockPos.y;
                        int fallTerm = GameEngine.fixedMul((targetY - carY) << 1, -8916);
                        // An apex at or below the lock height needs no correction. Otherwise none
                        // is made when velocity × (riseTime + fallTime) minus the position has a
                        // horizontal squared length below 3424, and one is always made when
                        // leadDist is 3424 or more.
                        if (fallTerm > 0) {
                            int fallTime = GameEngine.fixedSqrt(fallTerm);
                            if (riseTime + fallTime >= 0) {
                                this.sidePos.set(ballPos);
                                this.sidePos.scale(riseTime + fallTime);
                                this.sidePos.subtract(carPos);
                                this.sidePos.y = 0;
                                if (this.sidePos.lengthSquared() < 3424) {
                                    needsCorrection = false;
                                }
                            }
                        } else {
                            needsCorrection = false;
                        }
                    }
                    if (needsCorrection) {
                        // STATE_STEER_TO_TARGET and a fresh interception send drivers after the
                        // rebound.
                        mode = 4;
                        computeInterception(ballPos, carPos, startTime);
                    }
                }
            }
            // Contacts may have moved and bounced the working copies, so they replace the position
            // and velocity here.
            carState.set(carPos);
            cameraPos.set(ballPos);
            break;
        // Mode -1 and any other value leave the object where its holder put it.
        default:
            break;
        }

        // Also checked without a contact, so a free object that leaves the bounds is reported, and
        // focusCar is cleared so it is not reported twice.
        if (this.chaseTarget == null && this.focusCar != null) {
            if (isOutOfBounds()) {
                race.queueEvent(2, focusCar, null, startTime);
                focusCar = null;
            }
        }
        // The 500-unit pause after setTarget skips only pickup; everything above still runs.
        if (this.mode == STATE_TRACK_BALL && startTime - this.targetDist < 500) {
            return;
        }

        // Pickup: side 0 is ownTeam with allowA and leftBlocker, side 1 is rivalTeam with allowB
        // and rightBlocker; chaseTarget is checked once before both sides.
        if (this.chaseTarget == null) {
            for (int side = 0; side < 2; side++) {
                CarGroup candidates = side == 0 ? this.ownTeam : this.rivalTeam;
                AiDriver blocker = side == 0 ? this.leftBlocker : this.rightBlocker;
                boolean sideAllowed = side == 0 ? this.allowA : this.allowB;

                if (sideAllowed) {
                    for (int j = 0; j < 5; j++) {
                        AiDriver driver = candidates.carAt(j);
                        if (driver != this.lastTarget) {
                            boolean selected = false;
                            // 15980 (twice 7990) is the wider reach that admits a driver at all;
                            // several branches then ask for the tighter 7990.
                            boolean chaseOpen = driver.canReach(carState,
                                    15980, startTime);
                            if (chaseOpen) {
                                // The candidates are on the other side from the focus car when its
                                // teamFlag differs from whether they are ownTeam.
                                if (this.focusCar != null && this.focusCar.teamFlag != (candidates == this.ownTeam)) {
                                    // A driver in state 8 during a shot may overtake it, which
                                    // bounces the object through maybeBrake and ends this side's
                                    // loop.
                                    if (this.mode == STATE_DEFAULT && driver.state == 8) {
                                        if (driver.shouldOvertake(this, startTime)) {
                                            this.maybeBrake(driver, driver.steerDelta, startTime);
                                            break;
                                        }
                                    } else if (this.mode == 1) {
                                        selected = driver.canBrake(carState, cameraPos, this.blockCar, startTime);
                                        if (selected) {
                                            boolean tryBlock = driver.tryBlock(carState, cameraPos, this.blockCar, this,
                                                    startTime);
                                            if (tryBlock) {
                                                this.computeInterception(cameraPos, carState, startTime);
                                                break;
                                            }
                                            this.blockCar.stats[15] = this.blockCar.stats[15] + 1;
                                            driver.stats[14] = driver.stats[14] + 1;
                                            this.race.logEvent(4, startTime);
                                        }
                                    } else if (this.isActive()) {
                                        selected = driver.canReach(carState, 7990, startTime); // 0.12192
                                    }
                                } else if (this.mode == 1 && chaseOpen) {
                                    selected = !this.race.isBusy() || driver == this.blockCar.pendingCar;
                                } else {
                                    selected = driver.canReach(carState,
                                            7990, startTime); // 0.12192
                                }

                                // The first selected driver takes the object through drive, and
                                // the race leaves its busy state.
                                if (selected) {
                                    this.race.setBusy(false);
                                    this.lastTarget = null;
                                    driver.drive(this, startTime, deltaTime, false);
                                    if (this.mode == 1) {
                                        this.race.setView(1);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else if (blocker != null && blocker.canReach(carState,
                        7990, startTime)) {
                    this.lastTarget = null;
                    blocker.drive(this, startTime, deltaTime, false);
                    if (this.mode == 1) {
                        this.race.setView(1);
                    }
                }
            }
        }

    }

    /**
     * Landing time solves y + vy·t - g·t²/2 = 0 with g = 481689: radicand is vy² + 2g·y, and the
     * larger of (vy ± root)/g is kept (-8916 is -1/g). Example: vy 0 and y 2.0 give a root near
     * 5.42 and t ≈ 0.738, so bestPos is the position plus 0.738 × the horizontal velocity, at
     * height 0.
     */
    private void computeInterception(Vec3 vel, Vec3 pos, int time) {
        int skill = 0;
        int radicand = GameEngine.fixedMul(vel.y, vel.y) + GameEngine.fixedMul(481689, GameEngine.fixedMul(131072, pos.y));
        int sqrt = GameEngine.fixedSqrt(radicand);
        int ballVy = GameEngine.fixedMul(-vel.y + sqrt, -8916);
        int time2 = GameEngine.fixedMul(-vel.y - sqrt, -8916);
        int interceptT = ballVy > time2 ? ballVy : time2;
        this.bestPos.x = pos.x + GameEngine.fixedMul(interceptT, vel.x);
        this.bestPos.z = pos.z + GameEngine.fixedMul(interceptT, vel.z);
        this.bestPos.y = 0;

        // All ten drivers, five per group, are keyed by squared distance to the landing point.
        for (int i = 0; i < 10; i++) {
            AiDriver driver;
            if (i < 5) {
                driver = this.ownTeam.carAt(i);
            } else {
                driver = this.rivalTeam.carAt(i - 5);
            }
            this.offsetPos.setDifference(driver.position, this.bestPos);
            this.sortKeys[i] = this.offsetPos.lengthSquared();
            this.sortCars[i] = driver;
        }

        int m;
        // Exchange sort in ascending order that swaps keys and drivers together so they stay
        // paired; equal keys are never swapped.
        for (int i = 0; i < 9; i++) {
            for (int j = i + 1; j < 10; j++) {
                AiDriver swap;
                if (this.sortKeys[i] <= this.sortKeys[j]) {
                    continue;
                }
                m = this.sortKeys[i];
                swap = this.sortCars[i];
                this.sortKeys[i] = this.sortKeys[j];
                this.sortCars[i] = this.sortCars[j];
                this.sortKeys[j] = m;
                this.sortCars[j] = swap;
            }
        }

        // Up to four of the nearest drivers move toward the landing point.
        int picked = 0;
        for (int i = 0; i < 10 && picked < 4; i++) {
            AiDriver car = this.sortCars[i];
            // A driver whose controller is in mode 1 rolls against passSkill, one in mode 0
            // against blockSkill. Each success (a roll below 100 under skill, so skill 70 passes
            // 70% of the time) orders an approach, and drivers that fail are passed over for
            // farther ones.
            if (car.controller.mode == 1) {
                skill = car.trackParams.passSkill;
            } else if (car.controller.mode == 0) {
                skill = car.trackParams.blockSkill;
            }

            if (((Widget) this.race).owner.nextRandomBelow(100) < skill) {
                car.controller.approach(this.bestPos, time);
                picked++;
            }
        }

    }

    /**
     * Resolves one contact on one side: doBlock true covers the floor and the positive-x side,
     * false only the negative-x side. It moves blockPos out of the surface, bounces the velocity
     * parameter sideVec with applyOffset and returns true on contact.
     */
    private boolean tryBlock(Vec3 blockPos, Vec3 sideVec, boolean doBlock, int time) {
        // 7990 is the height at which the object rests on the floor.
        if (doBlock && blockPos.y <= 7990) {
            // Scaling by 4 before normalize leaves the direction unchanged. The position is backed
            // along that direction by its depth below 7990, up to five times, after which y is
            // forced to 7991.
            this.tmpVec.set(sideVec);
            this.tmpVec.x = this.tmpVec.x << 2;
            this.tmpVec.y = this.tmpVec.y << 2;
            this.tmpVec.z = this.tmpVec.z << 2;
            this.tmpVec.normalize();
            int leftTime = 7990 - blockPos.y;
            int tries = 5;

            do {
                blockPos.addScaled(this.tmpVec, -leftTime);
                if (--tries == 0) {
                    blockPos.y = 7991;
                }
            } while (blockPos.y <= 7990);

            // Floor bounce: y reverses with 48496/65536 (about 0.74) of its speed, and x and z
            // keep 50000/65536 (about 0.76).
            this.applyOffset(sideVec, UP_VECTOR, 48496);
            sideVec.x = GameEngine.fixedMul(sideVec.x, 50000);
            sideVec.z = GameEngine.fixedMul(sideVec.z, 50000);
            return true;
        } else {
            if (doBlock) {
                // Rim and box tests need x of at least 812998 when doBlock is true, and at most
                // -812998 when it is false.
                if (blockPos.x < 812998) {
                    return false;
                }
            } else if (blockPos.x > -812998) {
                return false;
            }

            // The rim is tested only within 7990 of the rim height 199753.
            if ((blockPos.y - 199753 > 0
                    ? blockPos.y - 199753
                    : 199753 - blockPos.y) <= 7990) {
                this.sideVec.set(doBlock ? 833867 : -833867, 199753, 0);
                int ballSide = 0;
                this.sideDelta.setDifference(blockPos, this.sideVec);
                this.sideDelta.y = 0;
                // relVel is the point nearest the object on a circle of radius 15502 around the
                // side point, relPos the unit direction from it to the object, and relOffset lies
                // 521 along that direction. A squared gap below 974 while moving toward the circle
                // bounces with 24576/65536 = 0.375, and calls cancelPass when lastTarget is set.
                if (this.sideDelta.x != 0 || this.sideDelta.z != 0) {
                    ballSide = this.sideDelta.normalize();
                    this.relVel.setScaled(this.sideDelta, 15502);
                    this.relVel.add(this.sideVec);
                    this.relPos.setDifference(blockPos, this.relVel);
                    this.relPos.normalize();
                    this.relOffset.setScaled(this.relPos, 521);
                    this.relOffset.add(this.relVel);
                    this.timeSpan.setDifference(blockPos, this.relOffset);
                    int tb = this.timeSpan.lengthSquared();
                    int dx;
                    if (tb < 974 && (dx = Vec3.dot(sideVec, this.relPos)) < 0) {
                        this.applyOffset(sideVec, this.relPos, 24576);
                        if (this.lastTarget != null) {
                            this.race.cancelPass(time);
                        }

                        this.blocked = true;
                    }
                }

                // ballSide is the value normalize returned for the horizontal offset, 0 when the
                // object is right above the side point; below 7990, under rim height and falling
                // sets closeBy for the landing check.
                if (ballSide < 7990 && blockPos.y < 199753 && sideVec.y < 0) {
                    this.closeBy = true;
                }

                // blocked stays true from any earlier contact, so once it is set every call at rim
                // height returns here.
                if (this.blocked) {
                    this.race.eventFlag = 0;
                    return true;
                }
            }

            // Box anchor on the positive side, mirrored in x for the negative side; tmpVec is
            // rebuilt as the direction of motion.
            this.dirVec.x = 858941;
            this.dirVec.y = 219728;
            this.dirVec.z = 0;
            this.tmpVec.set(sideVec);
            this.tmpVec.x = this.tmpVec.x << 2;
            this.tmpVec.y = this.tmpVec.y << 2;
            this.tmpVec.z = this.tmpVec.z << 2;
            this.tmpVec.normalize();

            for (int i = 0; i < 6; i++) {
                this.orientVec.set(this.dirVec);
                this.orientVec.subtract(this.trailTilts[i]);
                if (!doBlock) {
                    this.orientVec.x = -this.orientVec.x;
                }

                boolean boxOk = true;

                // Each face is a rectangle: only axes with a nonzero size in trailOffsets are
                // bounded, by half that size plus 7990.
                for (int j = 0; j < 3; j++) {
                    if (this.trailOffsets[i].component(j) != 0) {
                        int range = this.trailOffsets[i].component(j) >> 1;
                        if (blockPos.component(j) < this.orientVec.component(j) - range - 7990 || blockPos.component(j) > this.orientVec.component(j) + range + 7990) {
                            boxOk = false;
                            break;
                        }
                    }
                }

                if (boxOk) {
                    this.lookVec.set(this.trailSpans[i]);
                    if (!doBlock) {
                        this.lookVec.x = -this.lookVec.x;
                    }

                    // dp is the signed distance from the face plane; within 7990 counts as
                    // contact.
                    this.lastDot = -Vec3.dot(this.lookVec, this.orientVec);
                    int dp = Vec3.dot(blockPos, this.lookVec) + this.lastDot;
                    if (Math.abs(dp) <= 7990) {
                        int dx;
                        // With enough motion along the normal, the object steps back along its
                        // motion by 128 until it leaves the unpadded rectangle or the 7990 band.
                        // With little such motion, a face it moves away from (dx > 0) is skipped,
                        // and otherwise the object is pushed out along the normal to exactly 7990.
                        if (Math.abs(dx = Vec3.dot(this.tmpVec, this.lookVec)) > 512) {
                            do {
                                blockPos.addScaled(this.tmpVec, -128);
                                boolean boxOkx = true;

                                for (int jx = 0; jx < 3; jx++) {
                                    if (this.trailOffsets[i].component(jx) != 0) {
                                        int rangex = this.trailOffsets[i].component(jx) >> 1;
                                        if (blockPos.component(jx) < this.orientVec.component(jx) - rangex || blockPos.component(jx) > this.orientVec.component(jx) + rangex) {
                                            boxOkx = false;
                                            break;
                                        }
                                    }
                                }

                                if (!boxOkx) {
                                    break;
                                }
                            } while (Math.abs(Vec3.dot(blockPos, this.lookVec) + this.lastDot) <= 7990);
                        } else {
                            if (dx > 0) {
                                continue;
                            }

                            blockPos.addScaled(this.lookVec, 7990 - dp);
                        }

                        // The first face touched bounces the velocity with 0.5 (32768) and ends
                        // the search; during a shot the mode becomes STATE_STEER_TO_TARGET.
                        this.applyOffset(sideVec, this.lookVec, 32768);
                        if (!this.ready) {
                            this.mode = STATE_STEER_TO_TARGET;
                        }

                        this.blocked = true;
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Removes from vel a multiple of the normal, scaled by its projection onto the normal, by (1 +
     * overlap / 65536), and divided by the normal's squared length.
     */
    private void applyOffset(Vec3 vel, Vec3 normal, int overlap) {
        // Example with UP_VECTOR and 48496: vy -2.0 gives proj -2.0 and factor -3.48, so vy
        // becomes 1.48; x and z stay because the normal has no x or z.
        int proj = Vec3.dot(vel, normal);
        int projSq = 65536 + overlap;
        int offset = GameEngine.fixedMul(projSq, proj);
        int angle = normal.lengthSquared();
        int factor = GameEngine.fixedDiv(offset, angle);
        this.shiftVec.set(normal);
        this.shiftVec.scale(factor);
        vel.subtract(this.shiftVec);
    }

    /**
     * Acts only during a shot or a steer-to-target flight.
     */
    private void maybeBrake(AiDriver driver, Vec3 vec, int time) {
        if (this.mode == 0 || this.mode == 4) {
            // A falling object at or above 191763 gives swap event 8 when the race allows it;
            // otherwise, unless the race is locked, the driver is counted in stats 16 with event
            // 3.
            if (this.race.canSwap() && cameraPos.y < 0 && carState.y >= 191763) {
                this.race.queueEvent(8, driver, this.focusCar, time);
            } else if (!this.race.isLocked()) {
                driver.stats[16] = driver.stats[16] + 1;
                this.race.logEvent(3, time);
                this.race.setView(1);
            }

            this.lastTarget = null;
            this.mode = STATE_CAMERA_HOLD;
            this.ready = true;
            this.done = false;
            // The velocity gains twice its projection on vec, is quartered by 16384 and loses its
            // vertical part, and drivers are then sent to its new landing point.
            int proj = Vec3.dot(vec, cameraPos);
            this.brakeVec.set(vec);
            this.brakeVec.scale(-(proj << 1));
            cameraPos.subtract(this.brakeVec);
            cameraPos.scale(16384);
            cameraPos.y = 0;
            // focusCar is replaced only after event 8 was queued with the old one.
            this.focusCar = driver;
            this.computeInterception(cameraPos, carState, time);
        }
    }
}
