/*
 * Drives one AiDriver by choosing where it should steer and which flag bits it carries, one
 * decision step at a time. A top-level mode selects the logic: mode 0 runs a numbered sub-state
 * through decideMode, mode 1 runs a speed level through decideDrive, and modes 2 to 5 are handled
 * inline in chooseAction. Each step first recomputes waypoint from steerTarget, shifting it around
 * a nearby car. The handlers then compare the car's position with waypoint through measureGap,
 * move between states through applyMode and applySpeedMode, and set or clear bits on the car
 * through applyFlags with the current time. bind must be called before nearly every other instance
 * method, since they dereference track and car, and writeState and readState must keep the same
 * field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Other controllers use its public members too: isStillLeader reads another controller's state,
 * decideDrive reads another controller's mode, planPath calls isFollowing on neighbours, and
 * assignFollower writes another controller's targetCar, so changing their meaning affects every
 * car in a group.
 */
public final class SteeringController {
    /**
     * Shared by every instance; chooseAction passes it to aimAtPoint in modes 2 and 3, so changing
     * it changes the aim of all controllers.
     */
    public static final Vec3 unitVector;
    /**
     * This and the following fields up to interceptPoint are scratch vectors allocated once in the
     * constructor; each is overwritten inside a single method call, none is serialized, and
     * between calls they hold whatever the last method left.
     */
    private Vec3 lookVector;
    private Vec3 targetVector;
    private Vec3 offsetA;
    private Vec3 offsetB;
    private Vec3 gapVector;
    private Vec3 laneVector;
    private Vec3 tempPosition;
    private Vec3 relativeVector;
    private Vec3 relativeVectorB;
    private Vec3 relativeRange;
    private Vec3 steerVector;
    private Vec3 scratchVector;
    private Vec3 separationVector;
    private Vec3 stepVector;
    private Vec3 headingVector;
    private Vec3 predictVector;
    private Vec3 targetOffset;
    private Vec3 ownPosition;
    private Vec3 otherPosition;
    private Vec3 velocityVector;
    private Vec3 correctionVector;
    private Vec3 avoidVector;
    private Vec3 pursueVector;
    private Vec3 zoneVector;
    private Vec3 brakeVector;
    private Vec3 brakeTarget;
    private Vec3 clearanceVector;
    private Vec3 clearanceRange;
    private Vec3 aheadVector;
    private Vec3 followVector;
    private Vec3 collisionVector;
    private Vec3 interceptVector;
    private Vec3 interceptPoint;
    /**
     * Set by bind; besides group and neighbour queries it is cast to Widget to reach the owner's
     * random draws behind the probabilistic decisions. decideMode keeps a local of the same name
     * taken from car.world and reaches this field as this.track.
     */
    public Race track;
    /**
     * The car this controller steers; chooseAction, engage and isCandidate take a parameter of the
     * same name that can be a different car, so inside them this.car is the controlled one.
     */
    public AiDriver car;
    /**
     * Top-level mode set by setMode or readState: 0 dispatches to decideMode, 1 to decideDrive, 2
     * to 5 are handled in chooseAction, and other values get no more than the waypoint update.
     */
    public int mode;
    /**
     * Time passed to the most recent setMode call.
     */
    public int modeArg;
    /**
     * Sub-state used while mode is 0; decideMode keeps values 8 and above only while the car is
     * the chase target, forcing state 8 when it becomes one and state 0 when it stops being one.
     */
    public int state;
    /**
     * Sub-state used while mode is 1; applySpeedMode stores 1 when asked for 0, and 1 is the level
     * in which decideDrive does its following.
     */
    public int speedLevel;
    /**
     * Time at which the current state or speed level was entered; decideMode and decideDrive
     * subtract it from now, so for example state 4 ends once 2000 has passed and speed level 6
     * once 500 has passed.
     */
    public int stateArg;
    /**
     * Car followed in mode 1 while targetCar is null; findFollower looks for other controllers
     * whose frontCar is a given leader.
     */
    public AiDriver frontCar;
    /**
     * Follow target for mode 1, written on this controller by another controller's assignFollower;
     * decideDrive clears it when it is no longer the ball's chase target or when a car following
     * it is close ahead of it.
     */
    public AiDriver targetCar;
    /**
     * Set by planPath to the first neighbour already following the planned target, or null; state
     * 4 aims at it while it is set.
     */
    public AiDriver sideCar;
    /**
     * Point that measureGap works toward: a copy of steerTarget, or a point shifted by
     * updateWaypoint when another car stands close to steerTarget.
     */
    public Vec3 waypoint;
    /**
     * Requested target; setSteerTarget writes only its x and z, and in mode 5 update passes it to
     * track.applySteer.
     */
    public Vec3 steerTarget;
    public int pathDistance;
    /**
     * Angle index for Angles.toVector, stored by trackTarget; states 0 and 8 steer toward the
     * vector it gives, with x mirrored when the car is not forward.
     */
    public int desiredAngle;
    public int desiredDistance;
    /**
     * A time interval, not the car's own throttle: decideMode state 8 and decideDrive act again
     * only after now minus lastActionTime reaches it. applyMode(8) and applySpeedMode(1) compute
     * it from skill values.
     */
    public int throttle;
    /**
     * Time of the last paced decision, compared with throttle.
     */
    public int lastActionTime;
    /**
     * Computed from car.actionTimer on entering state 10 and serialized with the rest of the
     * state.
     */
    public int stabilizer;
    /**
     * Wait threshold for state 9, compared with time spent in the state: -1 means no timed
     * release; otherwise it is 1000 plus 100 times a draw from nextRandomBelow(11). State 9 writes
     * 0 to it when the car has rank 0.
     */
    public int carFlags;

    /**
     * track and car stay null until bind; mode and state start at 0 and speedLevel at 1, the
     * following level of decideDrive.
     */
    public SteeringController() {
        lookVector = new Vec3();
        targetVector = new Vec3();
        offsetA = new Vec3();
        offsetB = new Vec3();
        gapVector = new Vec3();
        laneVector = new Vec3();
        tempPosition = new Vec3();
        relativeVector = new Vec3();
        relativeVectorB = new Vec3();
        relativeRange = new Vec3();
        steerVector = new Vec3();
        scratchVector = new Vec3();
        separationVector = new Vec3();
        stepVector = new Vec3();
        headingVector = new Vec3();
        predictVector = new Vec3();
        targetOffset = new Vec3();
        ownPosition = new Vec3();
        otherPosition = new Vec3();
        velocityVector = new Vec3();
        correctionVector = new Vec3();
        avoidVector = new Vec3();
        pursueVector = new Vec3();
        zoneVector = new Vec3();
        brakeVector = new Vec3();
        brakeTarget = new Vec3();
        clearanceVector = new Vec3();
        clearanceRange = new Vec3();
        aheadVector = new Vec3();
        followVector = new Vec3();
        collisionVector = new Vec3();
        interceptVector = new Vec3();
        interceptPoint = new Vec3();
        waypoint = new Vec3();
        steerTarget = new Vec3();
        mode = 0;
        state = 0;
        speedLevel = 1;
    }

    /**
     * Must run before update, chooseAction, setMode, readState and the other methods that use
     * track or car; it does not reset mode or state.
     */
    public final void bind(Race trackArg, AiDriver carArg) {
        track = trackArg;
        car = carArg;
    }

    /**
     * Copies the new target into waypoint so the two agree until the next updateWaypoint call;
     * steerTarget.y is left as it was.
     */
    public final void setSteerTarget(int xArg, int zArg) {
        steerTarget.x = xArg;
        steerTarget.z = zArg;
        waypoint.set(steerTarget);
    }

    /**
     * Only mode 5 has an effect: each call pushes steerTarget to the track, resyncs waypoint and
     * returns false; every other mode returns true and changes nothing.
     */
    public final boolean update() {
        if (mode == 5) {
            track.applySteer(car, steerTarget);
            waypoint.set(steerTarget);
            return false;
        }
        return true;
    }

