/*
 * Loads the front-end sprite data from a resource stream and draws the intro sequence, main menu,
 * options menu, loading screen, role-choice screen and the battle HUD bars and combo counter.
 * loadData must run first, because it allocates images, frameTable, tileMap and layoutCache. After
 * that, preloadStage decodes only the images a group, state or frame needs, and releaseStage drops
 * them again. Scenes 0 to 5 live on sceneStack: pushScene and popScene call enterScene and
 * exitScene, the caller polls updateCurrent for a result code, and drawSceneStack paints every
 * stacked scene from the bottom up. The intro uses two full-screen alpha overlays, A under the
 * content and B over it, driven by startFade and isFadeDone.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu 
{        
    /**
     * Indexed by image id and sized by loadData. Entries stay null until loadImages decodes them,
     * and releaseStage sets them back to null.
     */
    private static Image[] images;
    
    /**
     * One row per sub-image. Row[0] is the image id, and a negative id makes drawSprites skip the
     * part. Row[1] to row[4] go to Game.drawRegion as the source region, and half of row[3] and
     * row[4] centres the part. An optional row[5] is the transform.
     */
    public static short[][] frameTable;
    /**
     * Indexed [group][state][frame]. Each frame is a flat list of triples: a frameTable row, then
     * an x offset and a y offset.
     */
    public static short[][][][] tileMap;
    
    /**
     * Maps String.valueOf(key) to int[][] rects whose indices 1 to 4 are x, y, width and height.
     * getLayout must convert the key the same way.
     */
    private static Hashtable layoutCache;
    private static int[] scratchRect = new int[5]; //1 x, 2 y, 3 width, 4 height
    /**
     * Index 0 is unused, which keeps the same 1-to-4 convention. drawAtScreen therefore centres
     * sprites at (320, 180).
     */
    public static final int[] screenRect = new int[] {0, 0, 0, 640, 360};
        
    private static int prevScene;
    private static int currentScene;
    /**
     * Holds up to 15 scene ids. stackTop is the index of the top entry, and -1 means the stack is
     * empty.
     */
    private static int[] sceneStack = new int[15];
    private static int stackTop = -1;
    
    private static int[] frameRect = new int[5];    //1 left, 2 top, 3 width, 4 height
    /**
     * Step of the intro sequence, 0 to 15. drawIntro advances it and isIntroFinished reads it.
     */
    private static int storyState;
    /**
     * Per-state frame counter that each transition resets to 0. In intro states 1 and 4 it is also
     * the number of story characters shown.
     */
    private static int storyTimer;
    // sprite keys are packed as group << 16 | state << 8 | frame
    private static final int mapOriginKey = packKey(0, 0, 0), panelKeyA = packKey(0, 1, 0), panelKeyB = packKey(0, 2, 0), panelKeyBNext = panelKeyB + 1, spriteKeyA = packKey(0, 3, 0), spriteKeyBNext = spriteKeyA + 1, titleKeyA = packKey(0, 4, 0), titleKeyB = titleKeyA + 1, creditsKey = packKey(0, 6, 0);
    
    /**
     * Group 1 keys serve as both layout keys and full-screen sprite keys in drawIntro.
     */
    private static final int storyBgKey = packKey(1, 0, 0);
    private static final int storyPanelKey = packKey(1, 1, 0);
    private static final int battleBgKey = packKey(1, 2, 0);
    private static final int menuBgKey = packKey(1, 3, 0);
    private static final int endingKey = packKey(1, 4, 0);
    /**
     * Grows by one pixel per intro frame in states 0 to 5. States 0 to 2 clamp it, so the
     * scrolling map stops with its centre at x = 320.
     */
    private static int scrollX;
    /**
     * Layout most recently fetched by drawIntro or drawStoryScene.
     */
    private static int[][] layoutRects;
    /**
     * Horizontal slide of the two panels in intro states 6 to 8, capped at 40. shiftY plays the
     * same role for the second panel.
     */
    private static int shiftX;
    /**
     * Height of the black bar filled from the top of the screen in intro states 8 to 13.
     */
    private static int clipBottom;
    private static int shiftY;
    /**
     * Y at which the lower black bar starts in intro state 9. It begins at 180 and moves down 4
     * pixels per frame.
     */
    private static int clipTop;
    
    /**
     * RGB of overlay A. drawFadeA puts alphaA in the top byte.
     */
    private static int fadeColor;
    
    //渐变处理
    private static int fadeColorBase;
    /**
     * Within this class only initIntro assigns alphaA (to 255), and nothing sets fadeStepA.
     * Overlay A is therefore an opaque fill of fadeColor beneath each intro frame.
     */
    private static int alphaA;
    private static int alphaB;
    private static byte fadeDirA;               // 0=in 1=out
    /**
     * 0 raises alphaB by fadeStepB each frame up to 255. 1 lowers it to 0. Any other value leaves
     * it still.
     */
    private static byte fadeDirB;
    private static int fadeStepA;
    /**
     * Set by startFade as 17850 / time. With time 1000 it is 17, so a full 0-to-255 sweep takes
     * exactly 15 frames.
     */
    private static int fadeStepB;

    
    //主菜单选项
    public static String[] menuItems = new String[] {"新游戏", "继续游戏", "更多游戏", "声音 开", "帮助", "关于", "退出"};
    /**
     * Index into menuItems, 0 to 6. The up and down keys never leave it on 2.
     */
    private static int menuIndex;
    /**
     * updateMainMenu checks these flags in a fixed order: new-game confirm, no-save, exit, about,
     * help. The first flag that is set takes all input for the frame.
     */
    private static boolean showHelp;
    private static boolean showAbout;
    private static boolean showExitConfirm;
    public static boolean showNewGameConfirm = false;
    public static boolean showNoSaveDialog = false;
    /**
     * Vertical offset passed to drawWrappedText for the help text. Opening help from either menu
     * resets it to 20.
     */
    public static int scrollSpeed = 60;
    
    
    /**
     * Only its length (4) is read, to wrap optionIndex. The visible labels come from
     * Texts.optionLabels.
     */
    private static String[] helpMenuItems = new String[] {"继续游戏", "声音 开", "帮助", "返回主菜单？"};
    /**
     * Selected option, 0 to 3. 0 resumes, 1 toggles sound, 2 opens help and 3 asks to return to
     * the main menu.
     */
    public static int optionIndex;
    public static boolean showMainMenuConfirm = false;
    
    
    //Loading interface misc
    private static int loadIndex, loadTip;

    /**
     * Group 5, state 0, frames 2 to 7.
     */
    public static final int
            spriteA = packKey(5, 0, 2),
            spriteB = packKey(5, 0, 3),
            spriteC = packKey(5, 0, 4),
            spriteD = packKey(5, 0, 5),
            spriteE = packKey(5, 0, 6),
            spriteF = packKey(5, 0, 7);
    
    /**
     * Holds frames 2, 7, 6, 5, 4, 3 of group 5 in that order.
     */
    private static final int[] spriteOrder = {spriteA, spriteF, spriteE, spriteD, spriteC, spriteB};
    /**
     * Selects the digit frames drawHpBars uses: base 12 in phase 0 and base 22 in phase 1. It
     * flips to 1 once the ones digit animation reports it has finished.
     */
    public static byte comboPhase;
    /**
     * drawHpBars shows the combo counter only while this is positive. The digits themselves come
     * from Game.hero.comboCount.
     */
    public static int comboDisplay;
    /**
     * A single slot of {portrait id, value, max value, frames left to show}, filled by setBar.
     */
    public static int[][] barSlots = new int[1][4];
    
    /**
     * introKey supplies only the layout of the role-choice screen. A and C are the idle loops for
     * choices 0 and 1, and B and D are the switch animations.
     */
    public static final int
            introKey = packKey(7, 0, 0),
            introKeyA = packKey(7, 1, 0),
            introKeyB = packKey(7, 2, 0),
            introKeyC = packKey(7, 3, 0),
            introKeyD = packKey(7, 4, 0);
    
    
    /**
     * Selected role, 0 or 1. Confirming copies it to Game.selectedRole.
     */
    public static byte storyChoice;
    /**
     * While either flag is set, drawStoryScene plays the matching switch animation once and
     * updateStory ignores input.
     */
    public static boolean introPlaying;
    public static boolean endingPlaying;
    /**
     * Frame offset added to a sprite key. It must stay below the state's frame count, which is
     * under 256.
     */
    private static int animFrame;

    /**
     * Reads an archive with a skipped short header and a short entry count, then entries of short
     * id, int size and that many bytes. Only ids in wanted are decoded, or every id when wanted is
     * null. Every other entry is skipped so the stream stays aligned on the next header.
     */
    private static void loadImages(String path, int[] wanted) {
        try {
            DataInputStream stream = Game.openResource(path);
            stream.readShort();
            short count = stream.readShort();

            for(int index = 0; index < count; ++index) {
                short imageId = stream.readShort();
                int size = stream.readInt();
                boolean isWanted = false;
                // Linear search of wanted for every entry, so the cost is entries times wanted
                // ids. Duplicate ids in wanted do no harm.
                if (wanted != null) {
                    for (int wantedIndex = 0; wantedIndex < wanted.length; ++wantedIndex) {
                        if (wanted[wantedIndex] == imageId) {
                            isWanted = true;
                            break;
                        }
                    }
                } else {
                    isWanted = true;
                }

                // An image that is already decoded is neither re-read nor replaced.
                if (isWanted && images[imageId] == null) {
                    byte[] data = new byte[size];
                    stream.readFully(data);
                    images[imageId] = Image.createImage(data, 0, data.length);
                } else {
                    stream.skip(size);
                }
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    /**
     * Reads the UI data: the image count, the frameTable rows (a byte length each), the tileMap
     * (counts of groups, states, frames and part shorts) and the layouts (an int key, then its
     * rects as shorts).
     */
    public static final void loadData(String path) {
        try {
            DataInputStream stream = Game.openResource(path);
            images = new Image[stream.readShort()];
            frameTable = new short[stream.readShort()][];
            for (int row = 0; row < frameTable.length; ++row) {
                // The row length is a single byte read before the row's shorts.
                frameTable[row] = Game.readShorts(stream, stream.readByte());
            }
            tileMap = new short[stream.readShort()][][][];
            for (int group = 0; group < tileMap.length; ++group) {
                tileMap[group] = new short[stream.readShort()][][];
                for (int state = 0; state < tileMap[group].length; ++state) {
                    tileMap[group][state] = new short[stream.readShort()][];
                    for (int frame = 0; frame < tileMap[group][state].length; ++frame) {
                        tileMap[group][state][frame] = Game.readShorts(stream, stream.readShort());
                    }
                }
            }
            // A fresh table replaces any earlier layouts on each load.
            layoutCache = new Hashtable();
            for (int count = stream.readShort(); count > 0; --count) {
                int key = stream.readInt();
                int[][] rects = new int[stream.readShort()][];
                for (int index = 0; index < rects.length; ++index) {
                    // Rects are stored as shorts and widened to int, so each coordinate fits in
                    // -32768 to 32767.
                    short[] rect = Game.readShorts(stream, stream.readShort());
                    rects[index] = new int[rect.length];
                    for (int i = 0; i < rect.length; ++i) {
                        rects[index][i] = rect[i];
                    }
                }
                layoutCache.put(String.valueOf(key), rects);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 in any argument matches every group, state or frame. For example, preloadStage(0, -1, -1)
     * decodes every image any frame of group 0 uses that is not loaded yet, reading from the
     * resource "ur".
     */
    public static final void preloadStage(int group, int state, int frame) {
        Vector missing = new Vector();

        for(int groupIndex = 0; groupIndex < tileMap.length; ++groupIndex) {
            if (groupIndex == group || group == -1) {
                short[][][] states = tileMap[groupIndex];

                for(int stateIndex = 0; stateIndex < states.length; ++stateIndex) {
                    if (stateIndex == state || state == -1) {
                        short[][] frames = states[stateIndex];

                        for(int frameIndex = 0; frameIndex < frames.length; ++frameIndex) {
                            if (frameIndex == frame || frame == -1) {
                                short[] parts = frames[frameIndex];

                                // Steps by three because each part is a triple, and only its first
                                // short names a frameTable row.
                                for(int partIndex = 0; partIndex < parts.length; partIndex += 3) {
                                    short imageId = frameTable[parts[partIndex]][0];
                                    // Negative ids are the placeholder parts drawSprites skips.
                                    // Images already loaded are not requested again.
                                    if (imageId >= 0 && images[imageId] == null) {
                                        // Wrapped in an int[] because Vector only holds objects.
                                        // The same id may be added more than once.
                                        missing.addElement(new int[] {imageId});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        int[] imageIds = new int[missing.size()];

        for(int index = 0; index < imageIds.length; ++index) {
            imageIds[index] = ((int[])missing.elementAt(index))[0];
        }

        loadImages("ur", imageIds);
    }

    /**
     * Same matching rules as preloadStage, but it nulls the images. An image shared with a group
     * that is still in use is released too, so that group must be preloaded again before it is
     * drawn.
     */
    public static final void releaseStage(int group, int state, int frame) {
        for(int groupIndex = 0; groupIndex < tileMap.length; ++groupIndex) {
            if (groupIndex == group || group == -1) {
                short[][][] states = tileMap[groupIndex];

                for(int stateIndex = 0; stateIndex < states.length; ++stateIndex) {
                    if (stateIndex == state || state == -1) {
                        short[][] frames = states[stateIndex];

                        for(int frameIndex = 0; frameIndex < frames.length; ++frameIndex) {
                            if (frameIndex == frame || frame == -1) {
                                short[] parts = frames[frameIndex];

                                for(int partIndex = 0; partIndex < parts.length; partIndex += 3) {
                                    short imageId = frameTable[parts[partIndex]][0];
                                    if (imageId >= 0 && images[imageId] != null) {
                                        images[imageId] = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Number of frames in a state, used to wrap or end the role-choice animations.
     */
    private static int countFrames(int group, int state) {
        return tileMap[group][state].length;
    }

    /**
     * Inverse of packKey for the group byte. stateOf below does the same for the state byte.
     */
    private static int groupOf(int key) {
        return key >> 16 & 255;
    }

    private static int stateOf(int key) {
        return key >> 8 & 255;
    }

    /**
     * Returns null when the layout file had no entry for the key.
     */
    public static final int[][] getLayout(int key) {
        return (int[][])layoutCache.get(String.valueOf(key));
    }

    /**
     * Draws every part of one frame. The part's centre lands on (x + offset x, y + offset y), and
     * the top-left corner comes from subtracting half the region size. For example, x 100, y 50,
     * offsets (10, -4) and a 40 x 20 region draw at top-left (90, 36). Anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    public static final void drawSprites(Graphics graphics, int key, int x, int y) {
        // These extract the three bytes that packKey packed. Callers step through frames by
        // adding to a key (creditsKey + n, introKeyB + animFrame), so the frame must stay below
        // 256 or it carries into the state byte.
        int group = key >> 16 & 255;
        int state = key >> 8 & 255;
        int frame = key & 255;

        // A key whose group, state or frame lies outside tileMap throws
        // ArrayIndexOutOfBoundsException.
        short[] parts = tileMap[group][state][frame];
        int baseX = x;
        int baseY = y;
        int length = parts.length;
        int index = 0;

        // each part is three shorts: sub-image id, x offset, y offset
        while (index < length) {
            short subImageId = parts[index++];
            short[] subImage = frameTable[subImageId];
            if (subImage[0] < 0) {
                // Skips the part's two offsets, so the next read starts at the next triple.
                index += 2;
                continue;
            }
            short transform = subImage.length > 5 ? subImage[5] : 0;
            short offsetX = parts[index++];
            short offsetY = parts[index++];
            // Prints the part and frame ids but still calls drawRegion with the null image.
            if (images[subImage[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImageId);
                System.out.println("\tid=" + group + "  state=" + state + "  frameID=" + frame);
            }

            Game.drawRegion(graphics, images[subImage[0]], subImage[1], subImage[2], subImage[3], subImage[4], baseX + offsetX - (subImage[3] >> 1), baseY + offsetY - (subImage[4] >> 1), 20, transform);
        }
    }

    /**
     * Uses a zero-size rect, so drawAtRect centres the sprite on (x, y) itself. It overwrites the
     * shared scratchRect.
     */
    private static void drawAtPosition(Graphics graphics, int key, int x, int y) {
        scratchRect[1] = x;
        scratchRect[2] = y;
        scratchRect[3] = 0;
        scratchRect[4] = 0;
        drawAtRect(graphics, key, scratchRect);
    }

    public static final void drawAtRect(Graphics graphics, int key, int[] rect) {
        // Passes the rect's centre. For screenRect that is (0 + 640 / 2, 0 + 360 / 2) = (320,
        // 180).
        drawSprites(graphics, key, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    public static final void drawAtScreen(Graphics graphics, int key) {
        drawAtRect(graphics, key, screenRect);
    }

    // lines break at '&' or when the box width is exceeded; limit cuts the text to its first characters
    public static final int drawWrappedText(Graphics graphics, String text, int offsetY, int left, int top, int width, int height, int anchor, int limit) {
        String currentLine = null;
        int runWidth = 0;
        int drawLeft = left;
        int drawTop = top;
        int totalHeight = 0;
        int lineStart = 0;

        if (limit >= 0 && limit < text.length()) {
            text = text.substring(0, limit);
        }

        for (int index = 0; index < text.length(); index++) {
            // The character's width is added before the checks, so the overflow test sees the
            // width including the current character.
            runWidth += graphics.getFont().charWidth(text.charAt(index));
            if (text.charAt(index) == '&') {
                // The '&' itself is never drawn. Its width is discarded when runWidth resets.
                currentLine = text.substring(lineStart, index);
                lineStart = index + 1;
                runWidth = 0;
            } else if (runWidth > width) {
                // Steps back so the character that overflowed starts the next line and is measured
                // again there.
                index--;
                currentLine = text.substring(lineStart, index + 1);
                runWidth = 0;
                lineStart = index + 1;
            } else if (index == text.length() - 1) {
                // Flushes the last run. A string ending in '&' has already flushed at that '&', so
                // no extra line appears.
                currentLine = text.substring(lineStart, index + 1);
                runWidth = 0;
            }

            if (currentLine != null) {
                // Each line is clipped to the box, so lines past the box height are cut off even
                // though they still count toward the returned height.
                graphics.setClip(left, top, width, height);
                switch (anchor) {
                    case 17:
                        drawLeft = left + width / 2;
                        Game.drawString(currentLine, drawLeft, drawTop + offsetY, anchor);
                        break;
                    case 20:
                        Game.drawString(currentLine, drawLeft, drawTop + offsetY, anchor);
                        break;
                }
                drawTop += graphics.getFont().getHeight() + 1;
                totalHeight = drawTop;
                currentLine = null;
                // After any line is drawn, the clip is the full screen rather than whatever the
                // caller set.
                graphics.setClip(0, 0, 640, 360);
            }
        }

        return totalHeight - top;
    }

    public static final int drawWrappedText(Graphics graphics, String text, int offsetY, int left, int top, int width, int height, int anchor) {
        // -1 disables truncation.
        return drawWrappedText(graphics, text, offsetY, left, top, width, height, anchor, -1);
    }

    public static final int drawWrappedText(Graphics graphics, String text, int offsetY, int[] rect, int anchor) {
        // The rect uses the 1-to-4 convention: x, y, width, height.
        return drawWrappedText(graphics, text, offsetY, rect[1], rect[2], rect[3], rect[4], anchor);
    }

    public static final int drawWrappedText(Graphics graphics, String text, int offsetY, int[] rect, int anchor, int limit) {
        return drawWrappedText(graphics, text, offsetY, rect[1], rect[2], rect[3], rect[4], anchor, limit);
    }

    /**
     * Returns -1 when the stack is empty (currentScene -1) or the scene has no update handler.
     */
    public static final int updateCurrent() {
        return updateScene(currentScene);
    }

    public static final void drawSceneStack(Graphics graphics) {
        // Bottom first, so the top scene is painted last, over the ones below it.
        for(int index = 0; index <= stackTop; ++index) {
            drawScene(graphics, sceneStack[index]);
        }

    }

    /**
     * If the scene is already stacked, the stack is cut back to it and the scenes above are
     * dropped without exitScene. For example, with [1, 2] on the stack, pushScene(1) leaves [1]
     * and sets prevScene to -1. Otherwise the scene is pushed. enterScene runs in both cases.
     */
    public static final void pushScene(int scene) {
        boolean found = false;

        int index;
        for(index = 0; index <= stackTop; ++index) {
            if (sceneStack[index] == scene) {
                found = true;
                stackTop = index;
                currentScene = sceneStack[stackTop];
                if (stackTop > 0) {
                    prevScene = sceneStack[stackTop - 1];
                } else {
                    prevScene = -1;
                }
                break;
            }
        }

        if (!found) {
            prevScene = currentScene;
            currentScene = scene;
            ++stackTop;
            sceneStack[stackTop] = currentScene;
        }

        enterScene(currentScene);
    }

    /**
     * Calls exitScene for the scene removed but not enterScene for the one revealed. Popping an
     * empty stack leaves stackTop at -1 and currentScene at -1.
     */
    public static final void popScene() {
        prevScene = currentScene;
        --stackTop;
        if (stackTop >= 0) {
            currentScene = sceneStack[stackTop];
        } else {
            currentScene = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }

        exitScene(prevScene);
    }

    public static final void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
        // Restores the previous colour, so callers keep their own text colour.
        int oldColor = graphics.getColor();
        Game.setColor(color);
        graphics.fillRect(x, y, width, height);
        Game.setColor(oldColor);
    }

    /**
     * Scene ids: 0 intro, 1 main menu, 2 options, 3 loading, 5 role choice. Scene 4 has no enter
     * step.
     */
    public static final void enterScene(int scene) {
        switch(scene) {
            case 0:
                initIntro();
                break;
            case 1:
                resetMenu();
                break;
            case 2:
                resetOptions();
                break;
            case 3:
                startLoading();
                break;
            case 5:
                resetStoryChoice();
        }

    }

    /**
     * Only leaving the options scene does anything: it restarts the menu track if sound is on.
     */
    public static final void exitScene(int scene) {
        switch(scene) {
            case 2:
                applySoundOption();
        }

    }

    /**
     * Result codes are -1 or 0 while a scene stays, 6 or 7 from the main menu, 3 or 5 from
     * options, and 6 or 5 from role choice. The caller interprets them.
     */
    private static int updateScene(int scene) {
        int result = -1;

        switch(scene) {
            case 0:
                result = isIntroFinished();
                break;
            case 1:
                result = updateMainMenu();
                break;
            case 2:
                result = updateOptions();
                break;
            case 3:
                result = stepLoading();
                break;
            case 4:
                result = updateCredits();
                break;
            case 5:
                result = updateStory();
        }

        return result;
    }

    /**
     * Scene 4 has an update handler but draws nothing.
     */
    private static void drawScene(Graphics graphics, int scene) {
        switch(scene) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawMainMenu(graphics);
                break;
            case 2:
                drawOptions(graphics);
                break;
            case 3:
                drawLoading(graphics);
                break;
            case 5:
                drawStoryScene(graphics);
        }

    }

    /**
     * Packs a sprite key as group << 16 | state << 8 | frame, for example packKey(5, 0, 2) =
     * 0x050002. Each argument must be 0..255, or it bleeds into the next field.
     */
    private static int packKey(int group, int state, int frame) {
        return group << 16 | state << 8 | frame;
    }

    //opening
    public static final void initIntro() {
        // Mode 1 starts overlay B fully opaque in black and clears it over 15 frames. alphaA 255
        // with fadeColor 0 makes overlay A an opaque black background.
        storyState = 0;
        storyTimer = 0;
        startFade((byte)1, 1000, 0);
        alphaA = 255;
        fadeColor = 0;
    }

    public static final int isIntroFinished() {
        // Returns 1 once state 15 is reached, otherwise 0.
        return storyState == 15 ? 1 : 0;
    }

    /**
     * Runs states 0 to 15 and stops at 15, the value isIntroFinished reports. fadeA is drawn
     * under the content and fadeB over it, so a fadeB transition covers everything drawn in this
     * frame.
     */
    public static final void drawIntro(Graphics gr) {
        // 开场+书名
        drawFadeA(gr);

        switch(storyState) {
            case 0:
                // Rect 2 of this layout places the map sprite, which slides left as scrollX grows.
                layoutRects = getLayout(storyBgKey);
                frameRect = layoutRects[2];

                drawSprites(gr, mapOriginKey, frameRect[1] + frameRect[3] / 2 - scrollX, frameRect[2] + frameRect[4] / 2);
                scrollX++;
                // The clamp stops the map once its centre reaches x = 320. For a rect at x 0 with
                // width 1280, scrollX stops at 640 - 320 = 320.
                if (scrollX > frameRect[1] + frameRect[3] / 2 - 320)
                    scrollX = frameRect[1] + frameRect[3] / 2 - 320;
                drawAtScreen(gr, storyBgKey);
                // Waits for the opening fade from black to clear before the text starts.
                if (isFadeDone()) {
                    storyState = 1;
                }
                break;

            case 1:
                layoutRects = getLayout(storyBgKey);
                frameRect = layoutRects[2];
                drawSprites(gr, mapOriginKey, frameRect[1] + frameRect[3] / 2 - scrollX, frameRect[2] + frameRect[4] / 2);
                scrollX++;
                if (scrollX > frameRect[1] + frameRect[3] / 2 - 320)
                    scrollX = frameRect[1] + frameRect[3] / 2 - 320;
                drawAtScreen(gr, storyBgKey);
                Game.setColor(0xffffff);
                // Passing storyTimer as the limit reveals one more character per frame.
                drawWrappedText(gr, "张宁受雇枪杀了一香港男子逃往内地，四位名捕在经历了漫长的追踪终于在荒漠发现了逃亡的张宁和孙静……", 0, layoutRects[1], 20, storyTimer);
                storyTimer++;
                // Holds the full text for 10 more frames. With N characters, the state changes on
                // the frame storyTimer reaches N + 11.
                if (storyTimer > "张宁受雇枪杀了一香港男子逃往内地，四位名捕在经历了漫长的追踪终于在荒漠发现了逃亡的张宁和孙静……".length() + 10) {
                    storyState = 2;
                    // Mode 0 raises overlay B from clear to opaque black over 15 frames.
                    startFade((byte) 0, 1000, 0);
                    storyTimer = 0;
                }
                break;

            case 2:
                layoutRects = getLayout(storyBgKey);
                frameRect = layoutRects[2];
                drawSprites(gr, mapOriginKey, frameRect[1] + frameRect[3] / 2 - scrollX, frameRect[2] + frameRect[4] / 2);
                scrollX++;
                if (scrollX > frameRect[1] + frameRect[3] / 2 - 320)
                    scrollX = frameRect[1] + frameRect[3] / 2 - 320;
                drawAtScreen(gr, storyBgKey);
                Game.setColor(0xffffff);
                // The full text stays on screen while the screen fades to black.
                drawWrappedText(gr, "张宁受雇枪杀了一香港男子逃往内地，四位名捕在经历了漫长的追踪终于在荒漠发现了逃亡的张宁和孙静……", 0, layoutRects[1], 20, -1);
                if (isFadeDone()) {
                    storyState = 3;
                    // The next panel begins under an opaque overlay B that clears.
                    startFade((byte) 1, 1000, 0);
                }
                break;

            case 3:
                layoutRects = getLayout(storyPanelKey);
                frameRect = layoutRects[2];
                // This panel scrolls upward, since scrollX is subtracted from y, and no clamp
                // applies in states 3 to 5.
                drawSprites(gr, panelKeyA, frameRect[1] + frameRect[3] / 2, frameRect[2] + frameRect[4] / 2 - scrollX);
                frameRect = layoutRects[3];
                scrollX++;
                drawAtScreen(gr, storyPanelKey);
                if (isFadeDone()) {
                    storyState = 4;
                }
                break;

            case 4:
                layoutRects = getLayout(storyPanelKey);
                frameRect = layoutRects[2];
                drawSprites(gr, panelKeyA, frameRect[1] + frameRect[3] / 2, frameRect[2] + frameRect[4] / 2 - scrollX);
                scrollX++;
                drawAtScreen(gr, storyPanelKey);
                Game.setColor(0xffffff);
                drawWrappedText(gr, "一场三方势力的较量，在西部的荒漠上展开，正义与邪恶，在清冷的月光之下呈现出异样的形态……", 0, layoutRects[1], 20, storyTimer);
                storyTimer++;
                if (storyTimer > "一场三方势力的较量，在西部的荒漠上展开，正义与邪恶，在清冷的月光之下呈现出异样的形态……".length() + 10) {
                    storyState = 5;
                    startFade((byte) 0, 1000, 0);
                    storyTimer = 0;
                }
                break;

            case 5:
                layoutRects = getLayout(storyPanelKey);
                frameRect = layoutRects[2];
                drawSprites(gr, panelKeyA, frameRect[1] + frameRect[3] / 2, frameRect[2] + frameRect[4] / 2 - scrollX);
                scrollX++;
                drawAtScreen(gr, storyPanelKey);
                Game.setColor(0xffffff);
                drawWrappedText(gr, "一场三方势力的较量，在西部的荒漠上展开，正义与邪恶，在清冷的月光之下呈现出异样的形态……", 0, layoutRects[1], 20, -1);
                if (isFadeDone()) {
                    storyState = 6;
                    startFade((byte) 1, 1000, 0);
                    // Overlay A becomes light grey, the starting colour that state 6 brightens to
                    // white.
                    fadeColor = 0xe5e5e5;
                }
                break;

            case 6:
                layoutRects = getLayout(battleBgKey);
                frameRect = layoutRects[2];
                // One sprite slides right by shiftX while the other slides left by shiftY, both
                // stopping at 40.
                drawSprites(gr, spriteKeyBNext, frameRect[1] + frameRect[3] / 2 + shiftX, frameRect[2] + frameRect[4] / 2);
                frameRect = layoutRects[1];
                drawAtPosition(gr, panelKeyBNext, frameRect[1] + frameRect[3] / 2 - shiftY, frameRect[2] + frameRect[4] / 2);
                shiftX++;
                shiftY++;
                if (shiftX > 40)
                    shiftX = 40;
                if (shiftY > 40)
                    shiftY = 40;
                // 0x010101 raises all three channels by one per frame without carrying into each
                // other. From 0xe5e5e5 this reaches white after 26
                // frames, and the clamp keeps the equality test on the next line reachable.
                fadeColor += 0x010101;
                if (fadeColor >= 0xffffff)
                    fadeColor = 0xffffff;
                if (fadeColor == 0xffffff)
                    storyState = 7;
                break;

            case 7:
                layoutRects = getLayout(battleBgKey);
                frameRect = layoutRects[2];
                drawSprites(gr, spriteKeyA, frameRect[1] + frameRect[3] / 2 + shiftX, frameRect[2] + frameRect[4] / 2);
                frameRect = layoutRects[1];
                drawAtPosition(gr, panelKeyB, frameRect[1] + frameRect[3] / 2 - shiftY, frameRect[2] + frameRect[4] / 2);

                // Blacks out everything below the bottom edge of rect 1.
                fillColorRect(gr, 0, frameRect[2] + frameRect[4], 640, 360 - (frameRect[2] + frameRect[4]), 0);
                shiftX++;
                shiftY++;
                if (shiftX > 40)
                    shiftX = 40;
                if (shiftY > 40)
                    shiftY = 40;
                storyTimer++;
                // Leaves only after both slides reach 40 and 21 frames have passed in this state.
                if (shiftX == 40 && shiftY == 40 && storyTimer > 20) {
                    storyState = 8;
                    startFade((byte) 0, 1000, 0);
                    storyTimer = 0;
                }
                break;

            case 8:
                layoutRects = getLayout(battleBgKey);
                frameRect = layoutRects[2];
                drawSprites(gr, spriteKeyA, frameRect[1] + frameRect[3] / 2 + shiftX, frameRect[2] + frameRect[4] / 2);
                frameRect = layoutRects[1];
                drawAtPosition(gr, panelKeyB, frameRect[1] + frameRect[3] / 2 - shiftY, frameRect[2] + frameRect[4] / 2);
                // The top bar uses clipBottom as it stands, which is 0 on the first pass through
                // the intro.
                fillColorRect(gr, 0, 0, 640, clipBottom, 0);
                fillColorRect(gr, 0, frameRect[2] + frameRect[4], 640, 360 - (frameRect[2] + frameRect[4]), 0);
                if (isFadeDone()) {
                    storyState = 9;
                    // Both bar edges start at the screen's middle row so the black covers the
                    // whole screen. They then open 4 pixels per frame: the top bar shrinks and the
                    // lower bar's start moves down.
                    clipTop = 180;
                    clipBottom = 180;
                    startFade((byte) 1, 1000, 0);
                }
                break;

            case 9:
                layoutRects = getLayout(menuBgKey);
                frameRect = layoutRects[1];
                drawAtRect(gr, titleKeyB, frameRect);
                fillColorRect(gr, 0, 0, 640, clipBottom, 0);
                fillColorRect(gr, 0, clipTop, 640, 360 - clipTop, 0);
                clipBottom -= 4;
                clipTop += 4;
                // Needs three conditions: the fade has finished, the top bar edge is at or above
                // the bottom of rect 3, and the lower bar starts at or below the top of rect 2.
                // For example, from 180 to a rect 3 bottom of 60 takes 30 frames.
                if (isFadeDone() && (clipBottom <= layoutRects[3][2] + layoutRects[3][4]) && (clipTop >= layoutRects[2][2])) {
                    storyState = 10;
                }
                break;

            case 10:
                layoutRects = getLayout(menuBgKey);
                frameRect = layoutRects[1];
                drawAtRect(gr, titleKeyA, frameRect);
                fillColorRect(gr, 0, 0, 640, clipBottom, 0);
                fillColorRect(gr, 0, frameRect[2] + frameRect[4], 640, 360 - (frameRect[2] + frameRect[4]), 0);
                storyTimer++;
                // The title is held for 21 frames before the fade to black.
                if (storyTimer > 20) {
                    storyTimer = 0;
                    startFade((byte) 0, 1000, 0);
                    storyState = 11;
                }
                break;

            case 11:
                // Draws nothing but the two overlays, so the screen stays black until the fade
                // finishes.
                if (isFadeDone()) {
                    storyState = 12;
                    startFade((byte) 1, 1000, 0);
                }
                break;

            case 12:
                layoutRects = getLayout(endingKey);
                frameRect = layoutRects[0];
                fillColorRect(gr, 0, 0, 640, clipBottom, 0);
                // The lower black bar starts at the y of rect 2 of this layout.
                fillColorRect(gr, 0, layoutRects[2][2], 640, 360 - layoutRects[2][2], 0);
                drawAtRect(gr, creditsKey, frameRect);
                if (isFadeDone()) {
                    storyState = 13;
                }
                break;

            case 13:
                layoutRects = getLayout(endingKey);
                frameRect = layoutRects[0];
                // storyTimer / 5 moves to the next frame every 5 frames. storyTimer runs 0 to 14
                // here, so frames 0, 1 and 2 of creditsKey play.
                drawAtRect(gr, creditsKey + storyTimer / 5, frameRect);
                fillColorRect(gr, 0, 0, 640, clipBottom, 0);
                fillColorRect(gr, 0, layoutRects[2][2], 640, 360 - layoutRects[2][2], 0);
                storyTimer++;
                // The timer is not reset here, and the state ends on the last fade.
                if (storyTimer >= 15) {
                    storyState = 14;
                    startFade((byte) 0, 1000, 0);
                }
                break;

            case 14:
                if (isFadeDone()) {
                    storyState = 15;
                }
                break;

        }
        // Drawn after the content, so an opaque overlay B hides the whole frame.
        drawFadeB(gr);
    }

    private static void drawFadeA(Graphics gr) {
        // Adding alpha << 24 to an RGB below 0x1000000 yields ARGB. The alpha is stepped after
        // drawing, so each frame shows the value set on the previous frame.
        Utils.fillAlphaRect(gr, 0, 0, 640, 360, (alphaA << 24) + fadeColor);
        if (fadeDirA == 0) {
            alphaA += fadeStepA;
            if (alphaA > 255) {
                alphaA = 255;
            }
        } else if (fadeDirA == 1) {
            alphaA -= fadeStepA;
            if (alphaA < 0) {
                alphaA = 0;
            }
        }
    }

    private static void drawFadeB(Graphics gr) {
        // Same ARGB packing as drawFadeA, using alphaB and fadeColorBase.
        Utils.fillAlphaRect(gr, 0, 0, 640, 360, (alphaB << 24) + fadeColorBase);
        if (fadeDirB == 0) {
            alphaB += fadeStepB;
            if (alphaB > 255) {
                alphaB = 255;
            }
        } else if (fadeDirB == 1) {
            alphaB -= fadeStepB;
            if (alphaB < 0) {
                alphaB = 0;
            }
        }
    }

    /**
     * Mode 0 goes from clear to opaque and mode 1 from opaque to clear. Any other mode keeps the
     * current alpha and stops stepping. The step is 17850 / time: time 1000 gives 17, or 15
     * frames. A time above 17850 gives a step of 0, so the fade never finishes, and a time of 0
     * throws ArithmeticException.
     */
    private static void startFade(byte mode, int time, int color) {
        if (mode == 0) {
            alphaB = 0;
        } else if (mode == 1) {
            alphaB = 255;
        }

        fadeColorBase = color;
        fadeDirB = mode;
        fadeStepB = 2550 * 7 / time;
    }

    private static boolean isFadeDone() {
        // The exact tests on 255 and 0 work because drawFadeB clamps alphaB to those ends.
        if (fadeDirB == 0 && alphaB == 255) {
            return true;
        }
        if (fadeDirB == 1 && alphaB == 0) {
            return true;
        }
        return false;
    }

    /**
     * Puts the menu back on its first item and closes the help, about, new-game and no-save
     * dialogs.
     */
    private static void resetMenu() {
        menuIndex = 0;
        showAbout = false;
        showHelp = false;
        showNewGameConfirm = false;
        showNoSaveDialog = false;
    }

    /**
     * While Game.activated is false, it only watches two keys and returns -1. Otherwise the open
     * dialog handles input, and a free menu moves the selection or runs the chosen item. It
     * returns 6 for a new game, after deleting the save when one existed, 7 to continue a save,
     * and -1 or 0 otherwise.
     */
    private static int updateMainMenu() {
        if (!Game.activated) {
            if (KeyInput.isPressed(65536)) {
                Game.buyRequested = true;
            } else if (KeyInput.isPressed(131072)) {
                CMIDlet.handler.onBack(CMIDlet.instance);
            }
            return -1;
        } else {
            if (showNewGameConfirm) {
                if (KeyInput.isPressed(328192)) {
                    KeyInput.clear();
                    showNewGameConfirm = false;
                    // The save is deleted before 6 is returned, so the caller starts with no
                    // record.
                    MenuScreen.deleteSaveRecord();
                    return 6;
                }

                if (KeyInput.isPressed(131072)) {
                    KeyInput.clear();
                    showNewGameConfirm = false;
                }
                return -1;
            }

            if (showNoSaveDialog) {
                if (KeyInput.isPressed(131072)) {
                    KeyInput.clear();
                    showNoSaveDialog = false;
                }
                return -1;
            }
            if (showExitConfirm) {
                // Game.deferredExit chooses between flagging Game.exitRequested and calling
                // destroyApp at once.
                if (Game.deferredExit) {
                    if (KeyInput.isPressed(328192)) {
                        Game.exitRequested = true;
                    } else if (KeyInput.isPressed(131072)) {
                        showExitConfirm = false;
                    }
                } else {
                    if (KeyInput.isPressed(328192)) {
                        CMIDlet.instance.destroyApp(true);
                    } else if (KeyInput.isPressed(131072)) {
                        showExitConfirm = false;
                    }
                }
                return 0;
            }
            if (showAbout) {
                if (KeyInput.isPressed(131072)) {
                    KeyInput.clear();
                    showAbout = false;
                }
                return 0;
            }
            if (showHelp) {
                if (KeyInput.isPressed(131072)) {
                    KeyInput.clear();
                    showHelp = false;
                }
                return 0;
            }
            if (KeyInput.isPressed(260)) {
                KeyInput.clear();
                --menuIndex;
                // the "more games" entry is skipped
                if (2 == menuIndex) {
                    --menuIndex;
                }

                // Wraps to the last item. For example, up from 3 goes to 2, then skips to 1, and
                // up from 0 becomes 6.
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
            }

            if (KeyInput.isPressed(1032)) {
                KeyInput.clear();
                ++menuIndex;
                if (2 == menuIndex) {
                    ++menuIndex;
                }
                // Down from 6 wraps to 0, and down from 1 skips 2 and lands on 3.
                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }
            }

            if (KeyInput.isPressed(328192)) {
                KeyInput.clear();
                switch (menuIndex) {
                    case 0:
                        if (MenuScreen.hasSaveRecord()) {
                            showNewGameConfirm = true;
                        } else {
                            return 6;
                        }
                        break;
                    case 1:
                        if (MenuScreen.hasSaveRecord()) {
                            return 7;
                        } else {
                            showNoSaveDialog = true;
                        }
                        break;
                    case 2:
                        Game.openMoreGames(CMIDlet.instance, Game.moreGamesUrl);
                        break;
                    case 3:
                        // Flips Game.soundOn. Track 6 is stopped either way and restarted looping
                        // only when sound is now on.
                        Game.soundOn = !Game.soundOn;
                        if (Game.soundOn) {
                            Game.musicPlayer.stop(6);
                            Game.musicPlayer.play(6, -1);
                        } else {
                            Game.musicPlayer.stop(6);
                        }
                        break;
                    case 4:
                        showHelp = true;
                        // Opening help starts its text at offset 20.
                        scrollSpeed = 20;
                        break;
                    case 5:
                        showAbout = true;
                        break;
                    case 6:
                        showExitConfirm = true;
                        break;
                }
            }
            return 0;
        }
    }

    //主菜单
    private static void drawMainMenu(Graphics gr) {
        Game.drawBackground(gr, 0);
        gr.drawImage(Game.menuImage, 0, 0, 0);
        if (!Game.activated) {
            Game.setColor(0xffffff);
            // The rect uses the 1-to-4 convention, x 0, y 210, width 620, height 340, so anchor 17
            // centres each line on x 310.
            frameRect = new int[] {20, 0, 210, 620, 340};
            drawWrappedText(gr, "无坚不摧的必杀连击&横冲直撞的爽快打斗&8元永久激活&尽在龙战街头&客服：02055501234-0000", 0, frameRect, 17);
            Game.drawString("确定", 2, 358, 36);
            Game.drawString("返回", 638, 358, 40);
            return;
        } else {
            Game.setColor(0xffffff);
            Game.drawString("wap.game.example分享！", 320, 240, 17);
            frameRect = new int[] {0, 285, 320, 70, 20};
            if (menuIndex == 2) {
                Game.setColor(0xff0000);
            } else {
                Game.setColor(0xffffff);
            }
            String s = menuItems[menuIndex];
            // The sound label is taken from Game.soundOn, not menuItems[3], so it always matches
            // the current setting.
            if (menuIndex == 3) {
                s = (Game.soundOn ? "声音 开" : "声音 关");
            }
            // Subtracting half the font height centres the text vertically on the rect. For rect
            // {0, 285, 320, 70, 20} and a 20-pixel font, the text is centred on x 320 with its top
            // at y 320.
            Game.drawString(s, frameRect[1] + frameRect[3] / 2, frameRect[2] + frameRect[4] / 2 - gr.getFont().getHeight() / 2, 17);

            Game.setColor(0xffffff);
            frameRect = new int[] {0, 240, 320, 15, 20};
            Game.drawString("<", frameRect[1] + frameRect[3] / 2, frameRect[2] + frameRect[4] / 2 - gr.getFont().getHeight() / 2, 17);
            frameRect = new int[] {0, 390, 320, 15, 20};
            Game.drawString(">", frameRect[1] + frameRect[3] / 2, frameRect[2] + frameRect[4] / 2 - gr.getFont().getHeight() / 2, 17);

            Game.drawString("确定", 0, 359, 36);
        }

        // Each dialog redraws the background first, so it fully replaces the menu beneath it.
        if (showHelp || showAbout) {
            drawHelpScreen(gr, showHelp);
        }

        if (showExitConfirm) {
            Game.drawBackground(gr, 0);
            Game.setColor(0xffffff);
            Game.drawString("确定退出吗？", 320, 180 - gr.getFont().getHeight() / 2, 17);
            Game.drawString("是", 0, 360, 36);
            Game.drawString("否", 640, 360, 40);
        }

        if (showNewGameConfirm) {
            Game.drawBackground(gr, 0);
            Game.setColor(0xffffff);
            Game.drawString("新游戏将删除存档？", 320, 180 - gr.getFont().getHeight() / 2, 17);
            Game.drawString("是", 0, 357, 36);
            Game.drawString("否", 640, 357, 40);
        }

        if (showNoSaveDialog) {
            Game.drawBackground(gr, 0);
            Game.setColor(0xffffff);
            Game.drawString("无存档", 320, 180 - gr.getFont().getHeight() / 2, 17);
            Game.drawString("返回", 640, 357, 40);
        }
    }

    /**
     * Help text is drawn from y 2 at offset scrollSpeed. About text sits in a fixed box from y 22.
     * In both, '&' separates lines.
     */
    private static void drawHelpScreen(Graphics gr, boolean help) {
        Game.drawBackground(gr, 0);
        Game.setColor(0xffffff);
        Game.drawString(help ? "帮助" : "关于", 320, 3, 17);
        // A rule under the title, one font height down.
        gr.drawLine(0, gr.getFont().getHeight(), 640, gr.getFont().getHeight());
        frameRect = new int[] {0, 0, 2, 640, 360};
        Game.setColor(0xffffff);
        gr.setClip(frameRect[1], frameRect[2], frameRect[3], frameRect[4]);
        String helpText = "&菜单操作&点击箭头：移动选项,点击确定：确定,点击返回：返回&游戏操作&点击虚拟按键上下左右：四方向移动,连续虚拟按键上下左右实现跑动，跑动中点击攻击图标可发动跑动攻击,在移动中或跑动中碰到敌人时可以抓住敌人&点击攻击图标：普通攻击,点击技能图标：释放必杀技&点击屏幕：对话&游戏中点击菜单调出游戏菜单&游戏只适用于横屏&游戏只适用触摸";
        String aboutText = "&客服:020-55501234";

        if (help) {
            drawWrappedText(gr, help ? helpText : aboutText, scrollSpeed, frameRect, 17);
        } else {
            frameRect = new int[] {0, 0, 22, 640, 263};
            drawWrappedText(gr, help ? helpText : aboutText, 0, frameRect, 17);
        }

        gr.setClip(0, 0, 640, 360);
        // A rule above the bottom soft-key label.
        gr.drawLine(0, 360 - gr.getFont().getHeight() - 3, 640, 360 - gr.getFont().getHeight() - 3);
        Game.setColor(0xffff00);
        Game.drawString("返回", 640, 360, 40);
    }

    private static void resetOptions() {
        // The menu track is stopped while the options scene is open, and applySoundOption restarts
        // it on exit.
        Game.musicPlayer.stop(Game.menuTrack);
        optionIndex = 0;
        showMainMenuConfirm = false;
    }

    private static void applySoundOption() {
        if (Game.soundOn) {
            Game.musicPlayer.play(Game.menuTrack, -1);
        }
    }

    /**
     * Returns -1 while the main-menu confirm is open, 5 when it is accepted, 3 when option 0 is
     * chosen, and 0 otherwise. Choosing options 1 to 3 still lets the navigation keys below act in
     * the same frame.
     */
    private static int updateOptions() {
        if (showMainMenuConfirm) {
            if (KeyInput.isPressed(328192)) {
                KeyInput.clear();
                showMainMenuConfirm = false;
                return 5;
            } else if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                showMainMenuConfirm = false;
            }
            return -1;
        }

        if (showHelp) {
            if (KeyInput.isPressed(131072)) {
                KeyInput.clear();
                showHelp = false;
            }
            return 0;
        } else if (KeyInput.isPressed(328192)) {
            KeyInput.clear();
            switch (optionIndex) {
                case 0:
                    return 3;
                case 1:
                    Game.soundOn = !Game.soundOn;
                    if (Game.soundOn) {
                        // Effect 3 plays only when sound has just been switched on.
                        Game.effectPlayer.play(3);
                    }
                    break;
                case 2:
                    showHelp = true;
                    scrollSpeed = 20;
                    break;
                case 3:
                    showMainMenuConfirm = true;
                    break;
            }
        }

        if (KeyInput.isPressed(65)) {
            KeyInput.clear();
            --optionIndex;
            if (optionIndex < 0) {
                // Wraps 0 to 3 using the length of helpMenuItems.
                optionIndex = helpMenuItems.length - 1;
            }
        }

        if (KeyInput.isPressed(4098)) {
            KeyInput.clear();
            ++optionIndex;
            if (optionIndex >= helpMenuItems.length) {
                optionIndex = 0;
            }
        }
        return 0;
    }

    /**
     * Labels are centred on x 320 at y 120 + i * 22, so option 1 sits at y 142. The selected label
     * is drawn green, and option 1 shows the live sound state.
     */
    private static void drawOptions(Graphics gr) {

        Game.drawBackground(gr, 0);
        // All four images are placed from image 0's width: one column ends at x 320 and the other
        // starts 85 pixels further right.
        gr.drawImage(Game.optionImages[0], 320 - Game.optionImages[0].getWidth(), 95, 20);
        gr.drawImage(Game.optionImages[1], 320 - Game.optionImages[0].getWidth() + 85, 95, 20);
        gr.drawImage(Game.optionImages[2], 320 - Game.optionImages[0].getWidth(), 160, 20);
        gr.drawImage(Game.optionImages[3], 320 - Game.optionImages[0].getWidth() + 85, 160, 20);
        for (int i = 0; i < Texts.optionLabels.length; i++) {
            if (optionIndex == i) {
                Game.setColor(0xaeff65);
            } else {
                Game.setColor(0xffffff);
            }
            
            if(i==1){   // 声音选项
                if(Game.soundOn){
                    Game.drawString("声音 开", 320, 120 + i * 22, 17);
                } else {
                    Game.drawString("声音 关", 320, 120 + i * 22, 17);
                }
            }else{
                Game.drawString(Texts.optionLabels[i], 320, 120 + i * 22, 17);
            }
        }
        
        if (showHelp) {
            drawHelpScreen(gr, true);
        }
        
        if (showMainMenuConfirm) {
            Game.drawBackground(gr, 0);
            Game.setColor(0xffffff);
            Game.drawString("返回主菜单？", 320, 180 - gr.getFont().getHeight() / 2, 17);
            Game.drawString("是", 0, 360, 36);
            Game.drawString("否", 640, 360, 40);
        }

    }

    private static void startLoading() {
        loadIndex = 0;
        // Picks the tip once per entry into the scene with Utils.random, so it stays fixed while
        // loading.
        loadTip = Utils.random(Texts.loadingTips.length);
    }

    private static int updateCredits() {
        // Scene 4 always stays and returns 0.
        return 0;
    }

    //数据加载
    private static void drawLoading(Graphics gr) {
        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
        gr.drawImage(Game.loadingImage, 320, 180, 3);
        // The tip box is placed relative to the centred loading image, 12 pixels in from its left
        // edge and 15 pixels down from its top.
        frameRect =
                new int[] {
                    0,
                    320 - Game.loadingImage.getWidth() / 2 + 12,
                    180 - Game.loadingImage.getHeight() / 2 + 15,
                    Game.loadingImage.getWidth() * 2 - 40,
                    Game.loadingImage.getHeight() - 5
                };
        Game.setColor(0xffffff);
        drawWrappedText(gr, Texts.loadingTips[loadTip], 0, frameRect, 20);
        loadIndex++;
        Game.drawString("加载 " + Game.loadPercent + "%", 320, 340, 17);
        // Each drawn frame also advances Game.loadTicks.
        Game.loadTicks++;
    }

    /**
     * 262144 is packKey(4, 0, 0) and 262145 is packKey(4, 0, 1); any other id gets the third
     * table. Part 0 maps to row 2, part 1 to row 1, part 2 to row 3, and other parts give null.
     * The arrays are built fresh on each call.
     */
    public static final int[] getRectFor(int id, int part) {
        // Index 0 is left empty so the other rects keep the 1-to-4 layout convention.
        int[][] rects = id == 262144 ? new int[][] {new int[0], {0, 15, 298, 211, 46}, {0, 10, 278, 216, 21}, {0, 0, 157, 103, 115}} : (id == 262145 ? new int[][] {new int[0], {0, 421, 298, 211, 46}, {0, 416, 278, 216, 21}, {0, 537, 157, 103, 115}} : new int[][] {new int[0], {0, 216, 155, 220, 60}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}});
        switch (part) {
            case 0:
                return rects[2];
            case 1:
                return rects[1];
            case 2:
                return rects[3];
            default:
                return null;
        }
    }

    private static int stepLoading() {
        // Always returns 0, so the loading scene never reports a result.
        return 0;
    }

    public static final void showCombo(int value) {
        // Restarts the digit animation from phase 0.
        comboPhase = 0;
        comboDisplay = value;
    }

    public static final void drawHpBars(Graphics graphics) {
        graphics.drawImage(Game.hpFrameImage, 0, 20, 20);
        // The clip hides the left barOffset pixels of the bar. For a bar 200 pixels wide with
        // attrs[4] 30 and attrs[5] 100, the offset is 60 and the 140 pixels from x 109 remain.
        // attrs[5] must be nonzero.
        int barOffset = Game.hpBarImage.getWidth() * Game.hero.attrs[4] / Game.hero.attrs[5];
        graphics.setClip(49 + barOffset, 38, Game.hpBarImage.getWidth() - barOffset, 12);
        graphics.drawImage(Game.hpBarImage, 49, 38, 20);
        graphics.setClip(0, 0, 640, 360);

        for(int slot = 0; slot < barSlots.length; ++slot) {
            int[] bar = barSlots[slot];
            // bar[3] counts down once per draw, and the bar disappears when it reaches 0.
            if (bar[3] != 0) {
                int maxValue = bar[2];
                int value = bar[1];
                int fillWidth;
                frameRect = new int[] {0, 160, 78, 100, 10};
                int barWidth = frameRect[3];
                // bars above 2500 and 5000 are drawn as two or three stacked layers
                if (maxValue > 5000) {
                    // For example, with max 6000, value 4500 and width 100, the fill is 4500 * 300
                    // / 6000 = 225. That is over 200, so image 2 is drawn whole and image 3 is
                    // clipped to 25 pixels.
                    if((fillWidth = value * barWidth * 3 / maxValue) < 0) {
                        fillWidth = 0;
                    }

                    if (fillWidth > barWidth * 2) {
                        graphics.setClip(0, 0, 640, 360);
                        graphics.drawImage(Game.enemyBarImages[2], frameRect[1], frameRect[2], 20);
                        graphics.setClip(frameRect[1], frameRect[2], fillWidth - barWidth * 2, frameRect[4]);
                        graphics.drawImage(Game.enemyBarImages[3], frameRect[1], frameRect[2], 20);
                    } else if (fillWidth > barWidth) {
                        graphics.setClip(0, 0, 640, 360);
                        graphics.drawImage(Game.enemyBarImages[0], frameRect[1], frameRect[2], 20);
                        graphics.setClip(frameRect[1], frameRect[2], fillWidth - barWidth, frameRect[4]);
                        graphics.drawImage(Game.enemyBarImages[2], frameRect[1], frameRect[2], 20);
                    } else {
                        graphics.setClip(0, 0, 640, 360);
                        graphics.drawImage(Game.enemyBarImages[1], frameRect[1], frameRect[2], 20);
                        graphics.setClip(frameRect[1], frameRect[2], fillWidth, frameRect[4]);
                        graphics.drawImage(Game.enemyBarImages[0], frameRect[1], frameRect[2], 20);
                    }
                } else if (maxValue > 2500) {
                    // For example, with max 3000 and value 2000, the fill is 133. Image 0 is drawn
                    // whole and image 2 is clipped to 33 pixels.
                    if ((fillWidth = value * barWidth * 2 / maxValue) < 0) {
                        fillWidth = 0;
                    }

                    if (fillWidth > barWidth) {
                        graphics.setClip(0, 0, 640, 360);
                        graphics.drawImage(Game.enemyBarImages[0], frameRect[1], frameRect[2], 20);
                        graphics.setClip(frameRect[1], frameRect[2], fillWidth - barWidth, frameRect[4]);
                        graphics.drawImage(Game.enemyBarImages[2], frameRect[1], frameRect[2], 20);
                    } else {
                        graphics.setClip(0, 0, 640, 360);
                        graphics.drawImage(Game.enemyBarImages[1], frameRect[1], frameRect[2], 20);
                        graphics.setClip(frameRect[1], frameRect[2], fillWidth, frameRect[4]);
                        graphics.drawImage(Game.enemyBarImages[0], frameRect[1], frameRect[2], 20);
                    }
                } else {
                    // Single layer: image 1 is the empty bar, and image 0 is clipped to the filled
                    // width.
                    if ((fillWidth = value * barWidth / maxValue) < 0) {
                        fillWidth = 0;
                    }

                    graphics.setClip(0, 0, 640, 360);
                    graphics.drawImage(Game.enemyBarImages[1], frameRect[1], frameRect[2], 20);
                    graphics.setClip(frameRect[1], frameRect[2], fillWidth, frameRect[4]);
                    graphics.drawImage(Game.enemyBarImages[0], frameRect[1], frameRect[2], 20);
                }

                graphics.setClip(0, 0, 640, 360);
                frameRect = new int[] {0, 120, 55, 50, 50};
                if (Game.enemyIndex >= 0) {
                    // The portrait is drawn only while Game.enemyIndex is not negative, with
                    // bar[0] as its id.
                    Game.sprites[Game.enemyIndex].drawSprite(graphics, bar[0], 0, frameRect[1] + frameRect[3] / 2, frameRect[2] + frameRect[4] / 2, false);
                }

                --bar[3];
            }
        }

        graphics.setClip(0, 0, 640, 360);
        if (comboDisplay > 0) {
            // Digit d uses frame base + d. Only the tens and ones of comboCount are shown, so 123
            // appears as 23, and a zero tens digit is left out.
            int digitBase = comboPhase == 0 ? 12 : 22;
            frameRect = new int[] {-1, 245, 75, 20};
            int tens = Game.hero.comboCount / 10 % 10;
            if (tens > 0) {
                Game.drawEffectFrame(graphics, (byte)3, digitBase + tens, frameRect[1], frameRect[2]);
            }

            boolean finished = Game.drawEffectFrame(graphics, (byte)3, digitBase + Game.hero.comboCount % 10, frameRect[1] + 30, frameRect[2]);
            // Frame 33 is drawn after the two digit positions.
            Game.drawEffectFrame(graphics, (byte)3, 33, frameRect[1] + 60, frameRect[2]);
            if (finished && comboPhase == 0) {
                comboPhase = 1;
            }
        }

    }

    public static final void setBar(int id, int value, int maxValue, int duration) {
        // A negative id leaves the current bar unchanged. Otherwise slot 0 is overwritten.
        if (id < 0) {
            return;
        }

        int[] bar = barSlots[0];
        bar[0] = id;
        bar[1] = value;
        bar[2] = maxValue;
        bar[3] = duration;
    }

    private static void resetStoryChoice() {
        storyChoice = 0;
        // Starts on choice 0 at the first idle frame.
        animFrame = 0;
    }

    /**
     * Input is ignored while a transition animation plays. Left or right flips storyChoice and
     * starts the transition toward the new choice. Confirm stores the choice in Game.selectedRole.
     */
    private static int updateStory() {
        if (introPlaying || endingPlaying) {
            return 0;
        }
        
        if (KeyInput.isPressed(260) || KeyInput.isPressed(1032)) {
            KeyInput.clear();
            // With only two choices, left and right both flip. Going 1 to 0 plays the D animation
            // and 0 to 1 plays the B animation, each from frame 0.
            if (storyChoice == 1) {
                storyChoice = 0;
                endingPlaying = true;
                animFrame = 0;
            } else {
                storyChoice = 1;
                introPlaying = true;
                animFrame = 0;
            }
        }
        
        if (KeyInput.isPressed(328192)) {
            KeyInput.clear();
            Game.selectedRole = storyChoice;
            return 6;
        }
        
        if (KeyInput.isPressed(131072)) {
            KeyInput.clear();
            return 5;
        }
        
        return 0;
    }

    /**
     * A switch animation plays once, one frame per draw, and then clears its flag. Otherwise the
     * idle loop of the current choice (A for 0, C for 1) repeats by wrapping animFrame at the
     * state's frame count.
     */
    private static void drawStoryScene(Graphics gr) {
        if (introPlaying) {
            drawAtScreen(gr, introKeyB + animFrame);
            animFrame++;
            if (animFrame >= countFrames(groupOf(introKeyB), stateOf(introKeyB))) {
                animFrame = 0;
                introPlaying = false;
            }
        } else if (endingPlaying) {
            drawAtScreen(gr, introKeyD + animFrame);
            animFrame++;
            if (animFrame >= countFrames(groupOf(introKeyD), stateOf(introKeyD))) {
                animFrame = 0;
                endingPlaying = false;
            }
        } else {
            layoutRects = getLayout(introKey);
            int baseKey = (storyChoice == 0) ? introKeyA : introKeyC;
            drawAtScreen(gr, baseKey + animFrame);
            animFrame++;
            if (animFrame >= countFrames(groupOf(baseKey), stateOf(baseKey))) {
                animFrame = 0;
            }
        }
    }

    /**
     * Groups 0 and 1 hold the intro sprites and layouts. releaseOpening drops the same groups.
     */
    public static final void preloadOpening() {
        preloadStage(0, -1, -1);
        preloadStage(1, -1, -1);
    }

    public static final void releaseOpening() {
        releaseStage(0, -1, -1);
        releaseStage(1, -1, -1);
    }

    /**
     * Pairs with releaseBattle, which releases groups 2 and 7.
     */
    public static final void preloadBattle() {
        preloadStage(2, -1, -1);
        preloadStage(7, -1, -1);
    }

    public static final void releaseBattle() {
        releaseStage(2, -1, -1);
        releaseStage(7, -1, -1);
    }

    /**
     * Pairs with releaseMap, which releases groups 3 to 6, including images those groups share
     * with others.
     */
    public static final void preloadMap() {
        preloadStage(3, -1, -1);
        preloadStage(4, -1, -1);
        preloadStage(5, -1, -1);
        preloadStage(6, -1, -1);
    }

    public static final void releaseMap() {
        releaseStage(3, -1, -1);
        releaseStage(4, -1, -1);
        releaseStage(5, -1, -1);
        releaseStage(6, -1, -1);
    }
}
