/**
 * One car in the race, acting as player, rival, road traffic, scenery or pace car according to
 * kind. Each tick the player runs update and AI cars run updateSteering; both end in stepMotion,
 * which saves the previous position, eases speed, steers, advances along the track's 1024-unit
 * segments, handles airtime and flags contact with the road edges. move then scans the segments
 * crossed between the old and new positions for launches, barrier spans, objects and events.
 * tryCollide uses the same old and new positions to test against Game.player, and setReaction
 * starts knock-backs and crashes that updateReaction times out. project fills the screen position
 * that draw uses, while static fields hold effect state shared by all instances.
 */
final class RaceCar
{
    // ── entity types ──
    static final int TYPE_PLAYER = 0;
    static final int TYPE_RIVAL = 1;
    static final int TYPE_ROAD = 2;
    static final int TYPE_SCENERY = 6;
    static final int TYPE_PACER = 7;

    /**
     * One of the TYPE_ constants; draw, getRank, move and setReaction all branch on it.
     */
    int kind;
    /**
     * updateSteering does nothing until this is set; resetToLeader and changeLane set it, and a
     * crashed rival that falls behind clears it.
     */
    boolean positioned;
    /**
     * Row in raceTable, or -1 when the car has no entry; placement sets -1 for every kind except
     * the player, which gets 2.
     */
    int raceRow;
    // handling values: [0] steering response, [1] lateral friction, [4] width, [5] length
    short[] specs;
    int standDirection;
    /**
     * Share of the gap to targetSpeed closed per 4096 time units, clamped so a tick never closes
     * more than the whole gap.
     */
    int speedBlendRate;
    /**
     * Deceleration per 4096 time units, used only when targetSpeed is 0.
     */
    int brakeRate;
    /**
     * Target speed per gear: 0 while braking, 1 for normal driving, 2 and 3 for the two boost
     * phases.
     */
    int[] gearSpeeds;
    // speed thresholds between speed bands
    int[] speedBandLimits;
    /**
     * Selects the two-row animated body layout in draw and turns off the skid-frame logic in
     * update.
     */
    boolean roadFlags;
    int gear;
    /**
     * Forward speed; each step moves ((meterVel * dt) >> 12) / 40 track units.
     */
    int meterVel;
    /**
     * A negative value makes road traffic draw pose 3 and makes tryCollide crash the player.
     */
    private int targetSpeed;
    /**
     * Speed change from the blend in the last step; update compares the speed before and after it
     * to see if the shown value changed.
     */
    private int accel;
    /**
     * Distance moved by the last step; tryCollide uses it as the forward part of relative motion.
     */
    private int travel;
    /**
     * Full-lock lateral speed; lean thresholds and skid offsets are fractions of it.
     */
    int steerRange;
    int lateralSpeed;
    /**
     * Pose from -2 to 2, negative for leftward motion; draw, the skid frames and the bob interval
     * all use it.
     */
    private int lean;
    private int prevLean;
    /**
     * 0 when not sliding, 1 when sliding toward negative lateralX, 2 toward positive.
     */
    private int slideDir;
    /**
     * True for the first update of a slide, so the lean shows 1 before 2.
     */
    private boolean slideJustStarted;
    /**
     * Set when the slide must stop; the next update shows one easing lean and then calls
     * resetSlide.
     */
    private boolean slideEnding;
    /**
     * Kept in 0..cellCount-1 by advance.
     */
    int segmentIndex;
    int prevSegmentIndex;
    /**
     * Offset across the road with 0 at the centre; update clamps it to plus or minus (halfRoad +
     * shoulder).
     */
    int lateralX;
    private int prevLateralX;
    /**
     * Kept in 0..1023 by advance.
     */
    int segmentProgress;
    int prevSegmentProgress;
    /**
     * Height above the road; 0 means grounded, and many branches test that.
     */
    int wheelHeight;
    /**
     * Highest wheelHeight of the current jump; it sets the landing shake strength.
     */
    private int peakHeight;
    int lap;
    int prevLap;
    /**
     * drawX, drawY and drawScale are set by project and read only by draw.
     */
    private int drawX;
    private int drawY;
    private int drawScale;
    /**
     * Segment slope plus any ramp slope after the last step.
     */
    private int slope;
    /**
     * Set by draw to 1 when the body uses the alternate pose; the flames then use table entry 5.
     */
    private int altFrame;
    private int rampSlope;
    private int verticalVel;
    /**
     * True only for the step in which the car touched down.
     */
    boolean landed;
    /**
     * Set by stepMotion: 0 clear of both edges, 1 overlapping an edge, 2 fully past it.
     */
    private int obstacleRule;
    /**
     * Side of the last edge contact, 1 left and 2 right; it is not cleared when contact ends.
     */
    private int obstacleX;
    /**
     * While true, stepMotion leaves speed and steering alone and tryCollide is skipped.
     */
    boolean reacting;
    /**
     * Remaining reaction time, set to 1600 for pushes and staggers or 12000 for crashes.
     */
    int reactionTimer;
    boolean crashed;
    /**
     * Makes the rival drive at Game.stuckRivalSpeed until it is placed again.
     */
    private boolean stuck;
    static int rivalPace;
    /**
     * The flame tables hold groups of six entries, one per lean pose 0..4 plus the alternate pose
     * 5; flame n reads entry pose + 6n.
     */
    static int flameCount;
    static byte[] flameOffsetX;
    static byte[] flameOffsetY;
    static byte[] flameFrame;
    static byte[] flameTransform;
    private static int bodyBob;
    private static int bobTimer;
    /**
     * Counts down from 1600 after the player hits an object that has a hit effect; the effect is
     * drawn while it is positive.
     */
    static int fxTimer;
    private static int fxSpriteIndex;
    private static int fxFrame;
    private static int fxOffsetX;
    /**
     * Index into speedBandLimits, moved in update; band 0 gives the player a target speed of 0.
     */
    static int speedBand;
    /**
     * Damage budget: each barrier hit costs 25, and move crashes the player and refills it to 100
     * once it reaches 0.
     */
    static int playerCondition;
    /**
     * Pending effect frame, or -1 when none; tickPending clears it once carFxTimer, advanced by
     * dt, goes above zero.
     */
    private static int carFxPtr;
    private static int carFxTimer;
    /**
     * Skid frame 3 or 4 while a hard lean lasts, or -1 for none; skidTimer drives its animation.
     */
    static int skidFrame;
    private static int skidTimer;
    /**
     * One row per race entry: column 0 is the rank getRank returns, column 1 is copied into column
     * 0 on a lane change, and column 2 is the place.
     */
    static int[][] raceTable;
    static Sprite hudSprite = null;
    static Sprite carSprite = null;  // car body sprite
    static Sprite effectSprite = null; // car drawn effects texture
    /**
     * Curve drift applied to the player in the last step; knock-backs measure lateral speed
     * relative to it.
     */
    private static int curveDrift;
    /**
     * Time left on the current boost charge; each charge lasts 20000 and costs 1024 nitro.
     */
    static int boostTimer;
    /**
     * Scratch state for changeLane and findLane: lane centres, blocked lanes and lane indices.
     */
    private static int[] laneCenters = new int[4];
    private static boolean[] laneBlocked = new boolean[4];
    private static int laneTotal;
    private static int myLane;
    private static int playerLane;

    /**
     * Ends a slide and moves the time kept in raceStats[19] into slidePoints, zeroing it so the
     * same slide is never counted twice.
     */
    private void resetSlide()
    {
        slideDir = 0;
        slideJustStarted = false;
        slideEnding = false;
        Game.slidePoints += Game.raceStats[19];
        Game.raceStats[19] = 0;
    }

    /**
     * Starts a slide in direction dir only in gear 1 at meterVel of at least 102400, not reacting,
     * on a curved segment, on the ground and with no slide running.
     */
    private void applySlideForce(int dir)
    {
        if ((gear != 1) || (meterVel < 102400) || reacting)
            return;
        if (Game.segCurve[segmentIndex] == 0)
            return;
        if (wheelHeight > 0)
            return;
        if (slideDir != 0)
            return;

        slideDir = dir;
        slideJustStarted = true;
        slideEnding = false;

        // In mode 2 the timer restarts, and update then records elapsed time into raceStats[19]
        // for the whole slide.
        if (Game.gameMode == 2)
            Game.resetTimer();
    }

    /**
     * specs and speedBandLimits are not allocated here; copyFrom allocates them from another car
     * before the car can move.
     */
    RaceCar(int type)
    {
        kind = type;
        gearSpeeds = new int[4];
        roadFlags = false;
    }

