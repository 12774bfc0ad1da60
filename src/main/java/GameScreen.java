/*
 * Runs a stack of full-screen modes (an intro cutscene, a main menu, an in-game options list, a
 * loading panel, an empty mode and a two-item title selector) and draws the in-game health bars
 * and combo counter. Sprites are drawn from packed int keys holding an id, a state and a frame
 * index; each key selects a frameTable entry that lists spriteParts to copy from uiImages, and
 * layout rectangles come from rectCache under the same keys. A caller changes mode with pushState,
 * which calls enterState to initialize the mode, or with popState. Each tick it then calls
 * updateCurrentState for a result code and drawStack to paint every stacked mode from the bottom
 * up. All state is static and shared. Several draw methods also advance animation counters, so
 * drawing once per tick sets their speed.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class acts as one global screen controller and holds no
 * per-instance state.
 */
public final class GameScreen {

    // Sprite data
    private static Image[] uiImages;
    /**
     * Each part is read by drawSprite as {imageIndex, srcX, srcY, width, height, optional
     * transform}; a negative imageIndex makes drawSprite skip the part.
     */
    public static short[][] spriteParts;
    /**
     * Indexed [id][state][frame]; each innermost array is a flat run of triples (part index into
     * spriteParts, x offset, y offset) read by drawSprite.
     */
    public static short[][][][] frameTable;

    // Cached rect data: key -> int[][] of rects
    private static Hashtable rectCache;
    /**
     * Shared buffer reused by drawSpriteAt, so its contents are overwritten on every call.
     */
    private static int[] scratchRect = new int[5];
    /**
     * Rects throughout this class use indices 1 to 4 as x, y, width and height; index 0 is not
     * read by the drawing helpers. This one spans 320x240, so its centre is (160, 120).
     */
    public static final int[] screenRect = new int[] { 0, 0, 0, 320, 240 }; // full screen rect

    // Screen state machine
    private static int prevState;
    /**
     * The mode on top of the stack, or -1 after the last pop; updateCurrentState runs this one.
     */
    private static int state;
    /**
     * Holds at most 15 modes; a push past that throws ArrayIndexOutOfBoundsException.
     */
    private static int[] stateStack = new int[15];
    /**
     * Index of the top entry; -1 means the stack is empty.
     */
    private static int stackTop = -1;

    // Current animation layouts
    private static int[] rect = new int[5];

    // Intro sequence phase (0-15)
    private static int phase;
    // General timer
    private static int timer;

    /**
     * Packed sprite keys (id 0); the "+ 1" keys below select the next frame of the same id and
     * state.
     */
    private static final int introSprite1 = packKey(0, 0, 0);
    private static final int introSprite2 = packKey(0, 1, 0);
    private static final int battleSpriteA = packKey(0, 2, 0);
    private static final int battleSpriteB = battleSpriteA + 1;
    private static final int battleSpriteC = packKey(0, 3, 0);
    private static final int battleSpriteD = battleSpriteC + 1;
    private static final int finaleSpriteA = packKey(0, 4, 0);
    private static final int finaleSpriteB = finaleSpriteA + 1;
    private static final int menuSprite = packKey(0, 6, 0);
    /**
     * Id-1 keys serve twice: as rectCache keys for layout rects and as sprite keys drawn
     * full-screen by drawSpriteCentered.
     */
    private static final int introLayout = packKey(1, 0, 0);
    private static final int battleLayout = packKey(1, 1, 0);
    private static final int endLayout = packKey(1, 2, 0);
    private static final int finaleLayout = packKey(1, 3, 0);
    private static final int fadeLayout = packKey(1, 4, 0);

    /**
     * Pan offset shared by intro phases 0 to 5; resetIntro does not reset it, so it carries over
     * from any earlier run.
     */
    private static int scrollX;
    /**
     * Rect list from the last getCachedRects call made while drawing.
     */
    private static int[][] currentRects;
    /**
     * Horizontal slide offsets for intro phases 6 to 8, each capped at 40 pixels; resetIntro does
     * not reset them.
     */
    private static int spriteOffsetA;
    private static int spriteOffsetB;
    /**
     * Heights of the top and bottom black bars in intro phases 8 to 13.
     */
    private static int wipeTop;
    private static int wipeBottom;
    /**
     * Two full-screen tint layers: the "in" layer is painted first, under the intro, and the "out"
     * layer last, over it. Each colour is RGB and its alpha is shifted into the top byte when
     * drawn.
     */
    private static int fadeInColor;
    private static int fadeOutColor;
    private static int fadeInAlpha;
    private static int fadeOutAlpha;
    /**
     * Direction 0 raises alpha each frame, 1 lowers it, and any other value leaves it where it is.
     */
    private static byte fadeInDir;
    private static byte fadeOutDir;
    private static int fadeInStep;
    private static int fadeOutStep;

    /**
     * Seven labels indexed by menuIndex; updateMenu's switch acts on the same indices 0 to 6, and
     * drawMenu swaps the label at index 3 for one of two strings chosen by Game.soundOn.
     */
    public static String[] mainMenuItems = new String[] {
        "\u65b0\u6e38\u620f",
        "\u7ee7\u7eed\u6e38\u620f",
        "\u66f4\u591a\u6e38\u620f",
        "\u58f0\u97f3 \u5f00",
        "\u5e2e\u52a9",
        "\u5173\u4e8e",
        "\u9000\u51fa" };

    // Menu state
    private static int menuIndex;
    /**
     * Dialog flags; while showAbout, showHelp or showExitConfirm is set, updateMenu handles only
     * that dialog and returns 0.
     */
    private static boolean showAbout;
    private static boolean showHelp;
    private static boolean showExitConfirm;
    /**
     * Public so other code can raise the delete-save prompt or the no-save notice; initMenu clears
     * both.
     */
    public static boolean showDeleteSaveConfirm = false;
    public static boolean showNoSaveNotice = false;
    /**
     * Vertical text offset for the scrolling info page; it is reset to 0 when that page is closed.
     */
    private static int aboutScroll = 0;

