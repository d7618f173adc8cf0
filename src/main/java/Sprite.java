/*
 * Holds one actor's stats, position and animation state, and draws it either on the walking map or
 * in battle. The constructor reads the stat record one byte at a time through nextByte. It takes
 * each image from imageLoader when that holds the path, and from archive otherwise. drawFrame
 * draws the map view at the sprite's own position. drawBody draws the battle view at the shared
 * static points: anchorX/anchorY when grounded, hudX/hudY otherwise. step, moveWithin, turn and
 * setFacing change position and facing between frames, and startAnimation and endAttack bracket a
 * timed attack that animCounter measures.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor. Its stats come from the byte record GameCanvas.sprData[kind], read in a fixed order,
 * and its images from paths built on sprDescs[kind].
 */
public class Sprite {

    /**
     * kindIndex indexes sprNames, sprDescs and sprData and is stored as a byte, so it must be
     * 0..127. drawBody's off-ground branch reads primaryImage and secondaryImage, so sprites drawn
     * there need loadFightImages true.
     */
    public Sprite(int kindIndex, int actorId, boolean loadFightImages) {
        jumpOffset = 0;
        formIndex = 0;
        // Column sequence for walking. frameIndex indexes it, so one cycle shows column 0 twice,
        // with columns 1 and 2 between.
        frameOrder = new byte[]{
            0, 1, 0, 2
        };
        // Starting at -1 means the first increment in drawFrame lands on entry 0.
        frameIndex = -1;
        direction = 1;
        hidden = false;
        grounded = false;
        blocked = false;
        highlighted = false;
        kind = (byte) kindIndex;
        nameKey = GameCanvas.sprNames[kind];
        // readPos must be 0 before the reads below. Record byte 0 is skipped and bytes 1..17 fill
        // the seventeen fields in this exact order, so each record needs at least 18 bytes. Bytes
        // are signed, so stored values above 127 read as negative.
        readPos = 0;
        this.actorId = actorId;
        // the first byte of the record is skipped
        nextByte();
        speedStat = nextByte();
        // maxHealth is not part of the record and stays 0 until something assigns it, yet
        // drawBody's enemy bar divides by it.
        health = nextByte();
        defensePower = nextByte();
        speed = nextByte();
        gaugeMax = nextByte();
        expReward = nextByte();
        attack = nextByte();
        defense = nextByte();
        frameWidth = nextByte();
        frameHeight = nextByte();
        animationType = nextByte();
        stillFrame = nextByte();
        moveStep = nextByte();
        hitOffsetX = nextByte();
        hitOffsetY = nextByte();
        hitWidth = nextByte();
        hitHeight = nextByte();
        // All three paths end in the same sprDescs entry and differ only in the prefix: "/",
        // "/fight1" or "/fight2".
        normalPath = (new StringBuffer()).append("/").append(GameCanvas.sprDescs[kind]).toString();
        fightPath1 = (new StringBuffer()).append("/fight1").append(GameCanvas.sprDescs[kind]).toString();
        fightPath2 = (new StringBuffer()).append("/fight2").append(GameCanvas.sprDescs[kind]).toString();
        mainImage = GameCanvas.loadCachedImage(GameCanvas.imageLoader.hasEntry(normalPath) ? GameCanvas.imageLoader : GameCanvas.archive, normalPath);
        if (loadFightImages) {
            primaryImage = GameCanvas.loadCachedImage(GameCanvas.imageLoader.hasEntry(fightPath1) ? GameCanvas.imageLoader : GameCanvas.archive, fightPath1);
            secondaryImage = GameCanvas.loadCachedImage(GameCanvas.imageLoader.hasEntry(fightPath2) ? GameCanvas.imageLoader : GameCanvas.archive, fightPath2);
        }
        // Position and facing start in the state that reset gives.
        reset();
    }

    /**
     * Returns the sprite to 0,0 facing 1, alive and visible. Stats, health, hidden, dead and the
     * animation counters keep their values.
     */
    public void reset() {
        offsetY = 0;
        offsetX = 0;
        positionY = 0;
        positionX = 0;
        facing = 1;
        alive = true;
        visible = true;
    }