    /**
     * Placement at lap 0, segment 0 resets all motion state first; the handling arrays are then
     * copied entry by entry, so changing one car's tables leaves the other's unchanged.
     */
    final void copyFrom(RaceCar other)
    {
        placeAtPositionOnCircuit(0, 0, 0, 0);
        roadFlags = other.roadFlags;
        brakeRate = other.brakeRate;
        speedBlendRate = other.speedBlendRate;

        for (int i = 0; i < 4; ++i)
            gearSpeeds[i] = other.gearSpeeds[i];

        speedBandLimits = new int[other.speedBandLimits.length];

        for (int i = 0; i < other.speedBandLimits.length; ++i)
            speedBandLimits[i] = other.speedBandLimits[i];

        specs = new short[9];

        for (int i = 0; i < 9; ++i)
            specs[i] = other.specs[i];
        steerRange = other.steerRange;
        standDirection = other.standDirection;
    }

    final boolean isOnJump()
    {
        // The car must be strictly between the ramp bounds of its current segment; standing
        // exactly on a bound does not count.
        return Game.rampSlope[segmentIndex] != 0
               && Game.rampLeft[segmentIndex] < lateralX
               && Game.rampRight[segmentIndex] > lateralX;
    }

    /**
     * Tests this car against Game.player using the motion swept in the last step, then pushes both
     * cars apart and starts reactions; returns true on contact.
     */
    final boolean tryCollide()
    {
        if (reacting)
            return false;

        RaceCar otherPlayer = Game.player;

        if (Game.raceOver)
            return false;

        // Cars more than 100 apart in height pass over one another.
        if (Math.abs(wheelHeight - otherPlayer.wheelHeight) > 100)
            return false;

        int ownHalfWidth = (specs[4] >> 1);
        short ownLength = specs[5];
        int otherHalfWidth = (otherPlayer.specs[4] >> 1);
        short otherLength = otherPlayer.specs[5];
        // Positive gaps mean this car is ahead of the player; gapBefore uses both cars' previous
        // positions.
        int gapNow = distanceTo(otherPlayer);
        int gapBefore = trackGap(prevLap, prevSegmentIndex, prevSegmentProgress,
                                           otherPlayer.prevLap, otherPlayer.prevSegmentIndex,
                                           otherPlayer.prevSegmentProgress);
        int rangeLow;
        int rangeHigh;

        // rangeLow..rangeHigh is the range of longitudinal gaps swept during the tick; rangeHigh adds this
        // car's length.
        if (gapBefore > gapNow)
        {
            rangeLow = gapNow;
            rangeHigh = gapBefore + ownLength;
        }
        else
        {
            rangeLow = gapBefore;
            rangeHigh = gapNow + ownLength;
        }

        // No forward overlap when the sweep starts past the player's length or ends behind it.
        // Example: gapBefore 500, gapNow 300, ownLength 200 and otherLength 250 give a range of
        // 300..700, which is entirely past 250, so there is no hit.
        if ((otherLength < rangeLow) || (rangeHigh < 0))
            return false;

        // This car's current lateral extent is compared with the player's extent swept from
        // prevLateralX to lateralX.
        rangeLow = lateralX - ownHalfWidth;
        rangeHigh = lateralX + ownHalfWidth;

        int otherLow, otherHigh;

        if (otherPlayer.lateralX < otherPlayer.prevLateralX)
        {
            otherLow = otherPlayer.lateralX - otherHalfWidth;
            otherHigh = otherPlayer.prevLateralX + otherHalfWidth;
        }
        else
        {
            otherLow = otherPlayer.prevLateralX - otherHalfWidth;
            otherHigh = otherPlayer.lateralX + otherHalfWidth;
        }

        if ((otherHigh < rangeLow) || (rangeHigh < otherLow))
            return false;

        // Scenery only reports contact and applies no push.
        if (kind == TYPE_SCENERY)
            return true;

        // A car with a negative target speed crashes the player outright and only staggers itself.
        if (targetSpeed < 0)
        {
            otherPlayer.setReaction(0);
            setReaction(3);
            return true;
        }

        // dx and dy are this car's lateral and forward motion relative to the player's in the last
        // step.
        int dx = lateralX - prevLateralX;
        int dy = travel;
        int oDx = otherPlayer.lateralX - otherPlayer.prevLateralX;
        int oDy = otherPlayer.travel;
        dx -= oDx;
        dy -= oDy;
        int dist = dx * dx + dy * dy;

        if (dist == 0)
        {
            dy = 1; // dummy values to avoid div by 0
            dist = 1;
        }

        // Each share is that axis's part of the squared relative motion, out of 4096. Example: dx
        // 3 and dy 4 give dist 25, xShare 1474 and yShare 2621.
        int xShare = (dx * dx << 12) / dist;
        int yShare = (dy * dy << 12) / dist;

        // Lateral impulse: the relative lateral speed (taking curve drift into account) times
        // xShare, then cut to a quarter, at least 500 and signed like dx.
        int absChange = Math.abs(lateralSpeed - (otherPlayer.lateralSpeed + curveDrift));
        int xChange = (absChange * xShare) >> 12;
        xChange = (xChange << 10) >> 12;

        if (xChange < 500)
            xChange = 500;
        if (dx < 0)
            xChange = -xChange;
        // Forward impulse: the speed difference times yShare, at least 11377 when dy is nonzero,
        // signed like dy and never below -79644.
        absChange = Math.abs(meterVel - otherPlayer.meterVel);
        int yChange = (absChange * yShare) >> 12;
        yChange = (yChange << 12) >> 12;

        if ((dy != 0) && (yChange < 11377))
            yChange = 11377;
        if (dy < 0)
            yChange = -yChange;
        if (yChange < -79644)
            yChange = -79644;

        // This car takes the full lateral impulse and the player half of it; forward speed moves
        // from one to the other in equal amounts.
        lateralSpeed -= xChange;
        otherPlayer.lateralSpeed += (xChange >> 1);
        meterVel -= yChange;
        otherPlayer.meterVel += yChange;
        boolean sideHit = false;

        // When yShare is over a quarter the hit counts as front or back. A car that was ahead is
        // moved to a gap of exactly otherLength, and one that overtook from behind is moved back
        // to a gap of 0.
        if (yShare > 1024)
        {
            if ((lateralX > (otherPlayer.lateralX - otherHalfWidth - ownHalfWidth)) && (lateralX < (otherPlayer.lateralX + otherHalfWidth + ownHalfWidth)))
            {
                if ((gapBefore > 0) && (gapNow < otherLength))
                    advance(otherLength - gapNow);
                else if ((gapBefore < 0) && (gapNow > 0))
                    advance(-gapNow);
            }
        }
        else if ((gapNow >= 0) && (gapNow <= otherLength))
        {
            // A mostly lateral hit inside the player's length puts this car flush against the
            // player's side, on the side it came from.
            if (dx < 0)
                lateralX = otherPlayer.lateralX + otherHalfWidth + ownHalfWidth;
            else
                lateralX = otherPlayer.lateralX - otherHalfWidth - ownHalfWidth;
            sideHit = true;
        }

        // The car on the left is pushed left (2) and the player right (1), or the other way round;
        // a non-side hit only staggers this car (3).
        if (lateralX < otherPlayer.lateralX)
        {
            if (sideHit)
                setReaction(2);
            else
                setReaction(3);
            otherPlayer.setReaction(1);
        }
        else
        {
            if (sideHit)
                setReaction(1);
            else
                setReaction(3);
            otherPlayer.setReaction(2);
        }

        return true;
    }