    /**
     * Runs one AI step for the controlled car according to the current mode.
     *
     * @param car     the car that triggered this step
     * @param now current time value passed on to the state handlers
     * @param time    unused
     */
    public final void chooseAction(AiDriver car, int now, int time) {
        // Runs before any branch, including the yielding path, so every measureGap call in this
        // step uses the avoidance-adjusted waypoint.
        updateWaypoint();
        // The yielding path applies only when the triggering car is the controlled car; it
        // replaces the normal dispatch, and modes other than 0 and 1 do nothing on it.
        if (car == this.car && this.car.yielding) {
            switch (mode) {
                case 0:
                    handleStopped(now);
                    return;
                case 1:
                    handleBlocked(now);
                    return;
                default:
                    return;
            }
        }
        if (mode == 0) {
            decideMode(car, now);
            return;
        }
        if (mode == 1) {
            decideDrive(now);
            return;
        }
        AiDriver2 ball = this.car.ball;
        switch (mode) {
            case 2:
            case 3:
                // Bit 32 is the one measureGap turns on while moving toward a point and off on
                // arrival; modes 2 and 3 aim at unitVector only while it is off.
                if ((this.car.flags & 32) != 0) {
                    break;
                } else {
                    this.car.aimAtPoint(unitVector);
                    break;
                }
            case 4:
                // Mode 4 skips decideMode while lapCount is 0 or less and the car's forward flag
                // equals whether ball.carState.x is positive: forward true with carState.x 10
                // skips, forward false with the same x runs decideMode.
                if (this.car.lapCount <= 0) {
                    if (this.car.forward != (ball.carState.x > 0)) {
                        break;
                    }
                }
                decideMode(car, now);
                break;
            case 5:
                // While paused, the mask 57341 is cleared on every step; otherwise a missing chase
                // target leads to a boost attempt and nothing else.
                if (!track.isPaused()) {
                    if (ball.chaseTarget == null) {
                        attemptBoost(ball, now);
                        return;
                    }
                    int distance;
                    // measureGap returns -1 on the step the car arrives and 0 while it stays
                    // arrived, so aimAtTarget runs once per arrival while the team check below
                    // runs on every arrived step.
                    if ((distance = measureGap(waypoint, now)) <= 0) {
                        if (distance < 0) {
                            this.car.aimAtTarget(false);
                        }
                        // For a triggering car of another team, once ball.relativeTime exceeds
                        // 1500 and Race.hasTime holds, the nearest car becomes blockedBy and bit 4
                        // is set; a same-team trigger sends signal 3 instead.
                        if (this.car.teamFlag != car.teamFlag) {
                            if (ball.relativeTime(now) > 1500) {
                                AiDriver trailing = this.car.world.nearestTo(this.car);
                                if (Race.hasTime()) {
                                    this.car.blockedBy = trailing;
                                    this.car.applyFlags(4, now, true);
                                    break;
                                }
                            }
                            break;
                        } else {
                            track.sendSignal(3);
                            break;
                        }
                    }
                    break;
                } else {
                    this.car.applyFlags(57341, now, false);
                    break;
                }
        }
    }

    public final void setMode(int mode, int time) {
        // Clears the mask 36929 and records the time before the entry actions: modes 0 and 5 reset
        // the sub-state to 0, mode 1 resets the speed level to 1, modes 2 and 8 clear bit 32, and
        // mode 4 clears bit 32 and resets the sub-state.
        car.applyFlags(36929, time, false);
        this.mode = mode;
        modeArg = time;
        switch (this.mode) {
            case 0:
                applyMode(0, time);
                break;
            case 1:
                applySpeedMode(0, time);
                break;
            case 2:
                brake(time);
                break;
            case 3:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 4:
                brake(time);
                applyMode(0, time);
                break;
            case 5:
                applyMode(0, time);
                break;
            case 8:
                brake(time);
                break;
        }
    }

    /**
     * Switches to the given state and performs the entry actions of that state.
     *
     * @param mode  the state to enter
     * @param param the current time, used for the state's ball and events
     */
    public final void applyMode(int mode, int param) {
        // state and stateArg are written before the entry actions, so a redirect below, such as
        // applyMode(9) from state 8, overwrites them with the later state.
        state = mode;
        stateArg = param;
        switch (mode) {
            case 1:
                brake(param);
                return;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            default:
                return;
            case 4:
                // The mask is cleared first, then bit 64 is set; decideMode clears bit 64 again
                // once state 4 has lasted 2000.
                car.applyFlags(57341, param, false);
                car.applyFlags(64, param, true);
                return;
            case 8:
                car.distanceToLine(true, lookVector);
                // throttle becomes 200 plus 200 times (99 minus holdSkill) divided by 49 in
                // integer arithmetic: holdSkill 99 gives 200, 50 gives 400, 1 gives 600. For cars
                // not on the player's team, difficulty 0 doubles it and difficulty 1 scales it
                // through fixedMul by 98304.
                throttle = 200;
                throttle += 200 * (99 - car.trackParams.holdSkill) / 49;
                if (car.teamFlag != track.playerCar.teamFlag) {
                    switch (track.difficulty) {
                        case 0:
                            throttle <<= 1;
                            break;
                        case 1:
                            throttle = GameEngine.fixedMul(throttle << 16, 98304) >> 16;
                            break;
                    }
                }
                // Shorter side of the lap, passed to isBlocked and canPass; decideMode computes
                // the same value on each step.
                int trackDim = Math.min(track.lapWidth, track.lapHeight);
                if (track.isBoosted(car)) {
                    throttle = GameEngine.fixedMul(throttle, 32768);
                }
                lastActionTime = param;
                CarGroup group;
                // In a one-member group, a non-player car scans all five slots for the lowest
                // getSpeed, keeping the earlier slot on ties; if that is this car, it goes
                // straight to state 9 and skips the checks below.
                if ((group = track.groupOf(car)).count == 1 && car != track.playerCar) {
                    AiDriver slowest = null;
                    for (int i = 0; i < 5; ++i) {
                        final AiDriver current = group.carAt(i);
                        if ((slowest == null) || (current.getSpeed() < slowest.getSpeed())) {
                            slowest = current;
                        }
                    }
                    if (slowest == car) {
                        applyMode(9, param);
                        return;
                    }
                }
                // isBlocked is tested before canPass, and each may consume a random draw, so
                // reordering them changes the outcome for the same random sequence. If neither
                // holds, the car steers to desiredAngle's vector.
                if (isBlocked(trackDim)) {
                    applyMode(9, param);
                    return;
                }
                if (canPass(trackDim)) {
                    applyMode(10, param);
                    return;
                }
                Angles.toVector(desiredAngle, targetVector);
                if (!car.forward) {
                    setSteerTarget(-targetVector.x, targetVector.z);
                    return;
                } else {
                    setSteerTarget(targetVector.x, targetVector.z);
                    return;
                }
            case 9:
                // Target x of 753960, negated for a car not moving forward, at z 0.
                int xB = 753960;
                group = track.groupOf(car);
                if (!car.forward) {
                    xB = -xB;
                }
                setSteerTarget(xB, 0);
                // A one-member group gets no timed release; otherwise a draw from
                // nextRandomBelow(65536) of at least 49152 gives -1, and the rest get 1000 plus
                // 100 times nextRandomBelow(11).
                if (group.count != 1) {
                    if (((Widget) track).owner.nextRandomBelow(65536) >= 49152) {
                        carFlags = -1;
                        return;
                    }
                    carFlags = 1000 + ((Widget) track).owner.nextRandomBelow(11) * 100;
                    return;
                }
                carFlags = -1;
                return;
            case 10:
                // stabilizer is derived from car.actionTimer; then the mask 57341 is cleared
                // before bit 1 is set, in the same clear-then-set order as state 4.
                stabilizer = GameEngine.fixedMul(GameEngine.fixedMul(car.actionTimer, 8916), 65536000) >> 16;
                car.applyFlags(57341, param, false);
                car.applyFlags(1, param, true);
                return;
            case 12:
                car.applyFlags(32, param, false);
                return;
            case 13:
                // Sets bit 32768 and steers to the same fixed lane point as state 9; decideMode
                // leaves state 13 after 3000 or on arrival.
                car.applyFlags(32768, param, true);
                xB = 753960;
                if (!car.forward) {
                    xB = -xB;
                }
                setSteerTarget(xB, 0);
                break;
            case 14:
                // Bit 4 is set; each caller in this class sets car.blockedBy first, and decideMode
                // leaves this state once car.state is 0.
                car.applyFlags(4, param, true);
                return;
        }
    }

