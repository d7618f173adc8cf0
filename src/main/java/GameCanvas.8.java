import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Game canvas: keeps the current page and reacts to menu selections and key
 * presses on the quest, bag, skill, equipment, shop, save and pause screens.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Raises the retreat failure threshold from 70 to 90 in non-boss battles.
     */
    public static boolean hardMode = true;
    public InfoPanel infoPanel;
    public static GameApp app;
    public static ResourcePack resources;
    public long lastFrameTime;
    public static final int[][][] spriteFrameTable = {{{1, 1}, {1, 0}, {0, 2}, {11, 0}, {6, 16}},
            {{7, 1}, {7, 0}, {10, 2}, {11, 4}, {8, 11}}, {{5, 5}, {5, 4}, {1, 8}, {9, 3}, {6, 14}}};
    public final int baseOffset;
    public static int viewTop;
    public static int viewLeft;
    public static int viewHeight;
    public static int frameCounter = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int menuX;
    public static int menuY;
    /** Semi-transparent black (ARGB). */
    public static int shadeColor = -2013265920;
    public static int blinkTimer;
    public static int[] slideOffsets = {0, -78, 78};
    public static int[] turnOrder;
    public static int[] enemyOrder;
    public int animFrame;
    public int animTick;
    public int scrollStep;
    public int menuTimer;
    public int waitTicks;
    public int blinkCounter;
    public int fadeLevel;
    public int[] questFlags;
    public int[][][] animationTable;
    public static int[] partyHp = new int[3];
    public static int[] partyMp = new int[3];
    public static int cameraX;
    public static int cameraY;
    public int mapWidth;
    public int mapHeight;
    public int playerX;
    public int shopKind;
    public int playerY;
    public int shopMode;
    public int shopSelection;
    public int questGroupCount;
    public int playerDir;
    public int targetX;
    public int targetY;
    public int walkStep;
    public int eventId;
    public int[] partySlots;
    public int actingUnit;
    public int battleActionIndex;
    public boolean paused;
    public boolean itemUsable;
    public boolean encounterActive;
    public boolean equipChanged;
    public boolean setBonusPending;
    public boolean returnToOverlay;
    public static boolean battleItemActive = false;
    public static boolean captureSuccess = false;
    public static byte pageIndex;
    public byte questCount;
    public byte itemMode;
    public static byte[] settings = new byte[2];
    public byte[][] skillTable;
    public String[] memberNames;
    public boolean bossBattle;
    public static final String[] pauseMenuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f",
            "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    public static String[] saveSlotLabels = new String[3];
    public int equipSlot;
    public static byte returnPage;
    public static int battleState;
    public byte previousPage;
    /**
     * The roster holds up to 30 actors, and the active party at most 3.
     */
    public static ObjectList roster = new ObjectList(30);
    public static ObjectList party = new ObjectList(3);
    public static Actor[] battleUnits;
    public boolean redraw;
    public static Random random = new Random();
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] skillDescriptions;
    public boolean retreatAllowed;
    public int money;
    public int memberIndex;
    /**
     * Indexed by member kind (0..2), then equipment slot (0..4).
     */
    public static byte[][] equipment = new byte[3][5];
    public static byte[] bagItems;
    public static int[] itemCounts;
    public static byte[] shopItems;
    public static int[] shopPrices;
    public int[] memberLevels;
    /**
     * Capture chance per enemy kind, read as a percentage threshold.
     */
    public static int[] captureRates = new int[3];
    public static int[] defaultParty = new int[3];
    public MenuView questMenu;
    public MenuView shopModeMenu;
    public MenuView shopItemMenu;
    public MenuView shopConfirmMenu;
    public MenuView equipInfoMenu;
    public MenuView settingsMenu;
    public MenuView targetMenu;
    public MenuView pauseMenu;
    public MenuView optionMenu;
    public MenuView choiceMenu;
    public MenuView battleMenu;
    public MenuView saveMenu;
    public MenuView loadMenu;
    public MenuView messageBox;
    public MenuView equipMenu;
    public MenuView bagMenu;
    public MenuView skillMenu;
    public MenuView noticeMenu;
    public MenuView returnMenu;

    /**
     * Menus are matched by reference, so a menu field set to null before this call matches
     * nothing. Tag 0 carries a selection. Tag 1 only refreshes the detail popup for the quest and
     * bag menus.
     */
    public void onMenuAction(Object menu, int eventTag, int index) {
        switch (eventTag) {
            case 0:
                if ((MenuView) menu == noticeMenu) {
                    break;
                }
                if ((MenuView) menu == choiceMenu) {
                    handleChoice(index);
                    break;
                }
                if ((MenuView) menu == optionMenu) {
                    handleOption(index);
                    break;
                }
                if ((MenuView) menu == shopModeMenu) {
                    // 0 = buy, 1 = sell
                    switch (index) {
                        case 0:
                            shopMode = 0;
                            openShopItemList();
                            break;
                        case 1:
                            shopMode = 1;
                            openShopItemList();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if ((MenuView) menu == shopItemMenu) {
                    shopSelection = shopItemMenu.getSelectedIndex();
                    openShopConfirm();
                    break;
                }
                if ((MenuView) menu == shopConfirmMenu) {
                    switch (index) {
                        case 0:
                            // The confirm menu is dropped and the page set back to the item list
                            // before branching, so every outcome below starts from page 112.
                            shopConfirmMenu = null;
                            pageIndex = 112;
                            if (shopMode == 0) {
                                // Spending down to exactly zero is allowed. With money 100 and
                                // price 100 the purchase goes through and leaves 0.
                                if (money - shopPrices[shopSelection] < 0) {
                                    showDialog("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, false);
                                    break;
                                }
                                int itemType = itemProperty(shopItems[shopSelection], 2);
                                // Purchase limits: in shop kind 0, type 9 items stop at 3 held and
                                // other types at 1 held. In shop kind 1, any item stops at 20
                                // held. A count of 2 on a type 9 item still allows one more.
                                if (shopKind == 0 && (itemType == 9 && itemCounts[shopItems[shopSelection]] > 2
                                        || itemType != 9 && itemCounts[shopItems[shopSelection]] > 0)
                                        || shopKind == 1 && itemCounts[shopItems[shopSelection]] > 19) {
                                    showDialog("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                                    break;
                                }
                                money -= shopPrices[shopSelection];
                                addItem(shopItems[shopSelection], false);
                                showDialog("\u8d2d\u4e70\u6210\u529f\uff01", 0, false);
                                break;
                            }
                            // Selling credits the same listed price used for buying and takes one
                            // from the held count.
                            money += shopPrices[shopSelection];
                            itemCounts[shopItems[shopSelection]]--;
                            showDialog("\u5356\u51fa\u6210\u529f\uff01", 0, false);
                            break;
                        case 1:
                            showDialog(itemDescriptions[shopItems[shopSelection]], 0, false);
                            break;
                        case 2:
                            shopConfirmMenu = null;
                            shopItemMenu.focus();
                            pageIndex = 112;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Index 0 dismisses the box and restores the page shown before it. returnToOverlay
                // takes precedence over the page checks. The skill list and the battle menu only
                // regain focus while no battle action is chosen (battleActionIndex < 0).
                if ((MenuView) menu == messageBox) {
                    if (index == 0) {
                        pageIndex = previousPage;
                        redraw = true;
                        messageBox = null;
                        System.gc();
                        if (returnToOverlay) {
                            if (returnMenu != null) {
                                returnMenu.focus();
                            }
                            break;
                        }
                        if (pageIndex == 23 && battleActionIndex < 0) {
                            skillMenu.focus();
                            break;
                        }
                        if (pageIndex == 21) {
                            targetMenu.focus();
                            break;
                        }
                        if (pageIndex == 22) {
                            bagMenu.focus();
                            break;
                        }
                        if (pageIndex == 15 && battleMenu != null && battleActionIndex < 0) {
                            battleMenu.focus();
                        }
                    }
                    break;
                }
                if ((MenuView) menu == loadMenu) {
                    // Choosing a slot with no saved game does nothing and leaves the load menu
                    // open.
                    if (slotExists(index)) {
                        removeControlButtons();
                        loadGame(true, index);
                        menuTimer = 0;
                    }
                    break;
                }
                if ((MenuView) menu == saveMenu) {
                    // record the party line-up before writing the slot
                    if (party.size() == 1) {
                        partySlots[0] = 0;
                        partySlots[2] = -1;
                        partySlots[1] = -1;
                    } else if (party.size() == 2) {
                        partySlots[0] = 0;
                        partySlots[2] = -1;
                        for (int i = 0; i < 2; i++) {
                            Actor member = (Actor) roster.get(i);
                            if (member.active) {
                                partySlots[1] = member.kind;
                            }
                        }
                    } else if (party.size() == 3) {
                        for (int i = 0; i < 3; i++) {
                            partySlots[i] = defaultParty[i];
                        }
                    }
                    saveGame(index);
                    removeControlButtons();
                    menuTimer = 0;
                    break;
                }
                if ((MenuView) menu == pauseMenu) {
                    switch (index) {
                        case 0:
                            pauseMenu = null;
                            removeControlButtons();
                            pageIndex = 18;
                            break;
                        case 1:
                            openSaveMenu();
                            break;
                        case 2:
                            // returnPage is set before the load menu opens, so leaving it goes
                            // back to the pause page.
                            returnPage = 14;
                            openLoadMenu();
                            break;
                        case 3:
                            openSettingsMenu();
                            break;
                        case 4:
                            // The page is cleared before the scene switch, so no screen handler
                            // runs against the old page while the scene loads.
                            pageIndex = -1;
                            System.gc();
                            enterScene(0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if ((MenuView) menu == settingsMenu) {
                    switch (index) {
                        case 0:
                            // Each press toggles sound and stores the settings at once.
                            if (settings[0] == 1) {
                                setSoundEnabled(false);
                            } else {
                                setSoundEnabled(true);
                            }
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if ((MenuView) menu == battleMenu) {
                    switch (index) {
                        case 0:
                            {
                                // The battle menu is hidden before the capture attempt runs.
                                battleMenu.visible = false;
                                captureSuccess = false;
                                // The remainder keeps the sign of nextInt, so abs is needed to get
                                // 0..99. Capture succeeds when roll <= rate, so a rate of 30 gives
                                // 31 chances in 100. The rate is looked up by the kind of the
                                // front unit, which must be 0..2 to fit captureRates.
                                int roll = Math.abs(random.nextInt() % 100);
                                if (roll >= 0 && roll <= captureRates[battleUnits[turnOrder[0]].kind]) {
                                    captureSuccess = true;
                                }
                                tryCapture();
                                break;
                            }
                        case 1:
                            showSkillList(turnOrder[0], 1);
                            break;
                        case 2:
                            actingUnit = turnOrder[0];
                            beginUnitTurn(actingUnit);
                            prepareBattleMenu();
                            openBattleMenu();
                            redraw = true;
                            break;
                        case 3:
                            itemMode = 1;
                            if (hasItems(0)) {
                                buildBagMenu();
                                showPopup(itemNames[bagItems[bagMenu.getSelectedIndex()]] + "\u00d7"
                                        + itemCounts[bagItems[bagMenu.getSelectedIndex()]] + "\n"
                                        + itemDescriptions[bagItems[bagMenu.getSelectedIndex()]], 0);
                            } else {
                                showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                            }
                            // The bag page is entered even when it is empty, and the popup then
                            // shows the empty-bag text.
                            pageIndex = 22;
                            break;
                        case 4:
                            {
                                // retreat: fails by chance, or always when retreat is not allowed
                                int roll = Math.abs(random.nextInt() % 100);
                                // && binds tighter than ||, so retreat fails when the 0..99 roll
                                // is under the threshold, or always when retreatAllowed is false.
                                // Thresholds are 10 in a boss battle, 90 in hard mode and 70
                                // otherwise, so escape succeeds 90%, 10% or 30% of the time.
                                if (roll >= 0 && roll < (bossBattle ? 10 : hardMode ? 90 : 70) || !retreatAllowed) {
                                    redraw = true;
                                    showDialog("\u64a4\u9000\u5931\u8d25\uff01", 500, false);
                                    beginUnitTurn(turnOrder[0]);
                                    prepareBattleMenu();
                                    openBattleMenu();
                                    setBattleStep(3);
                                    pageIndex = 15;
                                    break;
                                }
                                leaveBattle();
                                restoreMap();
                                releaseBattleResources();
                                System.gc();
                                pageIndex = 18;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
                if ((MenuView) menu == bagMenu) {
                    // A bag slot of -1 marks an empty entry, and a held count of 0 is also
                    // skipped.
                    if (bagItems[bagMenu.getSelectedIndex()] >= 0 && itemCounts[bagItems[bagMenu.getSelectedIndex()]] > 0) {
                        // Property 1 values above 17 act without a target. Value 18 is refused
                        // while battleState is -1, and 19 while battleState is 0. Other values
                        // above 17 are simply consumed.
                        if (itemProperty(bagItems[bagMenu.getSelectedIndex()], 1) > 17) {
                            // items that act on the whole party, no target needed
                            itemUsable = true;
                            byte item = bagItems[bagMenu.getSelectedIndex()];
                            if (itemProperty(item, 1) == 18) {
                                if (battleState == -1) {
                                    itemUsable = false;
                                    showDialog("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
                                } else {
                                    encounterActive = false;
                                }
                            } else if (itemProperty(item, 1) == 19) {
                                if (battleState == 0) {
                                    itemUsable = false;
                                    showDialog("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
                                } else {
                                    battleItemActive = true;
                                }
                            }
                            if (itemUsable) {
                                // The count is decremented first. On reaching zero the slot
                                // becomes -1 in both bagItems and the menu's itemIds, so the empty
                                // slot can no longer pass the check above.
                                if (--itemCounts[item] <= 0) {
                                    itemCounts[item] = 0;
                                    bagItems[bagMenu.getSelectedIndex()] = -1;
                                    bagMenu.counts = itemCounts;
                                    bagMenu.itemIds[bagMenu.getSelectedIndex()] = -1;
                                    infoPanel = null;
                                    showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                                } else {
                                    showPopup(itemNames[bagItems[bagMenu.getSelectedIndex()]] + "\u00d7"
                                            + itemCounts[bagItems[bagMenu.getSelectedIndex()]] + "\n"
                                            + itemDescriptions[bagItems[bagMenu.getSelectedIndex()]], 0);
                                }
                                if (targetMenu != null) {
                                    targetMenu = null;
                                    System.gc();
                                }
                                bagMenu.focus();
                                pageIndex = 22;
                            }
                            break;
                        }
                        // item needs a target: list the party members
                        memberNames = new String[party.size()];
                        for (int i = 0; i < party.size(); i++) {
                            Actor member = (Actor) party.get(i);
                            memberNames[i] = member.name;
                            Object unused = null;
                        }
                        targetMenu = new MenuView(null, memberNames, 0, 0, party.size(), 1, 63);
                        targetMenu.cellHeight = 20;
                        targetMenu.cellWidth = 63;
                        targetMenu.posX = menuX + 30;
                        targetMenu.posY = menuY + 50;
                        targetMenu.centerVertically();
                        targetMenu.centerHorizontally();
                        targetMenu.layout();
                        targetMenu.focus();
                        pageIndex = 21;
                    }
                    break;
                }
                if ((MenuView) menu == targetMenu) {
                    // The item comes from the bag's current selection, so the bag menu must still
                    // exist and keep the selection it had when the target list opened.
                    byte item = bagItems[bagMenu.getSelectedIndex()];
                    int target = targetMenu.getSelectedIndex();
                    itemUsable = true;
                    // Property 1 selects the effect: 5 restores HP, 6 restores MP, 7 restores
                    // both, 8..10 cure with subtype 1..3, 11..15 boost with subtype 1..5, and
                    // 16..17 revive with subtype 1..2. An item outside 5..19 consumes nothing.
                    if (item >= 0 && itemProperty(item, 1) >= 5 && itemProperty(item, 1) <= 19) {
                        if (itemProperty(item, 1) == 5) {
                            restoreHp(target, item);
                        } else if (itemProperty(item, 1) == 6) {
                            restoreMp(target, item);
                        } else if (itemProperty(item, 1) == 7) {
                            restoreHp(target, item);
                            restoreMp(target, item);
                        } else if (itemProperty(item, 1) >= 8 && itemProperty(item, 1) <= 10) {
                            cureStatus(target, item, itemProperty(item, 1) - 7);
                        } else if (itemProperty(item, 1) >= 11 && itemProperty(item, 1) <= 15) {
                            applyBoost(target, item, itemProperty(item, 1) - 10);
                        } else if (itemProperty(item, 1) == 16 || itemProperty(item, 1) == 17) {
                            reviveMember(target, itemProperty(item, 1) - 15);
                        }
                        // itemUsable is read again after the effect calls, so the count only drops
                        // if it is still true at this point.
                        if (itemUsable) {
                            if (--itemCounts[item] <= 0) {
                                itemCounts[item] = 0;
                                bagItems[bagMenu.getSelectedIndex()] = -1;
                                bagMenu.counts = itemCounts;
                                bagMenu.itemIds[bagMenu.getSelectedIndex()] = -1;
                                infoPanel = null;
                                showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                            } else {
                                showPopup(itemNames[bagItems[bagMenu.getSelectedIndex()]] + "\u00d7"
                                        + itemCounts[bagItems[bagMenu.getSelectedIndex()]] + "\n"
                                        + itemDescriptions[bagItems[bagMenu.getSelectedIndex()]], 0);
                            }
                        }
                    }
                    if (itemUsable) {
                        // With battleState -1 a used item hands control back to the battle menu
                        // for the front unit. Otherwise the bag regains focus.
                        if (battleState == -1) {
                            beginUnitTurn(turnOrder[0]);
                            prepareBattleMenu();
                            openBattleMenu();
                            redraw = true;
                            pageIndex = 15;
                            break;
                        }
                        if (targetMenu != null) {
                            targetMenu = null;
                            System.gc();
                        }
                        bagMenu.focus();
                        pageIndex = 22;
                    }
                }
                break;
            case 1:
                if ((MenuView) menu == questMenu) {
                    switch (index) {
                        case 0:
                            // Entry 0 is the main story step. Other entries hold quest ids offset
                            // by 100, so flag 103 reads questDetails[3]. Flag 102 also appends
                            // questGroupCount.
                            showPopup(questSteps[questFlags[0]], 1);
                            break;
                        default:
                            if (questFlags[index] == 102) {
                                showPopup(questDetails[questFlags[index] - 100] + questGroupCount + "\u7ec4", 1);
                                break;
                            }
                            showPopup(questDetails[questFlags[index] - 100], 1);
                            break;
                    }
                    break;
                }
                if ((MenuView) menu == bagMenu) {
                    if (bagItems[bagMenu.getSelectedIndex()] > 0) {
                        if (bagItems[bagMenu.getSelectedIndex()] >= 0) {
                            showPopup(itemNames[bagItems[bagMenu.getSelectedIndex()]] + "\u00d7"
                                    + itemCounts[bagItems[bagMenu.getSelectedIndex()]] + "\n"
                                    + itemDescriptions[bagItems[bagMenu.getSelectedIndex()]], 0);
                        }
                        break;
                    }
                    infoPanel = null;
                    showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                }
                break;
            default:
                break;
        }
    }

    public void handleSkillKey(int keyCode) {
        handleCommonKey(keyCode);
        // '1' and '3' cycle through the party members
        if (keyCode == 49) {
            memberIndex--;
            if (memberIndex < 0) {
                memberIndex = party.size() - 1;
            }
            showSkillList(memberIndex, 0);
        } else if (keyCode == 51) {
            memberIndex++;
            if (memberIndex >= party.size()) {
                memberIndex = 0;
            }
            showSkillList(memberIndex, 0);
        }
        if (skillMenu != null) {
            skillMenu.handleKey(keyCode);
            // 7 and -11 close the skill view. 5 or '5' (53) shows the highlighted skill's
            // description, found through skillTable[kind][row].
            if (keyCode != 7 && keyCode != -11) {
                if (skillMenu.highlightOn && (keyCode == 5 || keyCode == 53)) {
                    showDialog(skillDescriptions[skillTable[((Actor) party.get(memberIndex)).kind][skillMenu.getSelectedIndex()]], 0, false);
                }
            } else {
                removeControlButtons();
                memberIndex = 0;
                skillMenu = null;
                System.gc();
                pageIndex = 18;
            }
        }
    }

    public void handleBagKey(int keyCode) {
        handleCommonKey(keyCode);
        if (bagMenu != null) {
            bagMenu.handleKey(keyCode);
        }
        // Keys other than 7 and -11 end here after reaching the menu. Only those two close the
        // bag.
        if (keyCode != 7 && keyCode != -11) {
            return;
        }
        removeControlButtons();
        if (bagMenu != null) {
            bagMenu = null;
        }
        System.gc();
        // Outside battle (battleState 0) the bag returns to the map page. Otherwise it returns to
        // page 15, where battleMenu must exist to take focus.
        if (battleState == 0) {
            pageIndex = 18;
        } else {
            pageIndex = 15;
        }
        if (pageIndex == 15) {
            battleMenu.focus();
            redraw = true;
        }
    }

    public void handleEquipKey(int keyCode) {
        handleCommonKey(keyCode);
        // '1' and '3' cycle through the party members
        if (keyCode == 49) {
            memberIndex--;
            if (memberIndex < 0) {
                memberIndex = party.size() - 1;
            }
            loadMemberImage();
            refreshEquipMenu();
        } else if (keyCode == 51) {
            memberIndex++;
            if (memberIndex >= party.size()) {
                memberIndex = 0;
            }
            loadMemberImage();
            refreshEquipMenu();
        }
        if (equipMenu != null) {
            equipMenu.handleKey(keyCode);
        }
        if (equipInfoMenu != null) {
            equipInfoMenu.handleKey(keyCode);
        }
        // Navigation keys: 3/52 shift the slot's item by -1, 4/54 by +1, and 1/50, 2/56, 5 and 6
        // only pick up the highlighted slot.
        if (keyCode == 1 || keyCode == 50 || keyCode == 2 || keyCode == 56 || keyCode == 3 || keyCode == 52
                || keyCode == 4 || keyCode == 54 || keyCode == 6 || keyCode == 5) {
            blinkCounter = 0;
            if (keyCode != 3 && keyCode != 52) {
                if (keyCode != 4 && keyCode != 54) {
                    equipSlot = equipMenu.getSelectedIndex();
                } else {
                    equipSlot = equipMenu.getSelectedIndex();
                    shiftEquipment(1);
                }
            } else {
                equipSlot = equipMenu.getSelectedIndex();
                shiftEquipment(-1);
            }
            byte kind = getMember(memberIndex).kind;
            byte item = equipment[kind][equipSlot];
            if (equipInfoMenu != null) {
                equipInfoMenu = null;
                if (keyCode == 6 || keyCode == 5) {
                    keyCode = -1;
                }
            }
            // A negative or out-of-range id means the slot is empty, so only the panel is cleared.
            if (item >= 0 && item < itemCounts.length) {
                int levelRequired = itemProperty(item, 6);
                int skillId = itemProperty(item, 3);
                String info = itemNames[item] + "\uff1a" + itemDescriptions[item] + "\n"
                        + "\u7b49\u7ea7\u8981\u6c42\uff1a" + levelRequired + "\n";
                String withSkill;
                // Skill id 99 means the item carries no extra skill. Any other value indexes
                // skillNames.
                if (skillId == 99) {
                    withSkill = info + "\u65e0\u9644\u52a0\u6280\u80fd\uff01\n";
                } else {
                    withSkill = info + "\u9644\u52a0\u6280\u80fd\uff1a" + skillNames[skillId] + "\n";
                }
                int colorMode = 1;
                String result;
                if (memberLevels[kind] >= levelRequired) {
                    colorMode = -1;
                    result = withSkill + "\u88c5\u5907\u4f7f\u7528\u6210\u529f";
                } else {
                    // A member below the required level keeps the old slot: the shift made above
                    // is reversed. With level 5 and a requirement of 8, a '4' press shifts -1 and
                    // is then shifted +1.
                    result = withSkill + "\u88c5\u5907\u4f7f\u7528\u5931\u8d25";
                    // level too low: undo the slot change
                    if (keyCode != 4 && keyCode != 54) {
                        if (keyCode == 3 || keyCode == 52) {
                            shiftEquipment(1);
                        }
                    } else {
                        shiftEquipment(-1);
                    }
                }
                // Set bonus text replaces the whole message and is shown only once, because the
                // flag is cleared here.
                if (setBonusPending) {
                    colorMode = 2;
                    result = setBonusTexts[kind];
                    setBonusPending = false;
                }
                String[] lines = wrapText(result, 140);
                // Vertical moves (1/50, 2/56) change slot without opening the info panel.
                if (keyCode != 1 && keyCode != 50 && keyCode != 2 && keyCode != 56) {
                    equipInfoMenu = new MenuView(null, lines, 0, 0, lines.length, 1, 150);
                    equipInfoMenu.highlightOn = false;
                    equipInfoMenu.inFocus = true;
                    equipInfoMenu.colorMode = (byte) colorMode;
                    equipInfoMenu.centerHorizontally();
                    int panelHeight = equipInfoMenu.getPixelHeight();
                    // Slots 0 and 1 put the panel at the bottom of the view, and slots 2..4 put it
                    // near the top. With viewTop 20, viewHeight 200 and a panel height of 60, posY
                    // is 165.
                    switch (equipSlot) {
                        case 0:
                        case 1:
                            equipInfoMenu.posY = viewTop + viewHeight - panelHeight + 5;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            equipInfoMenu.posY = viewTop + 13;
                            break;
                        default:
                            break;
                    }
                }
                equipChanged = true;
                equipMenu.focus();
            } else {
                equipInfoMenu = null;
            }
            // Stats are recomputed after every navigation key, even when nothing was equipped.
            updateMemberStats(memberIndex);
        }
        // Closing returns to whatever page opened the equipment view.
        if (keyCode == 7 || keyCode == -11) {
            removeControlButtons();
            equipInfoMenu = null;
            equipMenu.iconSheet = null;
            equipMenu = null;
            memberIndex = 0;
            System.gc();
            pageIndex = returnPage;
        }
    }

    public void openSaveMenu() {
        // Each of the three slot labels is reloaded before the menu is built, so the list reflects
        // the current saves.
        for (int i = 0; i < 3; i++) {
            loadSlotLabel(i);
        }
        saveMenu = new MenuView(null, saveSlotLabels, 0, 0, 3, 1, 150);
        saveMenu.showFrame = false;
        saveMenu.leftAlign = true;
        saveMenu.centerVertically();
        saveMenu.centerHorizontally();
        saveMenu.focus();
        returnPage = 14;
        pageIndex = 34;
    }

    public void openPauseMenu() {
        // The menu receives a new array, not the shared static label list.
        String[] itemList = new String[pauseMenuLabels.length];
        for (int i = 0; i < pauseMenuLabels.length; i++) {
            itemList[i] = pauseMenuLabels[i];
        }
        // The row count of 5 matches the number of pause labels.
        pauseMenu = new MenuView(null, itemList, 0, 0, 5, 1, 110);
        pauseMenu.showFrame = false;
        pauseMenu.focus();
        pauseMenu.centerVertically();
        pauseMenu.centerHorizontally();
        returnPage = 18;
        pageIndex = 14;
    }

    public void openQuestMenu() {
        // the first entry is the main story, the others come from the quest flags
        String[] questList = new String[questCount];
        questList[0] = "\u5267\u60c5\u4efb\u52a1";
        for (int i = 1; i < questList.length; i++) {
            questList[i] = questTitles[questFlags[i] - 100];
        }
        // At most four quests are visible at a time.
        questMenu = new MenuView(null, questList, 0, viewTop + 35, questList.length >= 4 ? 4 : questList.length, 1, 130);
        questMenu.centerHorizontally();
        questMenu.focus();
        questMenu.showFrame = false;
        showPopup(questSteps[questFlags[0]], 1);
        returnPage = 18;
        pageIndex = 20;
    }

    public void openSkillView() {
        returnPage = 18;
        showSkillList(0, 0);
    }

    public void openBagMenu() {
        // The detail popup reads the selected bag slot, so it is only built when the bag holds
        // something.
        if (hasItems(0)) {
            buildBagMenu();
            showPopup(itemNames[bagItems[bagMenu.getSelectedIndex()]] + "\u00d7" + itemCounts[bagItems[bagMenu.getSelectedIndex()]]
                    + "\n" + itemDescriptions[bagItems[bagMenu.getSelectedIndex()]], 0);
        } else {
            showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
        }
        returnPage = 18;
        pageIndex = 22;
    }
}