    /**
     * Walks every segment crossed since the last tick and applies what each holds: jump ramps,
     * barrier spans, objects, hazards and events. Uses the swept lateral range from prevLateralX to
     * lateralX so thin obstacles cannot be skipped.
     */
    final void move()
    {
        if (Game.raceOver)
            return;

        if (crashed)
            return;

        // The car's lateral extent is swept from the old to the new position so that thin spans
        // between them are still hit.
        int halfWidth = (specs[4] >> 1);
        int left;
        int right;

        if (lateralX > prevLateralX)
        {
            left = prevLateralX - halfWidth;
            right = lateralX + halfWidth;
        }
        else
        {
            left = lateralX - halfWidth;
            right = prevLateralX + halfWidth;
        }

        // The scan begins with the segment after the previous one and ends with the current one,
        // wrapping at cellCount; if the segment did not change, nothing is scanned.
        int startZ = prevSegmentIndex;

        while (startZ != segmentIndex)
        {
            startZ = (startZ + 1) % Game.cellCount;
            short obstacleData = Game.segmentObjects[startZ];
            // The top four bits pick a routine: 0x7000 launch, 0x3000 span list, 0x1000 roadside
            // object, 0x8000 crash in place and 0x6000 event; the low bits are the routine's
            // argument.
            int routineCode = obstacleData & 0xf000;

            if ((routineCode == 28672) && (wheelHeight == 0))
            {
                // The launch height is the low 12 bits, scaled down below meterVel 227555.
                // Example: height 600 at 113777 gives 299 << 12.
                int height = obstacleData & 0xfff;
                if (meterVel < 227555)
                    verticalVel = (height * meterVel / 227555) << 12;
                else
                    verticalVel = height << 12;
                wheelHeight = 1;
            }
            if (kind == TYPE_PLAYER)
            {
                // A player whose condition is used up crashes at the next scanned segment and gets
                // a fresh 100.
                if (!crashed && (playerCondition <= 0))
                {
                    setReaction(0);
                    playerCondition = 100;
                }
                // A segment whose low side byte is 208 crashes the player whenever it touches an
                // edge there.
                if (((Game.segmentSides[startZ] & 0xff) == 208) && (obstacleRule != 0))
                    setReaction(0);
                if (routineCode == 12288)
                {
                    // Spans are left and right pairs; flag 0x800 mirrors them about the centre. A
                    // missing list ends the whole scan.
                    short[] spans = Game.shapeSpans[obstacleData & 0x7ff];
                    if (spans == null)
                        return;
                    int flip = obstacleData & 0x800;
                    int spanCount = spans.length;
                    for (int j = 0; j < spanCount; j += 2)
                    {
                        int spanLeft = spans[j];
                        int spanRight = spans[j + 1];
                        if (flip != 0)
                        {
                            int temp = spanLeft;
                            spanLeft = -spanRight;
                            spanRight = -temp;
                        }
                        int overlapLeft = spanRight - left;
                        int overlapRight = right - spanLeft;

                        if ((overlapLeft > 0) && (overlapRight > 0))
                        {
                            // A shallow overlap under 100 slides the car out beside the
                            // obstacle; a deeper one is a head-on hit that rewinds the car to the
                            // obstacle's segment and crashes it.
                            if (overlapLeft < 100)
                            {
                                lateralX = spanRight + halfWidth;
                                prevLateralX = lateralX;
                                setReaction(1);
                            }
                            else if (overlapRight < 100)
                            {
                                lateralX = spanLeft - halfWidth;
                                prevLateralX = lateralX;
                                setReaction(2);
                            }
                            else
                            {
                                // Moves the car back to the start of segment startZ. Example:
                                // segment 12, progress 300 and startZ 10 give advance(-2348),
                                // which lands on segment 10 at progress 0.
                                advance(-segmentProgress - ((segmentIndex - startZ) << 10));
                                setReaction(0);
                            }
                        }
                    }
                }
                else if (routineCode == 4096)
                {
                    // The object's width comes from its kind; a width of 0 ends the whole scan.
                    int objectIndex = obstacleData & 0x7ff;
                    short objectX = Game.roadsideObjectX[objectIndex];
                    int objectKind = Game.roadsideObjectKinds[objectIndex] & 0xff;
                    int objectWidth = Game.objectKindWidths[objectKind];
                    if (objectWidth == 0)
                        return;
                    int objectLeft = objectX - (objectWidth >> 1);
                    int objectRight = objectX + (objectWidth >> 1);
                    int overlapLeft = objectRight - left;
                    int overlapRight = right - objectLeft;

                    if ((overlapLeft > 0) && (overlapRight > 0))
                    {
                        // Objects without a hit effect act like solid spans; objects with one cut
                        // the player's speed to a third and play the effect instead.
                        if (Game.objectHitEffects[objectKind] == null)
                        {
                            if (overlapLeft < 100)
                            {
                                lateralX = objectRight + halfWidth;
                                prevLateralX = lateralX;
                                setReaction(1);
                            }
                            else if (overlapRight < 100)
                            {
                                lateralX = objectLeft - halfWidth;
                                prevLateralX = lateralX;
                                setReaction(2);
                            }
                            else
                            {
                                advance(-segmentProgress - ((segmentIndex - startZ) << 10));
                                setReaction(0);
                            }
                        }
                        else
                        {
                            if (this == Game.player)
                                meterVel /= 3;
                            fxSpriteIndex = Game.objectHitEffects[objectKind][0];
                            fxFrame = Game.objectHitEffects[objectKind][1];
                            fxTimer = 1600;
                            // The effect is placed at the object's offset, projected as if at
                            // depth 640.
                            fxOffsetX = (objectX - lateralX) * Game.focalLength / 640;
                            Game.startShake(1600, 0, 1, 2);
                        }
                    }
                }
                else if (routineCode == 32768)
                {
                    // Routine 0x8000 crashes the car in place only when it is on the ground.
                    if (wheelHeight == 0)
                        setReaction(4);
                }
                else if (routineCode == 24576)
                {
                    // Events fire only up to and including the final lap.
                    if (lap <= Game.lapCount)
                        Game.triggerEffect(obstacleData & 0xfff);
                }
            }
        }

        if (!crashed && (obstacleRule != 0))
        {
            // Bits 0..1 of segmentLanes hold the barriers: 1 left, 2 right, 3 both. Touching an
            // edge where a barrier stands snaps the player inside the limit and costs 25
            // condition.
            int lanes = Game.segmentLanes[segmentIndex] & 3;
            boolean leftBarrier = (lanes == 3) || (lanes == 1);
            boolean rightBarrier = (lanes == 3) || (lanes == 2);

            if (kind == TYPE_PLAYER)
            {
                if ((obstacleX == 1) && leftBarrier)
                {
                    lateralX = getLeftLimit() + (specs[4] >> 1);
                    setReaction(1);
                    playerCondition -= 25;
                }

                if ((obstacleX == 2) && rightBarrier)
                {
                    lateralX = getRightLimit() - (specs[4] >> 1);
                    setReaction(2);
                    playerCondition -= 25;
                }
            }
        }
    }

    /**
     * Starts a reaction: 0 crash and launch, 1 pushed right, 2 pushed left, 4 crash in place,
     * anything else a short stagger. reactionTimer is the reaction's duration, which updateReaction
     * counts down. Any active player slide is ended and banked first.
     */
    private void setReaction(int reaction)
    {
        // crashed is cleared first, so only reactions 0 and 4 leave the car crashed.
        reacting = true;
        crashed = false;
        if (kind == TYPE_PLAYER)
            resetSlide();

        if (reaction == 1)
        {
            if (kind == TYPE_PLAYER)
            {
                // Ensures a rightward push of at least 50 relative to curve drift. Example:
                // curveDrift 30 and lateralSpeed 0 give a sum of 30, so lateralSpeed becomes 20
                // and the sum becomes 50.
                if ((lateralSpeed + curveDrift) < 50)
                    lateralSpeed = 50 - curveDrift;
                Game.startShake(1600, 1, 0, 2);
            }
            else
                lean = -1;
            reactionTimer = 1600;
        }
        else if (reaction == 2)
        {
            if (kind == TYPE_PLAYER)
            {
                if ((lateralSpeed + curveDrift) > -50)
                    lateralSpeed = -50 - curveDrift;
                Game.startShake(1600, 1, 0, 2);
            }
            else
                lean = 1;
            reactionTimer = 1600;
        }
        else if (reaction == 0)
        {
            crashed = true;
            reactionTimer = 12000;
            // The lateral speed that carries the car across to its mirrored offset over the 12000
            // timer. Example: lateralX 600 gives -409, which moves it about 1198 to near -600 on
            // the ground.
            lateralSpeed =
                (((-(lateralX << 1)) << 12) / reactionTimer);

            // A grounded car is thrown up with a random vertical speed; one already airborne keeps
            // its own.
            if (wheelHeight == 0)
            {
                verticalVel = AudioResources.randomRange(600, 1000) << 12;
                wheelHeight = 1;
            }

            // The player drops to normal gear and loses any boost; other cars trigger slow motion
            // and a random shake.
            if (kind == TYPE_PLAYER)
            {
                gear = 1;
                Game.cameraBlend = 6000;
                boostTimer = 0;
                Game.startShake(1600, 0, 1, 4);
            }
            else
            {
                Game.startSlowMotion();
                Game.startShake(2400, AudioResources.randomRange(-1, 2), AudioResources.randomRange(-1, 2), 4);
            }
        }
        else if (reaction == 4)
        {
            crashed = true;
            reactionTimer = 12000;
        }
        else
            reactionTimer = 1600;
    }