    public final void applySpeedMode(int mode, int param) {
        // The requested level is stored before normalization, and 0 becomes 1, so a call with 0
        // runs the entry actions of level 1.
        speedLevel = mode;
        stateArg = param;
        if (mode == 0) {
            mode = 1;
            speedLevel = 1;
        }
        switch (mode) {
            case 1:
                lastActionTime = param;
                // 500 plus 500 times (99 minus followSkill) divided by 49: followSkill 99 gives
                // 500, 60 gives 500 + 19500 / 49 = 897, 50 gives 1000.
                throttle = 500 + 500 * (99 - car.trackParams.followSkill) / 49;
                return;
            case 2:
                // Levels 2 and 3 set bits 8 and 16 and last until decideDrive sees car.state
                // change; level 4 clears 4096; level 6 clears bit 32 and ends after 500.
                car.applyFlags(8, param, true);
                return;
            case 3:
                car.applyFlags(16, param, true);
                return;
            case 4:
                car.applyFlags(4096, param, false);
                return;
            case 5:
            default:
                return;
            case 6:
                brake(param);
                return;
        }
    }

    public final boolean isFollowing(AiDriver car) {
        // Matches decideDrive's choice in mode 1: targetCar takes precedence, and frontCar counts
        // only while targetCar is null.
        if (mode != 1) {
            return false;
        }
        if (targetCar == car) {
            return true;
        } else return frontCar == car && targetCar == null;
    }

    public final void trackTarget(int distance, int angle, int time) {
        // Only modes 0 and 4 accept a new angle, and only states 0 and 8 steer toward it at once;
        // other states keep the stored angle for later use by applyMode(8) and alignToLeader.
        if ((mode == 0) || (mode == 4)) {
            // Angles at or above spotCount are ignored, so no state changes.
            if (Angles.spotCount() <= angle) {
                return;
            }
            desiredAngle = angle;
            desiredDistance = distance;
            if ((state == 0) || (state == 8)) {
                if (angle != desiredAngle) {
                    car.applyFlags(32768, time, false);
                }
                Angles.toVector(angle, targetVector);
                if (!car.forward) {
                    setSteerTarget(-targetVector.x, targetVector.z);
                    return;
                } else {
                    setSteerTarget(targetVector.x, targetVector.z);
                    return;
                }
            }
        }
    }

    public final void moveTo(Vec3 target, int time) {
        // State 2 lasts until measureGap reports arrival with -1; decideMode then moves to state
        // 1.
        setSteerTarget(target.x, target.z);
        applyMode(2, time);
    }

    public final void planPath(AiDriver target, Vec3 position, int time) {
        CarGroup group = track.neighborsOf(car);
        // sideCar is reset even on the early return for a car that is already the chase target; in
        // that case no point is set and the state is unchanged.
        sideCar = null;
        if (car.ball.chaseTarget == car) {
            return;
        }
        AiDriver neighbor;
        for (int i = 0; i < 5; ++i) {
            neighbor = group.carAt(i);
            // Takes the first of the five neighbour slots whose controller is following target in
            // mode 1.
            if (neighbor.controller.isFollowing(target)) {
                sideCar = neighbor;
                break;
            }
        }
        if (position != null) {
            setSteerTarget(position.x, position.z);
        } else {
            // Without a given position, the point is the target's position plus its heading scaled
            // by 99884 and the perpendicular (-z, 0, x) scaled by 39954; the perpendicular is
            // flipped when car.forward equals target.position.z > 0, so the chosen side depends on
            // both.
            boolean forward = car.forward;
            offsetA.set(target.getHeadingVec());
            offsetB.set(-offsetA.z, 0, offsetA.x);
            offsetA.scale(99884);
            offsetB.scale(39954);
            if (forward == (target.position.z > 0)) {
                offsetB.x = -offsetB.x;
                offsetB.z = -offsetB.z;
            }
            offsetA.add(offsetB);
            setSteerTarget(target.position.x + offsetA.x, target.position.z + offsetA.z);
        }
        // State 3 leads to state 4 on arrival, where the car aims at sideCar for 2000.
        applyMode(3, time);
    }

    public final void approach(Vec3 position, int time) {
        // Mode 0 enters state 5 and mode 1 enters speed level 4; both call attemptBoost on each
        // step and return to their base state once the ball has a chase target. Other modes change
        // nothing.
        if (mode == 0) {
            applyMode(5, time);
            setSteerTarget(position.x, position.z);
        } else if (mode == 1) {
            applySpeedMode(4, time);
            setSteerTarget(position.x, position.z);
        }
    }

    public final void engage(AiDriver car, int index) {
        if (mode == 1) {
            if (!isFollowing(car)) {
                return;
            }
            // Reacts only while following that car and within a squared distance of 152233.
            gapVector.setDifference(this.car.position, car.position);
            if (gapVector.lengthSquared() <= 152233) {
                // accel grows with followSkill above 50 and is zero or negative at 50 or below;
                // level 6 starts when the draw from nextRandomBelow(65536) is at least accel, so a
                // higher followSkill makes the switch less likely. index is passed on as the time.
                final int accel = GameEngine.fixedMul(this.car.trackParams.followSkill - 50 << 16, 1337);
                if (((Widget) track).owner.nextRandomBelow(65536) >= accel) {
                    applySpeedMode(6, index);
                }
            }
        }
    }

    public final void readState(DataInputStream dis) throws IOException {
        // Skips the two leading ints that writeState emits; everything after must follow
        // writeState's order exactly, and track must be bound because readCar resolves the stored
        // cars through it.
        dis.readInt();
        dis.readInt();
        mode = dis.readInt();
        modeArg = dis.readInt();
        state = dis.readInt();
        speedLevel = dis.readInt();
        stateArg = dis.readInt();
        frontCar = track.readCar(dis);
        targetCar = track.readCar(dis);
        sideCar = track.readCar(dis);
        steerTarget.readState(dis);
        waypoint.readState(dis);
        pathDistance = dis.readInt();
        desiredAngle = dis.readInt();
        desiredDistance = dis.readInt();
        throttle = dis.readInt();
        lastActionTime = dis.readInt();
        stabilizer = dis.readInt();
        carFlags = dis.readInt();
    }

    public final void writeState(DataOutputStream dos) throws IOException {
        // readState reads past these two leading ints; a field added here must be read at the same
        // position in readState.
        dos.writeInt(-16772556);
        dos.writeInt(2);
        dos.writeInt(mode);
        dos.writeInt(modeArg);
        dos.writeInt(state);
        dos.writeInt(speedLevel);
        dos.writeInt(stateArg);
        Race.writeCar(frontCar, dos);
        Race.writeCar(targetCar, dos);
        Race.writeCar(sideCar, dos);
        steerTarget.writeState(dos);
        waypoint.writeState(dos);
        dos.writeInt(pathDistance);
        dos.writeInt(desiredAngle);
        dos.writeInt(desiredDistance);
        dos.writeInt(throttle);
        dos.writeInt(lastActionTime);
        dos.writeInt(stabilizer);
        dos.writeInt(carFlags);
    }