    // In-game options
    private static String[] optionItems = new String[] {
        "\u7ee7\u7eed\u6e38\u620f",
        "\u58f0\u97f3 \u5f00",
        "\u5e2e\u52a9",
        "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    /**
     * Selected row in optionItems, wrapped to 0 to 3 by updateOptions.
     */
    private static int optionIndex;
    /**
     * While set, updateOptions returns 5 on key mask 328192 and clears the flag on key mask
     * 131072.
     */
    public static boolean showMainMenuConfirm = false;

    // Loading screen state
    private static int loadingFrame;
    /**
     * Picked at random in initLoading and used as an index into Texts.loadingTips.
     */
    private static int tipIndex;

    /**
     * Keys for frames 2 to 7 of id 5, state 0, assigned in the static block below.
     */
    public static final int slotFrame2;
    public static final int slotFrame3;
    public static final int slotFrame4;
    public static final int slotFrame5;
    public static final int slotFrame6;
    public static final int slotFrame7;

    // Counter display state
    public static byte comboPhase;
    /**
     * Only a value above 0 matters: drawHpBars shows the combo digits while it is positive.
     */
    public static int comboDisplay;

    // Health bar info: [characterId, health, maxHealth, displayFrames]
    public static int[][] barSlots = new int[1][4];

    /**
     * Id-7 keys for the title selector: one rect set, two looping highlight animations and two
     * transition animations.
     */
    public static final int titleRectsKey = packKey(7, 0, 0);
    public static final int optionNewAnim = packKey(7, 1, 0);
    public static final int introAnimStart = packKey(7, 2, 0);
    public static final int optionLoadAnim = packKey(7, 3, 0);
    public static final int outroAnimStart = packKey(7, 4, 0);
    /**
     * Either 0 or 1; updateTitle toggles it and copies it to Game.selectedRole on confirm.
     */
    public static byte titleMenuIndex;
    /**
     * While either flag is set, drawTitle plays a transition animation and updateTitle ignores
     * input.
     */
    public static boolean introPlaying;
    public static boolean outroPlaying;
    /**
     * Frame index added to a base key; it must stay below 256, or the packed key spills into the
     * state byte.
     */
    private static int animFrame;

    static {
        // Id 5, state 0, frame n packs to 0x050000 + n, so slotFrame2 is 327682.
        slotFrame2 = packKey(5, 0, 2);
        slotFrame3 = packKey(5, 0, 3);
        slotFrame4 = packKey(5, 0, 4);
        slotFrame5 = packKey(5, 0, 5);
        slotFrame6 = packKey(5, 0, 6);
        slotFrame7 = packKey(5, 0, 7);
    }

    /**
     * Returns how many frames the animation at [id][state] has, which drawTitle uses to detect the
     * end of an animation.
     */
    private static int frameLength(int id, int state) {
        return frameTable[id][state].length;
    }

    /**
     * Extracts bits 8 to 15 of a packed key; packKey(7, 2, 0) gives 2.
     */
    private static int stateOf(int key) {
        return (key >> 8) & 255;
    }

    /**
     * Extracts bits 16 to 23 of a packed key; packKey(7, 2, 0) gives 7.
     */
    private static int idOf(int key) {
        return (key >> 16) & 255;
    }

    /**
     * Hashtable.get returns null for a key that was never stored, so callers that index the result
     * need the layout loaded first.
     */
    public static final int[][] getCachedRects(int key) {
        return (int[][]) rectCache.get(String.valueOf(key));
    }

    /**
     * Draw a sprite composite
     * @param screen Graphics context
     * @param key Packed id, state and frame index
     * @param xOffset X offset for positioning
     * @param yOffset Y offset for positioning
     */
    public static final void drawSprite(Graphics screen, int key, int xOffset, int yOffset) {
        // Unpack id, state, frameIndex from packed integer
        int id = (key >> 16) & 255;
        // For key 0x070305 this gives state 3 and frame 5, with id 7 from the line above.
        int state = (key >> 8) & 255;
        int frameIndex = key & 255;

        int startX = xOffset;
        int startY = yOffset;
        // Throws ArrayIndexOutOfBoundsException if any of the three indices is past its table.
        short[] frameData = frameTable[id][state][frameIndex];

        int pos = 0;
        int count = frameData.length;

        short flip;
        short[] dataRef = null;
        // Walks the frame as triples; pos always advances by 3 per part, whether the part is drawn
        // or skipped.
        while (pos < count) {
            int imgIdx = frameData[pos++];
            dataRef = spriteParts[imgIdx];

            // A negative image index disables the part; its two offset entries still have to be
            // consumed to keep pos aligned.
            if (dataRef[0] < 0) {
                // Skip this sub-sprite
                pos += 2;
            }
            else {
                // Only parts with a sixth entry carry a transform; shorter parts draw with
                // transform 0.
                if (dataRef.length > 5) {
                    flip = dataRef[5];
                }
                else {
                    flip = 0;
                }

                int offsetX = frameData[pos++];
                int offsetY = frameData[pos++];

                // Prints diagnostics but still goes on to draw with the null image.
                if (uiImages[dataRef[0]] == null)
                {
                    System.out.println("UI image=null! subImgID=" + imgIdx);
                    System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frameIndex);
                }

                // Offsets give the part's centre, so half its width and height are subtracted to
                // get the top-left corner used with anchor 20. Example: a 40x20 part at offset
                // (10, 0) drawn at origin (160, 120) has its corner at (150, 110).
                Game.drawRegion(screen, uiImages[dataRef[0]],
                    dataRef[1], dataRef[2], dataRef[3], dataRef[4],
                    startX + offsetX - (dataRef[3] >> 1),
                    startY + offsetY - (dataRef[4] >> 1),
                    20, flip);
            }
        }
    }

    /**
     * Builds a zero-size rect at (posX, posY) so the rect-centred overload draws the sprite with
     * its origin exactly there.
     */
    private static void drawSpriteAt(Graphics screen, int key, int posX, int posY) {
        scratchRect[1] = posX;
        scratchRect[2] = posY;
        scratchRect[3] = 0;
        scratchRect[4] = 0;
        drawSprite(screen, key, scratchRect);
    }

    /**
     * Uses the rect's centre as the sprite origin; rect {0, 10, 24, 300, 192} gives (160, 120).
     */
    public static final void drawSprite(Graphics screen, int key, int[] rect) {
        drawSprite(screen, key, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    /**
     * Draws with its origin at the screen centre (160, 120).
     */
    public static final void drawSpriteCentered(Graphics screen, int key) {
        drawSprite(screen, key, screenRect);
    }

    /**
     * Splits text into lines and draws each line inside the rect, moving down by font height plus
     * 1 after each one. An '&' forces a line break and is not drawn. A character that pushes the
     * line past rectW starts the next line. maxLen, when 0 or more, draws only that many leading
     * characters, which the intro uses for a typing effect. Returns the total height of the lines
     * drawn, which callers use to wrap scrolling.
     */
    public static final int drawWrappedText(Graphics screen, String text, int offsetY, int rectX, int rectY, int rectW, int rectH, int align, int maxLen) {
        int p = 0;
        String lineText = null;
        int lineWidth = 0;
        int contentX = rectX;
        int contentY = rectY;
        int contentW = rectW;
        int endY = 0;
        int spaceWidth = 0;
        int spacing = 0;
        int s = 0;
        int lineStart = 0;

        // A negative maxLen, or one at least the text length, leaves the text whole.
        if (maxLen >= 0 && maxLen < text.length())
            text = text.substring(0, maxLen);

        // Lines are drawn inside this loop as soon as each one is complete, not after it.
        for (int i = 0; i < text.length(); i++) {
            // Width is added before the checks, so the break character and the overflowing
            // character are both counted here, and the count is then reset.
            lineWidth += screen.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&') {
                lineText = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            }
            else if (lineWidth > contentW) {
                // Steps back one character so the one that overflowed is counted again as the
                // first character of the next line once the loop increments i.
                i--;
                lineText = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            }
            else if (i == text.length() - 1) {
                lineText = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (lineText != null) {
                // The clip is set to the text rect for each line and reset to the full screen
                // after it, so any clip set by the caller does not last past the first line.
                screen.setClip(rectX, rectY, rectW, rectH);
                switch (align) {
                    // Align 17 centres each line on the rect's middle; 20 draws it at the rect's
                    // left edge. Any other value draws nothing but still advances contentY.
                    case 17:
                        contentX = rectX + rectW / 2;
                        Game.drawString(lineText, contentX, contentY + offsetY, align);
                        break;
                    case 20:
                    	Game.drawString(lineText, contentX, contentY + offsetY, align);
                    default:
                        break;
                }
                
                contentY += screen.getFont().getHeight() + 1;
                endY = contentY;
                lineText = null;
                screen.setClip(0, 0, 320, 240);
            }
        }
        
        // endY starts at 0 and is set only when a line is drawn, so text that yields no lines
        // returns -rectY.
        return endY - rectY;
    }

    /**
     * Same as drawWrappedText without truncation.
     */
    public static final int drawWrappedTextDefault(Graphics screen, String text, int offsetY, int rectX, int rectY, int rectW, int rectH, int align) {
        return drawWrappedText(screen, text, offsetY, rectX, rectY, rectW, rectH, align, -1);
    }

    /**
     * Takes x, y, width and height from rect indices 1 to 4.
     */
    public static final int drawTextInRect(Graphics screen, String text, int offsetY, int[] rect, int align) {
        return drawWrappedTextDefault(screen, text, offsetY, rect[1], rect[2], rect[3], rect[4], align);
    }

    /**
     * timer becomes maxLen, so passing a counter that rises by one per frame reveals one character
     * per frame.
     */
    public static final int drawTextInRectAt(Graphics screen, String text, int offsetY, int[] rect, int align, int timer) {
        return drawWrappedText(screen, text, offsetY, rect[1], rect[2], rect[3], rect[4], align, timer);
    }

    /**
     * Returns -1 when the stack is empty (state -1), because no case in updateState matches.
     */
    public static final int updateCurrentState() {
        return updateState(state);
    }

    /**
     * Draws from the bottom entry up, so the top mode is painted last and covers those below.
     */
    public static final void drawStack(Graphics screen) {
        for (int i = 0; i <= stackTop; i++)
            drawState(screen, stateStack[i]);
    }

    /**
     * Pushing a mode already on the stack cuts the stack back to that entry instead of adding a
     * duplicate. Either way the mode is then re-initialized through enterState.
     */
    public static final void pushState(int newState) {
        boolean found = false;

        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == newState) {
                found = true;
                // Entries above i are dropped by lowering stackTop; their slots are overwritten by
                // later pushes.
                stackTop = i;
                state = stateStack[stackTop];
                if (stackTop > 0) {
                    prevState = stateStack[stackTop - 1];
                } else {
                    prevState = -1;
                }
                break;
            }
        }

        // A new mode goes on top and the old top becomes prevState.
        if (!found) {
            prevState = state;
            state = newState;
            stackTop++;
            stateStack[stackTop] = state;
        }

        // Runs even when the mode was found, so returning to an earlier mode resets it.
        enterState(state);
    }