    /**
     * Perspective projection of the car at view slice row; returns false when the car is at or
     * behind the camera so it is not drawn. The screen centre is x = 64 and the scale is 2621440 /
     * depth.
     */
    final boolean project(int row)
    {
        // Depth, x and y are interpolated along the view row by segmentProgress; a depth of 0 or
        // less is behind the camera.
        int depth = ((Game.rowStepZ[row] * segmentProgress) >> 12) + Game.rowZ[row];

        if (depth <= 0)
            return false;
        int worldX = ((Game.rowStepX[row] * segmentProgress) >> 12) + lateralX + Game.rowX[row];
        int worldY = ((Game.rowStepY[row] * segmentProgress) >> 12) + Game.rowY[row];
        int screenX = 64 + worldX * Game.focalLength / depth;
        int groundY = Game.horizonY - worldY * Game.focalLength / depth;
        int screenY;

        // An airborne car is lifted by wheelHeight before projection.
        if (wheelHeight == 0)
            screenY = groundY;
        else
            screenY = Game.horizonY - (worldY + wheelHeight) * Game.focalLength / depth;

        // Scale uses 12-bit fixed point; at depth 640 it is 4096, full size.
        int scale = 2621440 / depth;
        this.drawX = screenX;
        this.drawY = screenY;
        drawScale = scale;
        return true;
    }

    final void draw()
    {
        // Sets the drawing clip before any car is drawn.
        Game.clipHud();

        switch (kind)
        {
        case TYPE_PLAYER:
        {
            int x = drawX;
            int y = drawY;

            // The hit effect animates over 1600 time units as fxTimer counts down.
            if (fxTimer > 0)
                drawFrame(Game.layers[fxSpriteIndex], fxFrame, x + fxOffsetX, y, 1600 - fxTimer, 1600);

            // The body and all its effects share the random bob offset.
            int bodyY = y + bodyBob;

            if (crashed)
            {
                drawEffect(x, bodyY);
            }
            else
            {
                if (skidFrame >= 0)
                {
                    // The skid mark shifts against lateral speed, 15 pixels at full lock, and its
                    // animation repeats every 1024 of skidTimer.
                    int skidX = x - 15 * lateralSpeed / steerRange;
                    drawFrame(effectSprite, skidFrame, skidX, bodyY, skidTimer & 0x3ff, 1024);
                }

                // With roadFlags the pose index stays at 0 unless leaning, and the second index
                // alternates with frame parity while the car moves.
                if (roadFlags)
                {
                    altFrame = 0;
                    int frame = 0;

                    if (gear == 0)
                        frame = 0;
                    else if (wheelHeight != 0)
                    {
                        altFrame = 1;
                        frame = 0;
                    }
                    else if (lean != 0)
                        frame = 0 + lean;
                    else if (20000 - boostTimer < 4000)
                    {
                        altFrame = 1;
                        frame = 0;
                    }

                    int row;
                    if (meterVel > 0)
                        row = Game.frameCount & 1;
                    else
                        row = 0;
                    carSprite.drawAnimFrame(Game.graphics, frame, row, x, bodyY, 0);
                }
                else
                {
                    // Lean poses map -2..2 to frames 0..4 with 2 as the centre; upright braking
                    // uses frame 5.
                    switch (lean)
                    {
                    case -2:
                    case -1:
                    case 1:
                    case 2:
                        carSprite.drawAnimFrame(Game.graphics, 2 + lean, 0, x, bodyY, 0);
                        break;
                    case 0:
                    {
                        int frame;
                        if (gear == 0)
                            frame = 5;
                        else
                            frame = 2;
                        carSprite.drawAnimFrame(Game.graphics, frame, 0, x, bodyY, 0);
                        break;
                    }
                    default:
                        break;
                    }
                }
            }

            // boost flames
            if ((wheelHeight == 0) && (gear >= 2))
            {
                int flame;
                if (altFrame == 1)
                    flame = 5;
                else
                    flame = lean + 2;

                for (int n = 0; n < flameCount; n++)
                {
                    if (gear == 2)
                        effectSprite.drawAnimFrame(Game.graphics, flameFrame[flame], Game.frameCount & 1,
                                              x + flameOffsetX[flame], bodyY + flameOffsetY[flame], flameTransform[flame]);
                    else
                        effectSprite.drawAnimFrame(Game.graphics, flameFrame[flame] - 1, Game.frameCount & 1,
                                              x + flameOffsetX[flame], bodyY + flameOffsetY[flame], flameTransform[flame]);
                    flame += 6;
                }
            }
            else
            {
                // Without flames, any pending car effect is drawn offset 17 pixels against each
                // lean step.
                int fxX = x - lean * 17;
                if (carFxPtr >= 0)
                    drawFrame(effectSprite, carFxPtr, fxX, bodyY, carFxTimer, 0);
            }
            return;
        }
        case TYPE_RIVAL:
        {
            int x = drawX;
            int y = drawY;
            int scale = drawScale;

            if (crashed)
            {
                drawEffect(x, y);
                return;
            }

            // Segments ahead of the first view row, wrapped across cellCount; this indexes
            // rowHeading.
            int segOffset = segmentIndex - Game.rowSegment[0];

            if (segOffset < 0)
                segOffset = segmentIndex + Game.cellCount - Game.rowSegment[0];

            int angle = Game.rowHeading[segOffset] - Game.cameraSlope;
            int dx = lateralX - Game.player.lateralX;
            int pose;
            int mirror;

            // Far cars (scale below 1877) show the rear pose. On near-straight headings the side
            // pose shows only when the lateral offset is at least 10 per segment ahead; on bends
            // it always shows, mirrored by which side of the player the car is on.
            if (scale < 1877)
            {
                pose = 0;
                mirror = 0;
            }
            else if (Math.abs(angle) < 68)
            {
                if (Math.abs(dx) >= segOffset * 10)
                {
                    pose = 1;
                    mirror = dx < 0 ? 0 : 1;
                }
                else
                {
                    pose = 0;
                    mirror = 0;
                }
            }
            else
            {
                pose = 1;
                mirror = dx < 0 ? 0 : 1;
            }

            Game.drawCarSprite(pose, scale, x, y, mirror);

            if (!Game.raceOver && (raceRow >= 0))
            {
                // Labels are drawn only for rivals no more than 300 behind the player and with x
                // inside 1..127; drawing one ends the method.
                int co = this.distanceTo(Game.player);

                if (kind == TYPE_RIVAL)
                {
                    Game.graphics.setColor(0x00ff0000);
                }
                else
                {
                    Game.graphics.setColor(0xff);
                }

                if (co > -300)
                {
                    if (x < 128 && x > 0 && kind == TYPE_RIVAL)
                    {
                        // Lifts the label by a share of scale, clamped to 0..-20. Example: scale
                        // 1024 gives -10 and scale 4096 gives -20.
                        int lift = Math.min(Math.max((scale * -40) >> 12, -20), 0);
                        int label = 0;
                        Sprite font = Game.fonts[0];
                        int place = raceTable[raceRow][2];

                        // When this car's entry matches Game.position, the shown place moves
                        // one down.
                        if (Game.position == raceTable[raceRow][2])
                            ++place;

                        // The label text depends on the game mode, and mode 0 tells first place
                        // apart from the rest.
                        if (Game.gameMode == 0)
                        {
                            if (place == 0)
                                label = 11;
                            else
                                label = 12;
                        }
                        else if (Game.gameMode == 1)
                            label = 13;
                        else if (Game.gameMode == 4)
                            label = 14;
                        else if (Game.gameMode == 5)
                            label = 15;
                        Game.drawText(label, x - 3, y + (lift - (font.metrics[2] + font.metrics[1])), 3);
                        return;
                    }
                }
                else
                {
                    // off-screen marker for a car far behind
                    if (scale > 8192)
                        x = (x << 13) / scale;
                    Game.fillTriangle(x, 140, x + 6, 134, x - 6, 134);
                }
            }

            return;
        }
        case TYPE_ROAD:
            // Road traffic with a negative target speed uses pose 3, and other traffic pose 2.
            if (targetSpeed < 0)
                Game.drawCarSprite(3, drawScale, drawX, drawY, 0);
            else
                Game.drawCarSprite(2, drawScale, drawX, drawY, 0);
            return;
        case TYPE_SCENERY:
            return;
        case TYPE_PACER:
            // The pace car is always drawn at full scale, shifted by twice its lateral offset
            // times drawScale.
            Game.drawCarSprite(0, 4096, drawX + -(((lateralX << 1) * drawScale) >> 12), drawY, 0);
            return;
        default:
            return;
        }
    }