    /**
     * Evaluate the current AI state and select the appropriate mode transition or in-state behavior.
     *
     * @param car the car that triggered this step
     * @param now the current time used to compute state ball and thresholds
     */
    private void decideMode(AiDriver car, int now) {
        final AiDriver2 ball = this.car.ball;
        // This local shadows the track field and comes from car.world; the groupOf calls below go
        // through this.track.
        final Race track = this.car.world;
        // Computed before the chase-target check, so a state change made just below does not reset
        // the elapsed time used in this call.
        final int stateElapsed = now - stateArg;
        final int trackDim = Math.min(track.lapHeight, track.lapWidth);
        int distance = 0;
        // States 8 and above belong to the chase target: becoming the target from a lower state
        // enters 8, losing it from 8 or above returns to 0, and the switch below then runs on the
        // new state in the same call.
        if (ball.chaseTarget == this.car) {
            if (state < 8) {
                applyMode(8, now);
            }
        } else if (state >= 8) {
            applyMode(0, now);
        }
        switch (state) {
            case 1:
                // State 1 ends as soon as the ball has a chase target.
                if (ball.chaseTarget != null) {
                    applyMode(0, now);
                    return;
                }
                this.car.aimFromPath(ball);
                break;
            case 2:
                // States 2 and 3 wait for measureGap to return -1, which happens only on the step
                // bit 32 is cleared at arrival.
                if ((distance = measureGap(waypoint, now)) < 0) {
                    applyMode(1, now);
                    return;
                }
                break;
            case 3:
                if ((distance = measureGap(waypoint, now)) < 0) {
                    applyMode(4, now);
                    return;
                }
                break;
            case 4:
                if (sideCar != null) {
                    this.car.aimAtCar(sideCar);
                }
                // Bit 64, set on entering state 4, is cleared together with the return to state 0.
                if (stateElapsed >= 2000) {
                    applyMode(0, now);
                    this.car.applyFlags(64, now, false);
                    return;
                }
                break;
            case 5:
                attemptBoost(ball, now);
                // attemptBoost runs first, so its flag may be set on the same step the state ends;
                // on ending, nudgeTo retargets the car's current position only if that lies at
                // least the 6089 threshold from steerTarget.
                if (this.car.ball.chaseTarget != null) {
                    applyMode(0, now);
                    nudgeTo(this.car.position);
                    return;
                }
                break;
            case 6:
            default:
                // States 0 and 6 and any unlisted value share this branch. Bit 32768 is kept while
                // the car is slow and ball.mode is -1 or 1, and cleared otherwise. Without that
                // bit, the car aligns to desiredAngle, calls brake on arrival, and sets 32768 once
                // car.state is 0, ball.mode is -1 or 1 and the car is slow.
                if ((this.car.flags & 32768) != 0) {
                    if (this.car.isSlow() && ((ball.mode == -1) || (ball.mode == 1))) {
                        this.car.aimFromPath(ball);
                        break;
                    } else {
                        this.car.applyFlags(32768, now, false);
                        return;
                    }
                } else {
                    alignToLeader();
                    if ((distance = measureGap(waypoint, now)) < 0) {
                        brake(now);
                    }
                    if ((((this.car.state == 0) && ((ball.mode == -1) || (ball.mode == 1))) && this.car.isSlow())) {
                        this.car.applyFlags(32768, now, true);
                        return;
                    }
                }
                break;
            case 7: {
                // State 7 returns to 0 when the car's forward flag equals whether ball.carState.x
                // is positive, the same test mode 4 uses in chooseAction.
                final boolean wrongDir = this.car.forward == (ball.carState.x > 0);
                if (wrongDir) {
                    applyMode(0, now);
                    return;
                }
                if (measureGap(waypoint, now) < 0) {
                    brake(now);
                    break;
                } else {
                    return;
                }
            }
            case 8:
                if (this.car.state == 0) {
                    alignToLeader();
                }
                if ((distance = measureGap(waypoint, now)) < 0) {
                    brake(now);
                }
                // A lap side of 2000 or less skips pacing and goes to maybeOvertake on every step.
                if (trackDim <= 2000) {
                    maybeOvertake(now, trackDim);
                    return;
                } else {
                    // Paced by throttle: with throttle 400 and lastActionTime 1000, steps at now
                    // 1200 return here and a step at 1400 goes on.
                    if ((now - lastActionTime) < throttle) {
                        return;
                    }
                    final CarGroup group = this.track.groupOf(this.car);
                    // When the triggering car is this car, or the group does not have exactly one
                    // member, the random checks decide; in a one-member group triggered by another
                    // car, the slowest of the five slots either sends this car to state 9 or
                    // becomes its blockedBy for state 14.
                    if ((this.car == car) || (group.count != 1)) {
                        if (shouldWait(trackDim)) {
                            if (canPass(trackDim)) {
                                maybeOvertake(now, trackDim);
                            } else if (isBlocked(trackDim)) {
                                applyMode(9, now);
                            } else {
                                final AiDriver openLane = findOpenLane();
                                if (openLane != null) {
                                    this.car.blockedBy = openLane;
                                    applyMode(14, now);
                                    return;
                                }
                                this.car.aimAtTarget(false);
                            }
                        }
                    } else {
                        AiDriver slowest = null;
                        for (int i = 0; i < 5; ++i) {
                            final AiDriver current = group.carAt(i);
                            if ((slowest == null) || (current.getSpeed() < slowest.getSpeed())) {
                                slowest = current;
                            }
                        }
                        if (slowest == this.car) {
                            applyMode(9, now);
                            return;
                        } else {
                            this.car.blockedBy = slowest;
                            applyMode(14, now);
                            return;
                        }
                    }
                    // Reached after the random checks, including the switch to state 9, so the
                    // next paced decision waits a full throttle interval; the early returns above
                    // leave lastActionTime unchanged.
                    lastActionTime = now;
                    return;
                }
            case 9: {
                final CarGroup group = this.track.groupOf(this.car);
                final int rank = group.rankOf(this.car.lapCount);
                boolean wrongDir = false;
                distance = 0;
                // Beyond x 833867 in the car's direction counts as the wrong side; canPass refuses
                // on the same test.
                wrongDir = this.car.forward ? (this.car.position.x > 833867) : (this.car.position.x < -833867);
                // Any measureGap result up to 131072, including 0 and -1 at arrival, counts as
                // close enough to try overtaking.
                if ((((distance = measureGap(waypoint, now)) <= 131072) && !wrongDir)) {
                    maybeOvertake(now, trackDim);
                    return;
                }
                if (wrongDir) {
                    final AiDriver openLane = findOpenLane();
                    if (openLane != null) {
                        this.car.blockedBy = openLane;
                        applyMode(14, now);
                        return;
                    } else {
                        applyMode(0, now);
                        return;
                    }
                }
                final int flags = carFlags;
                // With no timed release, ranks of 2 or less stay in state 9; higher ranks take an
                // open lane or re-enter state 8, whose entry actions recompute throttle and may
                // redirect to 9 or 10 again.
                if (flags < 0) {
                    if (rank <= 2) {
                        return;
                    }
                    final AiDriver openLane = findOpenLane();
                    if (openLane != null) {
                        this.car.blockedBy = openLane;
                        applyMode(14, now);
                    } else {
                        applyMode(0, now);
                        applyMode(8, now);
                    }
                    return;
                } else if (flags <= stateElapsed) {
                    if (rank == 0) {
                        carFlags = 0;
                    } else {
                        maybeOvertake(now, trackDim);
                    }
                    return;
                } else {
                    return;
                }
            }
            case 10:
                // State 10 lasts only while the car is the chase target and car.state is 5.
                if ((this.car.ball.chaseTarget != this.car) || (this.car.state != 5)) {
                    applyMode(0, now);
                    return;
                }
                break;
            case 11:
                if (this.car.state == 0) {
                    applyMode(0, now);
                    return;
                }
                break;
            case 12:
                // State 12 turns into state 10 once the car's own throttle reaches 0, so both
                // outcomes of maybeOvertake end in state 10.
                if (this.car.throttle == 0) {
                    applyMode(10, now);
                    return;
                }
                break;
            case 13:
                distance = measureGap(waypoint, now);
                // State 13 ends after 3000 in the state or at arrival.
                if ((stateElapsed >= 3000) || (distance < 0)) {
                    maybeOvertake(now, trackDim);
                    return;
                }
                break;
            case 14:
                // State 14 returns to 0 once car.state is 0.
                if (this.car.state == 0) {
                    applyMode(0, now);
                    return;
                }
                break;
        }
    }