    /**
     * Returns the byte at readPos in this kind's record and advances readPos by one. Reading past
     * the end of the record throws ArrayIndexOutOfBoundsException.
     */
    public int nextByte() {
        return GameCanvas.sprData[kind][readPos++];
    }

    /**
     * Map-view drawing at (positionX + dx, positionY + dy). A hidden sprite draws nothing.
     */
    public void drawFrame(Graphics g, int dx, int dy) {
        int frameY = 0;
        if (hidden) {
            return;
        }
        // Wrapping keeps the counter small, and the parity-based bob only changes phase at the
        // wrap.
        if (animCounter > 9999) {
            animCounter = 0;
        }
        // The counter advances by queueIndex only on frames where the position changed since the
        // last drawn frame. prevX/prevY are saved at the end of the draw.
        if (prevX != positionX || prevY != positionY) {
            animCounter += GameCanvas.queueIndex;
        }
        // The shadow is placed on the hit box, not on the image origin.
        int shadowX = (positionX + dx) + hitOffsetX;
        int shadowY = (positionY + dy) + hitOffsetY;
        // Grounded sprites of kind 1 and 2 are not drawn at all while any modeActive entry is
        // set.
        if (!GameCanvas.modeActive[0] && !GameCanvas.modeActive[1] && !GameCanvas.modeActive[2] || kind != 1 && kind != 2 || !grounded) {
            // A blocked sprite is skipped unless modeActive[0] is set. prevX/prevY are then left
            // unchanged as well.
            if (blocked && !GameCanvas.modeActive[0]) {
                return;
            }
            g.setColor(0);
            // Kinds 18..28 get a black ellipse 2 pixels lower and 2 pixels shorter than the hit
            // box.
            if (kind >= 18 && kind <= 28) {
                g.fillArc(shadowX, shadowY + 2, hitWidth, hitHeight - 2, 0, 360);
            }
            int bob = 0;
            // bob lifts the image by 0 or 1 pixel depending on animCounter parity. It applies only
            // in screenState 18, to visible sprites with animationType 4 and stillFrame 1.
            if (visible && animationType == 4 && stillFrame == 1 && GameCanvas.screenState == 18) {
                bob = animCounter % 2;
            }
            // While an attack is running, nothing below is drawn for this sprite. Once the attack
            // has finished, or none is active, endAttack runs every frame and also resets
            // GameCanvas.isExitRequested and lastEnemyType.
            if (animCounter >= animDuration || !attacking) {
                endAttack();
                if (prevX != positionX || prevY != positionY) {
                }
                // facing 1..4 becomes sheet direction 0, 3, 1, 2, and facing 2 also passes
                // transform 2. Any other facing keeps the previous direction.
                int transform = 0;
                switch (facing) {
                    case 1:
                        direction = 0;
                        break;

                    case 2:
                        direction = 3;
                        transform = 2;
                        break;

                    case 3:
                        direction = 1;
                        break;

                    case 4:
                        direction = 2;
                        break;
                }
                if (GameCanvas.screenState == 8 && kind == GameCanvas.speakerKind && GameCanvas.speakerIcon > 0 && !GameCanvas.modeActive[0] && !GameCanvas.modeActive[1] && !GameCanvas.modeActive[2]) {
                    // buttonImage is a strip of 7 equal frames. speakerIcon 1..7 picks column
                    // speakerIcon-1; for example, width 70 with frame 3 starts at x 20.
                    GraphicsUtil.drawTransformedImage(g, GameCanvas.buttonImage, (GameCanvas.speakerIcon - 1) * (GameCanvas.buttonImage.getWidth() / 7), 0, GameCanvas.buttonImage.getWidth() / 7, GameCanvas.buttonImage.getHeight(), 0, (positionX + dx) + 3, (positionY + dy) - bob - 19);
                }
                // animate allows the walk frames to advance. The kinds listed below always animate.
                boolean animate = false;
                boolean alwaysAnimate = false;
                if (GameCanvas.walkKeyHeld && grounded) {
                    animate = true;
                }
                if (GameCanvas.scriptWalking && kind == GameCanvas.walkerKind) {
                    animate = true;
                }
                if (GameCanvas.scriptWalking && GameCanvas.walkerKind == 0 && (kind == 1 || kind == 2) && grounded) {
                    animate = true;
                }
                if (GameCanvas.modeActive[1] && kind == 0) {
                    animate = true;
                }
                if (kind == 13 || kind == 18 || kind == 19 || kind == 20 || kind == 64 || kind == 11 || kind == 68) {
                    alwaysAnimate = true;
                    animate = true;
                }
                if ((GameCanvas.modeActive[0] || GameCanvas.modeActive[1] || GameCanvas.modeActive[2]) && (kind == 1 || kind == 2) && grounded) {
                    return;
                }
                if (blocked && !GameCanvas.modeActive[0]) {
                    return;
                }
                // Cycles 0..3 to stay inside the four-entry frameOrder; a battle leaves it at up to 7.
                frameIndex++;
                if (frameIndex >= 4) {
                    frameIndex = 0;
                }
                // Sprites with stillFrame 1, or with no reason to animate, stay on frame 0.
                if ((stillFrame == 1 || !animate) && !alwaysAnimate) {
                    frameIndex = 0;
                }
                if (mainImage != null) {
                    // Kind 0 under modeActive[1] picks its row by direction: row 1 for direction
                    // 0, row 0 for direction 1, row 2 otherwise. It takes its column straight from
                    // frameIndex (0..3) rather than from frameOrder.
                    if (GameCanvas.modeActive[1] && kind == 0) {
                        if (direction == 0) {
                            frameY = frameHeight;
                        } else if (direction == 1) {
                            frameY = 0;
                        } else {
                            frameY = frameHeight * 2;
                        }
                        GraphicsUtil.drawTransformedImage(g, mainImage, frameIndex * frameWidth, frameY, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                        return;
                    }
                    if (alwaysAnimate) {
                        // Only row 0 is used. Halving frameIndex gives columns 0,0,1,1, so each
                        // column is held for two frames.
                        GraphicsUtil.drawTransformedImage(g, mainImage, (frameIndex / 2) * frameWidth, 0, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                        return;
                    }
                    // Here the columns follow frameOrder. animationType 4 uses row 1 for direction
                    // 0 and row 2 for directions 2 and 3. Type 2 uses row 1 for directions 2 and
                    // 3. Every other case uses row 0.
                    if (direction == 0) {
                        if (animationType == 4) {
                            GraphicsUtil.drawTransformedImage(g, mainImage, frameOrder[frameIndex] * frameWidth, frameHeight, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                        } else {
                            GraphicsUtil.drawTransformedImage(g, mainImage, frameOrder[frameIndex] * frameWidth, 0, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                        }
                    }
                    if (direction == 1) {
                        GraphicsUtil.drawTransformedImage(g, mainImage, frameOrder[frameIndex] * frameWidth, 0, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                    }
                    if (direction == 2 || direction == 3) {
                        if (animationType == 4) {
                            GraphicsUtil.drawTransformedImage(g, mainImage, frameOrder[frameIndex] * frameWidth, frameHeight * 2, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                        } else if (animationType == 2) {
                            GraphicsUtil.drawTransformedImage(g, mainImage, frameOrder[frameIndex] * frameWidth, frameHeight, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                        } else {
                            GraphicsUtil.drawTransformedImage(g, mainImage, frameOrder[frameIndex] * frameWidth, 0, frameWidth, frameHeight, transform, positionX + dx, positionY + dy - bob);
                        }
                    }
                    // This overlay is drawn 13 pixels below the sprite top whenever imgShop is
                    // loaded.
                    if (GameCanvas.imgShop != null && (kind == 1 || kind == 2 || kind == 37 || kind == 38 || kind == 31)) {
                        g.drawImage(GameCanvas.imgShop, positionX + dx, (positionY + dy - bob) + 13, Graphics.TOP | Graphics.LEFT);
                    }
                    // Nine kinds each read their own named value, ms1..ms9. A value of 1 or 2
                    // chooses the left or right half of iconImage, drawn 20 pixels above the
                    // sprite. Any other value draws nothing.
                    int markState = 0;
                    if (kind == 73) {
                        markState = GameCanvas.getNameValue("ms1");
                    } else if (kind == 75) {
                        markState = GameCanvas.getNameValue("ms2");
                    } else if (kind == 76) {
                        markState = GameCanvas.getNameValue("ms3");
                    } else if (kind == 77) {
                        markState = GameCanvas.getNameValue("ms4");
                    } else if (kind == 81) {
                        markState = GameCanvas.getNameValue("ms5");
                    } else if (kind == 82) {
                        markState = GameCanvas.getNameValue("ms6");
                    } else if (kind == 85) {
                        markState = GameCanvas.getNameValue("ms7");
                    } else if (kind == 86) {
                        markState = GameCanvas.getNameValue("ms8");
                    } else if (kind == 87) {
                        markState = GameCanvas.getNameValue("ms9");
                    }
                    switch (markState) {
                        case 1:
                            GraphicsUtil.drawTransformedImage(g, GameCanvas.iconImage, 0, 0, GameCanvas.iconImage.getWidth() / 2, GameCanvas.iconImage.getHeight(), 0, (positionX + dx) - 1, (positionY + dy - bob) - 20);
                            break;

                        case 2:
                            GraphicsUtil.drawTransformedImage(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() / 2, 0, GameCanvas.iconImage.getWidth() / 2, GameCanvas.iconImage.getHeight(), 0, (positionX + dx) - 1, (positionY + dy - bob) - 20);
                            break;
                    }
                }
            }
            // This is reached only after the blocked and grouped-kind checks pass, so the next
            // comparison is against the last position that was drawn.
            prevX = positionX;
            prevY = positionY;
            return;
        } else {
            return;
        }
    }

    /**
     * Returns the battle size: primaryImage's width when that image is loaded, else the width of
     * one map frame.
     */
    public int getWidth() {
        if (primaryImage != null) {
            return primaryImage.getWidth();
        } else {
            return frameWidth;
        }
    }

    public int getHeight() {
        if (primaryImage != null) {
            return primaryImage.getHeight();
        } else {
            return frameHeight;
        }
    }

    public void drawBody(Graphics g, int dx, int dy) {
        // shakeOffset alternates sign. An odd value is negated before drawing, and the end of this
        // method makes it positive and subtracts one. For example, shake(3) gives offsets -3, +2,
        // -1, 0 over four frames.
        if (shakeOffset % 2 == 1) {
            shakeOffset = -shakeOffset;
        }
        if (animCounter > 10000) {
            animCounter = 0;
        }
        // Unlike drawFrame, battle drawing advances animCounter by queueIndex on every call, so
        // animDuration is measured in these increments.
        animCounter += GameCanvas.queueIndex;
        if (idleCounter > 1000) {
            idleCounter = 0;
        }
        // idleCounter drives the enemy bob below. idleCounter / 6 % 2 flips every six calls, and
        // the wrap past 1000 only shifts the phase.
        idleCounter++;
        g.setColor(0);
        // Slot positions omit dx and shakeOffset, so overlays placed with them do not follow
        // scrolling or shake.
        int slotX = anchorX + GameCanvas.slotOffsetX[1];
        int slotY = anchorY + GameCanvas.slotOffsetY[1];
        if (grounded) {
            // Grounded actors of element 1 get an ellipse shadow under the hit box, raised by
            // jumpOffset, except while attacking.
            if (GameCanvas.actorElement[kind] == 1 && !attacking) {
                g.fillArc(anchorX + dx + shakeOffset + hitOffsetX, (anchorY + dy + hitOffsetY + 2) - jumpOffset, hitWidth, hitHeight - 2, 0, 360);
            }
            // Here frameIndex runs 0..7, so frameIndex / 4 shows pose 0 for four frames and then
            // pose 1 for four.
            frameIndex++;
            if (frameIndex == 8) {
                frameIndex = 0;
            }
            if (!attacking) {
                // Here actImages and actImageOffsets are indexed by element 0..2. The default branch
                // below indexes them by kind.
                if (GameCanvas.heroCasting && GameCanvas.actorElement[GameCanvas.activeUnits[0]] == 0 && GameCanvas.actorElement[kind] == 0) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[0][2], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[0][2][0], anchorY + dy + GameCanvas.actImageOffsets[0][2][1]);
                } else if (GameCanvas.heroCasting && GameCanvas.actorElement[GameCanvas.activeUnits[0]] == 1 && GameCanvas.actorElement[kind] == 1) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[1][2], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[1][2][0], anchorY + dy + GameCanvas.actImageOffsets[1][2][1]);
                } else if (GameCanvas.heroCasting && GameCanvas.actorElement[GameCanvas.activeUnits[0]] == 2 && GameCanvas.actorElement[kind] == 2) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[2][2], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[2][2][0], anchorY + dy + GameCanvas.actImageOffsets[2][2][1]);
                } else if (GameCanvas.lastEnemyType == 2 && GameCanvas.actorElement[kind] == 2) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[2][0], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[2][0][0], anchorY + dy + GameCanvas.actImageOffsets[2][0][1]);
                } else if (GameCanvas.lastEnemyType == 1 && GameCanvas.actorElement[kind] == 1) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[1][2], slotX + GameCanvas.actImageOffsets[1][2][0], slotY + GameCanvas.actImageOffsets[1][2][1]);
                    if (GameCanvas.animTick % 2 == 1) {
                        GameCanvas.drawImage(g, GameCanvas.battleArrowImages[0], anchorX + dx + shakeOffset, anchorY + dy);
                    } else {
                        GameCanvas.drawImage(g, GameCanvas.battleArrowImages[1], anchorX + dx + shakeOffset, anchorY + dy);
                    }
                } else if (GameCanvas.lastEnemyType == 0 && GameCanvas.actorElement[kind] == 0) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[0][0], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[0][0][0], anchorY + dy + GameCanvas.actImageOffsets[0][0][1]);
                } else {
                    g.drawImage(GameCanvas.actImages[kind][frameIndex / 4], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[kind][frameIndex / 4][0], anchorY + dy + GameCanvas.actImageOffsets[kind][frameIndex / 4][1], Graphics.TOP | Graphics.LEFT);
                    // Buff icons are shown only for the actor in activeUnits[0], and only while
                    // selectedIndex is below 15. selectedIndex grows by 2 per frame, so the icons
                    // rise 2 pixels per frame from an offset of 25 and stop once it reaches 15.
                    if (GameCanvas.isRegistered && GameCanvas.activeUnits[0] >= 0 && kind == GameCanvas.activeUnits[0] && GameCanvas.selectedIndex < 15) {
                        // imgRank holds three 10x13 icons at x 0, 10 and 20. Attack or speed alone
                        // takes the middle slot at +10. With more buffs, attack sits at +0 and
                        // speed at +20. Defense always sits at +10.
                        int buffCount = 0;
                        if (GameCanvas.atkBuffTurns[GameCanvas.activeUnits[0]] > 0) {
                            buffCount++;
                        }
                        if (GameCanvas.defBuffTurns[GameCanvas.activeUnits[0]] > 0) {
                            buffCount++;
                        }
                        if (GameCanvas.speedBuffTurns[GameCanvas.activeUnits[0]] > 0) {
                            buffCount++;
                        }
                        if (GameCanvas.atkBuffTurns[GameCanvas.activeUnits[0]] > 0) {
                            if (buffCount == 1) {
                                GraphicsUtil.drawTransformedImage(g, GameCanvas.imgRank, 0, 0, 10, 13, 0, ((anchorX + dx + shakeOffset) - 2) + 10, (anchorY + dy + 25) - GameCanvas.selectedIndex);
                            } else {
                                GraphicsUtil.drawTransformedImage(g, GameCanvas.imgRank, 0, 0, 10, 13, 0, (anchorX + dx + shakeOffset) - 2, (anchorY + dy + 25) - GameCanvas.selectedIndex);
                            }
                        }
                        if (GameCanvas.defBuffTurns[GameCanvas.activeUnits[0]] > 0) {
                            GraphicsUtil.drawTransformedImage(g, GameCanvas.imgRank, 10, 0, 10, 13, 0, ((anchorX + dx + shakeOffset) - 2) + 10, (anchorY + dy + 25) - GameCanvas.selectedIndex);
                        }
                        if (GameCanvas.speedBuffTurns[GameCanvas.activeUnits[0]] > 0) {
                            if (buffCount == 1) {
                                GraphicsUtil.drawTransformedImage(g, GameCanvas.imgRank, 20, 0, 10, 13, 0, ((anchorX + dx + shakeOffset) - 2) + 10, (anchorY + dy + 25) - GameCanvas.selectedIndex);
                            } else {
                                GraphicsUtil.drawTransformedImage(g, GameCanvas.imgRank, 20, 0, 10, 13, 0, ((anchorX + dx + shakeOffset) - 2) + 20, (anchorY + dy + 25) - GameCanvas.selectedIndex);
                            }
                        }
                        GameCanvas.selectedIndex += 2;
                    }
                }
            }
            // While the attack animation runs, critHit flashes the whole screen on odd
            // animTicks.
            if (animCounter < animDuration && attacking) {
                if (GameCanvas.critHit && GameCanvas.animTick % 2 == 1) {
                    g.setColor(GameCanvas.textColor);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                // The attack pose depends only on element. Elements 0 and 2 draw pose 2 beside the
                // actor, and element 2 is skipped if that image is null. Element 1 draws at the
                // fixed slot, followed by the second arrow image.
                if (GameCanvas.actorElement[kind] == 0) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[0][2], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[0][2][0], anchorY + dy + GameCanvas.actImageOffsets[0][2][1]);
                } else if (GameCanvas.actorElement[kind] == 1) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[1][2], slotX + GameCanvas.actImageOffsets[1][2][0], slotY + GameCanvas.actImageOffsets[1][2][1]);
                    GameCanvas.drawImage(g, GameCanvas.battleArrowImages[1], anchorX + dx + shakeOffset, anchorY + dy);
                } else if (GameCanvas.actorElement[kind] == 2 && GameCanvas.actImages[2][2] != null) {
                    GameCanvas.drawImage(g, GameCanvas.actImages[2][2], anchorX + dx + shakeOffset + GameCanvas.actImageOffsets[2][2][0], anchorY + dy + GameCanvas.actImageOffsets[2][2][1]);
                }
            }
            // The marker is centred over a 36-pixel width and moves through offsets 0, 2, 4 as
            // effectTimer / 2 % 3 cycles. It is hidden during any hero or enemy attack, cast or
            // hurt phase.
            if (highlighted) {
                effectTimer++;
                if (effectTimer > 1000) {
                    effectTimer = 0;
                }
                if (!GameCanvas.heroAttacking && !GameCanvas.enemyHurt && !GameCanvas.enemyAttacking && !GameCanvas.enemyCasting && !GameCanvas.heroHurt) {
                    GameCanvas.drawImage(g, GameCanvas.adImage, anchorX + dx + shakeOffset + (36 - GameCanvas.adImage.getWidth()) / 2, (anchorY + dy - GameCanvas.adImage.getHeight()) + GameCanvas.actImageOffsets[kind][frameIndex / 4][1] - 4 + 2 * ((effectTimer / 2) % 3));
                }
            }
        } else {
            if (GameCanvas.showEnemyHp) {
                // The board sits 4 pixels right of and 6 pixels above the HUD point, and the bar
                // is drawn one row inside it.
                g.drawImage(GameCanvas.boardImage, (hudX + dx) + 4, (hudY + dy) - 6, Graphics.TOP | Graphics.LEFT);
                // The bar is 18 pixels wide; for example, health 5 and maxHealth 10 give an
                // offset of 9 and a 9-pixel bar. maxHealth must not be zero here.
                int barOffset = health * 18 / maxHealth;
                g.fillRect(((hudX + dx) + 5) + barOffset, (hudY + dy) - 5, 18 - barOffset, 2);
            }
            // The y value reduces to hudY + dy + primaryImage height - 1 - jumpOffset for either
            // form, so the shadow always sits at the bottom of primaryImage. Both images must be
            // loaded.
            g.fillArc((hudX + dx + shakeOffset) - 2, (((hudY + dy + (formIndex != 0 ? secondaryImage.getHeight() : primaryImage.getHeight())) - 1) - jumpOffset) + (formIndex != 0 ? primaryImage.getHeight() - secondaryImage.getHeight() : 0), formIndex != 0 ? secondaryImage.getWidth() + 3 : primaryImage.getWidth() + 3, 7, 0, 360);
            if (!dead) {
                // The image rises by bobScale pixels when bobPhase is 1. nextInt() % 1 is always
                // 0, so bobScale is 1.
                int bobPhase = idleCounter / 6 % 2;
                int bobScale = Math.abs(GameCanvas.random.nextInt() % 1) + 1;
                // During enemyCasting, the enemy at attackQueue[0] of the same kind shows its second
                // image without bobbing.
                if (GameCanvas.enemyCasting && GameCanvas.enemies[GameCanvas.attackQueue[0]].kind == kind) {
                    GraphicsUtil.drawTransformedImage(g, secondaryImage, 0, 0, secondaryImage.getWidth(), secondaryImage.getHeight(), 0, hudX + dx + shakeOffset, hudY + dy);
                } else {
                    // Adding the height difference bottom-aligns the secondary image with the
                    // primary one. For example, heights 40 and 30 shift it down by 10.
                    GraphicsUtil.drawTransformedImage(g, formIndex != 0 ? secondaryImage : primaryImage, 0, 0, formIndex != 0 ? secondaryImage.getWidth() : primaryImage.getWidth(), formIndex != 0 ? secondaryImage.getHeight() : primaryImage.getHeight(), 0, hudX + dx + shakeOffset, ((hudY + dy) - (bobPhase * bobScale)) + (formIndex != 0 ? primaryImage.getHeight() - secondaryImage.getHeight() : 0));
                }
            }
            if (highlighted) {
                effectTimer++;
                if (effectTimer > 1000) {
                    effectTimer = 0;
                }
                // The marker is centred over primaryImage and shifts by 2 pixels each time
                // effectTimer changes parity.
                GameCanvas.drawImage(g, GameCanvas.adImage, hudX + dx + (primaryImage.getWidth() - GameCanvas.adImage.getWidth()) / 2, ((hudY + dy - GameCanvas.adImage.getHeight()) - 2) + (2 * (effectTimer % 2)));
            }
        }
        if (Math.abs(shakeOffset) > 0) {
            shakeOffset = Math.abs(shakeOffset);
            shakeOffset--;
        }
    }

    /**
     * The hit test uses the hit box in map coordinates and includes all four edges, so a box of
     * width 10 accepts 11 x values. A sprite whose alive flag is false never hits.
     */
    public boolean containsPoint(int px, int py) {
        if (!alive) {
            return false;
        }
        return px >= positionX + hitOffsetX && py >= positionY + hitOffsetY && px <= (positionX + hitOffsetX) + hitWidth && py <= (positionY + hitOffsetY) + hitHeight;
    }

    /**
     * A new shake starts only once the previous one has decayed to zero. Until then the call is
     * ignored.
     */
    public void shake(int amount) {
        if (shakeOffset <= 0) {
            shakeOffset = amount;
        }
    }

    /**
     * Moves by moveStep: 1 up, 2 right, 3 down, 4 left, with y growing downward. animCounter
     * advances by one even when dir is outside 1..4.
     */
    public void step(int dir) {
        animCounter++;
        switch (dir) {
            case 1:
                positionY -= moveStep;
                break;

            case 2:
                positionX += moveStep;
                break;

            case 3:
                positionY += moveStep;
                break;

            case 4:
                positionX -= moveStep;
                break;
        }
    }

    /**
     * The offset is checked before each step, so it can pass a limit by up to moveStep - 1. For
     * example, minY 0, offsetY 1 and moveStep 4 leave offsetY at -3.
     */
    public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
        switch (dir) {
            case 1:
                if (offsetY > minY) {
                    offsetY -= moveStep;
                    step(dir);
                }
                break;

            case 2:
                if (offsetX < maxX) {
                    offsetX += moveStep;
                    step(dir);
                }
                break;

            case 3:
                if (offsetY < maxY) {
                    offsetY += moveStep;
                    step(dir);
                }
                break;

            case 4:
                if (offsetX > minX) {
                    offsetX -= moveStep;
                    step(dir);
                }
                break;
        }
    }

    /**
     * Movement direction maps to facing as 1→3, 2→4, 3→1, 4→2. Afterwards lastDirection equals dir.
     */
    public void turn(int dir) {
        switch (dir) {
            case 1:
                setFacing(3);
                break;

            case 2:
                setFacing(4);
                break;

            case 3:
                setFacing(1);
                break;

            case 4:
                setFacing(2);
                break;
        }
    }

    /**
     * lastDirection stores the movement direction that turn maps to this facing. Values outside
     * 1..4 change nothing.
     */
    public void setFacing(int newFacing) {
        switch (newFacing) {
            case 1:
                facing = 1;
                lastDirection = 3;
                break;

            case 2:
                facing = 2;
                lastDirection = 4;
                break;

            case 3:
                facing = 3;
                lastDirection = 1;
                break;

            case 4:
                facing = 4;
                lastDirection = 2;
                break;
        }
    }

    /**
     * The GameCanvas flags it resets are shared, so this call affects the battle drawing of every
     * sprite.
     */
    public void endAttack() {
        attacking = false;
        GameCanvas.isExitRequested = false;
        GameCanvas.lastEnemyType = -1;
    }

    /**
     * Only type 0 sets the duration and restarts animCounter. Every type marks the sprite as
     * attacking, so other types reuse the old duration and counter.
     */
    public void startAnimation(int type, int duration) {
        switch (type) {
            case 0:
                animDuration = duration;
                animCounter = 0;
                break;
        }
        attacking = true;
    }

    /**
     * These battle positions are shared by all sprites. Non-grounded actors are drawn at the hud
     * point and grounded actors at the anchor point.
     */
    public static int hudX = 30;
    public static int hudY = 115;
    public static int anchorX = 175;
    public static int anchorY = 115;
    public int patrolLength;
    public int patrolStep;
    public int jumpOffset;
    public int formIndex;
    public int requestedFacing;
    public int effectTimer;
    public Image mainImage;
    public Image primaryImage;
    public Image secondaryImage;
    public byte lastDirection;
    public byte kind;
    public byte facing;
    public byte frameOrder[];
    public int actorId;
    public int readPos;
    public int frameIndex;
    /**
     * Sheet direction 0..3, derived from facing in drawFrame.
     */
    public int direction;
    public int speedStat;
    public int maxHealth;
    public int health;
    public int defensePower;
    public int speed;
    public int gaugeMax;
    public int expReward;
    public int attack;
    public int defense;
    public int frameWidth;
    public int frameHeight;
    public int animationType;
    public int stillFrame;
    public int moveStep;
    public int offsetX;
    public int offsetY;
    public int trailX;
    public int trailY;
    public int positionX;
    public int positionY;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    /**
     * Shared by map walking, step and attack timing. startAnimation resets it.
     */
    public int animCounter;
    public int idleCounter;
    public int prevX;
    public int prevY;
    public int shakeOffset;
    public int animDuration;
    public String normalPath;
    public String fightPath1;
    public String fightPath2;
    public String scriptPath;
    public String extraPath;
    public String nameKey;
    /**
     * dead hides the battle body, alive controls hit tests, and hidden stops map drawing.
     */
    public boolean dead;
    public boolean visible;
    public boolean alive;
    public boolean hidden;
    public boolean attacking;
    public boolean hostile;
    public boolean grounded;
    public boolean blocked;
    public boolean highlighted;
    public boolean defeated;
}