    // draws the frame reached after elapsed of duration; true once the last frame is shown
    private static boolean drawFrame(Sprite sprite, int index, int x, int y, int elapsed, int duration)
    {
        // Frame = elapsed * frameCount / duration, held at the last frame. Example: 8 frames,
        // elapsed 800 of 1600 gives frame 4; elapsed 1600 gives 8, held at 7, and returns true.
        boolean rv = false;
        int frameCount = sprite.getFrameCount(index);
        int frame = elapsed * frameCount / duration;

        if (frame > frameCount - 1)
        {
            frame = frameCount - 1;
            rv = true;
        }

        sprite.drawAnimFrame(Game.graphics, index, frame, x, y, 0);
        return rv;
    }

    static void tickPending(int dt)
    {
        // Nothing to do while no effect is pending.
        if (carFxPtr < 0)
            return;

        if ((carFxTimer += dt) > 0)
            clearPending();
    }

    static void clearPending()
    {
        carFxPtr = -1;
        carFxTimer = 0;
    }

    private void drawEffect(int dx, int dy)
    {
        // Crash animation over the 12000 timer: a whole pose for the first 1500 chosen by side,
        // then an effect animation until 6000 is left, then pose 2. Example: reactionTimer 8250
        // plays the effect halfway through.
        boolean wholeFrame = true;
        int frame;

        if (reactionTimer > 10500)
        {
            if (lateralX < 0)
                frame = 4;
            else
                frame = 0;
        }
        else if (reactionTimer > 6000)
        {
            frame = 1;
            if (lateralX < 0)
                frame = 0;
            wholeFrame = false;
        }
        else
            frame = 2;

        if (wholeFrame)
        {
            if (kind == TYPE_PLAYER)
            {
                carSprite.drawAnimFrame(Game.graphics, frame, 0, dx, dy, 0);
                return;
            }
            // Non-player cars always use crash pose 1, whatever frame was chosen.
            Game.drawCarSprite(1, 4096, dx, dy, 0);
            return;
        }

        drawFrame(effectSprite, frame, dx, dy, 10500 - reactionTimer, 4500);
    }

    final int getRank()
    {
        // The player reports its condition, road traffic and cars without a race row report 100,
        // and rivals report raceTable column 0.
        if (kind == TYPE_PLAYER)
            return playerCondition;
        if (kind == TYPE_ROAD)
            return 100;
        if (raceRow >= 0)
            return raceTable[raceRow][0];
        else
            return 100;
    }

    /**
     * Puts the opponent at the player's position 1152 ahead (about one segment and an eighth),
     * stopped in the centre, in every mode except 2.
     */
    static void resetToLeader()
    {
        RaceCar pacer = Game.opponent;
        int mode = Game.gameMode;

        if (mode == 2)
            return;

        // Only modes 0, 1, 4 and 5 place the opponent; any other mode leaves it as it is.
        if ((mode == 0) || (mode == 1) || (mode == 4) || (mode == 5))
        {
            pacer.placeAtPositionOnCircuit(Game.player.lap,
                                           Game.player.segmentIndex,
                                           Game.player.segmentProgress,
                                           1152);

            // The opponent takes the last actor row.
            pacer.raceRow = Game.actorCount - 1;
            pacer.positioned = true;
            pacer.lateralX = 0;
            pacer.meterVel = 0;
        }
    }

    private void changeLane(boolean back)
    {
        // Lane changes happen only in mode 0, and only while the target row stays inside
        // 0..actorCount-1.
        if (Game.gameMode != 0)
            return;

        int target = raceRow + (back ? -1 : 1);

        if ((target < 0) || (target >= Game.actorCount))
            return;

        int previous = raceRow;
        // Moving back a row places the car 9216 ahead of the player's previous position, and
        // moving forward places it 1000 behind; place column 2 moves by one in the same direction.
        placeAtPositionOnCircuit(Game.player.prevLap, Game.player.prevSegmentIndex,
                                 Game.player.prevSegmentProgress, back ? 9216 : -1000);

        raceTable[target][2] = raceTable[previous][2] + (back ? -1 : 1);
        raceRow = target;

        int laneCount = Game.laneCount;
        int laneWidth = Game.laneWidth;
        int laneStart = Game.firstLaneX;
        laneTotal = laneCount;
        // Lane centres start at firstLaneX and step by laneWidth. Example: -600 and 400 with four
        // lanes give -600, -200, 200 and 600.
        laneCenters[0] = laneStart;

        for (int i = 1; i < laneTotal; ++i)
            laneCenters[i] = laneCenters[i - 1] + laneWidth;

        myLane = findLane(myLane);
        playerLane = Game.player.findLane(playerLane);
        // Bits 2..3 count blocked lanes from the left and bits 4..5 from the right.
        int blockedLanesAtRoad = (Game.segmentLanes[segmentIndex] >> 2) & 3;
        laneBlocked = new boolean[4];

        // Lanes closed at this segment are flagged from the left and the right using the same
        // segmentLanes bits as the edge limits.
        for (int i = 0; i < blockedLanesAtRoad; ++i)
            laneBlocked[i] = true;

        blockedLanesAtRoad = (Game.segmentLanes[segmentIndex] >> 4) & 3;

        for (int i = Game.laneCount - 1; i >= (Game.laneCount - blockedLanesAtRoad); --i)
            laneBlocked[i] = true;

        // Since init is 0 and lanes are scanned upward, later lanes are never closer, so the first
        // unblocked lane is kept. Example: lanes 0 and 1 blocked gives lane 2.
        int init = 0;
        int currentlane = -1;

        for (int i = 0; i < laneTotal; ++i)
        {
            if (!laneBlocked[i])
            {
                if (currentlane == -1)
                    currentlane = i; //we are at the first unblocked lane.
                else
                {
                    int distance = Math.abs(init - i);
                    int bestDistance = Math.abs(init - currentlane);

                    if (distance < bestDistance)
                    {
                        currentlane = i;
                    }
                    else if (distance == bestDistance)
                    {
                        currentlane = i;
                    }
                }
            }
        }

        // The car enters at the chosen lane centre, at the player's speed, with its rank copied
        // from column 1.
        lateralX = laneCenters[currentlane];
        positioned = true;
        meterVel = Game.player.meterVel;
        raceTable[raceRow][0] = raceTable[raceRow][1];
    }

    /**
     * Returns the first lane that holds the car's whole width, or fallback. Example: width 200 at
     * lateralX -150 spans -250..-50, which fits lane -200's range -400..0.
     */
    private int findLane(int fallback)
    {
        int leftEdge = lateralX - (specs[4] / 2);
        int rightEdge = lateralX + (specs[4] / 2);

        for (int lane = 0; lane < laneTotal; ++lane)
        {
            int laneLeft = laneCenters[lane] - (Game.laneWidth / 2);
            int laneRight = laneCenters[lane] + (Game.laneWidth / 2);

            if ((leftEdge >= laneLeft) && (rightEdge <= laneRight))
                return lane;
        }

        return fallback;
    }

    final void updateSteering(int delta)
    {
        if (!positioned)
            return;

        // A crashed AI car keeps coasting with no steering, so stepMotion still moves and lands
        // it.
        if (crashed)
        {
            stepMotion(delta, 0, false);
            return;
        }

        if (Game.raceOver)
        {
            // After the race the car matches the player's speed, stops steering and holds lean -1.
            meterVel = targetSpeed = Game.player.meterVel;
            lateralSpeed = 0;
            stepMotion(delta, 0, false);
            lean = -1;
            return;
        }

        // The gap is measured to the player's previous position; positive means this car is ahead.
        int gap = trackGap(lap, segmentIndex, segmentProgress, Game.player.prevLap,
                           Game.player.prevSegmentIndex, Game.player.prevSegmentProgress);
        int speed;

        if (Game.gameMode == 1)
        {
            // The pace car speeds up to gear 3 when under 4608 ahead, drops to 4/5 of gear 1 when
            // over 9716 ahead, and otherwise runs at gear 1.
            if (gap < 4608)
                speed = Game.player.gearSpeeds[3];
            else if (gap > 9716)
                speed = (Game.player.gearSpeeds[1] << 2) / 5;
            else
                speed = Game.player.gearSpeeds[1];

            // The gap in milliseconds at the pace car's speed: a car covers speed / 40960 units a
            // millisecond (travel is (speed * tick >> 12) / 40, tick in quarter milliseconds).
            Game.paceGapTime = (gap << 12) / speed * 10;
        }
        else
        {
            if (stuck)
                speed = Game.stuckRivalSpeed;
            else
                speed = Game.player.gearSpeeds[1] * (28 - (raceRow >> 1)) >> 5;

            // A rival over 9716 ahead slows to a sixteenth and is moved back behind the player;
            // the other branch fires only when gap < -1500 and brings a lagging rival forward.
            if (gap > 9716)
            {
                speed >>= 4;
                changeLane(false);
            }
            else if ((gap <= 2048) && (gap <= -1000) && (gap < -1500))
            {
                changeLane(true);
            }
        }

        // Once the leading rival in modes 4 or 5 falls behind, it stays stuck until it is placed
        // again.
        if ((raceRow == 0) && (gap < 0) && ((Game.gameMode == 4) || (Game.gameMode == 5)))
            stuck = true;

        if (!reacting)
        {
            // Pulls the rival toward the centre at 12/16 per 4096 time units. Example: lateralX
            // 400 and delta 1024 give -75, so it ends at 325.
            lateralX += delta * (-lateralX * 12 >> 4) >> 12;
            targetSpeed = speed;
        }

        stepMotion(delta, 0, false);
    }