    /**
     * Updates steering and events while following another car, according to the current speed level.
     *
     * @param now current time used for state ball and gap measurements
     */
    private void decideDrive(int now) {
        final AiDriver2 ball = car.ball;
        final int stateElapsed = now - stateArg;
        switch (speedLevel) {
            case 0:
            case 5:
            default:
                break;
            case 1:
                // Level 1 keeps the car on a point near the car it follows; targetCar is used only
                // while it is still the ball's chase target.
                final AiDriver leader = ball.chaseTarget;
                AiDriver carFollower = targetCar;
                boolean measure = true;
                if (ball.chaseTarget != targetCar) {
                    targetCar = null;
                    carFollower = null;
                } else if ((carFollower != null) && (carFollower.getSpeed() > 139837)) {
                    final AiDriver follower = findFollower(carFollower);
                    if (follower != null) {
                        relativeVector.setDifference(follower.position, carFollower.position);
                        if ((relativeVector.lengthSquared() <= 97429) && (Vec3.dot(relativeVector, carFollower.getHeadingVec()) > 0)) {
                            targetCar = null;
                            carFollower = null;
                        }
                    }
                }
                if (carFollower == null) {
                    // Falls back to frontCar, in the same order isFollowing reports.
                    carFollower = frontCar;
                }
                if (carFollower != null) {
                    if (isStillLeader(carFollower)) {
                        assignFollower(carFollower);
                    }
                    // applyBrakeFlags runs on each step that has a followed car, setting or
                    // clearing bits 4096 and 32768.
                    applyBrakeFlags(carFollower, now);
                    laneVector.set(carFollower.position);
                    laneVector.y = 0;
                    // When the followed car is on the side behind its own direction, x is pinned
                    // to a lane picked by this car's lapCount: above 3 gives 559311, 2 or 3 gives
                    // 709126, otherwise 359452, negated when the followed car is not forward; z
                    // stays that of the followed car.
                    if ((carFollower.forward && (laneVector.x < 0)) || (!carFollower.forward && (laneVector.x > 0))) {
                        if (car.lapCount > 3) {
                            laneVector.x = carFollower.forward ? 559311 : -559311;
                        } else if (car.lapCount > 1) {
                            laneVector.x = carFollower.forward ? 709126 : -709126;
                        } else {
                            laneVector.x = carFollower.forward ? 359452 : -359452;
                        }
                    } else {
                        // The default spacing falls as followSkill rises. The checks below replace
                        // it in order, first match wins: the followed controller in mode 5 gives
                        // 159814, bit 32768 on this car gives the two clearances, the followed car
                        // within 196608 of x 0 on its own side doubles it, and followed car state
                        // 5 or 18 gives the clearances plus 6553.
                        int spacing = 79907 + GameEngine.fixedMul(32768, 65536 - ((car.trackParams.followSkill - 50) * 1337));
                        if (carFollower.controller.mode == 5) {
                            spacing = 159814;
                        } else if ((this.car.flags & 32768) != 0) {
                            spacing = this.car.clearance() + carFollower.clearance();
                        } else if (((carFollower.forward && (laneVector.x < 196608)) || (!carFollower.forward && (laneVector.x > -196608)))) {
                            spacing <<= 1;
                        } else if ((carFollower.state == 5) || (carFollower.state == 18)) {
                            spacing = this.car.clearance() + carFollower.clearance() + 6553;
                        }
                        tempPosition.set(carFollower.getHeadingVec());
                        // A followed car that is not the leader and lacks bit 32768 gets a point
                        // offset along its heading: by spacing when there is no leader or the two
                        // getTimeToTarget values differ by less than 2, otherwise by half its
                        // speed.
                        if ((leader != carFollower) && ((carFollower.flags & 32768) == 0)) {
                            int timeGap = 0;
                            if (leader != null) {
                                timeGap = Math.abs(leader.getTimeToTarget() - carFollower.getTimeToTarget());
                            }
                            if (timeGap < 2) {
                                laneVector.addScaled(tempPosition, spacing);
                            } else if (timeGap >= 2) {
                                laneVector.addScaled(tempPosition, carFollower.getSpeed() >> 1);
                            }
                        } else {
                            laneVector.addScaled(tempPosition, spacing);
                            // For the leader, or a followed car with bit 32768, the point is
                            // replaced from the two cars' positions when they are within squared
                            // distance 97429, car.distanceToLine is positive, its vector does not
                            // point toward the followed car, and car.steerDelta points strongly
                            // against that normalized vector, with a dot product of at most
                            // -46341.
                            relativeVectorB.setDifference(carFollower.position, car.position);
                            int distance;
                            if (((relativeVectorB.lengthSquared() <= 97429) && ((distance = car.distanceToLine(false, relativeRange)) > 0)) && (Vec3.dot(relativeRange, relativeVectorB) <= 0)) {
                                relativeRange.normalize();
                                if (Vec3.dot(relativeRange, car.steerDelta) <= -46341) {
                                    Physics.distanceAlong(carFollower.position, car.position, relativeRange, steerVector);
                                    steerVector.set(carFollower.position);
                                    laneVector.setDifference(car.position, steerVector);
                                    laneVector.y = 0;
                                }
                            }
                        }
                        // When following the leader itself, states 5 and 7 with a positive
                        // stateStart return early, skipping steering and measureGap, and switch to
                        // speed level 2 once this car is within both clearances plus 32768. State
                        // 7 also aims at the fixed point x 833867, mirrored by direction, at z 0,
                        // and clears bit 32 first.
                        if (leader == carFollower) {
                            int distance;
                            switch (carFollower.state) {
                                case 5:
                                    if (carFollower.stateStart <= 0) {
                                    } else {
                                        distance = (this.car.clearance() + carFollower.clearance() + 32768);
                                        relativeVectorB.setDifference(laneVector, car.position);
                                        if (relativeVectorB.lengthSquared() <= GameEngine.fixedMul(distance, distance)) {
                                            applySpeedMode(2, now);
                                        }
                                        return;
                                    }
                                    break;
                                case 7:
                                    laneVector.x = carFollower.forward ? 833867 : -833867;
                                    laneVector.y = 0;
                                    laneVector.z = 0;
                                    if (carFollower.stateStart <= 0) {
                                    } else {
                                        distance = (this.car.clearance() + carFollower.clearance() + 32768);
                                        relativeVectorB.setDifference(laneVector, car.position);
                                        if (relativeVectorB.lengthSquared() <= GameEngine.fixedMul(distance, distance)) {
                                            this.car.applyFlags(32, now, false);
                                            applySpeedMode(2, now);
                                        }
                                        return;
                                    }
                                    break;
                                default:
                                    // Other leader states try an overtake at most once per
                                    // throttle interval; a success enters speed level 3 and turns
                                    // measure off, so measureGap leaves bit 32 alone on that step.
                                    if ((now - lastActionTime) >= throttle) {
                                        if (canOvertake(carFollower)) {
                                            measure = false;
                                            applySpeedMode(3, now);
                                        }
                                        lastActionTime = now;
                                    }
                                    break;
                            }
                        }
                    }
                } else {
                    // With nobody to follow, the point is the origin.
                    laneVector.set(0, 0, 0);
                }
                // The leader's point is applied directly; other followed cars go through nudgeTo,
                // which ignores moves below the 6089 threshold.
                if (carFollower == leader) {
                    setSteerTarget(laneVector.x, laneVector.z);
                } else {
                    nudgeTo(laneVector);
                }
                int distance = 0;
                if (measure) {
                    distance = measureGap(waypoint, now);
                }
                // Aiming depends on car.state: 0 and 1 aim from the ball's path, 4 aims at the
                // followed car, and other states leave the aim unchanged.
                switch (car.state) {
                    case 0:
                    case 1:
                        car.aimFromPath(ball);
                        return;
                    case 4:
                        if (carFollower != null) {
                            car.aimAtCar(carFollower);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Level 2 ends once car.state is between 0 and 4, and level 3 once car.state
                // leaves 9.
                if ((car.state >= 0) && (car.state <= 4)) {
                    applySpeedMode(1, now);
                    return;
                }
                break;
            case 3:
                if (car.state != 9) {
                    applySpeedMode(1, now);
                    return;
                }
                break;
            case 4:
                attemptBoost(ball, now);
                if (car.ball.chaseTarget != null) {
                    applySpeedMode(0, now);
                    nudgeTo(car.position);
                    return;
                }
                break;
            case 6:
                // Level 6, entered from engage, lasts 500 and then returns to level 1 through
                // applySpeedMode(0).
                if (stateElapsed >= 500) {
                    applySpeedMode(0, now);
                    return;
                }
                break;
            case 7:
                // Level 7 needs no chase target and a blocker from ball.blockCar. It steers to a
                // point 79907 from the blocker along the horizontal direction toward
                // ball.carState.
                if (ball.chaseTarget != null) {
                    applySpeedMode(1, now);
                    return;
                }
                AiDriver blocker = ball.blockCar.blockedBy;
                if (blocker == null) {
                    applySpeedMode(1, now);
                    return;
                }
                scratchVector.setDifference(ball.carState, blocker.position);
                scratchVector.y = 0;
                scratchVector.normalize();
                scratchVector.scale(79907);
                scratchVector.add(blocker.position);
                setSteerTarget(scratchVector.x, scratchVector.z);
                if (measureGap(waypoint, now) < 0) {
                    brake(now);
                }
                car.aimFromPath(ball);
        }
    }

    /**
     * Handles a yielding car in mode 0: sets event 32768 while the car is the chase target, stopped and slow,
     * and clears it once the car is no longer slow.
     *
     * @param value current time passed to sendEvent
     */
    private void handleStopped(int value) {
        if ((car.state == 0) && (car == car.ball.chaseTarget)) {
            if (car.isSlow()) {
                car.applyFlags(32768, value, true);
            }
        } else if ((car.flags & 32768) != 0) {
            if (!car.isSlow()) {
                car.applyFlags(32768, value, false);
            }
        }
    }

    /**
     * Handles a yielding car in mode 1.
     * <p>
     * Without a chase target, clears event 4096 and returns. Otherwise applies the brake flags when the chase target
     * is close (squared distance at most 262144) or clears event 4096, aims at the chase target in car states 1 and 4,
     * and reassigns a follower for the front car if it is still leading.
     *
     * @param value current time passed to event and state methods
     */
    private void handleBlocked(int value) {
        final AiDriver leader = car.ball.chaseTarget;
        if (leader == null) {
            car.applyFlags(4096, value, false);
            return;
        } else {
            separationVector.setDifference(leader.position, car.position);
            if (separationVector.lengthSquared() <= 262144) {
                applyBrakeFlags(leader, value);
            } else {
                car.applyFlags(4096, value, false);
            }
        }
        if ((car.state == 1) || (car.state == 4)) {
            car.aimAtCar(leader);
        }
        // Reuses decideDrive's follower assignment, so a yielding car still hands its leading
        // frontCar to a group member.
        if ((frontCar != null) && isStillLeader(frontCar)) {
            assignFollower(frontCar);
        }
    }

    /**
     * Clears event 32 on the car.
     *
     * @param value current time passed to sendEvent
     */
    private void brake(int value) {
        car.applyFlags(32, value, false);
    }

    /**
     * Sends event 8 when the car is within twice its boost range of the ball's position
     * and the computed height metric lies strictly between 150733 and 242483.
     *
     * @param ball  the ball, providing `carState` and the camera vector
     * @param value current time passed to sendEvent
     */
    private void attemptBoost(AiDriver2 ball, int value) {
        final int cameraVel = ball.getCamera().y;
        final int metric = ball.carState.y + GameEngine.fixedMul(cameraVel, 6554) + (GameEngine.fixedMul(GameEngine.fixedMul(-481689, 6554), 6554) >> 1);
        // measureGap here measures toward ball.carState with all its side effects: it may set the
        // car's move target to that point and turn bit 32 on or off. A result of 0 or -1 passes
        // the range test, as does a positive result up to twice boostRange.
        if ((measureGap(ball.carState, value) <= (car.trackParams.boostRange << 1)) && (metric < 242483) && (metric > 150733)) {
            car.applyFlags(8, value, true);
        }
    }

    /**
     * Measures the horizontal gap between the controller's car and a position, updating event 32 accordingly.
     *
     * @param position target position to measure distance to (horizontal plane only)
     * @param index    current time passed through to sendEvent calls
     * @return         -1 when event 32 was cleared on arrival, 0 when already there, otherwise the squared
     *                 horizontal distance (or 256 if that evaluates to zero)
     */
    private int measureGap(Vec3 position, int index) {
        stepVector.setDifference(position, car.position);
        stepVector.y = 0;
        // The stopping check looks at waypoint, not at position, so the early return depends on
        // waypoint even when a different point is measured.
        if (isWithinStoppingRange()) {
            if ((car.flags & 32) != 0) {
                car.applyFlags(32, index, false);
                return -1;
            }
            // 6089 is the arrival radius compared with the squared horizontal length; nudgeTo uses
            // the same threshold.
            return 0;
        } else if (stepVector.lengthSquared() > 6089) {
            // isDisabled always returns false, so the condition always holds and setMoveTarget is
            // called on every measurement outside the arrival radius.
            if (!car.canSteer() || !isDisabled()) {
                car.setMoveTarget(position);
            }
            car.applyFlags(32, index, true);
            final int metric;
            // The returned value sums fixedMul squares of x and z; a sum of 0 is replaced by 256
            // because callers treat 0 and below as arrival.
            if ((metric = GameEngine.fixedMul(stepVector.x, stepVector.x) + GameEngine.fixedMul(stepVector.z, stepVector.z)) != 0) {
                return metric;
            }
            return 256;
        } else if ((car.flags & 32) != 0) {
            car.applyFlags(32, index, false);
            return -1;
        } else {
            return 0;
        }
    }

    private boolean canOvertake(AiDriver other) {
        // Only a car in state 0 or 2 can be overtaken.
        if ((other.state != 0) && (other.state != 2)) {
            return false;
        } else {
            // Average of overtakeSkill and followSkill, since + binds before >>: 80 and 60 give
            // 70.
            int score = car.trackParams.overtakeSkill + car.trackParams.followSkill >> 1;
            // These vectors are used as 2D points, with the world z stored in y.
            velocityVector.x = car.position.x;
            velocityVector.y = car.position.z;
            ownPosition.x = other.position.x;
            ownPosition.y = other.position.z;
            int maxDistance = 97429;
            predictVector.setDifference(ownPosition, velocityVector);
            // Too far beyond a squared distance of 97429.
            if (predictVector.lengthSquared() > maxDistance) {
                return false;
            } else {
                otherPosition.x = car.steerDelta.x;
                otherPosition.y = car.steerDelta.z;
                int ahead;
                // The cross product with this car's steerDelta must be positive, and the same
                // product with steerDelta turned a quarter turn either way must not exceed it.
                if ((ahead = Vec3.cross(otherPosition, predictVector)) <= 0) {
                    return false;
                } else {
                    correctionVector.x = otherPosition.y;
                    correctionVector.y = -otherPosition.x;
                    if (Vec3.cross(correctionVector, predictVector) > ahead) {
                        return false;
                    } else {
                        correctionVector.x = -otherPosition.y;
                        correctionVector.y = otherPosition.x;
                        if (Vec3.cross(correctionVector, predictVector) > ahead) {
                            return false;
                        } else {
                            // The offset is reversed and tested against the other car's
                            // steerDelta; a negative cross product costs 50.
                            predictVector.x *= -1;
                            predictVector.y *= -1;
                            targetOffset.x = other.steerDelta.x;
                            targetOffset.y = other.steerDelta.z;
                            if (Vec3.cross(predictVector, targetOffset) < 0) {
                                score -= 50;
                            }
                            if (!other.canAccel) {
                                score -= 10;
                            }
                            if (car.accelVec.lengthSquared() > 0) {
                                score -= 10;
                            }
                            int chance;
                            // chance is score shifted right by 2: score 70 gives 17 and succeeds
                            // when nextRandomBelow(100) is at most 17; 70 less 50 and 10 gives 10
                            // and chance 2; a negative score fails outright.
                            if ((chance = score >> 2) < 0) {
                                return false;
                            } else if (((Widget) car.world).owner.nextRandomBelow(100) > chance) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isDisabled() {
        return false;
    }

    private boolean canPass(int distance) {
        final Race world = car.world;
        final Widget game = (Widget) world;
        // The player's car never passes.
        if (world.playerCar != car) {
            final CarGroup group = track.groupOf(car);
            // setSlot runs before any refusal, so it takes effect even when false is returned.
            group.setSlot(car.lapCount);
            boolean pastLine = car.forward ? (car.position.x > 833867) : (car.position.x < -833867);
            car.distanceToLine(true, avoidVector);
            if (pastLine) {
                return false;
            } else {
                // The vector from distanceToLine must not point back against the car's direction
                // by more than 3995 on x.
                if ((car.forward && avoidVector.x < -3995) || (!car.forward && avoidVector.x > 3995)) {
                    return false;
                } else if (distance <= 2000) {
                    return true;
                } else {
                    final int chance;
                    // chance is computeGrip times 100 shifted right by 16, minus 20: a grip of
                    // 65536 gives 80, so a draw below 80 passes, while 13107 gives -1 and fails.
                    if ((chance = (car.computeGrip(null, true) * 100 >> 16) - 20) <= 0) {
                        return false;
                    } else {
                        if (game.owner.nextRandomBelow(100) < chance) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Decides, partly at random, whether the controller's car should hold back.
     *
     * @param distance the track distance used to weight the decision
     * @return `true` if the car should hold back, `false` otherwise
     */
    private boolean isBlocked(int distance) {
        // The player's car is never held back.
        if (track.playerCar == car) return false;
        final CarGroup group = track.groupOf(car);
        final int rank = group.rankOf(car.lapCount);
        final int speed = car.getSpeed();
        final int accelTime = GameEngine.fixedMul(GameEngine.fixedMul(speed, 7611), 6553600);
        final TrackParams prof = car.trackParams;

        // The first-ranked car of its group at a speed of 139837 or less holds without a draw;
        // decideDrive uses the same speed to test a targetCar.
        if ((rank == 0) && (speed <= 139837)) {
            return true;
        }
        // accelTime is derived from speed and, shifted down by 16, compared with speedCap; above
        // it the car does not hold.
        if ((accelTime >> 16) > prof.speedCap) {
            return false;
        }

        // Weighted score from the driver's parameters
        final int blockRating = prof.blockSkill - 50;
        final int speedRating = prof.speedCap - 50;
        final int holdRating = prof.holdSkill - 50;

        int val = GameEngine.fixedMul(GameEngine.fixedMul(blockRating << 16, 1337), 19661); // 0.30
        final int speedWeight = GameEngine.fixedMul(GameEngine.fixedMul(speedRating << 16, 1337), 39321); // 0.60
        val += speedWeight;
        final int releaseWeight = GameEngine.fixedMul(GameEngine.fixedMul(holdRating << 16, 1337), 6553); // 0.10
        val += releaseWeight;

        // Scale by the distance beyond 2000
        val = GameEngine.fixedMul(val, GameEngine.fixedDiv(distance - 2000, 22000));

        // Weight by rank: (5 - rank) * 0.20
        val = GameEngine.fixedMul(val, GameEngine.fixedMul((5 - rank) << 16, 13107));

        // A score of 0 or less does not hold; otherwise a draw from nextRandomBelow(65536) at or
        // below the score holds, so larger scores hold more often.
        if (val <= 0) return false;
        return val >= ((Widget) track).owner.nextRandomBelow(65536);
    }

    private boolean shouldWait(int distance) {
        if (track.playerCar == car) {
            return false;
        } else if (distance <= 2000) {
            return true;
        } else {
            CarGroup group = track.groupOf(car);
            if (group.finished) {
                return false;
            } else {
                // chance starts at 25, gains 25 below 15000 and 25 more below 10000, and loses 50
                // when car.forward equals position.x < 0. Distance 8000 without the penalty gives
                // 75, so a draw below 75 waits; distance 12000 with the penalty gives 0.
                int chance = 25;
                if (distance < 15000) {
                    chance += 25;
                }
                if (distance < 10000) {
                    chance += 25;
                }
                if (car.forward == (car.position.x < 0)) {
                    chance -= 50;
                }
                if (((Widget) track).owner.nextRandomBelow(100) < chance) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private void nudgeTo(Vec3 target) {
        // Moves under the 6089 threshold are dropped, leaving steerTarget and waypoint as they
        // are.
        pursueVector.setDifference(target, steerTarget);
        if (pursueVector.lengthSquared() >= 6089) {
            setSteerTarget(target.x, target.z);
        }
    }

    private void maybeOvertake(int time, int distance) {
        if (track.playerCar == car) return;
        // A lap side of 1500 or less enters state 10 directly; otherwise a distanceToLine result
        // above 1558871 goes through state 12, which waits for the car's throttle to reach 0
        // before state 10.
        if (distance <= 1500) { applyMode(10, time); return; }

        if (car.distanceToLine(true, zoneVector) > 1558871) applyMode(12, time);
        else applyMode(10, time);
    }

    private AiDriver findOpenLane() {
        if (track.playerCar == car) {
            return null;
        } else {
            final Race world = car.world;
            final CarGroup group = world.groupOf(car);
            final CarGroup neighbors = world.neighborsOf(car);
            AiDriver best = null;
            int slot = 0;
            int gap = 0;
            int bestGap = 0;
            int chance = 0;
            // Scans five slots, skipping the one equal to car.lapCount; a slot's gap comes from
            // the neighbour group and its car from this car's group. A slot is accepted only when
            // its gap beats the best accepted so far, a draw passes a chance that shrinks as
            // distanceAt grows, car.canPass allows it, and the car sits on positive x when forward
            // or negative x otherwise.
            for (slot = 0; slot < 5; ++slot) {
                if (slot != car.lapCount && (gap = neighbors.gapAt(slot)) > bestGap) {
                    chance = GameEngine.fixedMul(5 - group.distanceAt(slot) << 16, 13107);
                    if (((Widget) track).owner.nextRandomBelow(65536) < chance) {
                        final AiDriver candidate = group.carAt(slot);
                        if (car.canPass(candidate)) {
                            if (car.forward) {
                                if (candidate.position.x > 0) {
                                    bestGap = gap;
                                    best = candidate;
                                }
                            } else {
                                if (candidate.position.x < 0) {
                                    bestGap = gap;
                                    best = candidate;
                                }
                            }
                        }
                    }
                }
            }
            // Each accepted slot strictly beats the previous gap, so the returned car has the
            // largest gap among those accepted, or null.
            return best;
        }
    }

    private void alignToLeader() {
        // Acts only while car.state is 0, using the same desiredAngle vector as trackTarget,
        // mirrored on x for a car not moving forward. Beyond Angles.arrivalRadiusSq the car steers
        // there; within it, a car that is not the chase target aims from the ball's path.
        if (car.state == 0) {
            Angles.toVector(desiredAngle, brakeTarget);
            if (!car.forward) {
                brakeTarget.x *= -1;
            }
            brakeVector.setDifference(brakeTarget, car.position);
            if (brakeVector.lengthSquared() > Angles.arrivalRadiusSq()) {
                setSteerTarget(brakeTarget.x, brakeTarget.z);
            } else {
                if (car != car.ball.chaseTarget) {
                    car.aimFromPath(car.ball);
                }
            }
        }
    }

    private boolean isStillLeader(AiDriver other) {
        if (other != frontCar) {
            return false;
        } else if (other != car.ball.chaseTarget) {
            return false;
        } else {
            clearanceVector.setDifference(car.position, other.position);
            // Holds when this car is level with or behind the other along its heading, with a dot
            // product of 0 or less, and either the other's controller is in state 9, the two are
            // beyond squared distance 97429, or the other's distanceToLine is at most 1370101.
            if ((Vec3.dot(other.getHeadingVec(), clearanceVector) <= 0)
                    && ((other.controller.state == 9)
                        || (clearanceVector.lengthSquared() > 97429)
                        || (other.distanceToLine(true, clearanceRange) <= 1370101))) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void assignFollower(AiDriver leader) {
        final CarGroup group = track.groupOf(car);
        int i;
        // Does nothing if another non-player group member already targets this leader.
        for (i = 0; i < 5; ++i) {
            final AiDriver member = group.carAt(i);
            if (member != car && member != track.playerCar && member.controller.targetCar == leader) {
                return;
            }
        }
        AiDriver closest = null;
        int bestScore = 0;
        int score = 0;
        // Otherwise the member with the lowest score wins, and ties keep the earlier slot: a
        // squared distance of 100 ahead scores 100 and 60 behind scores 120, so the car ahead is
        // picked. The winner's previous targetCar is overwritten.
        for (i = 0; i < 5; ++i) {
            final AiDriver member;
            if ((member = group.carAt(i)) != car && member != track.playerCar) {
                aheadVector.setDifference(member.position, leader.position);
                // Cars behind the leader count double
                score = (Vec3.dot(aheadVector, leader.getHeadingVec()) > 0) ? aheadVector.lengthSquared() : (aheadVector.lengthSquared() << 1);
                if (closest == null || score < bestScore) {
                    closest = member;
                    bestScore = score;
                }
            }
        }
        if (closest != null) {
            closest.controller.targetCar = leader;
        }
    }

    private void applyBrakeFlags(AiDriver other, int time) {
        boolean facing = false;
        followVector.setDifference(other.position, car.position);
        // facing holds when the other car is the chase target or carries bit 32768, lies within
        // squared distance 262144, and the normalized direction toward it has a dot product below
        // -46341 with its heading.
        if ((other == car.ball.chaseTarget || (other.flags & 32768) != 0) && followVector.lengthSquared() <= 262144) {
            followVector.normalize();
            if (Vec3.dot(followVector, other.getHeadingVec()) < -46341) {
                facing = true;
            }
        }
        // Both bits are written on each call: 4096 follows facing, and 32768 follows facing only
        // when the other car carries 32768; otherwise it is cleared.
        car.applyFlags(4096, time, facing);
        if ((other.flags & 32768) == 0) {
            facing = false;
        }
        car.applyFlags(32768, time, facing);
    }

    /** Whether the car, as chase target, can stop within the distance to the waypoint. */
    private boolean isWithinStoppingRange() {
        // Mode 5 is excluded, and a car with throttle 0 is never within range.
        if (car == car.ball.chaseTarget && mode != 5) {
            final int carThrottle;
            if ((carThrottle = car.throttle) == 0) {
                return false;
            }
            collisionVector.setDifference(waypoint, car.position);
            final int along;
            // Only a waypoint lying almost straight ahead along the car's direction qualifies: the
            // squared projection onto the direction must be at least the squared distance, so any
            // sideways offset makes this return false, and the projection must not be negative.
            if (GameEngine.fixedMul(along = Vec3.dot(collisionVector, car.steerVec), along) < collisionVector.lengthSquared() || along < 0) {
                return false;
            }
            // step and stopDistance both come from the car's throttle; the range holds when
            // stopDistance squared through fixedMul is at least the squared distance to waypoint.
            final int step = GameEngine.fixedMul(carThrottle, 9362);
            final int stopDistance = GameEngine.fixedMul(carThrottle, step) + GameEngine.fixedMul(-229376, GameEngine.fixedMul(step, step));
            if (GameEngine.fixedMul(stopDistance, stopDistance) >= collisionVector.lengthSquared()) {
                return true;
            }
        }
        return false;
    }

    private AiDriver findFollower(AiDriver leader) {
        AiDriver member = null;
        final CarGroup group = track.groupOf(car);
        for (int i = 0; i < 5; ++i) {
            // Returns the first group member other than this car whose controller's frontCar is
            // leader; unlike assignFollower, it does not skip the player's car.
            if ((member = group.carAt(i)) != car && member.controller.frontCar == leader) {
                return member;
            }
        }
        return null;
    }

    private void updateWaypoint() {
        final CarGroup group = track.groupOf(car);
        final CarGroup neighbors = track.neighborsOf(car);
        final int count = 10;
        AiDriver other = null;
        if (car.canSteer()) {
            // Only while this car can steer, checks up to ten cars, the five group slots and then
            // the five neighbour slots; the first candidate within squared distance 65536 of
            // steerTarget is used and the rest are skipped.
            for (int i = 0; i < count; ++i) {
                if (i < 5) {
                    other = group.carAt(i);
                } else {
                    other = neighbors.carAt(i - 5);
                }
                if (isCandidate(other)) {
                    interceptVector.setDifference(steerTarget, other.position);
                    if (interceptVector.lengthSquared() < 65536) {
                        // Another car stands near the target: steer around it
                        interceptVector.setDifference(steerTarget, car.position);
                        interceptVector.normalize();
                        Physics.distanceAlong(other.position, car.position, interceptVector, interceptPoint);
                        waypoint.setDifference(interceptPoint, other.position);
                        // The waypoint is moved back along the car-to-target direction from
                        // interceptPoint by the root of the squared gap between interceptPoint and
                        // the other car plus 65536; with interceptPoint on the other car the shift
                        // is fixedSqrt(65536). The return keeps this point instead of the reset
                        // below.
                        final int offset = GameEngine.fixedSqrt(waypoint.lengthSquared() + 65536);
                        interceptVector.scale(offset);
                        waypoint.setDifference(interceptPoint, interceptVector);
                        return;
                    }
                }
            }
        }
        // With no car near the target, waypoint is reset to steerTarget, undoing any earlier
        // shift.
        waypoint.set(steerTarget);
    }

    private boolean isCandidate(AiDriver car) {
        // Excludes this car, cars that cannot steer and cars with throttle above 65536; in mode 1
        // the followed frontCar and targetCar are not avoided, and in mode 0 states 2 and 3 no car
        // is, so moveTo and planPath targets are approached without a shift.
        if (car == this.car) {
            return false;
        } else if (!car.canSteer()) {
            return false;
        } else if (car.throttle > 65536) {
            return false;
        } else if (mode == 1) {
            if ((car == frontCar) || (car == targetCar)) {
                return false;
            }
        } else if ((mode == 0) && ((state == 2) || (state == 3))) {
            return false;
        }
        return true;
    }

    static {
        unitVector = new Vec3(256, 0, 256);
    }
}