    /**
     * Does not call enterState, so the mode that is revealed keeps the state it had when it was
     * covered.
     */
    public static final void popState() {
        prevState = state;
        stackTop--;
        if (stackTop >= 0) {
            state = stateStack[stackTop];
        } else {
            state = -1;
            // Repeated pops on an empty stack keep stackTop at -1 rather than letting it go
            // further negative.
            if (stackTop < -1) {
                stackTop = -1;
            }
        }
    }

    /**
     * Reads the current Graphics colour first and passes it back to Game.setColor afterwards, so
     * the caller's colour survives the fill.
     */
    public static final void fillRectWithColor(Graphics screen, int x, int y, int width, int height, int color) {
        int savedColor = screen.getColor();
        Game.setColor(color);
        screen.fillRect(x, y, width, height);
        Game.setColor(savedColor);
    }

    /**
     * Mode 4 and any unknown mode need no initialization.
     */
    public static final void enterState(int state) {
        switch (state) {
            case 0:
                resetIntro();
                break;
            case 1:
                initMenu();
                break;
            case 2:
                initOptions();
                break;
            case 3:
                initLoading();
                break;
            case 4:
                break;
            case 5:
                resetTitle();
                break;
        }
    }

    /**
     * Returns the mode's result code, or -1 for a mode with no case.
     */
    private static int updateState(int state) {
        int flowState = -1;

        switch (state) {
            case 0:
                flowState = isIntroDone();
                break;
            case 1:
                flowState = updateMenu();
                break;
            case 2:
                flowState = updateOptions();
                break;
            case 3:
                flowState = updateLoading();
                break;
            case 4:
                flowState = updateNone();
                break;
            case 5:
                flowState = updateTitle();
                break;
        }

        return flowState;
    }

    /**
     * Modes 4 and unknown modes draw nothing.
     */
    private static void drawState(Graphics screen, int state) {
        switch (state) {
            case 0:
                drawIntro(screen);
                break;
            case 1:
                drawMenu(screen);
                break;
            case 2:
                drawOptions(screen);
                break;
            case 3:
                drawLoading(screen);
                break;
            case 4:
                break;
            case 5:
                drawTitle(screen);
                break;
        }
    }

    // ========================================================================
    // Packing helper
    // ========================================================================

    /**
     * Pack id, state, frameIndex into a single int: (id << 16) | (state << 8) | frameIndex
     */
    private static int packKey(int id, int state, int frameIndex) {
        // Each field must fit in 0 to 255; a larger frame index spills into the state byte.
        // Example: packKey(7, 2, 0) = 0x070200 = 459264, and adding 1 selects frame 1 of
        // the same id and state.
        return (id << 16) | (state << 8) | frameIndex;
    }

    // ========================================================================
    // Intro sequence (state 0) — phases 0 to 15
    // ========================================================================

    /**
     * Reset all variables and begin fade-in
     */
    public static final void resetIntro() {
        // Starts the overlay fully opaque and fading out, and sets the background layer to opaque
        // black.
        phase = 0;
        timer = 0;
        // A duration of 1000 gives a step of 255 * 70 / 1000 = 17, so each fade finishes in 15
        // frames.
        startFade((byte) 1, 1000, 0);
        fadeInAlpha = 255;
        fadeInColor = 0;
    }

    /**
     * @return 1 if intro finished
     */
    public static final int isIntroDone() {
        // Phase 15 is reached only after the last fade-out in phase 14 completes.
        return phase == 15 ? 1 : 0;
    }