    final void placeAtPositionOnCircuit(int lap, int segmentIndex, int segmentProgress, int offset)
    {
        stuck = false;
        this.lateralX = 0;
        this.prevLateralX = lateralX;
        this.lap = lap;
        this.segmentIndex = segmentIndex;
        this.segmentProgress = segmentProgress;
        // The offset is applied before the previous fields are copied, so the next move scan
        // starts from the new position instead of walking the gap.
        advance(offset);
        prevLap = this.lap;
        prevSegmentProgress = this.segmentProgress;
        prevSegmentIndex = this.segmentIndex;
        wheelHeight = 0;
        verticalVel = 0;
        slope = 0;
        altFrame = 0;
        meterVel = 0;
        accel = 0;
        travel = 0;
        gear = 1;
        // Cars always restart in gear 1.
        targetSpeed = gearSpeeds[gear];
        reacting = false;
        reactionTimer = 0;
        crashed = false;
        lateralSpeed = 0;
        lean = 0;
        prevLean = lean;
        raceRow = -1;
        if (kind == TYPE_PLAYER)
        {
            bodyBob = 0;
            bobTimer = 1200;
            raceRow = 2;
        }
        obstacleRule = 0;
    }

    final void releaseTables()
    {
        // After this, any method that reads specs or gearSpeeds cannot run for this car.
        gearSpeeds = null;
        specs = null;
    }

    final void update(int dt)
    {
        // prevLean keeps last tick's pose for the skid triggers below.
        prevLean = lean;
        tickPending(dt);

        if (fxTimer > 0)
            fxTimer -= dt;

        // After the race the player brakes at 113777 per 4096 time units with no input. Above
        // 68266 it leans toward the centre, growing to a hard lean every 800 with a skid frame.
        if (Game.raceOver)
        {
            if (slideDir != 0)
                resetSlide();
            lateralSpeed = 0;
            boostTimer = 0;
            meterVel -= dt * 113777 >> 12;

            if (meterVel < 0)
                meterVel = 0;
            targetSpeed = meterVel;
            stepMotion(dt, 0, false);
            skidTimer += dt;

            if (!crashed)
            {
                gear = 1;

                if (meterVel > 68266)
                {
                    if (lean == 0)
                    {
                        if (skidTimer > 1200)
                        {
                            if (lateralX > 0)
                                lean = -1;
                            else
                                lean = 1;
                            skidTimer = 0;
                        }
                        skidFrame = -1;
                    }
                    else if (skidTimer > 800)
                    {
                        skidTimer = 0;
                        if (lean < 0)
                        {
                            if (lean > -2)
                                --lean;
                        }
                        else if ((lean > 0) && (lean < 2))
                            ++lean;
                        skidFrame = (lean < 0) ? 3 : 4;
                    }
                }
                else
                    skidFrame = -1;
            }
            Game.drawFlags |= 0x10000;
            return;
        }

        boolean grounded = wheelHeight == 0;
        int turnSpeed;

        // Airborne cars keep their lateral speed and even grow it by a sixteenth per 4096 time
        // units; grounded cars with no input get target 0, which means friction.
        if (grounded)
            turnSpeed = 0;
        else
            turnSpeed = lateralSpeed + (((lateralSpeed >> 4) * dt) >> 12);

        byte boostKeyA = Game.keys[6];
        byte boostKeyB = Game.keys[3];
        // A key value of 1 means pressed this frame, and above 0 means held.
        boolean boostTapped = (boostKeyA == 1) || (boostKeyB == 1);
        boolean boostHeld = (boostKeyA > 0) || (boostKeyB > 0);

        if (!crashed)
        {
            if (Game.keys[5] > 0)
            {
                // Steering input sets the target lateral speed to full lock, or a quarter of it
                // during a slide; the slide keys act only when no steering key is held.
                turnSpeed = -steerRange;
                if (slideDir != 0)
                    turnSpeed >>= 2;
            }
            else if (Game.keys[7] > 0)
            {
                turnSpeed = steerRange;
                if (slideDir != 0)
                    turnSpeed >>= 2;
            }
            else if (Game.keys[2] > 0)
                applySlideForce(1);
            else if (Game.keys[4] > 0)
                applySlideForce(2);

            // Braking cancels any boost and drops to gear 0.
            if (Game.keys[9] > 0)
            {
                if (gear != 0)
                {
                    if (gear > 1)
                        boostTimer = 0;
                    gear = 0;
                    Game.cameraBlend = 6000;
                }
            }
            else if (boostHeld && (Game.nitro >= 1024) && (slideDir == 0))
            {
                if (boostTapped && (51 != Game.currentState))
                {
                    if (gear < 2)
                        beginBoost(2);
                    else if (gear == 2)
                        beginBoost(3);
                }
                else if (boostHeld && (gear == 2) && (boostTimer < 12000))
                    beginBoost(3);
            }
            else if (boostTimer <= 0)
                gear = 1;
        }

        if (boostTimer > 0)
        {
            boostTimer -= dt;
            if (boostTimer <= 0)
            {
                // At the end of a charge, holding boost with enough nitro buys another 20000 for
                // 1024; otherwise the car falls back to gear 1.
                if (boostHeld && (Game.nitro >= 1024))
                {
                    boostTimer = 20000;
                    Game.nitro -= 1024;
                    Game.drawFlags |= 0x80000;
                }
                else
                {
                    gear = 1;
                    Game.cameraBlend = 6000;
                }
            }
        }

        // In the air the target equals the current speed, so the blend neither gains nor loses;
        // band 0 brakes; otherwise the gear speed applies.
        if (!grounded)
            targetSpeed = meterVel;
        else if (speedBand == 0)
            targetSpeed = 0;
        else
            targetSpeed = gearSpeeds[gear];

        // Edge contact slows the car: boosting cuts the target to 3/4, and gear 1 uses 136533 when
        // touching the edge or 56888 when past it.
        if ((obstacleRule != 0) && (gear != 0) && grounded)
        {
            if (gear >= 2)
                targetSpeed = targetSpeed * 3 >> 2;
            else if (obstacleRule == 1)
                targetSpeed = 136533;
            else
                targetSpeed = 56888;
        }

        // Curve drift applies only to a grounded car that has not crashed.
        stepMotion(dt, turnSpeed, (grounded && !crashed));

        if (prevLap != lap)
            Game.drawFlags |= 8;
        boolean onGround = wheelHeight == 0;

        // A slide shows lean 1 on its first and last tick and lean 2 in between; the tick flagged
        // slideEnding ends it through resetSlide.
        if ((gear == 0) && (slideDir == 0))
            lean = 0;
        else if (slideDir != 0)
        {
            if (slideDir == 1)
            {
                if (!slideJustStarted && !slideEnding)
                    lean = -2;
                else
                    lean = -1;
            }
            else if (!slideJustStarted && !slideEnding)
                lean = 2;
            else
                lean = 1;

            if (slideJustStarted)
                slideJustStarted = false;
            if (slideEnding)
                resetSlide();
        }
        else
        {
            int lateral = lateralSpeed;
            // Thresholds are 230/1024 and 900/1024 of steerRange. Example: steerRange 1024 gives
            // 230 and 900; lateralSpeed -500 gives lean -1, beyond 900 tries to start a slide, and
            // inside 230 the lean steps one toward 0 per tick.
            int leanSoft = (steerRange * 230) >> 10;
            int leanHard = (steerRange * 900) >> 10;
            int holdSoft = (steerRange * 230) >> 10;
            int holdHard = (steerRange * 900) >> 10;

            if (lateral > -leanHard && (lateral > -holdHard || prevLean != -2))
            {
                if (lateral < leanHard && (lateral < holdHard || prevLean != 2))
                {
                    if (lateral > -leanSoft && (lateral > -holdSoft || prevLean != -1))
                    {
                        if (lateral < leanSoft && (lateral < holdSoft || prevLean != 1))
                        {
                            if (lean > 0)
                                --lean;
                            else if (lean < 0)
                                ++lean;
                        }
                        else
                            lean = 1;
                    }
                    else
                        lean = -1;
                }
                else
                    applySlideForce(2);
            }
            else
                applySlideForce(1);
        }

        if (landed)
        {
            if (!crashed)
            {
                // The landing shake grows with jump height up to 300. Example: peak 150 gives
                // strength 2048, a duration of 1600 and an intensity of 3.
                int strength = (peakHeight << 12) / 300;
                if (strength > 4096)
                    strength = 4096;
                Game.startShake(800 + ((strength * 1600) >> 12), 0, 1, (strength * 6) >> 12);
            }
        }

        // Marks a redraw when meterVel * 2 >> 12 changed across the blend.
        if (((meterVel << 1) >> 12) != (((meterVel - accel) << 1) >> 12))
            Game.drawFlags |= 0x10000;

        // Hitting the outer limit clamps the car and ends any slide.
        if (lateralX >= Game.halfRoad + Game.shoulder)
        {
            lateralX = Game.halfRoad + Game.shoulder;
            if (slideDir != 0)
                slideEnding = true;
        }
        else if (lateralX <= -(Game.halfRoad + Game.shoulder))
        {
            lateralX = -(Game.halfRoad + Game.shoulder);
            if (slideDir != 0)
                slideEnding = true;
        }

        // The band climbs while speed exceeds its upper limit and falls while below the lower one;
        // the downward loop never takes it under 1.
        while (speedBand < (speedBandLimits.length - 1) && meterVel > speedBandLimits[speedBand])
            ++speedBand;
        while (speedBand > 1 && meterVel < speedBandLimits[speedBand - 1])
            --speedBand;

        // The bob runs only while the car is moving.
        if (meterVel > 0)
            tickBodyBob(dt);

        if (!roadFlags)
        {
            if (onGround)
            {
                // Reaching a hard lean on the ground or on landing starts a skid frame, leaving a
                // hard lean clears it, and going airborne always clears it.
                if ((prevLean != lean) || landed)
                {
                    if (Math.abs(lean) == 2)
                    {
                        skidFrame = (lean < 0) ? 3 : 4;
                        skidTimer = 0;
                    }
                    else if (Math.abs(prevLean) == 2)
                        skidFrame = -1;
                }
            }
            else if (skidFrame >= 0)
                skidFrame = -1;
        }

        if (skidFrame >= 0)
            skidTimer += dt;

        if ((slideDir != 0) && (Game.gameMode == 2))
            Game.raceStats[19] = Game.getElapsedTime();

        // Sliding refills nitro in proportion to tick, capped at nitroMax.
        if (slideDir != 0)
        {
            // Example: nitroMax 4096 and tick 100 add 40.
            Game.nitro += Math.abs(Game.nitroMax * (Game.tick << 12) / 10000 >> 12);
            if (Game.nitro > Game.nitroMax)
                Game.nitro = Game.nitroMax;
        }
    }

