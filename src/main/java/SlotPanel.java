/*
 * An actor that never attacks, flies or takes damage, and that moves each tick in the direction
 * held in data[15] at the speed stored in attrs[2]. initState must run before think, since it
 * allocates attrs and seeds that speed. think then refreshes the facing from the direction, picks
 * up a nonzero speed change and advances unless paused. paint draws the current cell or its parts,
 * mirrored when data[16] is 1, then the shadow and overlays unless flag 8192 is set.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotPanel
  extends Actor
{
  /**
   * Indexed by data[3] from 0 to 14. Id 9 is skipped, so index 9 maps to 10.
   */
  public static final short[][] slotIds = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 10 }, { 11 }, { 12 }, { 13 }, { 14 }, { 15 } };
  
  public final void initState()
  {
    attrs = new short[19];
    attrs[2] = (short) getSpeed();
  }
  
  public final boolean think()
  {
    updateFlipState();
    // A changed speed of zero is ignored, so the previous value in attrs[2] stays in force.
    if (speedChanged() && currentSpeed() != 0)
    {
      attrs[2] = (short) currentSpeed();
    }
    
    if (isPaused()) {
      return false;
    }
    // Only states 0 to 14 move. think always returns false.
    switch (data[3])
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 8: 
    case 9: 
    case 10: 
    case 11: 
    case 12: 
    case 13: 
    case 14: 
      advanceFrame();
    }
    
    return false;
  }
  
  public final void applyFrame() {
    // data[3] must be 0 to 14, or the lookup throws.
    super.setAction(slotIds[data[3]][0]);
  }
  
  public final boolean takeDamage(Actor actor, int damage) {
    return false;
  }
  
  public final void advanceFrame() {
    stepCount += 1;
    // attrs[2] is passed as both speed arguments, so the step size is the same in both places move
    // uses it.
    move(data[15], attrs[2], attrs[2]);
  }
  
  public final boolean canAttack() {
    return false;
  }
  
  public final byte[][] getFrameTable() {
    return null;
  }
  
  public final boolean isFlying() {
    return false;
  }
  
  /**
   * Directions 0, 4 and 6 set data[16] to 1 and 1, 5 and 7 set it to 0; any other direction keeps
   * the previous facing.
   */
  public final void updateFlipState() {
    switch (data[15])
    {
    case 0: 
    case 4: 
    case 6: 
      data[16] = 1;
      break;
    case 1: 
    case 5: 
    case 7: 
      data[16] = 0;
    }
  }
  
  public final void paint(Graphics g, int xoffset, int yoffset)
  {
    SpriteSheet sprite = getSpriteSheet();
    if (sprite == null) return;
    if (hasFlag(4))
    {
      sprite.drawParts(g, data[7], frame[0], xoffset, yoffset, data[16] == 1, extraData);
    }
    else
    {
      sprite.drawCell(g, data[7], frame[0], xoffset, yoffset, data[16] == 1);
    }
    
    if (!hasFlag(8192)) {
      drawShadow(g, xoffset, yoffset);
      // The status and marker are drawn 50 and 55 pixels above the draw origin.
      drawStatus(g, xoffset, yoffset - 50);
      drawMarker(g, xoffset, yoffset - 55);
    }
  }
}
