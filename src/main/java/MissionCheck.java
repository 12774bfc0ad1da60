/** Actor that checks mission completion/failure conditions each frame. */
public final class MissionCheck extends Actor {
    /** 0 = running, 1 = success, -1 = failure */
    public static byte state;

    /**
     * Copies data[15..34] into attrs[19..40]. In the success block (attrs[24..31]) and the failure
     * block (attrs[33..40]), each condition is a pair of slots. When the first slot of a pair is
     * -1, think() skips that condition.
     */
    public final void initState() {
        attrs = new short[42];
        attrs[19] = data[15];
        attrs[20] = data[16];
        attrs[21] = data[17];
        attrs[22] = data[18];
        attrs[23] = 0;
        // success conditions
        attrs[24] = data[19];
        // The time operand is data[20] times 60000, divided by Game.frameDelay and narrowed to
        // short. For example, 2 with a frameDelay of 50 gives 120000 / 50 = 2400, which think()
        // compares against Game.elapsedFrames. Results above 32767 wrap when narrowed.
        attrs[25] = (short) (data[20] * 60000 / Game.frameDelay);
        attrs[26] = data[21];
        attrs[27] = data[22];
        attrs[28] = data[23];
        attrs[29] = data[24];
        attrs[30] = data[25];
        attrs[31] = data[26];
        // failure conditions
        attrs[32] = 0;
        attrs[33] = data[27];
        attrs[34] = (short) (data[28] * 60000 / Game.frameDelay);
        attrs[35] = data[29];
        attrs[36] = data[30];
        attrs[37] = data[31];
        attrs[38] = data[32];
        attrs[39] = data[33];
        attrs[40] = data[34];
        setFlag(16);
    }

    public final void applyFrame() {
    }

    /**
     * Success is tested first and returns true right after finish(). So if success and failure
     * conditions both hold in one call, the mission counts as won. The method returns false while
     * neither holds.
     */
    public final boolean think() {
        int count;
        state = 0;
        if (state != -1) {
            boolean success = !Game.hero.hasFlag(8192);
            // When every success condition is disabled, the mission can never succeed and can only
            // fail.
            if (attrs[24] == -1 && attrs[26] == -1 && attrs[28] == -1 && attrs[30] == -1) {
                success = false;
            }
            // Each enabled success condition is ANDed in, and is skipped once success is already
            // false.
            if (success && attrs[24] != -1)
                success &= Game.compare(Game.elapsedFrames, attrs[24], attrs[25]);
            if (success && attrs[26] != -1) {
                // Counts the group-one slots that are non-null and lack flag 8192. The group-two
                // and group-three loops count their groups the same way.
                count = 0;
                for (int i = 0; i < Game.groupOneCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupOne[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                success &= Game.compare(count, attrs[26], attrs[27]);
            }
            if (success && attrs[28] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupTwoCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupTwo[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                success &= Game.compare(count, attrs[28], attrs[29]);
            }
            if (success && attrs[30] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupThreeCount; i++) {
                    try {
                        Actor actor;
                        if ((actor = Game.actors[Game.groupThree[i]]) != null
                                && !actor.hasFlag(8192))
                            count++;
                    } catch (Exception exception) {
                        System.out.println("" + i);
                    }
                }
                success &= Game.compare(count, attrs[30], attrs[31]);
            }
            if (success) {
                state = 1;
                finish();
                return true;
            }
        }
        if (state != 1) {
            // If the hero has flag 8192, the mission fails at once. Otherwise each enabled failure
            // condition is ORed in, and checking stops at the first one that holds. Unlike the
            // success block, there is no guard for all conditions being disabled.
            boolean failed = Game.hero.hasFlag(8192);
            if (!failed && attrs[33] != -1)
                failed |= Game.compare(Game.elapsedFrames, attrs[33], attrs[34]);
            if (!failed && attrs[35] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupOneCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupOne[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                failed |= Game.compare(count, attrs[35], attrs[36]);
            }
            if (!failed && attrs[37] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupTwoCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupTwo[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                failed |= Game.compare(count, attrs[37], attrs[38]);
            }
            if (!failed && attrs[39] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupThreeCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupThree[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                failed |= Game.compare(count, attrs[39], attrs[40]);
            }
            if (failed) {
                state = -1;
                finish();
                return true;
            }
        }
        return false;
    }

    public final byte[][] getFrameTable() {
        return null;
    }

    public final boolean canAttack() {
        return false;
    }

    public final boolean isFlying() {
        return false;
    }
}
