import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen Nokia canvas that draws the loading screen, the dialogue box and the party
 * and menu panels. Much of its state is static, so it is shared by every instance.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private Thread gameThread;
    public long tickTime;

    public static byte screenState;
    public static byte menuState;
    public static int screenWidth;
    public static int screenHeight;

    public static String[] dialogueLines;
    public String speakerName;

    public ScrollingText tabMenu;
    public static Image background;
    public static Image loadingImage;

    public static Image cursorImage;
    public static Image cardFrame;

    public static int activeIndex2;

    public MenuView tabMenuView;
    public MenuView tabSelMenu;
    /**
     * The constants 0, 1 and 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static int offsetX;
    public static int offsetY;
    public static int panelWidth;
    public static int panelHeight;

    private static SlotTable eventQueue;
    private static int currentIndex;
    public int totalCount;


    public void drawLoading(Graphics g) {
        int x = 22;
        int y = 178;
        int w = 190;
        int h = 7;
        String str = "游戏载入中...";
        int ty = 123;
        // The text is centred on its width, then shifted 7 px right when drawn.
        int strX = (screenWidth - smallFont.stringWidth(str)) / 2;

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Anchor 20 is TOP | LEFT, used for every drawImage and drawString here.
        g.drawImage(loadingImage, x, y, 20);
        g.setColor(0x9b6d00);
        // The frame starts right after the left end image and spans w - 1 px. The same image is
        // drawn again with transform 2 at the far end.
        g.drawRect(x + loadingImage.getWidth(), y - 1, w - 1, h - 1);
        GraphicsUtil.drawTransformedImage(g, loadingImage, 0, 0, loadingImage.getWidth(), loadingImage.getHeight(), 2, x + loadingImage.getWidth() + w, y);
        g.setColor(0xcb8f00);
        g.drawString(str, strX + 7, ty, 20);

        // Returning here keeps totalCount out of the division below. The frame and caption are
        // already drawn by this point.
        if (totalCount <= 0) return;

        // progress bar width, clamped to the frame
        int processW = (currentIndex + 1) * (w - 1) / totalCount;
        // Example with w = 190: currentIndex 4 of totalCount 10 gives 5 * 189 / 10 = 94 px.
        // currentIndex 10 of 10 would give 207, which is cut back to 189.
        if (processW > w - 1) processW = w - 1;

        // The bar fills only while eventQueue is set. Its five rows are shaded in pairs for h = 7:
        // rows 0 and 4, then rows 1 and 3, then the single centre row.
        if (eventQueue != null) {
            g.setColor(0xc88e00);
            g.fillRect(x + loadingImage.getWidth(), y, processW, 1);
            g.fillRect(x + loadingImage.getWidth(), y + h - 3, processW, 1);
            g.setColor(0xe0a000);
            g.fillRect(x + loadingImage.getWidth(), y + 1, processW, 1);
            g.fillRect(x + loadingImage.getWidth(), y + h - 4, processW, 1);
            g.setColor(0xffb601);
            g.fillRect(x + loadingImage.getWidth(), y + 2, processW, h - 6);
        }
    }

    public int lineIndex;
    public int charIndex;
    public static int textColor = 0xffffff;
    public static Image bannerImage;
    public boolean isBossFight;
    public byte alignment;
    public static Image adImage;
    public int animPhase;

    public void drawDialogue(Graphics g) {
        drawFramedBox(g, background, 2, screenHeight - 52, screenWidth - 4, 47);
        if (bannerImage != null) {
            // With a banner, the name moves to x = 45 to clear the banner drawn at x = 4.
            drawOutlinedText(g, speakerName, 45, screenHeight - 52 - smallFont.getHeight() + 1, textColor, 0);
        } else {
            drawOutlinedText(g, speakerName, 6, screenHeight - 52 - smallFont.getHeight() + 1, textColor, 0);
        }

        if (bannerImage != null) {
            drawImage(g, bannerImage, 4, screenHeight - 53 - bannerImage.getHeight());
        }

        if (isBossFight) {
            drawImage(g, adImage, screenWidth - 15, screenHeight - 15 + animPhase);
        }

        // alignment is the typewriter phase. At 0 the first line is revealed one character per
        // call; at 1 it is shown whole and the next line is revealed; at 2 both are shown.
        // charIndex restarts at 0 on each step.
        if (alignment == 0) {
            // An empty line has length 0, so this test fails at once and the phase advances
            // without drawing a partial string. dialogueLines and lineIndex must be valid before
            // this call.
            int len = dialogueLines[lineIndex].length();
            if (charIndex <= len - 1) {
                charIndex++;
                // The rows sit at fixed heights: the first at screenHeight - 46 and the second 18
                // px lower. The (lineIndex - lineIndex) term is always 0.
                g.drawString(dialogueLines[lineIndex].substring(0, charIndex), 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, 20);
            } else {
                alignment++;
                charIndex = 0;
            }
        }
        // These are plain ifs rather than else-if, so a phase that just finished hands over in the
        // same call and the completed line is still drawn on that frame.
        if (alignment == 1) {
            g.drawString(dialogueLines[lineIndex], 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, 20);
            // When lineIndex is the last entry (for example length 3 and lineIndex 2) there is no
            // second line, so the page counts as finished after one line.
            if (dialogueLines.length - lineIndex < 2) {
                // isBossFight marks the page as fully shown. It also enables the image drawn
                // earlier, offset by animPhase.
                isBossFight = true;
                return;
            }
            int len = dialogueLines[lineIndex + 1].length();
            if (charIndex <= len - 1) {
                charIndex++;
                g.drawString(dialogueLines[lineIndex + 1].substring(0, charIndex), 9, screenHeight - 67 + 21 + (lineIndex + 1 - lineIndex) * 18, 20);
            } else {
                alignment++;
                charIndex = 0;
            }
        }
        // Phase 2 is only reached after phase 1 found a second line, so lineIndex + 1 is in range
        // here.
        if (alignment == 2) {
            isBossFight = true;
            for (int i = 0; i < 2; i++)
                g.drawString(dialogueLines[lineIndex + i], 9, screenHeight - 67 + 21 + (lineIndex + i - lineIndex) * 18, 20);
        }
    }

    public static Image cardIcon;
    public static Image imgPanel;
    public static Image armFrameImage;
    public static Image armRoleImage;
    public static Image badgeImage;
    public byte[] dataBuffer;
    public byte animFrame4;
    public byte itemUseMode;
    public byte maxLevel;
    public static SlotTable actorList = new SlotTable(3);
    public int currentRoleIndex;

    public int[] actorExp;
    public static int[] hpValues = new int[3];
    public static int[] maxHpValues = new int[3];
    public static int[] mpValues = new int[3];
    public static int[] maxMpValues = new int[3];
    public static int[] atkArr = new int[3];
    public int[] expArr;
    public int[] atkArr2;
    public long[] statArr;
    public long[] defArr;
    public int[][] cardOffset;
    public int[][][] cardSlotOffsets;
    public Image[] cardImages;
    public int carriedCount;
    public static int selectedIndex = 0;
    public static int hoverIndex;
    public static int cursorIndex;

    /**
     * Draws the party cards, the selected role's stat sheet and the equipment panel. Here baseY
     * holds the horizontal coordinate and baseX the vertical one.
     */
    public void drawCardPanel(Graphics g) {
        int baseY = (offsetX + 7);
        int baseX = offsetY + 35;
        int cardW = 22;
        int cardH = 38;
        int populationCount = 25;
        int descW = 124;
        int descH = 166;
        int gapX = 2;
        int gapY = 3;
        int lineH = 10;
        // kind, not list position, indexes the per-role stat arrays, so it must be 0..2 to fit
        // their size of 3.
        byte roleIndex = ((Sprite) actorList.get(currentRoleIndex)).kind;

        for (int i = 0; i < 3; i++) {
            g.setColor(0xd6a14b);
            g.drawRect(baseY + i * populationCount, baseX, cardW, cardH);
            g.setColor(0xc18337);
            g.fillRect(baseY + 1 + i * populationCount, baseX + 1, cardW - 1, cardH - 1);
        }

        for (int j = 0; j < actorList.size(); j++) {
            Sprite role = (Sprite) actorList.get(j);
            if (j == currentRoleIndex) {
                // Role sheets are cut into a 3 by 3 grid. The selected role animates across the
                // columns of the top row; the others show the first cell.
                GraphicsUtil.drawTransformedImage(g, role.mainImage,
                        role.mainImage.getWidth() / 3 * dataBuffer[animFrame4 * 6 / 9], 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        baseY + j * populationCount + (cardW - role.mainImage.getWidth() / 3) / 2 + 1,
                        baseX + (cardH - role.mainImage.getHeight() / 3) / 2);
                animFrame4++;
                // animFrame4 * 6 / 9 picks the dataBuffer entry, so each entry is held for about
                // one and a half calls. With 4 entries, values 0..5 map to 0,0,1,2,2,3 and 6 wraps
                // back to 0. drawCardList advances the same counter.
                if ((animFrame4 * 6) / 9 > dataBuffer.length - 1)
                    animFrame4 = 0;

                g.setColor(0xffffff);
                g.drawRect(baseY - 1 + j * populationCount, baseX - 1, cardW + 2, cardH + 2);
                g.setColor(0x9a7a37);
                g.drawRect(baseY - 2 + j * populationCount, baseX - 2, cardW + 4, cardH + 4);
            } else {
                GraphicsUtil.drawTransformedImage(g, role.mainImage, 0, 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        baseY + j * populationCount + (cardW - role.mainImage.getWidth() / 3) / 2 + 1,
                        baseX + (cardH - role.mainImage.getHeight() / 3) / 2);
                // Unselected cards are dimmed with a borderColor overlay instead of getting the
                // highlight frame.
                GraphicsUtil.fillAlphaRect(g, borderColor, baseY - 2 + j * populationCount, baseX - 2, cardW + 4, cardH + 4);
            }
        }

        // The two side pieces from the six-column headerImage appear only when there is more than
        // one role to switch between.
        if (actorList.size() > 1) {
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 3, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, 0, baseX - 4);
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 2, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0,
                    baseY + (actorList.size() - 1) * populationCount + cardW - 6, baseX - 4);
        }

        drawFramedBox(g, cardFrame, baseY, baseX + cardH + 4, populationCount * 3 - 2, descW);
        // cardIcon holds three rows, chosen by the kind from getCardTimer. imgPanel holds seven
        // stat labels, taken one row at a time at lineH spacing.
        GraphicsUtil.drawTransformedImage(g, cardIcon,
                0, getCardTimer(currentRoleIndex).kind * (cardIcon.getHeight() / 3), cardIcon.getWidth(), cardIcon.getHeight() / 3, 0,
                baseY + gapX + 18, baseX + cardH + 4 + gapY);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, 0, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                baseY + gapX, baseX + cardH + 4 + gapY + lineH);
        GraphicsUtil.drawDigits(g, cardImages[0], actorExp[roleIndex] + "", baseY + gapX + 30, baseX + cardH + 4 + gapY + lineH, 2);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                baseY + gapX, baseX + cardH + 4 + gapY + lineH * 2);
        // Each digit from cardImages[0] is width / 10 wide, and the separator cardImages[1]
        // follows four digit cells. A 60 px strip gives 6 px digits, so the separator sits 24 px
        // in.
        GraphicsUtil.drawDigits(g, cardImages[0], hpValues[roleIndex] + "", baseY + gapX, baseX + cardH + 4 + gapY + lineH * 3, 4);
        g.drawImage(cardImages[1], baseY + gapX + cardImages[0].getWidth() / 10 * 4, baseX + cardH + 4 + gapY + lineH * 3, 20);
        GraphicsUtil.drawDigits(g, cardImages[0], maxHpValues[roleIndex] + "", baseY + gapX + cardImages[0].getWidth() / 10 * 4 + cardImages[1].getWidth(), baseX + cardH + 4 + gapY + lineH * 3, 4);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 2, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                baseY + gapX, baseX + cardH + 4 + gapY + lineH * 4);
        GraphicsUtil.drawDigits(g, cardImages[0], mpValues[roleIndex] + "", baseY + gapX, baseX + cardH + 4 + gapY + lineH * 5, 4);
        g.drawImage(cardImages[1], baseY + gapX + cardImages[0].getWidth() / 10 * 4, baseX + cardH + 4 + gapY + lineH * 5, 20);
        GraphicsUtil.drawDigits(g, cardImages[0], maxMpValues[roleIndex] + "", baseY + gapX + cardImages[0].getWidth() / 10 * 4 + cardImages[1].getWidth(), baseX + cardH + 4 + gapY + lineH * 5, 4);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 3, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                baseY + gapX, baseX + cardH + 4 + gapY + lineH * 6);
        // Values are capped at 999999 so they never exceed the six digit cells.
        if (statArr[roleIndex] >= 999999) {
            GraphicsUtil.drawDigits(g, cardImages[0], "999999", baseY + gapX + 5, baseX + cardH + 4 + gapY + lineH * 7, 6);
        } else {
            GraphicsUtil.drawDigits(g, cardImages[0], statArr[roleIndex] + "", baseY + gapX + 5, baseX + cardH + 4 + gapY + lineH * 7, 6);
        }
        g.drawImage(cardImages[1], baseY + gapX + cardImages[0].getWidth() / 10 * 6 + 5, baseX + cardH + 4 + gapY + lineH * 7, 20);
        // The capped value is defArr plus getCardBonus, not defArr alone.
        if ((defArr[roleIndex] + getCardBonus(roleIndex)) >= 999999) {
            GraphicsUtil.drawDigits(g, cardImages[0], "999999", baseY + gapX + 5, baseX + cardH + 4 + gapY + lineH * 8, 6);
        } else {
            GraphicsUtil.drawDigits(g, cardImages[0], (defArr[roleIndex] + getCardBonus(roleIndex)) + "", baseY + gapX + 5, baseX + cardH + 4 + gapY + lineH * 8, 6);
        }

        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 4, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                baseY + gapX, baseX + cardH + 4 + gapY + lineH * 9);
        GraphicsUtil.drawDigits(g, cardImages[0], expArr[roleIndex] + "", baseY + gapX + 30, baseX + cardH + 4 + gapY + lineH * 9, 3);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 5, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                baseY + gapX, baseX + cardH + 4 + gapY + lineH * 10);
        GraphicsUtil.drawDigits(g, cardImages[0], atkArr2[roleIndex] + "", baseY + gapX + 30, baseX + cardH + 4 + gapY + lineH * 10, 3);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 6, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                baseY + gapX, baseX + cardH + 4 + gapY + lineH * 11);
        GraphicsUtil.drawDigits(g, cardImages[0], atkArr[roleIndex] + "", baseY + gapX + 30, baseX + cardH + 4 + gapY + lineH * 11, 3);

        // 装备
        drawFramedBox(g, cardFrame, baseY + 2 * populationCount + cardW + 4, baseX, 86, descH);
        g.drawImage(badgeImage, baseY + 2 * populationCount + cardW + 90 - badgeImage.getWidth(), baseX, 20);

        // cardOffset gives absolute screen positions, not shifted by offsetX or offsetY. Each of
        // the five slot frames is placed relative to it.
        g.drawImage(armRoleImage, cardOffset[roleIndex][0], cardOffset[roleIndex][1], 20);
        for (int i = 0; i < 5; i++)
            g.drawImage(armFrameImage, cardOffset[roleIndex][0] + cardSlotOffsets[roleIndex][i][0], cardOffset[roleIndex][1] + cardSlotOffsets[roleIndex][i][1], 20);
        if (tabSelMenu != null)
            tabSelMenu.paint(g);
        if (itemMenuView != null) itemMenuView.paint(g);
        // Once animFrame equals 20, the item menu is dropped and a gc hint is issued to reclaim
        // it. isAnimating clears even when there was no menu.
        if (animFrame == 20) {
            if (itemMenuView != null) {
                itemMenuView = null;
                System.gc();
            }
            isAnimating = false;
        }

    }

    public void drawCardList(Graphics g) {
        int gapX2 = 8;
        int gapY2 = 33;
        int cardW2 = 52;
        int cardH2 = 38;
        int populationCount2 = 54;
        int hpW = 28;
        int hpH = 4;

        for (int i = 0; i < 3; i++) {
            // 卡面
            drawFramedBox(g, cardFrame, (offsetX + gapX2) + i * populationCount2, offsetY + gapY2, cardW2, cardH2);
        }


        for (int j = 0; j < actorList.size(); j++) {
            Sprite role = (Sprite) actorList.get(j);
            byte roleIndex = ((Sprite) actorList.get(j)).kind;

            // HP
            if (hpValues[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], hpValues[roleIndex] + "", (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3), offsetY + gapY2 + 4, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[4].getWidth() * i, offsetY + gapY2 + 4, 20);
                }
            }
            if (maxHpValues[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], maxHpValues[roleIndex] + "", (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth(), offsetY + gapY2 + 4, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth() + cardImages[4].getWidth() * i, offsetY + gapY2 + 4, 20);
                }
            }

            g.drawImage(cardImages[3], (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3, offsetY + gapY2 + 2, 20);
            g.setColor(0x593210);
            g.drawRect((offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + 2, offsetY + gapY2 + 2 + cardImages[3].getHeight(), hpW, hpH);
            g.setColor(0x990000);
            g.fillRect((offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY2 + 3 + cardImages[3].getHeight(), hpW - 1, hpH - 1);
            g.setColor(0xff3366);
            // The fill width scales with hp: 50 of 200 gives 27 * 50 / 200 = 6 px. maxHpValues for
            // a listed role must be non-zero because it divides here.
            g.fillRect((offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY2 + 3 + cardImages[3].getHeight(), (hpW - 1) * hpValues[roleIndex] / maxHpValues[roleIndex], hpH - 1);
            if (mpValues[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], mpValues[roleIndex] + "", (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3), offsetY + gapY2 + 21, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[4].getWidth() * i, offsetY + gapY2 + 21, 20);
                }
            }
            if (maxMpValues[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], maxMpValues[roleIndex] + "", (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth(), offsetY + gapY2 + 21, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth() + cardImages[4].getWidth() * i, offsetY + gapY2 + 21, 20);
                }
            }
            g.drawImage(cardImages[3], (offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3, offsetY + gapY2 + 19, 20);
            g.setColor(0x593210);
            g.drawRect((offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + 2, offsetY + gapY2 + 19 + cardImages[3].getHeight(), hpW, hpH);
            g.setColor(0x6699);
            g.fillRect((offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY2 + 20 + cardImages[3].getHeight(), hpW - 1, hpH - 1);
            g.setColor(0x33ffff);
            // The same rule applies to MP: maxMpValues must be non-zero.
            g.fillRect((offsetX + gapX2) + j * populationCount2 + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY2 + 20 + cardImages[3].getHeight(), (hpW - 1) * mpValues[roleIndex] / maxMpValues[roleIndex], hpH - 1);

            if (j == currentRoleIndex) {
                GraphicsUtil.drawTransformedImage(g, role.mainImage,
                        role.mainImage.getWidth() / 3 * dataBuffer[animFrame4 * 6 / 9], 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        (offsetX + gapX2) + j * populationCount2 + 1, offsetY + gapY2 + 1);

                animFrame4++;
                if ((animFrame4 * 6) / 9 > dataBuffer.length - 1)
                    animFrame4 = 0;
                g.setColor(0xffffff);
                g.drawRect((offsetX + gapX2) + j * populationCount2 - 1, offsetY + gapY2 - 1, cardW2 + 1, cardH2 + 1);
                g.setColor(0x9a7a37);
                g.drawRect((offsetX + gapX2) + j * populationCount2 - 2, offsetY + gapY2 - 2, cardW2 + 3, cardH2 + 3);
            } else {
                GraphicsUtil.drawTransformedImage(g, role.mainImage, 0, 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        (offsetX + gapX2) + j * populationCount2 + 1, offsetY + gapY2 + 1);
                GraphicsUtil.fillAlphaRect(g, borderColor, (offsetX + gapX2) + j * populationCount2, offsetY + gapY2, cardW2, cardH2);
            }
        }

        if (actorList.size() > 1) {
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 3, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, (offsetX + gapX2) - 4, offsetY + gapY2 - 3);
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 2, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0,
                    (offsetX + gapX2) + (actorList.size() - 1) * populationCount2 + cardW2 - 7, offsetY + gapY2 - 3);
        }
    }

    public MenuView itemMenuView;
    public boolean isAnimating;
    public int animFrame;
    public static Image headerImage;
    public static int borderColor = -1996496005;

    public void drawTopLayer(Graphics g) {
        if (tabMenuView != null) tabMenuView.paint(g);
        int baseY = ((offsetX + 7));
        int baseX = offsetY + 134;
        int descW = 162;
        int descH = 69;
        if (cardFrame != null) {
            drawFramedBox(g, cardFrame, baseY, baseX, descW, descH);
            if (tabMenu != null) tabMenu.paint(g, baseY + 4, baseX + 6, 0x141004, 0x88440f);
        }

    }

    public static Image closeImage;

    public void drawCardGrid(Graphics g) {
        int baseX2 = 13;
        int baseY2 = 37;
        int spacingX = 3;
        int spacingY = 3;
        int cardW = 16;
        int cardH = 16;

        // The grid has 24 cells in 3 rows of 8. gridX is the row and gridY the column, despite the
        // names. The pitch is 19 px, so cell 10 sits at row 1, column 2, 38 px right of and 19 px
        // below the origin.
        for (int i = 0; i < 24; i++) {
            int gridX = i / 8;
            int gridY = i % 8;
            int drawX = offsetX + baseX2 + gridY * (cardW + spacingX);
            int drawY = offsetY + baseY2 + gridX * (cardH + spacingY);

            g.setColor(0xc48638);
            g.fillRect(drawX, drawY, cardW, cardH);
            g.setColor(0xae6522);
            g.drawRect(drawX, drawY, cardW - 1, cardH - 1);
        }

        int baseX = (offsetX + 7);
        int baseY = offsetY + 102;
        int w = 162;
        int h = 100;
        if (cardFrame != null) {
            drawFramedBox(g, cardFrame, baseX, baseY, w, h);
            if (tabMenu != null) tabMenu.paint(g, baseX + 4, baseY + 6, 0x141004, 0x88440f);
        }
    }

    public void drawMenuBar(Graphics g) {
        int baseX = offsetX;
        int baseY = offsetY;
        int areaW = panelWidth;
        int areaH = panelHeight;

        // Screen 35 with menu 110 draws the frame over the whole screen. With menuState 110
        // nothing else is drawn.
        if (screenState == 35 && menuState == 110) {
            drawFramedBox(g, background, 0, 0, screenWidth, screenHeight);
        } else {
            drawFramedBox(g, background, baseX, baseY, areaW, areaH);
        }

        if (menuState == 110) return;

        g.drawImage(cursorImage, baseX + 7, baseY + 7, 20);

        // cursorImage is a strip of maxLevel tabs 16 px apart, and every tab except itemUseMode is
        // dimmed. maxLevel must be non-zero whenever this point is reached, since it divides the
        // tab width below.
        for (int i = 0; i < maxLevel; i++) {
            if (itemUseMode != i) {
                GraphicsUtil.fillAlphaRect(g, borderColor, baseX + 7 + i * 16, baseY + 7, cursorImage.getWidth() / maxLevel, cursorImage.getHeight());
            }
        }

        g.setColor(0xffffff);
        g.drawRect(baseX + 6 + itemUseMode * 16, baseY + 6, cursorImage.getWidth() / maxLevel + 1, cursorImage.getHeight() + 1);
        g.setColor(0x9a7a37);
        g.drawRect(baseX + 5 + itemUseMode * 16, baseY + 5, cursorImage.getWidth() / maxLevel + 3, cursorImage.getHeight() + 3);

        // The side pieces and the count box with closeImage appear only while activeIndex2 is
        // non-negative.
        if (activeIndex2 >= 0) {
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    0, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, baseX, baseY + 4);
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 6, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, baseX + 7 + (cursorImage.getWidth()) - 4, baseY + 4);
        }

        if (activeIndex2 >= 0) {
            g.setColor(0xc78a3c);
            g.drawRect(baseX + 7 + (cursorImage.getWidth()) + 10, baseY + 6, 71, 16);
            g.setColor(0xb06823);
            g.fillRect(baseX + 7 + (cursorImage.getWidth()) + 11, baseY + 7, 70, 15);
            GraphicsUtil.drawDigits(g, cardImages[0], carriedCount + "", baseX + 7 + cursorImage.getWidth() + 20, baseY + 11, 5);
            g.drawImage(closeImage, baseX + areaW - 23, baseY + 8, 20);
        }
        g.setColor(0xa75617);
        // This is a 2 px rule (7 - 5) under the tab strip, inset 7 px on each side.
        g.fillRect(baseX + 7, baseY + 7 + 4 + cursorImage.getHeight(), areaW - 7 * 2, 7 - 5);
    }

}