    /**
     * Phase 2 has a longer camera lead and a lighter shake than phase 3; both start a 20000 charge
     * and cost 1024 nitro.
     */
    private void beginBoost(int phase)
    {
        gear = phase;
        Game.cameraBlend = 0;
        if (gear == 2)
        {
            Game.cameraLead = 250;
            Game.startShake(6000, 0, 1, 2);
        }
        else
        {
            Game.cameraLead = 150;
            Game.startShake(6000, 0, 1, 3);
        }
        boostTimer = 20000;
        Game.nitro -= 1024;
        Game.drawFlags |= 0x80000;
    }

    /**
     * Drives the body bob: a random offset is picked whenever the timer
     * expires. Harder leans bob more often, every 1200, 800 or 400.
     */
    /**
     * Revs the engine on the start line while the accelerate keys are held in the countdown:
     * Game.launchRevs climbs from 1024 by an eighth of delta, about 500 a second, and a value
     * from 1280 to 1536 at the start earns the launch bonus.
     */
    final void accelerate(int delta)
    {
        Game.launchRevs += delta >> 3;
    }

    /**
     * The interval is added to the timer rather than reset, so any overshoot below zero carries
     * into the next wait.
     */
    final void tickBodyBob(int delta)
    {
        bobTimer -= delta;

        if (bobTimer <= 0)
        {
            bodyBob = AudioResources.randomRange(-1, 2);

            if (lean == 0)
                bobTimer += 1200;
            else if (Math.abs(lean) == 1)
                bobTimer += 800;
            else
                bobTimer += 400;
        }
    }

    /**
     * Positive when this car is ahead of other.
     */
    final int distanceTo(RaceCar other)
    {
        return trackGap(lap, segmentIndex, segmentProgress, other.lap, other.segmentIndex, other.segmentProgress);
    }

    /**
     * Gap in track units, with 1024 per segment. Example: cellCount 200, laps differing by 1,
     * segments 5 and 198, progress 100 and 900 give (200 - 193) * 1024 - 800 = 6368.
     */
    private static int trackGap(int lap1, int segment1, int progress1, int lap2, int segment2, int progress2)
    {
        return ((((lap1 - lap2) * Game.cellCount)
                 + (segment1 - segment2)) << 10) + progress1 - progress2;
    }

    /**
     * Advances the car by a signed distance along the track, carrying whole 1024-unit segments
     * into segmentIndex and wrapping segmentIndex across cellCount into lap changes in either
     * direction.
     */
    private void advance(int distance)
    {
        segmentProgress += distance;
        while (segmentProgress >= 1024)
        {
            // Only forward motion adds the curve and slope of each segment left behind to the
            // player's totals.
            if (kind == TYPE_PLAYER)
            {
                Game.curveTotal += Game.segCurve[segmentIndex];
                Game.hillTotal += Game.segmentSlope[segmentIndex];
            }
            segmentProgress -= 1024;
            segmentIndex++;

            if (segmentIndex == Game.cellCount)
            {
                lap++;
                segmentIndex = 0;
            }
        }
        // Negative distances walk backwards, so segmentProgress always ends in 0..1023 and lap can
        // drop below its start.
        while (segmentProgress < 0)
        {
            segmentProgress += 1024;
            segmentIndex--;
            if (segmentIndex < 0)
            {
                segmentIndex = Game.cellCount - 1;
                lap--;
            }
        }
    }

