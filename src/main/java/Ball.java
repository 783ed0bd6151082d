/**
 * Simulates table balls in fixed point and drives their sprites. Each Ball is one of several kinds
 * chosen in the constructor, which pushes balls, pockets, cushions, jaws and out-of-bounds markers
 * onto static singly linked lists through next; walls and jaws are also read from fixed arrays. A
 * simulation step runs findEarliestCollision, which calls computeStep to turn direction and speed
 * into a per-step velocity and finds the earliest ball, pocket, wall or jaw contact. Every ball is
 * then advanced to that time by integrate, and the pair is resolved by a bounce, a ball exchange
 * or setTarget. resolveCollisions repeats this with a sorted seven-slot queue until the tick
 * budget is spent, while stepWithCollisions resolves one contact per call; update maps ball state
 * onto GameActor frames and positions.
 */
final class Ball
implements GameConstants {

    /**
     * Taken from the actor's typeId in the constructor; the queued collision search uses it as a
     * bit position in activeMask, and update treats index 0, 66 and values above 8 specially.
     */
    int  index;
    Ball nextNode;
    GameActor actor;
    /**
     * Set by steer once a potted ball's frame-1 animation ends; a potted ball that is not yet
     * triggered still sets its movingMask bit.
     */
    boolean triggered;
    int     strength    = 3;
    int     count;
    /**
     * Selects the constructor branch and the collision response: 1 joins balls, 2 pockets, 8
     * cushions, 16 jawList and 128 outOfBounds, while 512 only gets segment arrays;
     * resolveCollisions bounces 32 and 64 the same way as 8.
     */
    int     kind;
    /**
     * Link in whichever static list the constructor pushed this object onto; each push goes to the
     * head, so every list runs newest first.
     */
    Ball    next;
    /**
     * Parallel copy made in the constructor for kind 1; saveSnapshots refreshes it through
     * copyFrom.
     */
    Ball    snapshot;
    /**
     * Positions carry 14 fractional bits, as the >> 14 to actor pixels shows. posY is stored
     * negated: the actor gets -(posY >> 14), and the bounds tests use -posY.
     */
    int     posX;
    int     posY;
    /**
     * Direction of travel; after each speed change it is divided by speed again, and
     * applyBallCollision and the bounce methods first multiply it by speed so they work on a full
     * velocity.
     */
    int[]   direction;
    int     speed;
    boolean potted;
    /**
     * Displacement for the current step, written by computeStep for one tick span and consumed by
     * integrate; it must be recomputed when the span changes, which needsUpdate signals.
     */
    int[]   velocity;
    /**
     * Extra force that integrate folds into direction and decays toward zero; setTarget clears it.
     */
    int[]   impulse;
    /**
     * Used by the next bounceOffCushion to bend the reflected path sideways, then reset to 0
     * there.
     */
    int     spin;
    /**
     * Countdown in ticks: computeStep cuts movement to a third while it runs and checks pockets
     * and bounds when it ends; update picks frames from delay against threshold.
     */
    int     delay;
    int     threshold;
    /**
     * Pocket a potted ball heads for; steer halves the gap to it each update.
     */
    Ball    target;
    /**
     * Wall endpoints for segmentTime; segmentStart is also the point update slides ballToSpot to.
     */
    int[]   segmentStart;
    int[]   segmentEnd;
    /**
     * Set after every advance so the next findEarliestCollision recomputes velocity for its own
     * time span before testing.
     */
    boolean needsUpdate;
    /**
     * Wall normal used by segmentTime and bounceOffCushion; segmentTime offsets along it by 90112,
     * so it is treated as unit length.
     */
    int[]   normal;
    /**
     * Bits by list position, from bit 1 up, for balls found moving, delayed or potted but
     * untriggered; findEarliestCollision only ORs into it and never clears it.
     */
    static int     movingMask;
    static Ball    balls;
    static Ball    ballCopies;
    static Ball    cushions;
    static Ball    jawList;
    static Ball    pockets;
    /**
     * Built during static initialization: the kind-128 branch links it with next still null, and
     * each later kind-128 Ball is pushed in front of it.
     */
    static Ball    outOfBounds        = new Ball(128, null);
    /**
     * Kind 256 matches no constructor case, so this marker joins no list; computeStep only passes
     * it to onCollision.
     */
    static Ball    inBoundsMarker     = new Ball(256, null);
    /**
     * Pair left by the latest hit recorded in findEarliestCollision; stepWithCollisions and
     * resolveCollisions resolve it.
     */
    static Ball    collidingA;
    static Ball    collidingB;
    /**
     * Walls 0 to 17 share candidateMask bits 0 to 5 in threes and walls 18 to 23 get bits 6 to 11;
     * findEarliestCollision reads every slot whose bit is set, so those slots need Balls with
     * segment arrays.
     */
    static Ball[]  walls              = new Ball[24];
    /**
     * computeCandidateMask reads posX of slots 0 and 1 and posY of slots 2 to 5, so those must be
     * set before any obstacle test; the jaw loop reads all twelve.
     */
    static Ball[]  jaws            = new Ball[12];
    /**
     * Written by computeCandidateMask for one ball at a time and read right after by the wall and
     * jaw loops.
     */
    static int     candidateMask;
    /**
     * Collision queue of seven slots sorted by time ascending, with the matching pairs in
     * collisionPairs; recordCollision keeps the order and collisionCount the fill.
     */
    static int[]   collisionTimes     = new int[7];
    static Ball[][] collisionPairs     = new Ball[7][2];
    /**
     * -1 means every ball is scanned; otherwise the queued search re-examines only balls whose
     * index bit is set.
     */
    static int     activeMask;
    static int     collisionCount;
    /**
     * -1 means no countdown; recordCollision starts it at 7 once the queue is full, and
     * resolveCollisions rebuilds everything when it reaches 0.
     */
    static int     stepsLeft;


    public final void update()
    {
        // Kind 1 picks a frame from its state in priority order, delay, then potted, then stopped,
        // then moving, and then copies the pixel position to the actor.
        if (kind == 1)
        {
            if (delay > 0)
            {
                actor.setLayerPriority(2, -1);
                // With threshold 100, a delay of 250 shows frame 3, 150 shows frame 4 and 50 shows
                // frame 3 again.
                if (delay > threshold << 1)
                {
                    actor.setFrame(3);
                }
                else
                {
                    if (delay > threshold)
                    {
                        actor.setFrame(4);
                    }
                    else
                    {
                        actor.setFrame(3);
                    }
                }
            }
            else if (potted)
            {
                // Once triggered, steer is no longer called, so a finished potted ball stays where
                // it stopped.
                if (!this.triggered)
                {
                    steer();
                }
            }
            else if (speed == 0 && impulse[0] == 0 && impulse[1] == 0)
            {
                // A stopped ball gets a new frame only when leaving moving frame 0, or for index 0
                // whenever it is off frame 2; indexes above 8 pick frames 2 to 5 at random from
                // the low two bits.
                if (actor.frameIndex == 0 || this.index == 0 && actor.frameIndex != 2)
                {
                    actor.setFrame(this.index > 8 ? (GameCanvas.random.nextInt() & 3) + 2 : 2);
                }
            }
            else
            {
                // Any speed or leftover impulse counts as moving and shows frame 0.
                if (actor.frameIndex != 0)
                {
                    actor.setFrame(0);
                }
            }
            actor.setPosition(posX >> 14, -(posY >> 14));
        }
        else if (this.index == 66)
        {
            // Index 66 follows GameCanvas.ballToSpot in two phases keyed on its own frame.
            switch (actor.frameIndex)
            {
                case 0:
                    // The sprite closes a third of the pixel gap per update, truncated toward
                    // zero: a gap of 10 gives steps 3, 2, 1, 1, 1 and then 0 at a gap of 2, so it
                    // stops within 2 pixels and then snaps onto the ball.
                    int stepX = (GameCanvas.ballToSpot.posX >> 14) - actor.posX;
                    stepX /= 3;
                    int stepY = -(GameCanvas.ballToSpot.posY >> 14) - actor.posY;
                    stepY /= 3;
                    actor.setPosition(actor.posX + stepX, actor.posY + stepY);
                    if (stepX == 0 && stepY == 0)
                    {
                        // Once the marker sits on the ball, the ball's actor is made
                        // non-persistent and the marker moves to frame 1.
                        GameCanvas.ballToSpot.actor.persistent = false;
                        actor.setPosition(GameCanvas.ballToSpot.posX >> 14, -(GameCanvas.ballToSpot.posY >> 14));
                        actor.setFrame(1);
                    }
                    break;

                case 1:
                    GameCanvas.ballToSpot.actor.persistent = false;
                    if (!GameCanvas.isFinished)
                    {
                        // Phase 1 moves the ball itself toward segmentStart by a third of the
                        // pixel gap; because posY is stored negated, the screen step is turned
                        // back with -stepY << 14.
                        stepX = (GameCanvas.ballToSpot.segmentStart[0] >> 14) - actor.posX;
                        stepX /= 3;
                        stepY = -(GameCanvas.ballToSpot.segmentStart[1] >> 14) - actor.posY;
                        stepY /= 3;
                        GameCanvas.ballToSpot.setPosition(GameCanvas.ballToSpot.posX + (stepX << 14), GameCanvas.ballToSpot.posY + (-stepY << 14));
                        if (GameCanvas.ballToSpot != null && actor != null)
                        {
                            actor.setPosition(GameCanvas.ballToSpot.posX >> 14, -(GameCanvas.ballToSpot.posY >> 14));
                        }
                        // A zero step means the ball is within 2 pixels on each axis; it is
                        // snapped exactly to segmentStart and isFinished stops further moves.
                        if (stepX == 0 && stepY == 0)
                        {
                            GameCanvas.ballToSpot.setPosition(GameCanvas.ballToSpot.segmentStart[0], GameCanvas.ballToSpot.segmentStart[1]);
                            GameCanvas.isFinished = true;
                        }
                    }
                    else
                    {
                        // After isFinished the marker only tracks the ball.
                        actor.setPosition(GameCanvas.ballToSpot.posX >> 14, -(GameCanvas.ballToSpot.posY >> 14));
                    }
                    break;
            }
        }
        else if (this.kind == 512)
        {
            // Kind 512 is a sprite kept behind cueBall; its frame decides how cueDistance changes
            // before it is repositioned.
            switch (actor.frameIndex)
            {
                case 3:
                    actor.persistent = false;
                    // Frames 3, 8 and 9 change cueDistance by fixed amounts; frame 8 shares the
                    // 90112 floor with frame 4.
                    GameCanvas.cueDistance += 32768;
                    break;

                case 4:
                    // Frame 4, unlike the others, leaves persistent unchanged and subtracts on
                    // every update, by the larger amount once bossSpawned is set.
                    GameCanvas.cueDistance -= GameCanvas.bossSpawned ? 1638400 : 245760;
                    // These branches keep cueDistance at 90112 or above.
                    if (GameCanvas.cueDistance < 90112)
                    {
                        GameCanvas.cueDistance = 90112;
                    }
                    break;

                case 5:
                    actor.persistent = false;
                    // 78 * cuePower - cuePower is 77 * cuePower, so cuePower 10 gives 131072 + 770
                    // = 131842.
                    GameCanvas.cueDistance = 131072 + 78 * GameCanvas.cuePower - GameCanvas.cuePower;
                    break;

                case 8:
                    actor.persistent = false;
                    GameCanvas.cueDistance -= 81920;
                    if (GameCanvas.cueDistance < 90112)
                    {
                        GameCanvas.cueDistance = 90112;
                    }
                    break;

                case 9:
                    actor.persistent = false;
                    GameCanvas.cueDistance += 81920;
                    break;

                case 10:
                    actor.persistent = false;
                    // Frame 10 counts frameDelay down by the elapsed tick; when it runs out or
                    // alphaMask reaches 0, alphaMask is zeroed and frameIndex is set directly to
                    // 11 without setFrame.
                    GameCanvas.frameDelay -= GameCanvas.elapsedTick;
                    if (GameCanvas.frameDelay <= 0 || GameActor.alphaMask <= 0)
                    {
                        GameActor.alphaMask = 0;
                        actor.frameIndex = 11;
                    }
                    break;
            }
            // Frames 10 and 11 leave the sprite where it is.
            if (actor.frameIndex != 10 && actor.frameIndex != 11)
            {
                // Places the sprite cueDistance away from cueBall, opposite aimVector.
                int[] cueOffset = GameCanvas.copyVector(GameCanvas.aimVector);
                GameCanvas.normalizeVector(cueOffset);
                GameCanvas.scaleVector(cueOffset, -GameCanvas.cueDistance);
                actor.setPosition(GameCanvas.cueBall.posX + cueOffset[0] >> 14, -(GameCanvas.cueBall.posY + cueOffset[1] >> 14));
            }
        }
    }


    /**
     * A potted ball moves half the remaining distance each update until it is within 24576 of its
     * target, compared squared to avoid a root. On arrival it plays the sound and switches to
     * frame 1. Unless tableIndex is 1, it also shows hintSprite at frame hintFrames[tableIndex] +
     * corner.
     */
    final void steer()
    {
        // Frame 1 is the arrival animation: once it shows its last frame and the hint label has
        // finished (or tableIndex is 1), the ball is triggered and both sprites leave their lists;
        // the return keeps a ball in frame 1 from moving.
        if (this.actor.frameIndex == 1)
        {
            if (!this.triggered && this.actor.isLastFrame() && (GameCanvas.labels[GameCanvas.hintSprite.sheetIndex].finished || GameCanvas.tableIndex == 1))
            {
                this.triggered = true;
                this.actor.removeFromList();
                if (GameCanvas.hintSprite.isListed())
                {
                    GameCanvas.hintSprite.removeFromList();
                }
            }
            return;
        }

        // A null target goes straight to the arrival branch.
        if (this.target != null && !isNearTarget())
        {
            int dx = this.target.posX - this.posX;
            int dy = this.target.posY - this.posY;
            // >> 1 halves the gap rounding toward negative infinity, so a gap of -3 moves by -2.
            this.posX += dx >> 1;
            this.posY += dy >> 1;
        }
        else
        {
            GameCanvas.playSoundLoops(1, 1);
            this.actor.setFrame(1);
            int corner = 0;
            // Only tables 2 and 3 pick a corner from the actor's pixel position, and the first
            // matching test wins: (190, 10) gives 1, (190, 300) gives 5, (20, 300) gives 4, (20,
            // 150) gives 2, (190, 150) gives 3, and a position matching none keeps 0.
            if (GameCanvas.tableIndex == 2 || GameCanvas.tableIndex == 3)
            {
                if (this.actor.posX >= 183 && this.actor.posY <= 19)
                {
                    corner = 1;
                }
                else if (this.actor.posX >= 182 && this.actor.posY >= 299)
                {
                    corner = 5;
                }
                else if (this.actor.posX <= 35 && this.actor.posY >= 299)
                {
                    corner = 4;
                }
                else if (this.actor.posX <= 35 && this.actor.posY > 19)
                {
                    corner = 2;
                }
                else if (this.actor.posX >= 183 && this.actor.posY > 19)
                {
                    corner = 3;
                }
            }
            if (GameCanvas.tableIndex != 1)
            {
                // The frame is the table's entry in hintFrames plus corner, shown at the ball's
                // pixel position.
                GameCanvas.hintSprite.imageFrame = hintFrames[GameCanvas.tableIndex] + corner;
                GameCanvas.hintSprite.startImageSequence();
                GameCanvas.hintSprite.redrawNeeded = true;
                GameCanvas.hintSprite.setPosition(this.actor.posX, this.actor.posY);
                GameCanvas.hintSprite.addToList();
            }
        }
    }


    private boolean isNearTarget()
    {
        int[] vector = new int[2];
        vector[0] = this.target.posX - this.posX;
        vector[1] = this.target.posY - this.posY;
        // Both sides are squared so no root is needed; vectorLengthSquared and fixedSquare must
        // share one scale for the comparison to hold.
        if (GameCanvas.vectorLengthSquared(vector) < GameCanvas.fixedSquare(24576))
        {
            return true;
        }
        return false;
    }


    /**
     * Every list is prepended, so members run newest first; the actor is attached only after the
     * switch.
     */
    Ball(int kind, GameActor actor)
    {
        this.kind = kind;
        switch (this.kind)
        {
            case 1:
                this.direction = GameCanvas.newVector(0, 0);
                this.velocity = new int[2];
                this.impulse = new int[2];
                this.segmentStart = new int[2];
                this.segmentEnd = new int[2];
                this.next = balls;
                balls = this;
                // The snapshot is built before actor and index are assigned below, so it starts
                // with a null actor and index 0 until saveSnapshots copies them in; its arrays
                // come from copyVector.
                this.snapshot = new Ball(this);
                this.snapshot.next = ballCopies;
                ballCopies = this.snapshot;
                break;

            case 2:
                this.segmentStart = new int[2];
                this.next = pockets;
                pockets = this;
                break;

            case 512:
                this.segmentStart = new int[2];
                this.segmentEnd = new int[2];
                break;

            case 8:
                this.segmentStart = new int[2];
                this.segmentEnd = new int[2];
                this.normal = new int[2];
                this.direction = GameCanvas.newVector(0, 0);
                this.next = cushions;
                cushions = this;
                break;

            case 16:
                this.next = jawList;
                jawList = this;
                break;

            // Pushes in front of the static outOfBounds marker built at class load.
            case 128:
                this.next = outOfBounds;
                outOfBounds = this;
                break;
        }
        // A null actor leaves actor null and index 0, as for the two static markers.
        if (actor != null)
        {
            this.actor = actor;
            this.index = this.actor.typeId;
        }
    }


    /**
     * Takes the scalar state and, through copyVector, each vector array that is non-null; index,
     * next, snapshot and needsUpdate are not taken over.
     */
    Ball(Ball other)
    {
        this.actor = other.actor;
        this.nextNode = other.nextNode;
        this.triggered = other.triggered;
        this.strength = other.strength;
        this.kind = other.kind;
        this.posX = other.posX;
        this.posY = other.posY;
        this.potted = other.potted;
        this.delay = other.delay;
        this.threshold = other.threshold;
        this.spin = other.spin;
        this.target = other.target;
        this.speed = other.speed;
        if (other.direction != null)
        {
            this.direction = GameCanvas.copyVector(other.direction);
        }
        if (other.velocity != null)
        {
            this.velocity = GameCanvas.copyVector(other.velocity);
        }
        if (other.impulse != null)
        {
            this.impulse = GameCanvas.copyVector(other.impulse);
        }
        if (other.segmentStart != null)
        {
            this.segmentStart = GameCanvas.copyVector(other.segmentStart);
        }
        if (other.segmentEnd != null)
        {
            this.segmentEnd = GameCanvas.copyVector(other.segmentEnd);
        }
        if (other.normal != null)
        {
            this.normal = GameCanvas.copyVector(other.normal);
        }
    }


    final void copyFrom(Ball other)
    {
        // Evaluating 1 / 0 throws ArithmeticException, so a kind mismatch ends in that exception
        // before System.exit runs.
        if (this.kind != other.kind)
        {
            System.out.println("Assert failed: Cannot set object " + this + " to object " + other + ": members type are not the same.");
            System.exit(1 / 0);
        }
        this.index = other.index;
        this.actor = other.actor;
        this.nextNode = other.nextNode;
        this.triggered = other.triggered;
        this.strength = other.strength;
        this.kind = other.kind;
        this.posX = other.posX;
        this.posY = other.posY;
        // Only kind 1 is handled: it writes element by element into this object's existing
        // direction, velocity and impulse arrays, so they must exist, and list links stay
        // untouched; other kinds reach the same 1 / 0 exception.
        switch (this.kind)
        {
            case 1:
                this.speed = other.speed;
                this.direction[0] = other.direction[0];
                this.direction[1] = other.direction[1];
                this.potted = other.potted;
                this.delay = other.delay;
                this.threshold = other.threshold;
                this.spin = other.spin;
                this.target = other.target;
                this.velocity[0] = other.velocity[0];
                this.velocity[1] = other.velocity[1];
                this.impulse[0] = other.impulse[0];
                this.impulse[1] = other.impulse[1];
                return;
        }
        System.out.println("Assert failed: PhysicalObject.setTo(PhysicalObject) not implemented for type " + this.kind);
        System.exit(1 / 0);
    }


    final void setPosition(int posX, int posY)
    {
        this.posX = posX;
        this.posY = posY;
    }


    final void translate(int dx, int dy)
    {
        this.posX += dx;
        this.posY += dy;
    }


    /**
     * Sets velocity to the displacement over tick, normally direction * speed * tick >> 10. While
     * delay counts down, that displacement is cut to a third. When delay runs out, the ball is
     * checked against pockets and then against fixed bounds.
     */
    private void computeStep(int tick)
    {
        // Without a delay, velocity is direction times speed scaled by tick, with >> 10 as the
        // time scale.
        if (this.delay == 0)
        {
            this.velocity[0] = GameCanvas.fixedMul(this.direction[0], this.speed) * tick >> 10;
            this.velocity[1] = GameCanvas.fixedMul(this.direction[1], this.speed) * tick >> 10;
        }
        else
        {
            if (this.delay <= tick)
            {
                this.delay = 0;
                this.threshold = 0;
                // Each pocket is tested against GameCanvas.cueBall; the first overlap calls
                // onCollision, aims the cue ball at that pocket with setTarget and marks this ball
                // potted.
                Ball pocket = pockets;
                do
                {
                    if (pocket == null)
                    {
                        break;
                    }
                    // delay is already 0 here, so this is an overlap test against the pocket.
                    if (pocketCollisionTime(this.delay, GameCanvas.cueBall, pocket) == 0)
                    {
                        GameCanvas.onCollision(GameCanvas.cueBall, pocket);
                        setTarget(GameCanvas.cueBall, pocket);
                        this.potted = true;
                        break;
                    }
                    pocket = pocket.next;
                }
                while (true);
                if (!this.potted)
                {
                    // -posY turns the stored y back to table y; the ball, padded by 90112, must
                    // lie inside x 573440 to 2998272 and y 311296 to 4915200, or it stops, reports
                    // outOfBounds and is marked potted.
                    if (this.posX - 90112 < 573440 || this.posX + 90112 > 2998272 || -this.posY - 90112 < 311296 || -this.posY + 90112 > 4915200)
                    {
                        this.speed = 0;
                        GameCanvas.onCollision(GameCanvas.cueBall, outOfBounds);
                        this.potted = true;
                    }
                    else
                    {
                        GameCanvas.onCollision(GameCanvas.cueBall, inBoundsMarker);
                        // Inside the bounds it reports inBoundsMarker and keeps half its speed.
                        this.speed >>= 1;
                    }
                }
            }
            else
            {
                // Otherwise the countdown just shortens by tick.
                this.delay -= tick;
            }
            // This third-length velocity is used on the tick the delay ends as well; the full
            // formula applies from the next call.
            this.velocity[0] = GameCanvas.fixedMul(this.direction[0], this.speed) / 3 * tick >> 10;
            this.velocity[1] = GameCanvas.fixedMul(this.direction[1], this.speed) / 3 * tick >> 10;
        }
    }


    /**
     * Moves by the velocity from computeStep, so tick must match the tick computeStep used. It then
     * applies rolling loss to speed, decays impulse toward zero, and folds what is left of impulse
     * into direction and speed.
     */
    private void integrate(int tick)
    {
        // velocity is not recalculated here, so the move uses the step computed earlier; callers
        // set needsUpdate after each advance so the next search recomputes it.
        this.posX += this.velocity[0];
        this.posY += this.velocity[1];
        // rollTime is tick times 16 and drives both the speed loss and the impulse decay.
        int rollTime = tick << 4;
        if (this.speed != 0)
        {
            this.speed -= GameCanvas.fixedMul(3 << 16, rollTime);
            // Any result below 16384, negative ones included, stops the ball outright and clears
            // velocity to match.
            if (this.speed < 16384)
            {
                this.speed = 0;
                this.velocity[0] = 0;
                this.velocity[1] = 0;
            }
        }
        if (this.impulse[0] != 0 || this.impulse[1] != 0)
        {
            // The decay runs along -impulse as a unit vector, so impulse shrinks without turning;
            // when the decay exceeds its length, impulse is zeroed instead of reversing.
            int magnitude = GameCanvas.vectorLength(this.impulse);
            if (magnitude != 0)
            {
                int[] normal = new int[2];
                normal[0] = -this.impulse[0];
                normal[1] = -this.impulse[1];
                GameCanvas.divideVector(normal, magnitude);
                int decay = GameCanvas.fixedMul(2359296, rollTime);
                GameCanvas.scaleVector(normal, decay);
                if (decay <= magnitude)
                {
                    GameCanvas.addVector(this.impulse, normal);
                }
                else
                {
                    this.impulse[0] = 0;
                    this.impulse[1] = 0;
                }
            }
            else
            {
                this.impulse[0] = 0;
                this.impulse[1] = 0;
            }
            // What remains of impulse, scaled by rollTime, is added to direction times speed;
            // speed becomes the new length and direction is made unit again, or left as the zero
            // vector when that length is 0.
            int[] forceVector = new int[2];
            forceVector[0] = this.impulse[0];
            forceVector[1] = this.impulse[1];
            GameCanvas.scaleVector(forceVector, rollTime);
            GameCanvas.scaleVector(this.direction, this.speed);
            GameCanvas.addVector(this.direction, forceVector);
            this.speed = GameCanvas.vectorLength(this.direction);
            if (this.speed != 0)
            {
                GameCanvas.divideVector(this.direction, this.speed);
            }
        }
    }


    /**
     * Same test findEarliestCollision uses for aMoving and update uses for a stopped ball: any
     * speed or impulse counts.
     */
    final boolean isMoving()
    {
        if (this.speed == 0 && this.impulse[0] == 0 && this.impulse[1] == 0)
        {
            return false;
        }
        return true;
    }


    /**
     * Runs the queued collision loop over the whole balls list for tickCount ticks.
     */
    static void simulate(int tickCount)
    {
        resolveCollisions(balls, tickCount);
    }


    /**
     * Clears the queue and countdown and marks all balls active, so the next queued search scans
     * every pair.
     */
    private static void resetCollisionState()
    {
        activeMask = -1;
        collisionCount = 0;
        stepsLeft = -1;
    }


    private static void resolveCollisions(Ball head, int remaining)
    {
        int tickLeft = remaining;
        resetCollisionState();
        // Each pass advances all balls either to the earliest queued collision or, when none fits
        // in tickLeft, to the end of the budget.
        while (tickLeft > 0)
        {
            // Find earliest collision within remaining time
            findEarliestCollision(head, tickLeft, true, true, true);
            int dt = collisionTimes[0];
            collidingA = collisionPairs[0][0];
            collidingB = collisionPairs[0][1];
            // collisionCount guards against reading a stale slot 0, and the hit must also fit in
            // what is left.
            boolean hasCollision = (collisionCount > 0 && dt <= tickLeft);

            // Advance all balls
            for (Ball ball = head; ball != null; ball = ball.next)
            {
                // computeStep(dt) resizes velocity to the collision time before integrate; the
                // other branch uses the velocity findEarliestCollision just computed for tickLeft,
                // and only there does update run.
                if (hasCollision)
                {
                    ball.computeStep(dt);
                    ball.integrate(dt);
                }
                else
                {
                    ball.integrate(tickLeft);
                    ball.update();
                }
                ball.needsUpdate = true;
            }
            if (!hasCollision)
            {
                // No more collisions — done
                break;
            }

            // Resolve the earliest queued collision
            GameCanvas.onCollision(collidingA, collidingB);
            // The response follows the second member's kind; kinds 8, 32 and 64 share the cushion
            // bounce.
            switch (collidingB.kind)
            {
                case 1:
                    applyBallCollision(collidingA, collidingB);
                    break;
                case 2:
                    setTarget(collidingA, collidingB);
                    break;
                case 8:
                    bounceOffCushion(collidingA, collidingB);
                    break;
                case 16:
                    bounceOffJaw(collidingA, collidingB);
                    break;
                case 32:
                    bounceOffCushion(collidingA, collidingB);
                    break;
                case 64:
                    bounceOffCushion(collidingA, collidingB);
                    break;
                default:
                    System.out.println("Unknown colliding object physical type");
                    break;
            }

            // After a full queue, rebuild it from scratch once the countdown runs out
            if (stepsLeft != -1 && --stepsLeft == 0)
            {
                resetCollisionState();
                // continue skips the dt subtraction at the loop's end, so it is done here.
                tickLeft -= dt;
                continue;
            }
            // Only the balls just resolved become active, so the next search re-examines pairs
            // with them while the rest of the queue is kept.
            activeMask = 1 << collisionPairs[0][0].index;
            if (collisionPairs[0][1].kind == 1)
            {
                activeMask |= 1 << collisionPairs[0][1].index;
            }

            // Drop queued pairs that involve the resolved balls
            Ball resolvedA = collisionPairs[0][0];
            Ball resolvedB = collisionPairs[0][1];
            int readIdx = 0;
            int count = collisionCount;
            int writeIdx = 0;
            while (writeIdx < count)
            {
                // readIdx advances before reading, so slot 0, the collision just resolved, is
                // never copied; the decrement after the loop accounts for it.
                ++readIdx;
                while (readIdx < count
                        && (collisionPairs[readIdx][1] == resolvedA || resolvedB.kind == 1
                                && (collisionPairs[readIdx][0] == resolvedB || collisionPairs[readIdx][1] == resolvedB)))
                {
                    ++readIdx;
                    --collisionCount;
                }
                if (readIdx == count) break;
                collisionTimes[writeIdx] = collisionTimes[readIdx] - dt;
                collisionPairs[writeIdx][0] = collisionPairs[readIdx][0];
                collisionPairs[writeIdx][1] = collisionPairs[readIdx][1];
                ++writeIdx;
            }
            // Clear remaining slots
            for (; writeIdx < count; ++writeIdx)
            {
                collisionTimes[writeIdx] = Integer.MAX_VALUE;
            }
            --collisionCount;
            tickLeft -= dt;
        }
    }


    private static void computeCandidateMask(Ball ball)
    {
        // Starts with all 24 bits set (0xFFFFFF), then clears groups based on the signs of the
        // ball's direction and its padded position against jaws[0] to jaws[5]. Those six
        // jaws must be placed before this runs.
        candidateMask = 16777215;
        // The box is the position padded by 90112 on every side; this step's velocity is not
        // included.
        int ballRight = ball.posX + 90112;
        int ballLeft = ball.posX - 90112;
        int ballTop = ball.posY + 90112;
        int ballBottom = ball.posY - 90112;
        // Each axis narrows the mask by the sign of direction: x compares against jaws[0] or
        // jaws[1], y against jaws[4], jaws[3], jaws[2] when moving negative and against jaws[3],
        // jaws[4], jaws[5] otherwise, with a fallback mask when no threshold passes.
        if (ball.direction[0] < 0)
        {
            candidateMask &= ballRight < jaws[1].posX ? 16260728 : 16776831;
        }
        else
        {
            candidateMask &= ballLeft > jaws[0].posX ? 517063 : 16774143;
        }
        if (ball.direction[1] < 0)
        {
            if (ballTop < jaws[4].posY)
            {
                candidateMask &= 0x1e070c;
            }
            else
            {
                if (ballTop < jaws[3].posY)
                {
                    candidateMask &= 0x3f071e;
                }
                else
                {
                    if (ballTop < jaws[2].posY)
                    {
                        candidateMask &= 0x7f8f9e;
                    }
                    else
                    {
                        candidateMask &= 0xffffbf;
                    }
                }
            }
        }
        else if (ballBottom > jaws[3].posY)
        {
            candidateMask &= 0x8078e1;
        }
        else
        {
            if (ballBottom > jaws[4].posY)
            {
                candidateMask &= 0xc0f8f3;
            }
            else
            {
                if (ballBottom > jaws[5].posY)
                {
                    candidateMask &= 0xe1fdf3;
                }
                else
                {
                    candidateMask &= 0xfffdff;
                }
            }
        }
    }


    private static void recordCollision(int time, Ball a, Ball b)
    {
        // i starts at the last filled slot; entries later than time shift up one slot and the new
        // entry lands after any equal times.
        int i = collisionCount - 1;
        // On a full queue the countdown starts if not running, a time no earlier than the last
        // entry is dropped, and otherwise the shift overwrites the last entry: times 1,2,3,4,5,6,9
        // plus 4 become 1,2,3,4,4,5,6.
        if (collisionCount == collisionTimes.length)
        {
            if (stepsLeft == -1)
            {
                stepsLeft = 7;
            }
            if (time >= collisionTimes[i])
            {
                return;
            }
            --i;
        }
        while (i >= 0 && time < collisionTimes[i])
        {
            collisionTimes[i + 1] = collisionTimes[i];
            collisionPairs[i + 1][0] = collisionPairs[i][0];
            collisionPairs[i + 1][1] = collisionPairs[i][1];
            --i;
        }
        ++i;
        collisionTimes[i] = time;
        collisionPairs[i][0] = a;
        collisionPairs[i][1] = b;
        // collisionCount stays at 7 once full.
        if (collisionCount < collisionTimes.length)
        {
            ++collisionCount;
        }
    }


    /**
     * Resolves at most one collision and returns the ticks left after it, or a negative value when
     * no hit fits, after moving every ball for all of remaining; with remaining 100 and a hit at
     * 30 it returns 70.
     */
    static int stepWithCollisions(Ball head, int remaining, boolean testObstacles)
    {
        // Without queueing, a time of 0 returns at once, and MAX_VALUE means no hit, making left
        // negative for any non-negative remaining.
        int dt = findEarliestCollision(head, remaining, true, testObstacles, false);
        int left = remaining - dt;
        if (left < 0)
        {
            for (Ball ball = head; ball != null; ball = ball.next)
            {
                // left + dt equals remaining, matching the velocity findEarliestCollision computed
                // for remaining.
                ball.integrate(left + dt);
                ball.needsUpdate = true;
            }
            return left;
        }
        for (Ball ball = head; ball != null; ball = ball.next)
        {
            // Unlike resolveCollisions' last pass, update is not called here.
            ball.computeStep(dt);
            ball.integrate(dt);
            ball.needsUpdate = true;
        }
        GameCanvas.onCollision(collidingA, collidingB);
        switch (collidingB.kind)
        {
            case 1:
                applyBallCollision(collidingA, collidingB);
                break;
            case 2:
                setTarget(collidingA, collidingB);
                break;
            case 8:
                bounceOffCushion(collidingA, collidingB);
                break;
            case 16:
                bounceOffJaw(collidingA, collidingB);
                break;
            case 32:
                bounceOffCushion(collidingA, collidingB);
                break;
            case 64:
                bounceOffCushion(collidingA, collidingB);
                break;
            default:
                System.out.println("Unknown colliding object physical type");
        }
        return left;
    }


    /**
     * Returns the earliest collision time within maxTime for the balls from head and leaves the
     * pair in collidingA and collidingB. Ball pairs are tested first, then pockets, walls and jaws
     * for moving balls. With queueCollisions, each ball's own earliest hit is queued through
     * recordCollision instead of returning early. Balls that are moving, delayed or potted and
     * untriggered set their bit in movingMask.
     */
    static int findEarliestCollision(Ball head, int maxTime, boolean recomputeSteps, boolean testObstacles, boolean queueCollisions)
    {
        int earliestT = Integer.MAX_VALUE;
        int bitFlag = 1;
        for (Ball a = head; a != null; a = a.next)
        {
            // bitFlag shifts before use, so the first ball in the list takes bit 1 and bit 0 of
            // movingMask is never set here.
            bitFlag <<= 1;
            // Recomputing here makes every velocity in the tests span maxTime; clearing
            // needsUpdate means a ball seen as both a and b is computed once.
            if (recomputeSteps && a.needsUpdate)
            {
                a.computeStep(maxTime);
                a.needsUpdate = false;
            }
            // With queueing, each new a first files the previous ball's best hit, so each ball
            // contributes at most its single earliest collision.
            if (queueCollisions && earliestT != Integer.MAX_VALUE)
            {
                recordCollision(earliestT, collidingA, collidingB);
                earliestT = Integer.MAX_VALUE;
            }
            if (queueCollisions && (activeMask & 1 << a.index) == 0)
            {
                continue;
            }
            // Potted and delayed balls take no part in collisions and only flag movingMask.
            if (a.potted)
            {
                if (!a.triggered)
                {
                    movingMask |= bitFlag;
                }
                continue;
            }
            if (a.delay > 0)
            {
                movingMask |= bitFlag;
                continue;
            }
            boolean aMoving = a.speed != 0 || a.impulse[0] != 0 || a.impulse[1] != 0;
            if (aMoving)
            {
                movingMask |= bitFlag;
            }
            // The swept box spans the position before and after this step's velocity on each axis.
            int aXHi = a.velocity[0] > 0 ? a.posX + a.velocity[0] : a.posX;
            int aXLo = a.velocity[0] > 0 ? a.posX : a.posX + a.velocity[0];
            int aYHi = a.velocity[1] > 0 ? a.posY + a.velocity[1] : a.posY;
            int aYLo = a.velocity[1] > 0 ? a.posY : a.posY + a.velocity[1];
            // With a partial activeMask the inner loop starts at head so an active ball also meets
            // balls earlier in the list; when both are active, the pair is tested only from the
            // one with the higher index.
            for (Ball b = (queueCollisions && activeMask != -1) ? head : a.next; b != null; b = b.next)
            {
                if (queueCollisions && activeMask != -1 && a.index <= b.index && (activeMask & 1 << b.index) != 0)
                {
                    continue;
                }
                if (recomputeSteps && b.needsUpdate)
                {
                    b.computeStep(maxTime);
                    b.needsUpdate = false;
                }
                if (b.potted || b == a || b.delay > 0)
                {
                    continue;
                }
                boolean bMoving = b.speed != 0 || b.impulse[0] != 0 || b.impulse[1] != 0;
                // Two stationary balls cannot meet.
                if (!bMoving && !aMoving)
                {
                    continue;
                }
                // While fastMode is set, anything more than 104 << 12 (425984) away on
                // either axis is ignored.
                if (GameCanvas.fastMode && (Math.abs(a.posY - b.posY) > 104 << 12 || Math.abs(a.posX - b.posX) > 104 << 12))
                {
                    continue;
                }
                int bXHi = b.velocity[0] > 0 ? b.posX + b.velocity[0] : b.posX;
                int bXLo = b.velocity[0] > 0 ? b.posX : b.posX + b.velocity[0];
                int bYHi = b.velocity[1] > 0 ? b.posY + b.velocity[1] : b.posY;
                int bYLo = b.velocity[1] > 0 ? b.posY : b.posY + b.velocity[1];
                // Boxes padded by 90112 per ball that miss on any axis rule the pair out before
                // the exact test.
                if (aXHi + 90112 < bXLo - 90112 || bXHi + 90112 < aXLo - 90112 || aYHi + 90112 < bYLo - 90112 || bYHi + 90112 < aYLo - 90112)
                {
                    continue;
                }
                int ct = ballCollisionTime(maxTime, a, b);
                if (ct < Integer.MAX_VALUE)
                {
                    if (ct < earliestT)
                    {
                        earliestT = ct;
                        collidingA = a;
                        collidingB = b;
                    }
                    // A time of 0 cannot be beaten, so without queueing the search stops here.
                    if (earliestT == 0 && !queueCollisions)
                    {
                        return earliestT;
                    }
                }
            }
            // Once a ball finds no hit, testObstacles stays true for every later ball in this call,
            // so static obstacles are tested for all of them.
            if (earliestT == Integer.MAX_VALUE)
            {
                testObstacles = true;
            }
            // Stationary balls never test obstacles, which do not move.
            if (!aMoving || !testObstacles)
            {
                continue;
            }
            // While animPaused is set, a ball strictly inside this rectangle skips pockets, walls
            // and jaws.
            if (GameCanvas.animPaused && -a.posY > 737280 && -a.posY < 4489216 && a.posX > 999424 && a.posX < 2572288)
            {
                continue;
            }
            for (Ball pocket = pockets; pocket != null; pocket = pocket.next)
            {
                if (GameCanvas.fastMode && (Math.abs(a.posY - pocket.posY) > 104 << 12 || Math.abs(a.posX - pocket.posX) > 104 << 12))
                {
                    continue;
                }
                // Pocket boxes are widened by 114688 rather than 90112; the 802816 in
                // pocketCollisionTime equals 114688 squared shifted right by 14.
                if (aXHi + 90112 < pocket.posX - 114688 || pocket.posX + 114688 < aXLo - 90112 || aYHi + 90112 < pocket.posY - 114688
                        || pocket.posY + 114688 < aYLo - 90112)
                {
                    continue;
                }
                int ct = pocketCollisionTime(maxTime, a, pocket);
                if (ct < Integer.MAX_VALUE)
                {
                    if (ct < earliestT)
                    {
                        earliestT = ct;
                        collidingA = a;
                        collidingB = pocket;
                    }
                    if (earliestT == 0 && !queueCollisions)
                    {
                        return earliestT;
                    }
                }
            }
            // Only walls and jaws whose mask bits survive computeCandidateMask are tested.
            computeCandidateMask(a);
            int maskBit = -1;
            for (int i = 0; i < walls.length; ++i)
            {
                // maskBit rises every third wall up to wall 18, then with each wall: walls 0 to 2
                // use bit 0, walls 15 to 17 bit 5, wall 18 bit 6 and wall 23 bit 11.
                if (maskBit >= 6 || i % 3 == 0)
                {
                    ++maskBit;
                }
                if ((candidateMask & 1 << maskBit) == 0)
                {
                    continue;
                }
                Ball w = walls[i];
                // A wall is skipped only when the ball is far from some endpoint on the y axis and
                // from some endpoint on the x axis.
                if (GameCanvas.fastMode
                        && (Math.abs(a.posY - w.segmentStart[1]) > 104 << 12 || Math.abs(a.posY - w.segmentEnd[1]) > 104 << 12)
                        && (Math.abs(a.posX - w.segmentStart[0]) > 104 << 12 || Math.abs(a.posX - w.segmentEnd[0]) > 104 << 12))
                {
                    continue;
                }
                int segXHi = w.segmentStart[0] > w.segmentEnd[0] ? w.segmentStart[0] : w.segmentEnd[0];
                int segXLo = w.segmentStart[0] > w.segmentEnd[0] ? w.segmentEnd[0] : w.segmentStart[0];
                int segYHi = w.segmentStart[1] > w.segmentEnd[1] ? w.segmentStart[1] : w.segmentEnd[1];
                int segYLo = w.segmentStart[1] > w.segmentEnd[1] ? w.segmentEnd[1] : w.segmentStart[1];
                // Only the ball's side is padded here, since the wall box is the bare segment.
                if (aXHi + 90112 < segXLo || segXHi < aXLo - 90112 || aYHi + 90112 < segYLo || segYHi < aYLo - 90112)
                {
                    continue;
                }
                int ct = cushionCollisionTime(maxTime, a, w);
                if (ct < Integer.MAX_VALUE)
                {
                    if (ct < earliestT)
                    {
                        earliestT = ct;
                        collidingA = a;
                        collidingB = w;
                    }
                    if (earliestT == 0 && !queueCollisions)
                    {
                        return earliestT;
                    }
                }
            }
            for (int i = 0; i < jaws.length; ++i)
            {
                // Jaws use mask bits 12 to 23, one bit per jaw.
                if ((candidateMask & 1 << 12 + i) == 0)
                {
                    continue;
                }
                Ball jaw = jaws[i];
                if (GameCanvas.fastMode && (Math.abs(a.posY - jaw.posY) > 104 << 12 || Math.abs(a.posX - jaw.posX) > 104 << 12))
                {
                    continue;
                }
                // Same padded-box rejection, with the jaw as a point.
                if (aXHi + 90112 < jaw.posX || jaw.posX < aXLo - 90112 || aYHi + 90112 < jaw.posY || jaw.posY < aYLo - 90112)
                {
                    continue;
                }
                int ct = jawCollisionTime(maxTime, a, jaw);
                if (ct < Integer.MAX_VALUE)
                {
                    if (ct < earliestT)
                    {
                        earliestT = ct;
                        collidingA = a;
                        collidingB = jaw;
                    }
                    if (earliestT == 0 && !queueCollisions)
                    {
                        return earliestT;
                    }
                }
            }
        }
        // Files the last ball's best hit, which no later loop head reached.
        if (queueCollisions && earliestT != Integer.MAX_VALUE)
        {
            recordCollision(earliestT, collidingA, collidingB);
        }
        return earliestT;
    }


    /**
     * Returns the tick within tickCount when the balls first touch, or MAX_VALUE; tickCount 0
     * makes it a plain overlap test. The contact limit 1982464 equals (2 × 90112)^2 >> 14.
     */
    static int ballCollisionTime(int tickCount, Ball a, Ball b)
    {
        int hitTime = Integer.MAX_VALUE;
        int[] offset = new int[2];
        offset[0] = b.posX - a.posX;
        offset[1] = b.posY - a.posY;
        int offsetDist = GameCanvas.vectorLengthSquared(offset);
        if (tickCount == 0)
        {
            if (offsetDist < 1982464)
            {
                hitTime = 0;
            }
        }
        else
        {
            int[] relVelocity = new int[2];
            relVelocity[0] = a.velocity[0];
            relVelocity[1] = a.velocity[1];
            GameCanvas.subtractVector(relVelocity, b.velocity);
            int relDist = GameCanvas.vectorLengthSquared(relVelocity);
            int dot = GameCanvas.dotVector(relVelocity, offset);
            // The relative velocity a minus b must point toward b, or the balls are separating.
            if (dot > 0)
            {
                int[] relVelNorm = new int[2];
                relVelNorm[0] = relVelocity[0];
                relVelNorm[1] = relVelocity[1];
                int relMag = GameCanvas.fixedSqrt(relDist);
                GameCanvas.divideVector(relVelNorm, relMag);
                int projDot = GameCanvas.dotVector(relVelNorm, offset);
                if (projDot > 0)
                {
                    // chordSq is the squared distance from b to a's relative path; overshoot is
                    // the travel along that path to first contact.
                    int chordSq = offsetDist - GameCanvas.fixedSquare(projDot);
                    if (chordSq <= 1982464)
                    {
                        int remainder = 1982464 - chordSq;
                        int overshoot = projDot - GameCanvas.fixedSqrt(remainder);
                        // Contact must fall within this step's relative travel relMag; overshoot /
                        // relMag with 14 fractional bits scales tickCount, so half of relMag with
                        // tickCount 100 gives 100 * 8192 >> 14 = 50.
                        if (overshoot <= relMag)
                        {
                            hitTime = tickCount * (int) (((long) overshoot << 28) / relMag >> 14) >> 14;
                            // A negative result comes from balls that already overlap; the time
                            // becomes 1.
                            if (hitTime < 0)
                            {
                                hitTime = 1;
                            }
                            if (hitTime < 0)
                            {
                                System.out.println("Assert failed: Negative time for collision between two balls: " + hitTime);
                                System.exit(1 / 0);
                            }
                        }
                    }
                }
            }
        }
        return hitTime;
    }


    private static void applyBallCollision(Ball a, Ball b)
    {
        int[] delta = new int[2];
        int[] axis = new int[2];
        // The unit directions become full velocities in place; both balls' direction arrays are
        // rewritten and renormalized at the end.
        GameCanvas.scaleVector(a.direction, a.speed);
        GameCanvas.scaleVector(b.direction, b.speed);
        int[] dirA = a.direction;
        int[] dirB = b.direction;
        axis[0] = b.posX - a.posX;
        axis[1] = b.posY - a.posY;
        GameCanvas.normalizeVector(axis);
        // Only the component along the line of centers is exchanged, the rule for equal masses: if
        // A hits a stopped B straight along that line, A ends at rest and B takes A's velocity.
        int closingSpeed = GameCanvas.dotVector(axis, dirA) - GameCanvas.dotVector(axis, dirB);
        delta[0] = axis[0];
        delta[1] = axis[1];
        GameCanvas.scaleVector(delta, closingSpeed);
        GameCanvas.subtractVector(dirA, delta);
        GameCanvas.addVector(dirB, delta);
        // Once breakDone is set both results are scaled by 15360.
        if (GameCanvas.breakDone)
        {
            GameCanvas.scaleVector(dirA, 15360);
            GameCanvas.scaleVector(dirB, 15360);
        }
        // A zero speed leaves direction as the zero vector.
        a.speed = GameCanvas.vectorLength(dirA);
        if (a.speed != 0)
        {
            GameCanvas.divideVector(dirA, a.speed);
        }
        b.speed = GameCanvas.vectorLength(dirB);
        if (b.speed != 0)
        {
            GameCanvas.divideVector(dirB, b.speed);
        }
    }


    /**
     * Aims a at b's center and marks it potted; impulse is cleared so integrate no longer bends
     * the path.
     */
    private static void setTarget(Ball a, Ball b)
    {
        // Scaling the offset by a fixed factor makes the speed toward the pocket proportional to
        // the distance to its center.
        a.direction[0] = GameCanvas.fixedMul(b.posX - a.posX, 5734);
        a.direction[1] = GameCanvas.fixedMul(b.posY - a.posY, 5734);
        a.speed = GameCanvas.vectorLength(a.direction);
        if (a.speed != 0)
        {
            GameCanvas.divideVector(a.direction, a.speed);
        }
        a.impulse[0] = 0;
        a.impulse[1] = 0;
        a.target = b;
        a.potted = true;
    }


    /**
     * Passes the wall's own segment and normal; the ball's padding is applied inside segmentTime.
     */
    private static int cushionCollisionTime(int tickCount, Ball a, Ball b)
    {
        return segmentTime(tickCount, a, b.segmentStart, b.segmentEnd, b.normal);
    }


    /**
     * Jaw contact uses a squared radius of 495616, which equals 90112^2 >> 14.
     */
    private static int jawCollisionTime(int tickCount, Ball a, Ball jaw)
    {
        int[] from = new int[2];
        int[] to = new int[2];
        from[0] = a.posX;
        from[1] = a.posY;
        to[0] = jaw.posX;
        to[1] = jaw.posY;
        return sweptTime(from, to, a.velocity, tickCount, 495616);
    }


    private static void bounceOffCushion(Ball a, Ball b)
    {
        // A stopped ball has no direction to reflect, and the division by speed below needs it
        // nonzero.
        if (a.speed == 0)
        {
            System.err.println("WARNING: Collision with immobile ball!!!");
            return;
        }
        int[] spinVector = new int[2];
        int[] wallNorm = new int[2];
        GameCanvas.scaleVector(a.direction, a.speed);
        int[] dirA = a.direction;
        spinVector[0] = b.direction[0];
        spinVector[1] = b.direction[1];
        wallNorm[0] = b.normal[0];
        wallNorm[1] = b.normal[1];
        // normalProj is the velocity along the wall normal; subtracting twice that along the
        // normal mirrors the velocity.
        int normalProj = GameCanvas.dotVector(dirA, wallNorm);
        // cosAngle is normalProj / speed with 14 fractional bits; speedFactor falls as it grows,
        // so a head-on hit loses more speed than a glancing one.
        int cosAngle = (int) (((long) normalProj << 28) / a.speed >> 14);
        int speedFactor = 16384 - GameCanvas.fixedMul(cosAngle, 8192);
        GameCanvas.scaleVector(wallNorm, -(normalProj << 1));
        GameCanvas.addVector(dirA, wallNorm);
        spinVector[0] = dirA[0];
        spinVector[1] = dirA[1];
        // Spin bends the reflected velocity by its perpendicular scaled by spin and is used up by
        // this one bounce.
        GameCanvas.rotateVector90(spinVector);
        GameCanvas.scaleVector(spinVector, a.spin);
        GameCanvas.addVector(dirA, spinVector);
        a.spin = 0;
        GameCanvas.scaleVector(dirA, speedFactor);
        a.speed = GameCanvas.vectorLength(dirA);
        if (a.speed != 0)
        {
            GameCanvas.divideVector(dirA, a.speed);
        }
    }


    /**
     * Reflects a's velocity about the line from a to b's center, with the same speed-loss rule as
     * bounceOffCushion.
     */
    private static void bounceOffJaw(Ball a, Ball b)
    {
        if (a.speed == 0)
        {
            System.err.println("WARNING: Collision with immobile ball!!!");
            return;
        }
        int[] deflectDir = new int[2];
        deflectDir[0] = b.posX - a.posX;
        deflectDir[1] = b.posY - a.posY;
        // deflectDir is the unit line from ball to jaw point; unlike bounceOffCushion, spin is
        // neither used nor cleared.
        GameCanvas.normalizeVector(deflectDir);
        GameCanvas.scaleVector(a.direction, a.speed);
        int projDot = GameCanvas.dotVector(deflectDir, a.direction);
        GameCanvas.scaleVector(deflectDir, -(projDot << 1));
        GameCanvas.addVector(a.direction, deflectDir);
        // projDot was taken before the reflection, so cosAngle measures the approach.
        int cosAngle = (int) (((long) projDot << 28) / a.speed >> 14);
        int speedFactor = 16384 - GameCanvas.fixedMul(cosAngle, 8192);
        GameCanvas.scaleVector(a.direction, speedFactor);
        a.speed = GameCanvas.vectorLength(a.direction);
        if (a.speed != 0)
        {
            GameCanvas.divideVector(a.direction, a.speed);
        }
    }


    /**
     * Returns the tick within tickCount when the ball, padded by 90112, reaches the wall segment,
     * or MAX_VALUE.
     */
    private static int segmentTime(int tickCount, Ball a, int[] segStart, int[] segEnd, int[] segNorm)
    {
        int hitTime = Integer.MAX_VALUE;
        // An axis-aligned segment within 2 pixels of the ball's center on its fixed axis returns
        // time 1 at once, whatever the direction or the position along the segment.
        if (segStart[0] == segEnd[0] && Math.abs((segStart[0] >> 14) - (a.posX >> 14)) < 2)
        {
            return 1;
        }
        if (segStart[1] == segEnd[1] && Math.abs((segStart[1] >> 14) - (a.posY >> 14)) < 2)
        {
            return 1;
        }
        int[] normalCopy = new int[2];
        normalCopy[0] = segNorm[0];
        normalCopy[1] = segNorm[1];
        int[] velCopy = new int[2];
        velCopy[0] = a.velocity[0];
        velCopy[1] = a.velocity[1];
        int dotProd = GameCanvas.dotVector(normalCopy, velCopy);
        // The ball must move along the normal; projDist is the distance from center to the wall
        // line along the normal minus the padding.
        if (dotProd > 0)
        {
            int[] toSurface = new int[2];
            toSurface[0] = segStart[0] - a.posX;
            toSurface[1] = segStart[1] - a.posY;
            int projDist = GameCanvas.dotVector(normalCopy, toSurface) - 90112;
            // If this step covers projDist, overshoot is the fraction of the step to contact:
            // projDist 40000 and dotProd 80000 give 8192, which for tickCount 100 is a hit at 50.
            if (dotProd >= projDist)
            {
                int overshoot = (int) (((long) projDist << 28) / dotProd >> 14);
                if (overshoot >= 0)
                {
                    GameCanvas.scaleVector(velCopy, overshoot);
                    int[] entryProbe = new int[2];
                    // entryProbe is the center at contact moved 90112 along the normal onto the
                    // wall line; the hit counts only if it lies strictly between the endpoints on
                    // x or on y.
                    entryProbe[0] = a.posX + velCopy[0];
                    entryProbe[1] = a.posY + velCopy[1];
                    GameCanvas.scaleVector(normalCopy, 90112);
                    GameCanvas.addVector(entryProbe, normalCopy);
                    if ((segStart[0] < segEnd[0] ? segStart[0] < entryProbe[0] && entryProbe[0] < segEnd[0] : segEnd[0] < entryProbe[0] && entryProbe[0] < segStart[0])
                            || (segStart[1] < segEnd[1] ? segStart[1] < entryProbe[1] && entryProbe[1] < segEnd[1] : segEnd[1] < entryProbe[1]
                                    && entryProbe[1] < segStart[1]))
                    {
                        hitTime = tickCount * overshoot >> 14;
                        if (hitTime < 0)
                        {
                            hitTime = 1;
                        }
                    }
                }
            }
        }
        return hitTime;
    }


    /**
     * Same ray-against-circle steps as ballCollisionTime, but the pocket is fixed so only a's
     * velocity counts; tickCount 0 gives the plain overlap test that computeStep and isOccupied
     * use.
     */
    private static int pocketCollisionTime(int tickCount, Ball a, Ball b)
    {
        int hitTime = Integer.MAX_VALUE;
        int[] velocity = null;
        int[] offsetToB = new int[2];
        offsetToB[0] = b.posX - a.posX;
        offsetToB[1] = b.posY - a.posY;
        int distB = GameCanvas.vectorLengthSquared(offsetToB);
        if (tickCount == 0)
        {
            if (distB < 802816)
            {
                hitTime = 0;
            }
        }
        else
        {
            velocity = a.velocity;
            int speedSq = GameCanvas.vectorLengthSquared(velocity);
            // A pocket farther than the step length plus the contact radius, in squared terms,
            // cannot be reached this step.
            if (distB - 802816 <= speedSq)
            {
                int[] unitVel = new int[2];
                unitVel[0] = velocity[0];
                unitVel[1] = velocity[1];
                int speed = GameCanvas.fixedSqrt(speedSq);
                GameCanvas.divideVector(unitVel, speed);
                int dotA = GameCanvas.dotVector(unitVel, offsetToB);
                if (dotA > 0)
                {
                    int remaining = distB - GameCanvas.fixedSquare(dotA);
                    if (remaining <= 802816)
                    {
                        int chordSq = 802816 - remaining;
                        int ttc = dotA - GameCanvas.fixedSqrt(chordSq);
                        if (ttc <= speed)
                        {
                            // Same fraction scaling as ballCollisionTime; a negative ttc, from an
                            // overlap already present, gives time 1.
                            hitTime = tickCount * (int) (((long) ttc << 28) / speed >> 14) >> 14;
                            if (hitTime < 0)
                            {
                                hitTime = 1;
                            }
                        }
                    }
                }
            }
        }
        return hitTime;
    }


    /**
     * This swept-circle test against a fixed point is shared by jaw checks. to is overwritten
     * with to - from, so callers must pass a scratch array.
     */
    private static int sweptTime(int[] from, int[] to, int[] velocity, int tickCount, int radiusSquared)
    {
        int[] offset = to;
        GameCanvas.subtractVector(to, from);
        int speedSq = GameCanvas.vectorLengthSquared(velocity);
        int distSq = GameCanvas.vectorLengthSquared(offset);
        // Rejects when distSq exceeds speedSq + radiusSquared, before taking any square root.
        if (distSq - radiusSquared > speedSq)
        {
            return Integer.MAX_VALUE;
        }
        int[] velNorm = new int[2];
        velNorm[0] = velocity[0];
        velNorm[1] = velocity[1];
        int speed = GameCanvas.fixedSqrt(speedSq);
        GameCanvas.divideVector(velNorm, speed);
        int dotAlong = GameCanvas.dotVector(velNorm, offset);
        // A point behind the direction of travel cannot be reached.
        if (dotAlong < 0)
        {
            return Integer.MAX_VALUE;
        }
        int chordSq = distSq - GameCanvas.fixedSquare(dotAlong);
        if (chordSq > radiusSquared)
        {
            return Integer.MAX_VALUE;
        }
        // ttc is the travel to first contact; beyond speed it lies outside this step, and the time
        // uses the same fraction formula as the other tests.
        int ttc = dotAlong - GameCanvas.fixedSqrt(radiusSquared - chordSq);
        if (ttc > speed)
        {
            return Integer.MAX_VALUE;
        }
        int hitTime = tickCount * (int) (((long) ttc << 28) / speed >> 14) >> 14;
        if (hitTime < 0)
        {
            hitTime = 1;
        }
        return hitTime;
    }


    /**
     * Returns true if a overlaps any other non-potted ball or any pocket at current positions, using
     * the time-0 tests.
     */
    static boolean isOccupied(Ball a)
    {
        for (Ball b = balls; b != null; b = b.next)
        {
            // a and potted balls are skipped; any other ball whose squared distance is under
            // 1982464 occupies the spot.
            if (b == a || b.potted || ballCollisionTime(0, a, b) != 0)
            {
                continue;
            }
            return true;
        }
        for (Ball b = pockets; b != null; b = b.next)
        {
            if (b == a || pocketCollisionTime(0, a, b) != 0)
            {
                continue;
            }
            return true;
        }
        return false;
    }


    static void saveSnapshots()
    {
        for (Ball ball = balls; ball != null; ball = ball.next)
        {
            // Within this class only kind-1 Balls join balls, the one kind copyFrom handles.
            ball.snapshot.copyFrom(ball);
        }
    }


    /**
     * Solves a quadratic for a non-negative root and returns force plus mu times that root shifted
     * right by 8, or 0 when both roots are negative.
     */
    static int applyFriction(int force, int dtScale)
    {
        int mu = 196608;
        int term = GameCanvas.fixedMul(mu, dtScale);
        // The discriminant is force squared plus term scaled by 32768, where term is mu times
        // dtScale.
        int forceSqPlusTerm = GameCanvas.fixedSquare(force) + GameCanvas.fixedMul(term, 32768);
        int sqrtVal = GameCanvas.fixedSqrt(forceSqPlusTerm);
        // tPlus and tMinus are (-force ± sqrtVal) / mu with 14 fractional bits, computed in long
        // so the << 28 does not overflow.
        int tPlus = (int) (((long) (-force + sqrtVal) << 28) / mu >> 14);
        int tMinus = (int) (((long) (-force - sqrtVal) << 28) / mu >> 14);
        if (tPlus < 0 && tMinus < 0)
        {
            return 0;
        }
        if (tPlus < 0)
        {
            tPlus = tMinus;
        }
        return force + GameCanvas.fixedMul(tPlus >> 8, mu);
    }
}