    /**
     * Draws the intro sequence
     */
    public static final void drawIntro(Graphics screen) {
        // The background tint is drawn first so the scene covers it; the overlay is drawn last by
        // drawFadeOut.
        drawFadeIn(screen);

        switch (phase) {
            case 0: // Pan while fading in
                // Phases 0 to 2 draw the same pan and layout; they differ only in the text and in
                // what ends the phase.
                currentRects = getCachedRects(introLayout);
                rect = currentRects[2];
                // The sprite's x moves left by scrollX from the centre of rect 2.
                drawSprite(screen, introSprite1, rect[1] + rect[3] / 2 - scrollX, rect[2] + rect[4] / 2);

                scrollX += 1;
                // Caps scrollX so the sprite's x never goes below 160. Example: a rect at x 0 with
                // width 640 has centre 320, so scrollX stops at 160.
                if (scrollX > rect[1] + rect[3] / 2 - 160) {
                    scrollX = rect[1] + rect[3] / 2 - 160;
                }

                // Draws the layout key itself as a full-screen sprite on top of the panned one.
                drawSpriteCentered(screen, introLayout);

                // Once done fading in, move on
                if (isFadeComplete())
                    phase = 1;
                break;

            case 1: // Pan and type out text
                currentRects = getCachedRects(introLayout);
                rect = currentRects[2];
                drawSprite(screen, introSprite1, rect[1] + rect[3] / 2 - scrollX, rect[2] + rect[4] / 2);

                scrollX += 1;
                if (scrollX > rect[1] + rect[3] / 2 - 160) {
                    scrollX = rect[1] + rect[3] / 2 - 160;
                }

                drawSpriteCentered(screen, introLayout);

                // Write text
                Game.setColor(0xFFFFFF);
                String story1 = "\u5f20\u5b81\u53d7\u96c7\u67aa\u6740\u4e86\u4e00\u9999\u6e2f\u7537\u5b50\u9003\u5f80\u5185\u5730\uff0c\u56db\u4f4d\u540d\u6355\u5728\u7ecf\u5386\u4e86\u6f2b\u957f\u7684\u8ffd\u8e2a\u7ec8\u4e8e\u5728\u8352\u6f20\u53d1\u73b0\u4e86\u9003\u4ea1\u7684\u5f20\u5b81\u548c\u5b59\u9759\u2026\u2026";
                // Typing effect: timer characters of the text are shown, so one more appears each
                // frame.
                drawTextInRectAt(screen, story1, 0, currentRects[1], 20, timer);

                timer++;
                // Moves on 11 frames after the full text is shown: with a 60-character text, at
                // timer 71.
                if (timer - story1.length() > 10) {
                    phase = 2;
                    // Direction 0 starts the overlay transparent and raises it to opaque.
                    startFade((byte) 0, 1000, 0);
                    timer = 0;
                }
                break;

            case 2: // Fade out with full text
                currentRects = getCachedRects(introLayout);
                rect = currentRects[2];
                drawSprite(screen, introSprite1, rect[1] + rect[3] / 2 - scrollX, rect[2] + rect[4] / 2);

                scrollX += 1;
                if (scrollX > rect[1] + rect[3] / 2 - 160) {
                    scrollX = rect[1] + rect[3] / 2 - 160;
                }

                drawSpriteCentered(screen, introLayout);

                Game.setColor(0xFFFFFF);
                String story2 = "\u5f20\u5b81\u53d7\u96c7\u67aa\u6740\u4e86\u4e00\u9999\u6e2f\u7537\u5b50\u9003\u5f80\u5185\u5730\uff0c\u56db\u4f4d\u540d\u6355\u5728\u7ecf\u5386\u4e86\u6f2b\u957f\u7684\u8ffd\u8e2a\u7ec8\u4e8e\u5728\u8352\u6f20\u53d1\u73b0\u4e86\u9003\u4ea1\u7684\u5f20\u5b81\u548c\u5b59\u9759\u2026\u2026";
                // -1 draws the whole text while the scene fades out.
                drawTextInRectAt(screen, story2, 0, currentRects[1], 20, -1);

                // Direction 1 on the next phase starts the overlay opaque again, so the switch to
                // the new scene happens under full cover.
                if (isFadeComplete()) {
                    phase = 3;
                    startFade((byte) 1, 1000, 0);
                }
                break;

            case 3: // Vertical pan while fading in
                currentRects = getCachedRects(battleLayout);
                rect = currentRects[2];
                // A vertical pan with no cap, unlike the horizontal pan of phases 0 to 2.
                drawSprite(screen, introSprite2, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - scrollX);
                rect = currentRects[3];

                scrollX += 1;

                drawSpriteCentered(screen, battleLayout);

                // Once done fading in, move on
                if (isFadeComplete())
                    phase = 4;
                break;

            case 4: // Vertical pan and type out text
                currentRects = getCachedRects(battleLayout);
                rect = currentRects[2];
                drawSprite(screen, introSprite2, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - scrollX);

                scrollX += 1;

                drawSpriteCentered(screen, battleLayout);

                // Write text
                Game.setColor(0xFFFFFF);
                String story3 = "\u4e00\u573a\u4e09\u65b9\u52bf\u529b\u7684\u8f83\u91cf\uff0c\u5728\u897f\u90e8\u7684\u8352\u6f20\u4e0a\u5c55\u5f00\uff0c\u6b63\u4e49\u4e0e\u90aa\u6076\uff0c\u5728\u6e05\u51b7\u7684\u6708\u5149\u4e4b\u4e0b\u5448\u73b0\u51fa\u5f02\u6837\u7684\u5f62\u6001\u2026\u2026";
                drawTextInRectAt(screen, story3, 0, currentRects[1], 20, timer);

                timer++;
                if (timer - story3.length() > 10) {
                    phase = 5;
                    startFade((byte) 0, 1000, 0);
                    timer = 0;
                }
                break;

            case 5: // Fade out with full text
                currentRects = getCachedRects(battleLayout);
                rect = currentRects[2];
                drawSprite(screen, introSprite2, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - scrollX);

                scrollX += 1;

                drawSpriteCentered(screen, battleLayout);

                // Write text
                Game.setColor(0xFFFFFF);
                String story4 = "\u4e00\u573a\u4e09\u65b9\u52bf\u529b\u7684\u8f83\u91cf\uff0c\u5728\u897f\u90e8\u7684\u8352\u6f20\u4e0a\u5c55\u5f00\uff0c\u6b63\u4e49\u4e0e\u90aa\u6076\uff0c\u5728\u6e05\u51b7\u7684\u6708\u5149\u4e4b\u4e0b\u5448\u73b0\u51fa\u5f02\u6837\u7684\u5f62\u6001\u2026\u2026";
                drawTextInRectAt(screen, story4, 0, currentRects[1], 20, -1);

                if (isFadeComplete()) {
                    phase = 6;
                    startFade((byte) 1, 1000, 0);
                    // Sets the background layer to light grey; phase 6 brightens it to white.
                    fadeInColor = 0xe5e5e5;
                }
                break;

            // Phase 6 starts with the overlay fading out from the transition set by phase 5.
            case 6: // Two sprites slide apart while the background brightens
                currentRects = getCachedRects(endLayout);
                rect = currentRects[2];
                drawSprite(screen, battleSpriteD, rect[1] + rect[3] / 2 + spriteOffsetA, rect[2] + rect[4] / 2);
                rect = currentRects[1];
                drawSpriteAt(screen, battleSpriteB, rect[1] + rect[3] / 2 - spriteOffsetB, rect[2] + rect[4] / 2);

                spriteOffsetA += 1;
                spriteOffsetB += 1;

                if (spriteOffsetA > 40) {
                    spriteOffsetA = 40;
                }
                if (spriteOffsetB > 40) {
                    spriteOffsetB = 40;
                }

                // Adds 1 to each RGB channel per frame; from 0xe5e5e5 it takes 26 frames (0xff -
                // 0xe5 = 0x1a) to reach white.
                fadeInColor += 0x010101;
                if (fadeInColor >= 0xffffff) {
                    fadeInColor = 0xffffff;
                }
                if (fadeInColor == 0xffffff) {
                    phase = 7;
                }
                break;

            case 7: // Finish slide, hold
                currentRects = getCachedRects(endLayout);
                rect = currentRects[2];
                drawSprite(screen, battleSpriteC, rect[1] + rect[3] / 2 + spriteOffsetA, rect[2] + rect[4] / 2);
                rect = currentRects[1];
                drawSpriteAt(screen, battleSpriteA, rect[1] + rect[3] / 2 - spriteOffsetB, rect[2] + rect[4] / 2);

                // Blacks out everything below the bottom of rect 1.
                fillRectWithColor(screen, 0, rect[2] + rect[4], 320, 240 - (rect[2] + rect[4]), 0);

                spriteOffsetA += 1;
                spriteOffsetB += 1;

                if (spriteOffsetA > 40) {
                    spriteOffsetA = 40;
                }
                if (spriteOffsetB > 40) {
                    spriteOffsetB = 40;
                }

                // Counts from 0 since the last reset in phase 4; the phase ends once both offsets
                // reach 40 and timer passes 20.
                timer += 1;

                if (spriteOffsetA == 40 && spriteOffsetB == 40) {
                    if (timer > 20) {
                        phase = 8;
                        startFade((byte) 0, 1000, 0);
                        timer = 0;
                    }
                }
                break;

            case 8: // Hold and Fade out
                currentRects = getCachedRects(endLayout);
                rect = currentRects[2];
                drawSprite(screen, battleSpriteC, rect[1] + rect[3] / 2 + spriteOffsetA, rect[2] + rect[4] / 2);
                rect = currentRects[1];
                drawSpriteAt(screen, battleSpriteA, rect[1] + rect[3] / 2 - spriteOffsetB, rect[2] + rect[4] / 2);

                // Phase 8 paints a top bar from wipeTop as it stands before phase 9 sets it.
                fillRectWithColor(screen, 0, 0, 320, wipeTop, 0);
                fillRectWithColor(screen, 0, rect[2] + rect[4], 320, 240 - (rect[2] + rect[4]), 0);

                if (isFadeComplete()) {
                    phase = 9;
                    // Both bar edges start at the screen middle (y 120), so the bars first cover
                    // the screen and then open outward.
                    wipeBottom = 120;
                    wipeTop = 120;
                    startFade((byte) 1, 1000, 0);
                }
                break;

            case 9: // Black bars open from the middle
                currentRects = getCachedRects(finaleLayout);
                rect = currentRects[1];
                drawSprite(screen, finaleSpriteB, rect);

                fillRectWithColor(screen, 0, 0, 320, wipeTop, 0);
                fillRectWithColor(screen, 0, wipeBottom, 320, 240 - wipeBottom, 0);

                // Each bar moves 4 pixels per frame, so the top bar leaves the screen in 30
                // frames.
                wipeTop -= 4;
                wipeBottom += 4;

                if (isFadeComplete()) {
                    // Needs both the fade to be done and the bars to be clear of layout rects 3
                    // and 2.
                    if ((wipeTop <= currentRects[3][2] + currentRects[3][4]) && (wipeBottom >= currentRects[2][2])) {
                        phase = 10;
                    }
                }
                break;

            case 10: // Hold
                currentRects = getCachedRects(finaleLayout);
                rect = currentRects[1];
                drawSprite(screen, finaleSpriteA, rect);

                fillRectWithColor(screen, 0, 0, 320, wipeTop, 0);
                fillRectWithColor(screen, 0, rect[2] + rect[4], 320, 240 - (rect[2] + rect[4]), 0);

                // Counts 21 frames of hold; timer was last reset in phase 7.
                timer += 1;

                if (timer > 20) {
                    timer = 0;
                    startFade((byte) 0, 1000, 0);
                    phase = 11;
                }
                break;

            // Draws only the two tint layers while the overlay fades to opaque.
            case 11: // Fade out
                if (isFadeComplete()) {
                    phase = 12;
                    startFade((byte) 1, 1000, 0);
                }
                break;

            case 12: // Fade in
                currentRects = getCachedRects(fadeLayout);
                rect = currentRects[0];

                fillRectWithColor(screen, 0, 0, 320, wipeTop, 0);
                // The bottom bar starts at the top edge of layout rect 2.
                fillRectWithColor(screen, 0, currentRects[2][2], 320, 240 - currentRects[2][2], 0);

                drawSprite(screen, menuSprite, rect);

                if (isFadeComplete()) {
                    phase = 13;
                }
                break;

            case 13: // Animate frames
                currentRects = getCachedRects(fadeLayout);
                rect = currentRects[0];

                // 15 / 3 = 5 ticks per frame, so timer 0 to 14 shows frames 0, 1 and 2 of
                // menuSprite; timer 7 shows frame 1.
                drawSprite(screen, menuSprite + timer / (15 / 3), rect);

                fillRectWithColor(screen, 0, 0, 320, wipeTop, 0);
                fillRectWithColor(screen, 0, currentRects[2][2], 320, 240 - currentRects[2][2], 0);

                timer += 1;

                // timer enters this phase at 0 because phase 10 reset it.
                if (timer >= 15) {
                    phase = 14;
                    startFade((byte) 0, 1000, 0);
                }
                break;

            case 14: // Fade Out
                // The last fade only has to finish; isIntroDone then reports 1.
                if (isFadeComplete()) {
                    phase = 15;
                }
                break;
        }

        drawFadeOut(screen);
    }

