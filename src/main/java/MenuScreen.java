/*
 * Runs the main menu and the in-game pause menu as a stack of screen ids. pushScreen and popScreen
 * change the stack, update drives only the top screen, and render paints every stacked screen from
 * bottom to top. Screen 0 is the main menu and screen 4 the pause menu. Each keeps boolean overlay
 * flags that its update method checks before normal navigation and that its draw method paints
 * over the menu. The save check and delete work on the record store named RMS_GAME, and
 * drawWrappedText lays out the scrolling text panels that both menus share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MenuScreen {
	/**
	 * Id of the top screen, which update dispatches on; it is -1 once popScreen empties the stack.
	 */
	private static int currentScreen;
	/**
	 * Screen ids run from the bottom at index 0 to the top at index stackTop, and stackTop is -1
	 * when the stack is empty. pushScreen keeps each id at most once, so pushing an id that is
	 * already stacked truncates the stack back to it.
	 */
	private static int[] screenStack;
	private static int stackTop;
    private static final String[] dataKeys;
    /**
     * Three-slot header filled by initFlags: slot 0 is zero, slot 1 an item count, slot 2 an
     * index.
     */
    private static byte[] flags;
    private static final int COUNT_INDEX = 1;
    private static final int INDEX_INDEX = 2;
    /**
     * Selected main menu item, from 0 to mainMenuItems.length - 1; it is reset to 0 whenever
     * screen 0 is entered.
     */
    public static int menuIndex;
    /**
     * While showingCredits, showingHelp or confirmingExit is set, updateMainMenu handles only the
     * back and confirm keys and returns early. The pause menu uses showingCredits too.
     */
    public static boolean showingCredits;
    public static boolean showingHelp;
    public static boolean confirmingExit;
    private static final String[] mainMenuItems;
    private static byte[] mainMenuFlags;
    /**
     * Main menu overlays that do not make updateMainMenu return early; the rest of that method
     * still runs while they are set.
     */
    public static boolean noSaveFound;
    public static boolean confirmingDelete;
    /**
     * Rectangle in the layout that drawWrappedTextInRect reads; drawMainMenu replaces it while the
     * game is not activated.
     */
    private static int[] creditsRect;
    /**
     * Vertical text offsets for the two scrolling panels. Each drops by 2 every frame its panel is
     * drawn and is set to 20 when the panel opens.
     */
    public static int creditsScroll;
    public static int helpScroll;
    /**
     * Header for the pause menu items, built by initFlags with a count of resumeItems.length; the
     * live selection is kept in resumeIndex.
     */
    public static byte[] menuFlags;
    public static final String[] resumeItems;
    /**
     * Set while the pause menu asks whether to go back to the main menu; entering screen 4 clears
     * it.
     */
    public static boolean confirmingBackToMenu;
    public static int resumeIndex;

    static {
        // Room for 15 screen ids; a stackTop of -1 means no screen is active.
        screenStack = new int[15];
        stackTop = -1;
        dataKeys = new String[] { "xx", "yy" };
        MenuScreen.flags = new byte[dataKeys.length + 1];
        initFlags(flags, dataKeys.length, 0);
        mainMenuItems = new String[] { "新游戏", "继续", "更多游戏", "帮助", "关于", "退出" };
        mainMenuFlags = new byte[3];
        initFlags(mainMenuFlags, mainMenuItems.length, 1);
        MenuScreen.noSaveFound = false;
        MenuScreen.confirmingDelete = false;
        MenuScreen.creditsRect = new int[5];
        MenuScreen.creditsScroll = 0;
        MenuScreen.helpScroll = 0;
        resumeItems = new String[] { "继续游戏", "帮助", "返回主菜单" };
        MenuScreen.menuFlags = new byte[3];
        initFlags(menuFlags, resumeItems.length, 1);
        resumeIndex = 0;
    }

    /**
     * Writes a three-byte header of 0, the count n and the start index, each narrowed to a byte,
     * so an n above 127 would wrap to a negative value.
     */
    private static void initFlags(byte[] slots, int n, int index) {
        slots[0] = 0;
        slots[COUNT_INDEX] = (byte) n;
        slots[INDEX_INDEX] = (byte) index;
    }

    // Draws text wrapped to the given width ('&' forces a line break); returns the height used
    public static final int drawWrappedText(Graphics g, String text, int offsetY, int x, int y, int width, int height, int align) {
        // offsetY is added to every line's y, so callers scroll by passing a changing offset. Only
        // align 17 (HCENTER|TOP) and 20 (LEFT|TOP) draw anything; other values still advance the
        // height.
        String substring = null;
        // charIndex sums the pixel widths of the chars on the current line, and beginIndex is
        // where that line starts in text.
        int charIndex = 0;
        // textWidth is the x passed to drawString. textHeight is the y of the next line and grows
        // by the font height plus 1 for each line drawn.
        int textWidth = x;
        int textHeight = y;
        int maxWidth = width;
        int lastHeight = 0;
        int beginIndex = 0;
        // With 6-pixel chars and width 100, "ab&cd" yields "ab" at the '&' and "cd" at the last
        // char. The '&' itself is dropped, so two lines are drawn and 2 * (font height + 1) is
        // returned.
        for (int i = 0; i < text.length(); ++i) {
            charIndex += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&') {
                substring = text.substring(beginIndex, i - 1 + 1);
                beginIndex = i + 1;
                charIndex = 0;
            } else {
                // When the line grows past maxWidth, i steps back one so the overflowing char is
                // left out of this line. The loop's ++i then revisits it as the first char of the
                // next line and adds its width again. With width 20 and 6-pixel chars, the fourth
                // char makes 24, so three chars are emitted.
                if (charIndex > maxWidth) {
                    substring = text.substring(beginIndex, --i + 1);
                    charIndex = 0;
                    beginIndex = i + 1;
                } else if (i == text.length() - 1) {
                    substring = text.substring(beginIndex, i + 1);
                    charIndex = 0;
                }
            }
            if (substring != null) {
                // Clipping to the target rectangle hides scrolled lines outside it; the clip goes
                // back to the fixed 176 by 204 area after each line.
                g.setClip(x, y, width, height);
                switch (align) {
                    case 17: {
                        // Anchor 17 is HCENTER|TOP, so x moves to the middle of the rectangle;
                        // anchor 20 (LEFT|TOP) draws at the left edge x.
                        textWidth = x + width / 2;
                        g.drawString(substring, textWidth, textHeight + offsetY, align);
                        break;
                    }
                    case 20: {
                        g.drawString(substring, textWidth, textHeight + offsetY, align);
                        break;
                    }
                }
                // The height advances even for an unhandled align, so the returned height counts
                // every line.
                lastHeight = textHeight += g.getFont().getHeight() + 1;
                substring = null;
                g.setClip(0, 0, 176, 204);
            }
        }
        // Height used from y to below the last line, which drawCredits and drawService compare
        // against their scroll offset.
        return lastHeight - y;
    }

    public static final int drawWrappedTextInRect(Graphics g, String text, int offsetY, int[] rect, int align) {
        // rect[0] is not read; slots 1 to 4 are x, y, width and height.
        return drawWrappedText(g, text, offsetY, rect[1], rect[2], rect[3], rect[4], align);
    }

    public static final void update() {
        // Only the top screen reacts to input; render still paints the screens beneath it.
        onUpdateScreen(currentScreen);
    }

    public static final void render(Graphics g) {
        // Drawing bottom to top puts the top screen's overlays over the screens below it.
        for (int i = 0; i <= stackTop; ++i) {
            drawCurrentScreen(g, screenStack[i]);
        }
    }

    public static final void pushScreen(int n) {
        boolean screenAlreadyPushed = false;
        int index = 0;
        // Searches from the bottom. If n is found, moving stackTop down to it pops everything
        // above; for example, pushing 0 onto [0, 4] gives [0]. Otherwise n goes on top, and
        // onEnterScreen runs for n either way.
        while (stackTop >= index) {
            if (screenStack[index] != n) {
                ++index;
            } else {
                screenAlreadyPushed = true;
                stackTop = index;
                currentScreen = screenStack[stackTop];
                break;
            }
        }
        if (!screenAlreadyPushed) {
            currentScreen = n;
            screenStack[++stackTop] = currentScreen;
        }
        onEnterScreen(currentScreen);
    }

    private static void popScreen() {
        // An empty stack leaves currentScreen at -1, which no dispatch case matches. stackTop is
        // clamped at -1, so extra pops change nothing.
        --stackTop;
        if (MenuScreen.stackTop >= 0) {
            MenuScreen.currentScreen = MenuScreen.screenStack[MenuScreen.stackTop];
        } else {
            MenuScreen.currentScreen = -1;
            if (stackTop < -1) {
                MenuScreen.stackTop = -1;
            }
        }
    }

    private static final void resetMenuIndex() {
        MenuScreen.menuIndex = 0;
    }

    public static final boolean hasSaveRecord() {
        RecordStore rs = null;
        try {
            // Opening with createIfNecessary false succeeds only if the store exists. Any
            // RecordStoreException leaves rs null, and the method then returns false.
            rs = RecordStore.openRecordStore("RMS_GAME", false);
        } catch (RecordStoreFullException ex2) {
        } catch (RecordStoreNotFoundException ex3) {
        } catch (RecordStoreException ex) {
        }
        if (rs != null) {
            try {
                // A failed close still reports that the save exists.
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException ex4) {
            } catch (RecordStoreException ex2_2) {
            }
            return true;
        }
        return false;
    }

    public static final void deleteSaveRecord() {
        try {
            // A missing store or any other RecordStoreException is ignored.
            RecordStore.deleteRecordStore("RMS_GAME");
        } catch (RecordStoreException ex) {
        }
    }

    private static final void updateMainMenu() {
        // Until the game is activated, key 65536 sets Game.buyRequested and key 131072 calls the
        // handler's onBack; nothing else is handled.
        if (!Game.activated) {
            if (KeyInput.isPressed(65536)) {
                Game.buyRequested = true;
            } else if (KeyInput.isPressed(131072)) {
                CMIDlet.handler.onBack(CMIDlet.instance);
            }
            return;
        }
        // This block does not return after clearing, so the rest of the method still runs in the
        // same frame.
        if (MenuScreen.noSaveFound && KeyInput.isPressed(131072)) {
            KeyInput.clear();
            MenuScreen.noSaveFound = false;
        }
        // Confirming deletes the save, if one exists, and starts a new game. The confirm and back
        // checks run one after the other without returning.
        if (MenuScreen.confirmingDelete) {
            if (KeyInput.isPressed(327680)) {
                KeyInput.clear();
                MenuScreen.confirmingDelete = false;
                if (hasSaveRecord()) {
                    deleteSaveRecord();
                }
                Game.startNewGame(0x0);
            }
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                MenuScreen.confirmingDelete = false;
            }
        }
        // With Game.deferredExit set, confirming only raises Game.exitRequested; otherwise
        // destroyApp(true) is called at once. The method returns here either way, so the menu
        // beneath takes no input.
        if (MenuScreen.confirmingExit) {
            if (Game.deferredExit) {
                if (KeyInput.isPressed(327680)) {
                    Game.exitRequested = true;
                    KeyInput.clear();
                } else if (KeyInput.isPressed(131072)) {
                    MenuScreen.confirmingExit = false;
                    KeyInput.clear();
                }
            } else if (KeyInput.isPressed(327680)) {
                CMIDlet.instance.destroyApp(true);
            } else if (KeyInput.isPressed(131072)) {
                MenuScreen.confirmingExit = false;
                KeyInput.clear();
            }
            return;
        }
        // The credits and help panels only listen for key 131072, which closes them.
        if (MenuScreen.showingCredits) {
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                MenuScreen.showingCredits = false;
            }
            return;
        }
        if (MenuScreen.showingHelp) {
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                MenuScreen.showingHelp = false;
            }
            return;
        }
        // Up wraps from 0 to the last item and skips index 2, so moving up from 3 lands on 1. The
        // guard repeats the overlay checks, which matters for noSaveFound and confirmingDelete
        // because they do not return early.
        if (KeyInput.isPressed(0x4) && !(MenuScreen.noSaveFound | MenuScreen.confirmingDelete | MenuScreen.showingHelp | MenuScreen.showingCredits | MenuScreen.confirmingExit)) {
            if (MenuScreen.menuIndex > 0) {
                --MenuScreen.menuIndex;
            } else {
                MenuScreen.menuIndex = mainMenuItems.length - 1;
            }
            if (2 == MenuScreen.menuIndex) {
                --MenuScreen.menuIndex;
            }
        }
        // Down wraps from the last item to 0 and also skips 2, so from 1 it goes to 3.
        if (KeyInput.isPressed(0x8) && !(MenuScreen.noSaveFound | MenuScreen.confirmingDelete | MenuScreen.showingHelp | MenuScreen.showingCredits | MenuScreen.confirmingExit)) {
            if (MenuScreen.menuIndex < mainMenuItems.length - 1) {
                ++MenuScreen.menuIndex;
            } else {
                MenuScreen.menuIndex = 0;
            }
            if (2 == MenuScreen.menuIndex) {
                ++MenuScreen.menuIndex;
            }
        }
        if (KeyInput.isPressed(327680)) {
            switch (menuIndex) {
                case 0: {
                    // With a save present, a new game first raises the delete prompt; the delete
                    // itself happens in the confirmingDelete branch on a later frame.
                    if (hasSaveRecord()) {
                        MenuScreen.confirmingDelete = true;
                    } else {
                        MenuScreen.confirmingDelete = false;
                        Game.startNewGame(0);
                    }
                    break;
                }
                case 1: {
                    if (hasSaveRecord()) {
                        // Loads the save and pops the menu screen so update stops handling it. It
                        // then enters the saved level with frameDelay set to 70.
                        Game.loadGame();
                        popScreen();
                        Game.enterLevel(Game.savedLevel);
                        Game.frameDelay = 70L;
                    } else {
                        MenuScreen.noSaveFound = true;
                    }
                    break;
                }
                case 2: {
                    Game.openMoreGames(CMIDlet.instance, Game.moreGamesUrl);
                    break;
                }
                case 3: {
                    MenuScreen.showingCredits = true;
                    // A panel starts 20 pixels below the top of its text area and scrolls up from
                    // there.
                    MenuScreen.creditsScroll = 0x14;
                    break;
                }
                case 4: {
                    MenuScreen.showingHelp = true;
                    MenuScreen.helpScroll = 0x14;
                    break;
                }
                case 5: {
                    MenuScreen.confirmingExit = true;
                    break;
                }
                case 10: {
                	Game.soundOn = !Game.soundOn;
                	if (Game.soundOn) {
                		Game.musicPlayer.resumeMusic();
                	} else {
                		Game.musicPlayer.stopMusic();
                	}
                	break;
                }
            }
        }
    }

    /**
     * Paints the background and the selected item, then each overlay whose flag is set. Every
     * overlay starts with Game.drawBackground, so one drawn later covers the ones before it.
     */
    public static final void drawMainMenu(Graphics g) {
        if (Game.menuImage != null) {
            // Both offsets compute to 0, and anchor 0 is treated as TOP|LEFT, so the image sits at
            // the top-left corner.
            g.drawImage(Game.menuImage, 0 >> 2, 204 >> 8, 0);
        } else {
            Game.drawBackground(g, 0);
        }
        if (!Game.activated) {
            // The colours are 0xFFFFFF white and 0xFF0000 red; anchors 36 and 40 place the
            // soft-key labels at the bottom left and bottom right.
            g.setColor(16777215);
            // Rectangle slots are unused, x 0, y 72, width 176 and height 184.
            MenuScreen.creditsRect = new int[] { 0, 0, 72, 176, 184 };
            drawWrappedTextInRect(g, "无坚不摧的必杀连击&横冲直撞的爽快打斗&8元永久激活&尽在龙战街头&客服：02000000000-0000", 0, MenuScreen.creditsRect, 17);
            g.drawString("返回", 2, 202, 36);
            g.drawString("确定", 174, 202, 40);
            return;
        }
        g.setColor(16777215);
        g.drawString("客服：02000000000-0000", 88, 162, 17);
        if (MenuScreen.menuIndex == 2) {
            g.setColor(16711680);
        } else {
            g.setColor(16777215);
        }
        // Only the selected item is shown, bottom-centred with anchor 33 between angle brackets;
        // index 2 would be drawn in red.
        g.drawString("<" + mainMenuItems[MenuScreen.menuIndex] + ">", 88, 202, 33);
        g.setColor(16777215);
        g.drawString("确定", 176, 202, 40);
        if (MenuScreen.noSaveFound) {
            Game.drawBackground(g, 0);
            g.setColor(16777215);
            g.drawString("无存档", 88, 102, 33);
            g.drawString("返回", 0, 202, 36);
        }
        if (MenuScreen.confirmingDelete) {
            Game.drawBackground(g, 0);
            g.setColor(16711680);
            g.drawString("新游戏将删除存档？", 88, 86, 17);
            g.setColor(16777215);
            g.drawString("否", 0, 202, 36);
            g.drawString("是", 176, 202, 40);
        }
        if (MenuScreen.showingCredits) {
            drawCredits(g);
        }
        if (MenuScreen.showingHelp) {
            drawService(g);
        }
        if (MenuScreen.confirmingExit) {
            Game.drawBackground(g, 0);
            g.setColor(16777215);
            g.drawString("确定退出游戏吗？", 88, 102, 17);
            g.drawString("否", 0, 202, 36);
            g.drawString("是", 176, 202, 40);
        }
    }

    private static void drawCredits(Graphics g) {
        Game.drawBackground(g, 0);
        g.setColor(16777215);
        // The text area is at x 5, y 5, 166 wide and 179 high, scrolled by creditsScroll.
        int drawCreditsText = drawWrappedTextInRect(g, "菜单操作&方向键：移动选项&左软键：确定&右软键：返回&游戏操作&2，4，6，8键及方向键：四方向移动&5键及中间键：确定和对话，普通攻击&双击2，4，6，8键及方向键：跑动&双击2，4，6，8键及方向键再按攻击键：跑动攻击&技能攻击：*&释放技能需要消耗一定数量的怒气值，打斗过程可获得怒气值&游戏中右软键调出菜单&游戏无声音", MenuScreen.creditsScroll, new int[] { 0, 5, 5, 0xB0 - 10, 0xCC - 25 }, 17);
        MenuScreen.creditsScroll -= 2;
        // Once the text, of height h, has risen more than 10 pixels above the area, the offset
        // resets to 204 so it comes back in from the bottom. For h = 300, the reset happens once
        // creditsScroll drops below -310.
        if (MenuScreen.creditsScroll < -drawCreditsText - 10) {
            MenuScreen.creditsScroll = 0xCC;
        }
        g.setColor(16777215);
        g.drawString("返回", 0, 202, 36);
    }

    private static void drawService(Graphics g) {
        Game.drawBackground(g, 0);
        g.setColor(16777215);
        // Uses the same scrolling scheme as drawCredits, driven by helpScroll.
        int drawCreditsText = drawWrappedTextInRect(g, "客服:020-00000000", MenuScreen.helpScroll, new int[] { 0, 5, 5, 166, 179 }, 17);
        MenuScreen.helpScroll -= 2;
        if (MenuScreen.helpScroll < -drawCreditsText - 10) {
            MenuScreen.helpScroll = 0xCC;
        }
        g.setColor(16777215);
        g.drawString("返回", 0, 202, 36);
    }

    private static final void clearBackToMenuPrompt() {
        MenuScreen.confirmingBackToMenu = false;
    }

    /**
     * Works like updateMainMenu, but navigation uses keys 0x1 and 0x2, and the only overlays are
     * the credits panel and the back-to-menu prompt.
     */
    private static final void updateResumeMenu() {
        if (MenuScreen.showingCredits) {
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                MenuScreen.showingCredits = false;
            }
            return;
        }
        // Confirming pops the pause screen, plays music track 0 and sets game state 2. The block
        // does not return, so the checks below still run this frame.
        if (MenuScreen.confirmingBackToMenu) {
            if (KeyInput.isPressed(327680)) {
                MenuScreen.confirmingBackToMenu = false;
                KeyInput.clear();
                popScreen();
                Game.musicPlayer.playMusic(0);
                Game.setGameState((byte) 0x2);
            } else if (KeyInput.isPressed(131072)) {
                MenuScreen.confirmingBackToMenu = false;
                KeyInput.clear();
            }
        }
        // Up and down wrap over the three pause items, with no index skipped.
        if (KeyInput.isPressed(0x1) && !(MenuScreen.showingCredits | MenuScreen.confirmingBackToMenu)) {
            if (MenuScreen.resumeIndex > 0) {
                --MenuScreen.resumeIndex;
            } else {
                MenuScreen.resumeIndex = MenuScreen.resumeItems.length - 1;
            }
        }
        if (KeyInput.isPressed(0x2) && !(MenuScreen.showingCredits | MenuScreen.confirmingBackToMenu)) {
            if (MenuScreen.resumeIndex < MenuScreen.resumeItems.length - 1) {
                ++MenuScreen.resumeIndex;
            } else {
                MenuScreen.resumeIndex = 0;
            }
        }
        if (KeyInput.isPressed(327680)) {
            switch (MenuScreen.resumeIndex) {
                case 0: {
                    // Resuming pops this screen and sets game state 4.
                    popScreen();
                    Game.setGameState((byte) 4);
                    break;
                }
                case 1: {
                    // This item shares showingCredits and creditsScroll with the main menu.
                    MenuScreen.showingCredits = true;
                    MenuScreen.creditsScroll = 0x14;
                    break;
                }
                case 2: {
                    MenuScreen.confirmingBackToMenu = true;
                    break;
                }
            }
        }
    }

    /**
     * Lists the three items 18 pixels apart starting at y 66, with the selected one in red, then
     * paints any overlays over them.
     */
    private static final void drawResumeMenu(Graphics g) {
        Game.drawBackground(g, 0);
        for (int i = 0; i < MenuScreen.resumeItems.length; ++i) {
            if (MenuScreen.resumeIndex == i) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawString(MenuScreen.resumeItems[i], 88, 0x42 + i * 0x12, 17);
        }
        g.setColor(16777215);
        g.drawString("选择", 176, 202, 40);
        if (MenuScreen.showingCredits) {
            drawCredits(g);
        }
        if (MenuScreen.confirmingBackToMenu) {
            Game.drawBackground(g, 0);
            g.setColor(16777215);
            g.drawString("确定返回主菜单吗？", 88, 102, 17);
            g.drawString("否", 0, 202, 36);
            g.drawString("是", 176, 202, 40);
        }
    }

    /**
     * Runs on every pushScreen, even when n was already stacked; screens 1 and 3 have no entry
     * work.
     */
    private static void onEnterScreen(int n) {
        switch (n) {
            case 0x0: {
                resetMenuIndex();
                break;
            }
            case 0x4: {
                clearBackToMenuPrompt();
                break;
            }
            case 0x3: {
                break;
            }
            case 0x1: {
                break;
            }
        }
    }

    /**
     * Ids 1 and 3 have no update work here, and unknown ids, including -1, do nothing.
     */
    private static void onUpdateScreen(int n) {
        switch (n) {
            case 0x0: {
                updateMainMenu();
                break;
            }
            case 0x4: {
                updateResumeMenu();
                break;
            }
            case 0x3: {
                break;
            }
            case 0x1: {
                break;
            }
        }
    }

    private static void drawCurrentScreen(Graphics g, int n) {
        switch (n) {
            case 0x0: {
                drawMainMenu(g);
                break;
            }
            case 0x4: {
                drawResumeMenu(g);
                break;
            }
            case 0x3: {
                break;
            }
            case 0x1: {
                break;
            }
        }
    }
}