    /**
     * Per-tick motion step: saves the previous position, eases speed toward targetSpeed, steers
     * lateralSpeed, applies curve drift and lateral motion, moves along the track, then handles
     * airtime and road-edge contact. The previous-position fields must be saved first because
     * collision and object scans compare old and new positions.
     */
    private void stepMotion(int dt, int steerTarget, boolean followCurve)
    {
        prevLateralX = lateralX;
        prevSegmentProgress = segmentProgress;
        prevSegmentIndex = segmentIndex;
        prevLap = this.lap;

        // While a reaction is active (reacting) speed and steering are left alone so the
        // knock-back values set by the collision survive this tick.
        if (!reacting)
        {
            // A slide ends below 102400, the speed needed to start one, or below 153600 while
            // braking.
            int slideMinSpeed = 102400;

            if (targetSpeed == 0)
            {
                // With no target speed the car brakes at brakeRate per 4096 time units;
                // sliding cuts the braking to a quarter.
                accel = -(brakeRate * dt >> 12);

                if (slideDir != 0)
                    accel >>= 2;
                meterVel += accel;
                if (meterVel < 0)
                    meterVel = 0;
                slideMinSpeed += slideMinSpeed >> 1;
            }
            else
            {
                int rate = speedBlendRate;
                accel = meterVel;
                // Closes a clamped share of the gap to targetSpeed, then adds a constant push not
                // counted in accel. Example: rate 2048, dt 400 and a gap of 40960 add 2000, then
                // 195 more.
                meterVel += Math.min(Math.max(dt * rate >> 12, 0), 4096) * (targetSpeed - meterVel) >> 12;
                accel = meterVel - accel;
                meterVel += ((dt * 2000) >> 12);
            }

            if (slideDir != 0 && meterVel < slideMinSpeed)
                slideEnding = true;

            // A stopped car loses its lean and lateral speed, and the player also loses curve
            // drift.
            if (meterVel == 0)
            {
                lean = 0;
                lateralSpeed = 0;
                if (kind == TYPE_PLAYER)
                    curveDrift = 0;
            }
            else
            {
                if (slideDir != 0)
                {
                    int i = segmentIndex - 1;

                    if (i < 0)
                        i += Game.cellCount;
                    int curve = Game.segCurve[segmentIndex];
                    int prevCurve = Game.segCurve[i];

                    // the slide ends on a straight or where the bend changes direction
                    if ((curve == 0) || (((curve ^ prevCurve) & 0x80000000) != 0))
                        slideEnding = true;
                }

                if (steerTarget == 0)
                {
                    // With no steering input lateralSpeed decays toward zero by friction and snaps
                    // to zero instead of crossing it.
                    int friction = dt * steerRange / specs[1];

                    if (Math.abs(friction) >= Math.abs(lateralSpeed))
                        lateralSpeed = 0;
                    else if (lateralSpeed < 0)
                        lateralSpeed += friction;
                    else if (lateralSpeed > 0)
                        lateralSpeed -= friction;
                }
                else
                {
                    // Integer division can round a small correction to zero, so a minimum step of
                    // two, one once halved, keeps lateralSpeed moving until it reaches the target.
                    // Airborne cars turn twice as fast, and only half the step is applied.
                    int turnDist = dt * (steerTarget - lateralSpeed) / specs[0];
                    if (lateralSpeed != steerTarget && turnDist == 0)
                    {
                        if (steerTarget >= 0)
                            turnDist = 2;
                        else
                            turnDist = -2;
                    }
                    if (wheelHeight != 0)
                        turnDist <<= 1;
                    lateralSpeed += (turnDist >> 1);
                }
            }
        }

        // A slide against the curve's direction, such as slide 1 on a positive curve, gets no
        // drift from the curve.
        boolean withCurve = true;

        if (slideDir == 1 && Game.segCurve[segmentIndex] > 0 ||
            slideDir == 2 && Game.segCurve[segmentIndex] < 0)
            withCurve = false;

        if (followCurve && withCurve)
        {
            // During a slide, lateral speed is replaced by full lock scaled by dt / specs[0].
            if ((slideDir != 0) && !slideEnding)
            {
                lateralSpeed = slideDir == 1 ? -steerRange : steerRange;
                lateralSpeed = lateralSpeed * dt / specs[0];
            }
            // Drift is the curve times a speed-based grip. Example: curve 91 at meterVel 91022
            // gives a drift of 1100; only a quarter of it applies without steering input.
            int curve = (Game.segCurve[segmentIndex] << 12) / 91;
            int grip = (meterVel << 12) / 91022 * 1100 >> 12;
            int drift = (grip * curve) >> 12;
            if (steerTarget == 0)
                lateralX += ((drift * dt) >> 12) >> 2;
            else
                lateralX += ((drift * dt) >> 12);
            curveDrift = drift;
        }

        // Lateral motion in the air uses half of lateralSpeed.
        if (wheelHeight == 0)
            lateralX += (lateralSpeed * dt) >> 12;
        else
            lateralX += ((lateralSpeed >> 1) * dt) >> 12;

        // Example: meterVel 163840 and dt 400 travel 400 units.
        travel = ((meterVel * dt) >> 12) / 40;

        if (isOnJump())
            rampSlope = Game.rampSlope[segmentIndex];
        else
            rampSlope = 0;
        // The slope before advancing is kept so that a drop of more than 22 at a crest launches
        // the car.
        int hillOld = Game.segmentSlope[segmentIndex] + rampSlope;
        advance(travel);
        slope = Game.segmentSlope[segmentIndex] + rampSlope;
        landed = false;

        // leaving a crest fast enough launches the car
        if (wheelHeight == 0 && hillOld - slope > 22)
        {
            verticalVel = AudioResources.cosine(512 - hillOld) * travel / dt;
            wheelHeight = ((verticalVel >> 12) * dt) >> 12;
            wheelHeight -= AudioResources.cosine(512 - slope) * segmentProgress >> 12;
            peakHeight = wheelHeight;
        }

        if (rampSlope > 0)
        {
            // On a rising ramp the climb follows the ramp slope and the distance travelled.
            verticalVel = AudioResources.toFixed(AudioResources.cosine(512 - rampSlope) * travel) / dt;
            wheelHeight += AudioResources.fixedToInt(AudioResources.fixedToInt(verticalVel) * dt);
            peakHeight = wheelHeight;
        }
        else if (wheelHeight > 0 && rampSlope <= 0)
        {
            wheelHeight += (((verticalVel >> 12) * dt) >> 12);
            wheelHeight -= AudioResources.cosine(512 - slope) * travel >> 12;
            if (wheelHeight > peakHeight)
                peakHeight = wheelHeight;
            // Gravity takes 1500 per time unit. A landing faster than -4915200 bounces: crashed
            // cars at a quarter while still moving, others at a third only on flat road.
            verticalVel -= (dt * 1500);
            if (wheelHeight <= 0)
            {
                landed = true;
                if (crashed && (meterVel > 0) && (verticalVel < -4915200))
                {
                    verticalVel = -verticalVel / 4;
                    wheelHeight = 1;
                }
                else if ((verticalVel < -4915200) && (slope == 0))
                {
                    verticalVel = -(verticalVel / 3);
                    wheelHeight = 1;
                }
                else
                {
                    verticalVel = 0;
                    wheelHeight = 0;
                }
            }
        }

        // touching (1) or past (2) a road edge; obstacleX tells which side
        obstacleRule = 0;
        // Example: halfWidth 100 and left limit -800; lateralX -750 is touching (rule 1) and -950
        // is past (rule 2). A right-side contact overrides obstacleX.
        int halfWidth = specs[4] >> 1;
        int leftEdge = getLeftLimit();
        if (lateralX - halfWidth < leftEdge)
        {
            obstacleX = 1;
            if (lateralX + halfWidth < leftEdge)
                obstacleRule = 2;
            else
                obstacleRule = 1;
        }
        int rightEdge = getRightLimit();
        if (lateralX + halfWidth > rightEdge)
        {
            obstacleX = 2;
            if (lateralX - halfWidth > rightEdge)
            {
                obstacleRule = 2;
                return;
            }
            obstacleRule = 1;
        }
    }

    /**
     * Left drivable limit: the left edge of the road moved inward by the blocked lane count in
     * bits 2..3 of segmentLanes.
     */
    private int getLeftLimit()
    {
        int divisor = (Game.segmentLanes[segmentIndex] >> 2) & 3;
        // Example: halfRoad 800, laneWidth 400 and one blocked lane give -400.
        return -Game.halfRoad + divisor * Game.laneWidth;
    }

    /**
     * Right drivable limit: the right edge of the road moved inward by the blocked lane count in
     * bits 4..5 of segmentLanes.
     */
    private int getRightLimit()
    {
        int divisor = (Game.segmentLanes[segmentIndex] >> 4) & 3;
        return Game.halfRoad - divisor * Game.laneWidth;
    }

    final void updateReaction(int dt)
    {
        if (crashed)
        {
            if (reactionTimer > dt)
                reactionTimer -= dt;
            else
                reactionTimer = 0;

            if (kind == TYPE_PLAYER)
            {
                // A crashed player's speed and lateral speed decay by dt * 1.5 / 4096 per tick;
                // once slow, grounded and out of time, a respawn starts through state 53.
                meterVel += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - meterVel) >> 12;
                lateralSpeed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - lateralSpeed) >> 12;
                if (meterVel < 11377 && Math.abs(lateralSpeed) < 50 && wheelHeight == 0 && reactionTimer == 0)
                {
                    Game.respawnTimer = 3000;
                    Game.setStateVia(53, 48);
                    return;
                }
            }
            else
            {
                // A crashed AI car trails the player's speed by 11377, and once over 1024 behind
                // it recovers; a rival stays unpositioned unless changeLane places it again.
                meterVel = Game.player.meterVel - 11377;
                if (meterVel < 0)
                    meterVel = 0;
                if (distanceTo(Game.player) < -1024)
                {
                    reacting = false;
                    crashed = false;
                    if (kind == TYPE_RIVAL)
                    {
                        positioned = false;
                        changeLane(true);
                        return;
                    }
                }
            }
        }
        else if (reactionTimer > 0)
        {
            // A push or stagger ends when its timer runs out, returning control; AI cars also
            // straighten their lean.
            reactionTimer -= dt;
            if (reactionTimer <= 0)
            {
                reacting = false;
                if (kind != TYPE_PLAYER)
                    lean = 0;
            }
        }
    }
}