    /**
     * Draws the background color layer
     */
    private static void drawFadeIn(Graphics screen) {
        // Alpha 255 with colour 0 gives 0xFF000000, opaque black.
        Utils.fillAlphaRect(screen, 0, 0, 320, 240, (fadeInAlpha << 24) + fadeInColor);

        // Moves alpha one step after drawing, so the change shows on the next frame.
        if (fadeInDir == 0) {
            fadeInAlpha += fadeInStep;
            if (fadeInAlpha > 255) {
                fadeInAlpha = 255;
                return;
            }
        } else if (fadeInDir == 1) {
            fadeInAlpha -= fadeInStep;
            if (fadeInAlpha < 0) {
                fadeInAlpha = 0;
            }
        }
    }

    /**
     * Draws the fade overlay layer
     */
    private static void drawFadeOut(Graphics screen) {
        // Painted over the whole scene as the last step of drawIntro.
        Utils.fillAlphaRect(screen, 0, 0, 320, 240, (fadeOutAlpha << 24) + fadeOutColor);

        if (fadeOutDir == 0) {
            fadeOutAlpha += fadeOutStep;
            if (fadeOutAlpha > 255) {
                fadeOutAlpha = 255;
                return;
            }
        } else if (fadeOutDir == 1) {
            fadeOutAlpha -= fadeOutStep;
            if (fadeOutAlpha < 0) {
                fadeOutAlpha = 0;
            }
        }
    }

    /**
     * Begin fading
     */
    private static void startFade(byte direction, int duration, int color) {
        // Direction 0 starts transparent and 1 starts opaque; any other value keeps the current
        // alpha and, in drawFadeOut, never moves it.
        if (direction == 0) {
            fadeOutAlpha = 0;
        } else if (direction == 1) {
            fadeOutAlpha = 255;
        }

        fadeOutColor = color;
        fadeOutDir = direction;
        // A duration of 0 throws ArithmeticException; durations above 17850 give a step of 0 and
        // the fade never moves.
        fadeOutStep = (255 * 70) / duration;
    }

    /**
     * Check if faded in or out
     */
    private static boolean isFadeComplete() {
        // Checks only the overlay layer; the background layer set by drawFadeIn has no effect on
        // phase changes.
        if (fadeOutDir == 0 && fadeOutAlpha == 255) {
            return true;
        }
        if (fadeOutDir == 1 && fadeOutAlpha == 0) {
            return true;
        }
        return false;
    }

    // ========================================================================
    // Menu (state 1) — highlighted item with About/Help/Exit dialogs
    // ========================================================================

    private static void initMenu() {
        // Does not clear showExitConfirm or aboutScroll.
        menuIndex = 0;
        showHelp = false;
        showAbout = false;
        showDeleteSaveConfirm = false;
        showNoSaveNotice = false;
    }

    private static int updateMenu() {
        // Until Game.activated is set, only key masks 65536 and 131072 are handled and -1 is
        // returned.
        if (!Game.activated) {
            if (KeyInput.isPressed(65536)) {
                Game.buyRequested = true;
            }
            else if (KeyInput.isPressed(131072)) {
                CMIDlet.handler.onBack(CMIDlet.instance);
            }
            return -1;
        }
        
        // Confirming here deletes the save record and returns 6 at once; cancelling falls through
        // to the rest of the method.
        if (showDeleteSaveConfirm) {
            if (KeyInput.isPressed(328192)) {
                KeyInput.clear();
                showDeleteSaveConfirm = false;
                MenuScreen.deleteSaveRecord();
                return 6;
            } else if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                showDeleteSaveConfirm = false;
            }
        }
        if (showNoSaveNotice && KeyInput.isPressed(131072)) {
            KeyInput.clear();
            showNoSaveNotice = false;
        }
        
