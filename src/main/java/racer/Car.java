package racer;

/**
 * Kart state. posX, posY, velX, velY and target are fixed point with 8 fraction bits; >> 8 gives
 * pixels. angle uses 256 units per full turn.
 */
class Car {

    public RaceTrack world;
    public int friction;
    public int carIndex;
    public int angle;
    public int speed;
    public int maxSpeed;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int prevVelX;
    public int prevVelY;
    public int checkpoint;
    public int targetX;
    public int targetY;
    public boolean isAi;
    // ITEM HELD
    public int pendingItem;
    // SECTOR POSITION
    public int sector;
    public int lapCount;
    public int finishPlace; // -1 IS NONE
    // TO AVOID MULTIPLE SOUNDS/RUMBLES
    public boolean hitWall;

    public Car(int car, RaceTrack world) {
        this.world = world;
        carIndex = car;
        angle = 0;
        speed = 0;
        // A soft limit: update() lets speed exceed it and pulls back 1/8 of the excess per call.
        maxSpeed = 3072;
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        prevVelX = 0; // TO REMEMBER VEL
        prevVelY = 0;
        friction = 128;
        hitWall = false; // DEFAULT
        checkpoint = 0;
        targetX = world.waypointX(checkpoint);
        targetY = world.waypointY(checkpoint);
        isAi = true;
        pendingItem = -1;    // NONE
        sector = 0;         //START
        lapCount = 0;
        finishPlace = -1;   // -1 IS NONE
    }

    public void draw(RleSprite sprite, int xOffset, int yOffset) {
        // KEEP ANGLE IN 0..255 (256 = 360 DEGREES)
        angle &= 255;

        // POSITION TO CARS MID-POINT
        sprite.setOrigin((posX >> 8) - xOffset - (24 >> 1), (posY >> 8) - yOffset - 34 / 2);
        // ONE OF 16 ROTATION FRAMES
        sprite.setFrame(((angle + 8) >> 4) & 0xf);
    }

