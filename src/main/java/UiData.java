/*
 * Static UI state and drawing helpers: a stack of menu states whose switches run per-state setup,
 * wrapped text drawn at anchor points, a scrolling help screen, a bottom panel frame, and a
 * sprite-part map built at class load. The static initializer clears the stack, builds the map and
 * fills two three-byte headers. switchState is the navigation entry: it updates currentState and
 * stateStack, then dispatchState resets the scroll or loads assets. drawHelpScreen moves its text
 * up by 3 pixels per call through scrollY and restarts from panelBounds[4] once the text has
 * scrolled past.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiData
{
  private static final short[][] emptySprites = new short[0][];
  public static final short[][][][] spriteData = new short[0][][][];
  private static Hashtable spriteMap;
  public static int currentState = -1;
  /**
   * Holds up to 15 states; slots above stackTop may keep values from states that were dropped.
   */
  private static int[] stateStack = new int[15];
  /**
   * A value of -1 means the stack is empty.
   */
  private static int stackTop = -1;
  private static final String[] labelKeys = { "xx", "yy" };
  private static byte[] labelHeader;
  private static final String[] menuItems = { "新游戏", "继续游戏", "排行榜", "设置", "帮助", "关于", "退出" };
  private static byte[] menuHeader;
  /**
   * Index 0 is unused; entries 1 to 4 are x, y, width and height, the rect layout that anchorPoint
   * and drawWrappedText read.
   */
  public static int[] panelBounds = { -1, 5, 5, 166, 159 };
  public static int scrollY;
  public static int frameCounter = 0;
  /**
   * Each group is a list of rects in the same -1, x, y, width, height form; getLayerSet selects a
   * group by id.
   */
  private static int[][][] layerTable = {
    {
      {  -1, 8, 168, 160, 44}, 
      {-1,  0, 130,  16, 16}
    }, 
    { 
      { -1,   0,  0, 176, 58}, 
      {-1, 160,  130, 16, 16}
    }, 
    {
      {  -1,   0, 146, 176, 58}, 
      {-1,  0,  130,  16, 16}
    }, 
    {
      {  -1, 50, 140, 136, 36}
    }
  };
  
  static
  {
    for (int i = stateStack.length - 1; i >= 0; i--) {
      stateStack[i] = -1;
    }
    buildSpriteMap();
    String[][] labelData = { { "名称", "价格", "数量" }, { "名称", "熟练度", "消耗MP" } };
    labelHeader = new byte[3];
    initRecord(labelHeader, labelKeys.length, 0);
    menuHeader = new byte[3];
    initRecord(menuHeader, menuItems.length, 0);
    frameCounter = 0;
  }
  
  /**
   * Writes a zero byte, then a and b truncated to single bytes.
   */
  private static void initRecord(byte[] rec, int a, int b) {
    rec[0] = 0;
    rec[1] = ((byte)a);
    rec[2] = ((byte)b);
  }
  
  /**
   * Gathers the emptySprites rows whose first value is negative, keyed by their index, and returns
   * early if there are none. Both source tables are zero-length here, so spriteMap stays empty.
   */
  private static void buildSpriteMap() {
    spriteMap = new Hashtable();
    Hashtable ht = new Hashtable();
    for (int i = 0; i < emptySprites.length; i++)
      if (emptySprites[i][0] < 0)
        ht.put(String.valueOf(i), emptySprites[i]);
    if (ht.size() == 0) {
      return;
    }
    for (int actorId = 0; actorId < spriteData.length; actorId++) {
      for (int spriteType = 0; spriteType < spriteData[actorId].length; spriteType++) {
        for (int frame = 0; frame < spriteData[actorId][spriteType].length; frame++) {
          Vector vp = new Vector();
          // Each frame is read as triples of image id, x and y; a frame with fewer than three
          // values still gets one pass.
          int imgCount = spriteData[actorId][spriteType][frame].length / 3;
          if (imgCount == 0) {
            imgCount = 1;
          }
          
          for (int j = 0; j < imgCount; j++) {
            short imgId = spriteData[actorId][spriteType][frame][(j * 3)];
            String key = String.valueOf(imgId);
            if (ht.containsKey(key)) {
              short[] spriteInfo = (short[])ht.get(key);
              short spriteId = spriteInfo[0];
              short spriteW = spriteInfo[4];
              short spriteH = spriteInfo[5];
              short spriteX = spriteData[actorId][spriteType][frame][(j * 3 + 1)];
              short spriteY = spriteData[actorId][spriteType][frame][(j * 3 + 2)];
              // Each part is stored as id, top-left x, top-left y, width and height, with the
              // point taken as the part's centre and shifted by (88, 102). Example: a 20x10 part
              // at (0, 0) gives x 78 and y 97.
              vp.addElement(new int[] { spriteId, spriteX - (spriteW >> 1) + 88, spriteY - (spriteH >> 1) + 102, spriteW, spriteH });
            }
          }
          
          if (vp.size() != 0) {
            int[][] frameParts = new int[vp.size()][5];
            int index = 0;
            for (int n = 0; n < frameParts.length; n++) {
              frameParts[n] = ((int[])vp.elementAt(index++));
            }
            // key packs actor, sprite type and frame into one number
            spriteMap.put(String.valueOf(actorId << 16 | spriteType << 8 | frame), frameParts);
          }
        }
      }
    }
  }
  
  /**
   * Returns the point of rect that matches a Graphics anchor made from the standard constants,
   * e.g. 20 is TOP|LEFT and 3 is HCENTER|VCENTER. Example: anchor 3 on x 10, y 20, width 40,
   * height 30 gives (30, 35). Anchor 65 (BASELINE|HCENTER) adds Layout.anchorOffsetY to the
   * vertical centre, and any other value gives (0, 0).
   */
  private static int[] anchorPoint(int[] rect, int anchorV) {
    int[] p = new int[2];
    switch (anchorV)
    {
    case 20: 
      p[0] = rect[1];
      p[1] = rect[2];
      break;
    case 17: 
      p[0] = (rect[1] + (rect[3] >> 1));
      p[1] = rect[2];
      break;
    case 24: 
      p[0] = (rect[1] + rect[3]);
      p[1] = rect[2];
      break;
    case 6: 
      p[0] = rect[1];
      p[1] = (rect[2] + (rect[4] >> 1));
      break;
    case 3: 
      p[0] = (rect[1] + (rect[3] >> 1));
      p[1] = (rect[2] + (rect[4] >> 1));
      break;
    case 10: 
      p[0] = (rect[1] + rect[3]);
      p[1] = (rect[2] + (rect[4] >> 1));
      break;
    case 36: 
      p[0] = rect[1];
      p[1] = (rect[2] + rect[4]);
      break;
    case 33: 
      p[0] = (rect[1] + (rect[3] >> 1));
      p[1] = (rect[2] + rect[4]);
      break;
    case 40: 
      p[0] = (rect[1] + rect[3]);
      p[1] = (rect[2] + rect[4]);
      break;
    case 65: 
      p[0] = (rect[1] + (rect[3] >> 1));
      p[1] = (rect[2] + (rect[4] >> 1) + Layout.anchorOffsetY);
    }
    
    return p;
  }
  
  /**
   * Breaks s at '&' or where the summed character widths exceed bounds[3], and draws each line
   * clipped to bounds, lineHeight + 2 below the previous one. Returns the y just below the last
   * line, or 0 if nothing was drawn; yoffset moves the drawing but not the returned value.
   */
  public static final int drawWrappedText(Graphics g, String s, int yoffset, int[] bounds, int anchor)
  {
    int lastY = 0;
    String linePart = null;
    int lineW = 0;
    int left = bounds[1];
    int y = bounds[2];
    int maxW = bounds[3];
    int lineY = 0;
    int lastLineY = 0;
    int tmp = 0;
    int tmpW = 0;
    int lineStart = 0;
    
    int i = 0;
    for (i = 0; i < s.length(); i++)
    {
      lineW += g.getFont().charWidth(s.charAt(i));
      // '&' forces a line break
      if (s.charAt(i) == '&')
      {
        // The '&' itself ends up in neither line.
        linePart = s.substring(lineStart, i - 1 + 1);
        lineStart = i + 1;
        lineW = 0;
      }
      else if (lineW > maxW)
      {
        // Stepping back one character lets the loop's i++ revisit the character that overflowed,
        // so it starts the next line and its width is counted again there.
        i--;
        linePart = s.substring(lineStart, i + 1);
        lineW = 0;
        lineStart = i + 1;
      }
      else if (i == s.length() - 1)
      {
        linePart = s.substring(lineStart, i + 1);
        lineW = 0;
      }
      if (linePart != null)
      {
        g.setClip(bounds[1], bounds[2], bounds[3], bounds[4]);
        int[] point = anchorPoint(new int[] { -1, left, y, bounds[3], 0 + Layout.lineHeight + 2 }, anchor);
        g.drawString(linePart, point[0], point[1] + yoffset, anchor);
        y += 0 + Layout.lineHeight + 2;
        lastY = y;
        linePart = null;
        // Restores the full 176x204 screen clip after each line.
        g.setClip(0, 0, 176, 204);
      }
    }
    return lastY;
  }
  
  public static final void switchState(int next) {
    boolean exist = false;
    // returning to a state already on the stack drops everything above it
    for (int i = 0; i <= stackTop; i++)
    {
      if (stateStack[i] == next) {
        exist = true;
        stackTop = i;
        currentState = stateStack[stackTop];
        break;
      }
    }
    // A new state is pushed. Example: with the stack [0, 1, 3] and next 1, the loop above sets
    // stackTop to 1 and currentState to 1.
    if (!exist) {
      currentState = next;
      stackTop++;
      stateStack[stackTop] = currentState;
    }
    dispatchState(currentState);
  }
  
  public static final void resetScrollOffset() {
    scrollY = panelBounds[4];
  }
  
  public static final void drawHelpScreen(Graphics g)
  {
    frameCounter += 1;
    g.setClip(0, 0, 176, 204);
    g.drawImage(Game.backgroundImage, 88, 0, 17);
    g.setColor(16770218);
    // scrollY drops by 3 before each draw, so the text rises 3 pixels per frame.
    int text1h = drawWrappedText(g, "主菜单操作&方向键：移动选项&右软键：确定&左软键：返回&　　　战斗菜单操作&方向键：移动选项&右软键：确定&左软键：返回&　　　游戏操作&2,4,6,8键及方向键：&四方向移动&5键及中间键：攻击和对话&双击2,4,6,8键及方向键：为跑动，跑动时候按5键为跑动攻击&9键：跳跃键&#,0,*：技能键", scrollY -= 3, panelBounds, 20);
    
    // Once scrollY has moved further up than the height returned for the text, scrolling restarts
    // from panelBounds[4].
    if (-scrollY > text1h) {
      restoreScrollOffset();
    }
    g.drawString("返回", 0, 174, 0);
  }
  
  private static final void restoreScrollOffset() {
    scrollY = panelBounds[4];
  }
  

  /**
   * Draws a frame whose size depends on the layout mode, modes 0 and 1 or mode 3. When the layer
   * set has a second rect, it then draws an indicator at that rect's baseline-centred point. The
   * caller's colour is restored on both return paths.
   */
  public static final void drawPanel(Graphics g, int state, Actor player, int bgColor, boolean rect)
  {
    int oldColor = g.getColor();
    int[][] p = getLayerSet(state);
    switch (Game.layoutMode) {
    case 0: 
    case 1: 
      g.setColor(251, 255, 250);
      g.drawRect(2, 124, 80, 20);
      g.drawRect(2, 144, 171, 50);
      g.setColor(16, 36, 45);
      g.fillRect(3, 125, 79, 20);
      g.fillRect(3, 145, 170, 48);
      break;
    case 3: 
      g.drawRect(0, 96, 65, 22);
      g.drawRect(0, 116, 128, 36);
      g.setColor(16, 36, 45);
      g.fillRect(1, 97, 63, 20);
      g.fillRect(1, 117, 126, 34);
    }
    
    if (p.length <= 1) {
      g.setColor(oldColor);
      return; }
    int[] p2 = p[1];
    int[] pos = anchorPoint(p2, 65);
    Game.drawIndicator(g, (byte)1, bgColor, pos[0], pos[1]);
    g.setColor(oldColor);
  }
  
  /**
   * The ids are 5 << 16 plus 0 to 3, the same packing as the spriteMap keys; any other id returns
   * null.
   */
  public static final int[][] getLayerSet(int layer) { switch (layer) {
    case 327680: 
      return layerTable[0];
    case 327681: 
      return layerTable[1];
    case 327682: 
      return layerTable[2];
    case 327683: 
      return layerTable[3];
    }
    
    return (int[][])null;
  }
  
  /**
   * States 3 and 4 both reset scrollY to panelBounds[4], state 1 loads assets, and any other state
   * does nothing.
   */
  private static void dispatchState(int state) {
    switch (state) {
    case 4: 
      restoreScrollOffset();
      return;
    case 1: 
      loadAssets();
      return;
    case 3: 
      resetScrollOffset();
      
      return;
    case 0: 
      return;
    }
  }
  
  /**
   * Resources are reset before the loader is created; only the first loaded resource is kept, in
   * Game.sharedResource.
   */
  public static final void loadAssets() {
    Game.resetResources();
    new ImageLoader(Game.imageTable.length, 10);
    Game.sharedResource = GameUtil.loadResource("shizi", true);
    GameUtil.loadResource("font", true);
  }
  
  public static Image[] imageCache;
  
  /**
   * Clears every slot and then drops the array, so later calls skip the loop while imageCache is
   * null.
   */
  public static final void releaseImages() { if (imageCache != null) {
      for (int i = 0; i < imageCache.length; i++) { Image img;
        if ((img = imageCache[i]) != null) {
          imageCache[i] = null;
        }
      }
      imageCache = null;
    }
  }
}