        // Game.deferredExit decides whether a confirm only sets Game.exitRequested or calls
        // destroyApp directly.
        if (showExitConfirm) {
            if(Game.deferredExit) {
                if(KeyInput.isPressed(328192)) {
                    Game.exitRequested = true;
                } else if(KeyInput.isPressed(131072)) {
                    showExitConfirm = false;
                }
            } else {
                if (KeyInput.isPressed(328192)) {
                    CMIDlet.instance.destroyApp(true);
                } else if (KeyInput.isPressed(131072)) {
                    showExitConfirm = false;
                }
            }
            // An open exit, help or about dialog returns 0 before navigation, so the menu
            // underneath cannot change.
            return 0;
        }
        if (showHelp) {
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                showHelp = false;
            }
            return 0;
        }
        if (showAbout) {
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                showAbout = false;
                aboutScroll = 0;
            }
            return 0;
        }
        
        // Key mask 260 steps back and 1032 steps forward. Index 2 is stepped over in both
        // directions, and the index wraps at both ends: from 3 back you land on 1, from 6 forward
        // on 0.
        if (KeyInput.isPressed(260)) {
            KeyInput.clear();
            // Only the delete and no-save flags can still be set here, since the other dialogs
            // returned above; while either is up the index does not move.
            if (!(showDeleteSaveConfirm | showNoSaveNotice | showExitConfirm | showHelp | showAbout)) {
                menuIndex--;
            }
            if (2 == menuIndex) {
                menuIndex--;
            }
            if (menuIndex < 0) {
                menuIndex = mainMenuItems.length - 1;
            }
        }
        if (KeyInput.isPressed(1032)) {
            KeyInput.clear();
            if (!(showDeleteSaveConfirm | showNoSaveNotice | showExitConfirm | showHelp | showAbout)) {
                menuIndex++;
            }
            if (2 == menuIndex) {
                menuIndex++;
            }
            if (menuIndex >= mainMenuItems.length) {
                menuIndex = 0;
            }
        }
        
        // Index 0 asks before overwriting an existing save, and index 1 shows a notice when there
        // is no save; otherwise each returns its code (6 or 7) for the caller.
        if (KeyInput.isPressed(328192)) {
            KeyInput.clear();
            switch (menuIndex) {
                case 0:
                    if (MenuScreen.hasSaveRecord())
                        showDeleteSaveConfirm = true;
                    else
                        return 6;
                    break;
                case 1:
                    if (MenuScreen.hasSaveRecord())
                        return 7;
                    else
                        showNoSaveNotice = true;
                    break;
                case 2:
                    Game.openMoreGames(CMIDlet.instance, Game.moreGamesUrl);
                    break;
                case 3:
                    Game.soundOn = !Game.soundOn;
                    break;
                case 4:
                    showAbout = true;
                    break;
                case 5:
                    showHelp = true;
                    break;
                case 6:
                    showExitConfirm = true;
                    break;
            }
        }
        return 0;
    }

    private static void drawMenu(Graphics screen) {
        // The menu image is drawn at (0, 0) with anchor 20, top-left.
        Game.drawBackground(screen, 0);
        screen.drawImage(Game.menuImage, 0, 0, 20);

        if (!Game.activated) {
            Game.setColor(0xFFFFFF);
            // Text rect at x 0, y 120, width 300, height 220, centred per line through align 17.
            rect = new int[] { 20, 0, 120, 300, 220 };
            drawTextInRect(screen, "\u65e0\u575a\u4e0d\u6467\u7684\u5fc5\u6740\u8fde\u51fb&\u6a2a\u51b2\u76f4\u649e\u7684\u723d\u5feb\u6253\u6597&8\u5143\u6c38\u4e45\u6fc0\u6d3b&\u5c3d\u5728\u9f99\u6218\u8857\u5934&\u5ba2\u670d\uff1a02055501234-0000", 0, rect, 17);
            Game.drawString("\u786e\u5b9a", 2, 238, 36);
            Game.drawString("\u8fd4\u56de", 318, 238, 40);
            return;
        }

        Game.setColor(0xFFFFFF);
        Game.drawString("\u5ba2\u670d\uff1a02055501234-0000", 160, 180, 17);
        // Label box centred at (160, 222); the text is raised by half the font height to centre it
        // vertically.
        rect = new int[] { 0, 110, 210, 100, 25 };
        Game.setColor(0xFFFFFF);
        String label = mainMenuItems[menuIndex];
        Game.drawString("\u786e\u5b9a", 0, 240 - screen.getFont().getHeight(), 20);
        // Index 3 shows one of two strings chosen by Game.soundOn instead of its stored label.
        if (menuIndex == 3)
            label = Game.soundOn ? "\u58f0\u97f3 \u5f00" : "\u58f0\u97f3 \u5173";
        if (menuIndex == 2)
            Game.setColor(0xFF0000);
        else
            Game.setColor(0xFFFFFF);
        Game.drawString(label, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - screen.getFont().getHeight() / 2, 17);
        Game.setColor(0xFFFFFF);
        // The two arrow glyphs are centred at x 105 and x 215, either side of the label box.
        rect = new int[] { 0, 90, 210, 30, 25 };
        Game.drawString("<", rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - screen.getFont().getHeight() / 2, 17);
        rect = new int[] { 0, 200, 210, 30, 25 };
        Game.drawString(">", rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - screen.getFont().getHeight() / 2, 17);

        // Each dialog below starts with Game.drawBackground so it covers the menu drawn above.
        if (showAbout || showHelp) {
            drawInfoPage(screen, showAbout);
        }
        if (showExitConfirm) {
            Game.drawBackground(screen, 0);
            Game.setColor(0xFFFFFF);
            Game.drawString("\u786e\u5b9a\u9000\u51fa\u5417\uff1f", 160, 120 - screen.getFont().getHeight() / 2, 17);
            Game.drawString("\u662f", 0, 240, 36);
            Game.drawString("\u5426", 320, 240, 40);
        }
        if (showDeleteSaveConfirm) {
            Game.drawBackground(screen, 0);
            Game.setColor(0xFFFFFF);
            Game.drawString("\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863\uff1f", 160, 120 - screen.getFont().getHeight() / 2, 17);
            Game.drawString("\u662f", 0, 237, 36);
            Game.drawString("\u5426", 320, 237, 40);
        }
        if (showNoSaveNotice) {
            Game.drawBackground(screen, 0);
            Game.setColor(0xFFFFFF);
            Game.drawString("\u65e0\u5b58\u6863", 160, 120 - screen.getFont().getHeight() / 2, 17);
            Game.drawString("\u8fd4\u56de", 320, 237, 40);
        }
    }

    /**
     * With about false it draws a short scrolling text; otherwise it draws the longer
     * '&'-separated text. Both variants scroll the text up 2 pixels per frame and restart it from
     * below once it has gone past.
     */
    private static void drawInfoPage(Graphics screen, boolean about) {
        int h;

        if (!about) {
            Game.drawBackground(screen, 0);
            Game.setColor(0xFFFFFF);
            Game.drawString("\u5173\u4e8e", 160, 2, 17);
            screen.drawLine(0, screen.getFont().getHeight() - 2, 320, screen.getFont().getHeight() - 2);
            rect = new int[] { 0, 10, 24, 300, 192 };
            Game.setColor(0xFFFFFF);
            // drawWrappedText re-applies this clip per line, so the text stays inside the rect.
            screen.setClip(rect[1], rect[2], rect[3], rect[4]);
            // aboutScroll is passed as the y offset, so lowering it moves the text up.
            h = drawTextInRect(screen, "&\u5ba2\u670d:020-55501234", aboutScroll, rect, 17);
            aboutScroll -= 2;
            // Restarts when the text's bottom passes the rect top: with h 300 and scrollMargin 0,
            // once aboutScroll goes below -280 it jumps to 240.
            if (aboutScroll < -h + 20 - Texts.scrollMargin) {
                aboutScroll = 240;
            }
            screen.setClip(0, 0, 320, 240);
            screen.drawLine(0, 240 - screen.getFont().getHeight() - 3 + 2, 320, 240 - screen.getFont().getHeight() - 3 + 2);
            Game.setColor(0xffff00);
            Game.drawString("\u8fd4\u56de", 320, 240, 40);
            return;
        }

        Game.drawBackground(screen, 0);
        Game.setColor(0xFFFFFF);
        Game.drawString(about ? "\u5e2e\u52a9" : "\u5173\u4e8e", 160, 2, 17);
        screen.drawLine(0, screen.getFont().getHeight() - 2, 320, screen.getFont().getHeight() - 2);
        rect = new int[] { 0, 10, 24, 300, 192 };
        Game.setColor(0xFFFFFF);
        screen.setClip(rect[1], rect[2], rect[3], rect[4]);
        h = drawTextInRect(screen, "&\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u6e38\u620f\u64cd\u4f5c&2\uff0c4\uff0c6\uff0c8\u952e\u53ca\u65b9\u5411\u952e\uff1a\u56db\u65b9\u5411\u79fb\u52a8&1,3,7,9\u952e\uff1a\u659c\u65b9\u5411\u79fb\u52a8&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u786e\u5b9a\u548c\u5bf9\u8bdd\uff0c\u666e\u901a\u653b\u51fb&\u6280\u80fd\u653b\u51fb\uff1a0\u952e&\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355&\u53cc\u51fb\u65b9\u5411\u952e\u5b9e\u73b0\u8dd1\u52a8&\u8dd1\u52a8\u4e2d\u6309\u653b\u51fb\u952e\u53ef\u53d1\u52a8\u8dd1\u52a8\u653b\u51fb&\u6e38\u620f\u4e2d\u53ea\u6709\u97f3\u6548\u65e0\u80cc\u666f\u97f3\u4e50", aboutScroll, rect, 17);
        aboutScroll -= 2;
        if (aboutScroll < -h + 20 - Texts.scrollMargin) {
            aboutScroll = 240;
        }
        screen.setClip(0, 0, 320, 240);
        screen.drawLine(0, 240 - screen.getFont().getHeight() - 3 + 2, 320, 240 - screen.getFont().getHeight() - 3 + 2);
        Game.setColor(0xffff00);
        Game.drawString("\u8fd4\u56de", 320, 240, 40);
    }

    // ========================================================================
    // Options (state 2)
    // ========================================================================

    private static int updateOptions() {
        // Confirming returns 5; cancelling just closes the prompt.
        if (showMainMenuConfirm) {
            if (KeyInput.isPressed(328192)) {
                KeyInput.clear();
                showMainMenuConfirm = false;
                return 5;
            }
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                showMainMenuConfirm = false;
            }
        }
        // The info page returns 0 before any other input is read, so the list stays put while it
        // is open.
        if (showAbout) {
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                showAbout = false;
                aboutScroll = 0;
            }
            return 0;
        }
        // Row 0 returns 3, row 1 toggles sound, row 2 opens the info page, and row 3 asks for
        // confirmation before returning 5.
        if (KeyInput.isPressed(328192)) {
            KeyInput.clear();
            switch (optionIndex) {
                case 0:
                    return 3;
                case 1:
                    Game.soundOn = !Game.soundOn;
                    break;
                case 2:
                    showAbout = true;
                    break;
                case 3:
                    showMainMenuConfirm = true;
                    break;
            }
        }
        // Key mask 65 moves up and 4098 moves down, wrapping across the four rows.
        if (KeyInput.isPressed(65)) {
            KeyInput.clear();
            if (!(showAbout | showMainMenuConfirm)) {
                optionIndex--;
            }
            if (optionIndex < 0) {
                optionIndex = optionItems.length - 1;
            }
        }
        if (KeyInput.isPressed(4098)) {
            KeyInput.clear();
            if (!(showAbout | showMainMenuConfirm)) {
                optionIndex++;
            }
            if (optionIndex >= optionItems.length) {
                optionIndex = 0;
            }
        }
        return 0;
    }

    private static void drawOptions(Graphics screen) {
        Game.drawBackground(screen, 0);
        int y = 0;

        int idx = 0;
        do {
            if (idx >= optionItems.length)
                break;

            // Refreshed every pass so the sound label always matches Game.soundOn.
            optionItems[1] = Game.soundOn ? "\u58f0\u97f3 \u5f00" : "\u58f0\u97f3 \u5173";
            Game.setColor(0xFFFFFF);
            if (idx == optionIndex)
                Game.setColor(0xFF0000);
            // Row idx is drawn at y = 120 + 16 * idx, so row 3 sits at 168; the selected row is
            // drawn in red.
            Game.drawString(optionItems[idx], 160, 120 + y * 16, 33);
            idx++;
            y++;
        } while (true);

        Game.setColor(0xffffff);
        Game.drawString("\u786e\u5b9a", 0, 240, 36);
        // Shares showAbout with the main menu and draws the true variant of the info page.
        if (showAbout) {
            drawInfoPage(screen, true);
        }
        if (showMainMenuConfirm) {
            Game.drawBackground(screen, 0);
            Game.setColor(0xFFFFFF);
            Game.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 160, 120 - screen.getFont().getHeight() / 2, 17);
            Game.drawString("\u662f", 0, 240, 36);
            Game.drawString("\u5426", 320, 240, 40);
        }
    }

    private static void initOptions() {
        optionIndex = 0;
        showMainMenuConfirm = false;
    }

    // ========================================================================
    // Loading (state 3)
    // ========================================================================

    private static void initLoading() {
        // Utils.random must return a value below its argument, since the result indexes
        // Texts.loadingTips directly.
        loadingFrame = 0;
        tipIndex = Utils.random(Texts.loadingTips.length);
    }

    /**
     * Always returns 0; leaving this mode is left to the caller.
     */
    private static int updateLoading() {
        return 0;
    }

    /**
     * Draws the loading panel with a tip and the load progress
     */
    private static void drawLoading(Graphics screen) {
        // The panel image is drawn at (41, 95) with anchor 20, top-left.
        screen.drawImage(Game.loadingImage, 41, 95, 20);

        // The tip is wrapped inside the panel, inset 6 pixels left and 10 pixels down from the
        // image's corner.
        rect = new int[] { 0, 47, 105, Game.loadingImage.getWidth() - 2, Game.loadingImage.getHeight() - 5 };

        Game.setColor(0xffffff);

        drawTextInRect(screen, Texts.loadingTips[tipIndex], 0, rect, 20);

        loadingFrame++;

        // 16777215 is 0xFFFFFF, white.
        screen.setColor(16777215);
        Game.drawString(new StringBuffer().append("\u52a0\u8f7d ").append(Game.loadPercent).append("%").toString(), 160, 190, 17);
    }

    // ========================================================================
    // State 4
    // ========================================================================

    public static final int[] getLayout(int layout, int slot) {
        // Builds a fresh array on each call, so callers may change the returned rect.
        int[][] rects;

        // 262144 and 262145 equal packKey(4, 0, 0) and packKey(4, 0, 1).
        if (layout == 262144) {
            rects = new int[][] { new int[0],
                { 0, 15, 200, 211, 46 },
                { 0, 10, 183, 216, 21 },
                { 0, 0, 58, 103, 115 },
            };

        }
        else if (layout == 262145) {
            rects = new int[][] { new int[0],
                { 0, 100, 200, 211, 46 },
                { 0, 95, 183, 216, 21 },
                { 0, 217, 60, 103, 115 },
            };
        }
        else {
            // Every other layout has a real rect only for slot 1; slots 0 and 2 get all-zero
            // rects.
            rects = new int[][] { new int[0],
                { 0, 52, 95, 220, 60 },
                { 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0 },
            };
        }

        // Return by slot
        switch (slot) {
            // Slot 0 maps to rects[2], slot 1 to rects[1] and slot 2 to rects[3]; rects[0] is
            // never returned, and any other slot gives null.
            case 0:
                return rects[2];
            case 1:
                return rects[1];
            case 2:
                return rects[3];
        }

        return null;
    }

    /**
     * Always returns 0.
     */
    private static int updateNone() {
        return 0;
    }

    /**
     * Resetting comboPhase to 0 makes the digits start again from frame base 12.
     */
    public static final void showCombo(int value) {
        comboPhase = 0;
        comboDisplay = value;
    }

    /**
     * Draw Health bars
     */
    public static final void drawHpBars(Graphics screen) {
        // The frame image is drawn first, then only the part of the bar image to the right of the
        // hero's fill. Example: a 100-pixel bar with attrs 30 of 100 gives width 30, so columns
        // from x 79 for 70 pixels are drawn.
        screen.drawImage(Game.hpFrameImage, 0, 0, 20);
        int width = (Game.hpBarImage.getWidth() * Game.hero.attrs[4]) / Game.hero.attrs[5];
        screen.setClip(49 + width, 18, Game.hpBarImage.getWidth() - width, 12);
        screen.drawImage(Game.hpBarImage, 49, 18, 20);
        screen.setClip(0, 0, 320, 240);

        int[] bar = null;
        // Only one slot exists, and setBar always writes slot 0.
        for (int i = 0; i < barSlots.length; i++) {
            bar = barSlots[i];
            // Entries with no frames left are skipped. The counter drops by one per draw, so a bar
            // shows for the duration passed to setBar.
            if (bar[3] == 0)
                continue;

            int maxHp = bar[2];
            int hp = bar[1];

            // Enemy bar rect at (106, 48), 49 pixels wide and 10 high.
            int[] hpRects = new int[] { 0, 106, 48, 49, 10 };

            int hpW = hpRects[3];
            int hpWPix = 0;
            // Larger pools stack the bar in layers of hpW pixels: one layer up to 2500, two up to
            // 5000, three above that. Each layer is drawn in full under the next one, which is
            // clipped to the remainder.
            if (maxHp <= 2500) {
                // A negative hp would give a negative clip width, so it is clamped to 0.
                hpWPix = (hp * hpW) / maxHp;
                if (hpWPix < 0)
                    hpWPix = 0;
                screen.setClip(0, 0, 320, 240);
                screen.drawImage(Game.enemyBarImages[1], hpRects[1], hpRects[2], 20);
                screen.setClip(hpRects[1], hpRects[2], hpWPix, hpRects[4]);
                screen.drawImage(Game.enemyBarImages[0], hpRects[1], hpRects[2], 20);
            }
            else if (maxHp <= 5000) {
                // Example: maxHp 4000 and hp 3000 give 3000 * 49 * 2 / 4000 = 73, over 49, so
                // image 0 is drawn full and image 2 clipped to 24 pixels.
                hpWPix = (hp * hpW * 2) / maxHp;
                if (hpWPix < 0)
                    hpWPix = 0;
                if (hpWPix > hpW) {
                    screen.setClip(0, 0, 320, 240);
                    screen.drawImage(Game.enemyBarImages[0], hpRects[1], hpRects[2], 20);
                    screen.setClip(hpRects[1], hpRects[2], hpWPix - hpW, hpRects[4]);
                    screen.drawImage(Game.enemyBarImages[2], hpRects[1], hpRects[2], 20);
                }
                else {
                    screen.setClip(0, 0, 320, 240);
                    screen.drawImage(Game.enemyBarImages[1], hpRects[1], hpRects[2], 20);
                    screen.setClip(hpRects[1], hpRects[2], hpWPix, hpRects[4]);
                    screen.drawImage(Game.enemyBarImages[0], hpRects[1], hpRects[2], 20);
                }
            }
            else {
                // Example: maxHp 6000 and hp 4500 give 110, over 98, so image 2 is drawn full and
                // image 3 clipped to 12 pixels.
                hpWPix = (hp * hpW * 3) / maxHp;
                if (hpWPix < 0) {
                    hpWPix = 0;
                }
                if (hpWPix > hpW * 2) {
                    screen.setClip(0, 0, 320, 240);
                    screen.drawImage(Game.enemyBarImages[2], hpRects[1], hpRects[2], 20);
                    screen.setClip(hpRects[1], hpRects[2], hpWPix - (hpW * 2), hpRects[4]);
                    screen.drawImage(Game.enemyBarImages[3], hpRects[1], hpRects[2], 20);
                }
                else if (hpWPix > hpW) {
                    screen.setClip(0, 0, 320, 240);
                    screen.drawImage(Game.enemyBarImages[0], hpRects[1], hpRects[2], 20);
                    screen.setClip(hpRects[1], hpRects[2], hpWPix - hpW, hpRects[4]);
                    screen.drawImage(Game.enemyBarImages[2], hpRects[1], hpRects[2], 20);
                }
                else {
                    screen.setClip(0, 0, 320, 240);
                    screen.drawImage(Game.enemyBarImages[1], hpRects[1], hpRects[2], 20);
                    screen.setClip(hpRects[1], hpRects[2], hpWPix, hpRects[4]);
                    screen.drawImage(Game.enemyBarImages[0], hpRects[1], hpRects[2], 20);
                }
            }

            screen.setClip(0, 0, 320, 240);
            // Portrait box centred at (90, 50).
            hpRects = new int[] { 0, 65, 25, 50, 50 };

            // The portrait is drawn only while Game.enemyIndex is 0 or more, using the id stored
            // in bar[0] as the frame.
            if (Game.enemyIndex >= 0) {
                Game.sprites[Game.enemyIndex].drawSprite(screen, bar[0], 0,
                    hpRects[1] + hpRects[3] / 2,
                    hpRects[2] + hpRects[4] / 2, false);
            }

            // Counting down here means a bar set with duration n is drawn on n calls.
            bar[3]--;
        }

        screen.setClip(0, 0, 320, 240);

        // Only showCombo sets comboDisplay; nothing here lowers it.
        if (GameScreen.comboDisplay > 0) {
            int digitBase = 0;
            // Digit frames start at 12 until the ones digit's drawEffectFrame first returns true,
            // and at 22 after that.
            if (comboPhase == 0) {
                digitBase = 12;
            }
            else {
                digitBase = 22;
            }

            // Digits are placed 30 pixels apart from x 139: the tens at 139, the ones at 169, and
            // frame 33 at 199.
            rect = new int[] { -1, 139, 91, 20 };

            // Reads Game.hero.comboCount, not comboDisplay. Hundreds are dropped and a tens digit
            // of 0 is hidden, so 127 shows frames for 2 and 7 (14 and 19 at base 12).
            int tens = (Game.hero.comboCount / 10) % 10;
            if (tens > 0) {
                Game.drawEffectFrame(screen, (byte) 3, digitBase + tens, rect[1], rect[2]);
            }
            // Only the ones digit's return value advances comboPhase.
            boolean finished = Game.drawEffectFrame(screen, (byte) 3, digitBase + (Game.hero.comboCount % 10), rect[1] + 30, rect[2]);
            Game.drawEffectFrame(screen, (byte) 3, 33, rect[1] + 60, rect[2]);

            if (finished && comboPhase == 0) {
                comboPhase = 1;
            }
        }
    }

    /**
     * Shows a health bar for a character
     * @param id Character ID
     * @param count Current value
     * @param max Max value
     * @param duration Frames to draw
     */
    public static final void setBar(int id, int count, int max, int duration) {
        // A negative id leaves the current bar untouched; any other call replaces it, including
        // its remaining frames.
        if (id < 0)
            return;

        int[] bar = barSlots[0];
        bar[0] = id;
        bar[1] = count;
        bar[2] = max;
        bar[3] = duration;
    }

    /**
     * Does not clear introPlaying or outroPlaying, so an animation in progress keeps playing.
     */
    private static void resetTitle() {
        titleMenuIndex = 0;
        animFrame = 0;
    }

    private static int updateTitle() {
        // Input is ignored until the current transition animation ends.
        if (!introPlaying && !outroPlaying) {
            if (KeyInput.isPressed(260) || KeyInput.isPressed(1032)) {
                KeyInput.clear();

                // Either key mask toggles between the two items: 0 to 1 plays the intro animation,
                // and 1 to 0 plays the outro animation.
                if (titleMenuIndex == 1) {
                    titleMenuIndex = 0;
                    outroPlaying = true;
                    animFrame = 0;
                }
                else {
                    titleMenuIndex = 1;
                    introPlaying = true;
                    animFrame = 0;
                }
            }
            if (KeyInput.isPressed(328192)) {
                KeyInput.clear();
                // The chosen index is handed over through Game.selectedRole before returning 6.
                Game.selectedRole = titleMenuIndex;
                return 6;
            }
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                
                // Key mask 131072 returns 5 for the caller to act on.
                return 5;
            }
        }
        return 0;
    }
    
    private static void drawTitle(Graphics screen) {
        if (introPlaying) {
            // Plays each frame of introAnimStart's animation once, then drops back to the looping
            // highlight.
            drawSpriteCentered(screen, introAnimStart + animFrame);

            // For this frame
            animFrame++;

            // Check frame
            if (animFrame >= frameLength(idOf(introAnimStart), stateOf(introAnimStart))) {
                animFrame = 0;
                introPlaying = false;
            }
        }
        else if (outroPlaying) {
            // Same one-shot playback, using the outro animation.
            drawSpriteCentered(screen, outroAnimStart + animFrame);

            // For this frame
            animFrame++;

            // Check frame
            if (animFrame >= frameLength(idOf(outroAnimStart), stateOf(outroAnimStart))) {
                animFrame = 0;
                outroPlaying = false;
            }
        }
        else {
            currentRects = getCachedRects(titleRectsKey);
            // The highlight animation loops for the selected item: optionNewAnim for 0,
            // optionLoadAnim for 1.
            int baseKey = titleMenuIndex == 0 ? optionNewAnim : optionLoadAnim;

            // Draw
            drawSpriteCentered(screen, baseKey + animFrame);

            // For this frame
            animFrame++;

            // Check frame
            if (animFrame >= frameLength(idOf(baseKey), stateOf(baseKey)))
                animFrame = 0;
        }
    }
}