    public void update(int accel, int braking, int steerDir) {
        prevVelX = velX;
        prevVelY = velY;    // REMEMBER

        if (isAi) {
            //aim for the current target
            int targetAngle = Game.getHeading(-(targetX - posX), (posY - targetY) << 1, Game.sineTable[angle], -Game.sineTable[angle + 64] << 1);

            //turn towards the ideal angle
            byte diff = (byte) (targetAngle - angle);

            if (diff < -16) {
                diff = -16;
            } else if (diff > 16) {
                diff = 16;
            }
            // The turn is capped at 16 units (22.5 degrees) per update. angle is masked back to
            // 0..255 after steering below.
            angle += diff;
        }

        // EFFECT COLLISIONS
        for (int i = 0; i < 4; i++) {
            // ticks 0 marks an inactive effect. The kart that left an effect (owner) cannot hit
            // it.
            if (world.effects[i].ticks != 0) {
                // CAN'T HIT OWN
                if (world.effects[i].owner != this) {
                    // COLLISION DETECTION
                    int distanceX = (this.posX - world.effects[i].x) >> 8;
                    int distanceY = (this.posY - world.effects[i].y) >> 8;
                    // Squared pixel distance below 72 is a hit, a radius of about 8.5 px.
                    if ((distanceX * distanceX + distanceY * distanceY) < 72) {
                        // STOP
                        velX = 0;
                        velY = 0;
                        speed = 0;
                        braking = 0;
                        // REMOVE THE EFFECT
                        world.effects[i].ticks = 0;
                        // OUCH
                        if (Game.musicOn && Game.hitGum.getState() == 1 && Game.hitGum2.getState() == 1) {
                            if ((Game.random.nextInt() & 1) == 1) {
                                Game.hitGum.play(1);
                            } else {
                                Game.hitGum2.play(1);
                            }
                        }
                        // ONE AT A TIME
                        break;
                    }
                }
            }
        }

        // HAVE TO REACH MAX SPEED FIRST
        speed += accel;
        // braking is a factor out of 256: 256 keeps speed and 192 keeps 75%, e.g. 1000 becomes
        // 750.
        speed = (speed * braking) >> 8;

        // MAX SPEED
        if (speed < 0) {
            speed = 0;
        } // SOFT-SPRING @ MAX_SPEED LIMIT
        else if (speed > maxSpeed) {
            // E.g. speed 3200 loses (3200 - 3072) >> 3 = 16, giving 3184.
            speed -= (speed - maxSpeed) >> 3; // SOFT-SPRING
        }

        // CALCULATE FORWARD DIRECTION
        angle += steerDir;
        angle &= 255;       // UNSIGNED (0:255) 256 = 360*

        // CORRECTION APPLIED TOWARD FORWARD VECTOR
        int momentum = 256 - friction;

        // FORWARD DEFAULT
        velX = (((velX * friction) * braking) >> 16);
        // The old velocity is scaled by friction and braking, each out of 256. With friction 128
        // and braking 256 it halves each update.
        velY = (((velY * friction) * braking) >> 16);

        // SPEED = ACCELERATING TOWARDS FORWARD VECTOR
        // BUILD X VELOCITY
        velX += ((Game.sineTable[angle] * speed) * momentum) >> 16;
        // BUILD Y VELOCITY (INVERTED ON SCREEN)
        velY += ((-Game.sineTable[angle + 64] * speed) * momentum) >> 16;

        //  CAR COLLISION DETECTION (MAX 1 PER CYCLE ONLY)
        for (int i = 0; i < 4; i++) {
            if (world.karts[i] != this) {
                // Tests the position after this step's velocity, against all four karts. A hit
                // cancels the move.
                int distanceX = (this.posX + this.velX - world.karts[i].posX) >> 8;
                int distanceY = (this.posY + this.velY - world.karts[i].posY) >> 8;

                // 36=6*6
                if ((distanceX * distanceX + distanceY * distanceY) < 36) {
                    // STOP
                    velX = 0;
                    velY = 0;

                    if (!isAi && Game.musicOn && Game.hitAi.getState() == 1) {
                        Game.hitAi.play(1);
                    }
                    // ONLY RUMBLE WHEN THE PLAYER IS INVOLVED
                    if (isAi && i != 0) {
                        break;
                    }
                    Game.vibrate(25, 50);

                    // ONE AT A TIME
                    break;
                }
            }
        }

        // SORTOF FAKE 3D
        posX += velX;
        // Vertical movement is halved for the tilted view.
        posY += velY >> 1;

        // DECIDE SURFACE TYPE (GROUND 0)
        int tileType = world.surfaceAt(posX, posY);

        // Surfaces are 0 track, 1 slowing, 2 wall and 3 item. Any blocking surface first undoes
        // half the move.
        if (tileType != 0 && tileType != 3) {
            // STEP HALF BACK
            posX -= velX >> 1;
            posY -= velY >> 2;

            // VALIDATE GROUND
            tileType = world.surfaceAt(posX, posY);
            // STUCK> FULLY BACK TO RECOVER
            if (tileType == 2) {
                // Still in a wall: the half step is restored, so case 2 can subtract the whole
                // move and return the kart to where it started.
                posX += velX >> 1;
                posY += velY >> 2;
            }
        }

        switch (tileType) {
            case 0: // TRACK
                // RESET ENVIRONMENT EFFECTS
                hitWall = false; // TO ALLOW RUMBLE
                break;
            case 1:
                // SLOW CAR DOWN
                velX = (velX * 192) >> 8;
                velY = (velY * 192) >> 8;

                if (!isAi && Game.musicOn && Game.hitAi.getState() == 1) {
                    Game.hitAi.play(1);
                }

                // RUMBLE
                if (!hitWall && Game.vibrationOn && !isAi) {
                    // hitWall limits rumble to once per contact. It clears on track or item tiles.
                    hitWall = true;
                    Game.vibrate(25, 50);
                }
                break;
            case 2: // WALL
                posX -= velX;
                posY -= velY >> 1;

                // STOP
                velX = 0;
                velY = 0;
                if (!isAi && Game.musicOn && Game.hitAi.getState() == 1) {
                    Game.hitAi.play(1);
                }
                if (!hitWall && Game.vibrationOn && !isAi) {
                    hitWall = true;
                    Game.vibrate(50, 50);
                }
                break;
            case 3: // ITEM
                if (Game.musicOn && !isAi && Game.collect.getState() == 1) {
                    Game.collect.play(1);
                }
                if (Game.raceMode == 0) {
                    // A championship gives item 0..2 at random; time trial always gives the boost
                    // (0).
                    pendingItem = Math.abs(Game.random.nextInt()) % 3;
                } else {
                    //SPEED BOOST ONLY
                    pendingItem = 0;
                }
                // RESET ENVIRONMENT EFFECTS
                hitWall = false; // TO ALLOW RUMBLE
                break;
        }

        // GUIDE PATH
        // CHECKPOINT & TARGET IN(POSX,POSY)
        int chk = (checkpoint + 1) % world.waypointCount;
        // Waypoints are followed in order and wrap to 0 after the last.
        if (world.isInsideBounds(checkpoint, posX, posY)) {

            // LOAD NEXT CHK POINT
            checkpoint = chk;

            // LOAD COORDINATES
            targetX = world.waypointX(checkpoint);
            targetY = world.waypointY(checkpoint);
        }
        chk = (sector + 1) % 3;
        // Only the next of the three zones is tested, so a lap counts only after crossing zones 1,
        // 2 and 0 in order.
        if (world.inZone(chk, posX, posY)) {
            // LOAD NEW
            sector = chk;

            // CHECK IF COMPLETE
            if (sector == 0 /* START/FINISH */) {
                if (Game.raceMode == 0) {
                    // Laps are counted only in a championship (raceMode 0).
                    lapCount++;
                }

                // CHECK WIN STATUS
                if (lapCount == Game.lapCount && finishPlace == -1) {
                    if (Game.musicOn && !isAi) {
                        Game.menuSelect.play(1);
                    }

                    // MARK AS FINISHED
                    finishPlace = world.placeCount++;
                }

                // CALCULATE LAPTIME (only for my car)
                if (!isAi) {
                    // FASTEST TIME!
                    if (world.lapTime < world.bestTime) {
                        // world.bestTime holds the best lap of this race. world.recordFlash is a
                        // 20-frame flash counter that GameScreen.paint counts down.
                        world.bestTime = world.lapTime;
                        world.recordFlash = 20;

                        if (Game.musicOn) {
                            Game.newRecord.play(1);
                        }
                    }

                    // START NEW LAP TIME
                    world.lapTime = 0;
                    // The timer restarts at each crossing, so lapTime covers exactly one lap.
                    world.delay = 28;

                    // UPDATE PLACE TABLE
                    if (finishPlace != -1) {
                        world.sortPositions();
                    }
                } //END IF CALCULATE LAP TIME
            } //END IF START_FINISH
        }
    }

    void applyItem() {
        // DO NOTHING IF THERES NO ITEM
        if (pendingItem != -1) {
            // PLAY SOUND IF APPLIED
            if (Game.musicOn && Game.use.getState() == 1) {
                Game.use.play(1);
            }

            switch (pendingItem) {
                case 0:
                    // BOOST
                    this.speed <<= 1;
                    break;
                case 1:
                    world.dropGum(this);
                    break;
                case 2:
                    world.throwEgg(this);
                    break;
            } //END USE ITEM

            // CLEAR ITEM BOX
            pendingItem = -1;   // NONE
        }
    }

    public int distanceToTarget() {
        if (!isAi) {
            // The player kart has no target, so its distance is always 0.
            return 0;
        }

        int distX = ((targetX - posX) >> 8);
        int distY = ((targetY - posY) >> 8);

        // SQUARED DISTANCE
        return ((distX * distX) + (distY * distY));
    }
}
// END CAR
