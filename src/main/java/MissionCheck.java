/** Actor that checks mission completion/failure conditions each frame. */
public final class MissionCheck extends Actor {
    /** 0 = running, 1 = success, -1 = failure */
    public static byte state;

    public final void initData() {
        values = new short[42];
        values[19] = params[15];
        values[20] = params[16];
        values[21] = params[17];
        values[22] = params[18];
        values[23] = 0;
        // success conditions
        values[24] = params[19];
        // Minutes are converted to frames. For example, 2 min at 50 ms per frame gives 2400, and
        // results above 32767 wrap in the short cast.
        values[25] = (short) (params[20] * 60000 / Game.frameMillis);
        values[26] = params[21];
        values[27] = params[22];
        values[28] = params[23];
        values[29] = params[24];
        values[30] = params[25];
        values[31] = params[26];
        // failure conditions
        values[32] = 0;
        values[33] = params[27];
        values[34] = (short) (params[28] * 60000 / Game.frameMillis);
        values[35] = params[29];
        values[36] = params[30];
        values[37] = params[31];
        values[38] = params[32];
        values[39] = params[33];
        values[40] = params[34];
        setFlag(16);
    }

    public final void reset() {
    }

    public final boolean checkConditions() {
        int count;
        // The state is reset on every call, so the test below always passes and state reflects
        // only this call.
        state = 0;
        if (state != -1) {
            // Flag 8192 on the player blocks success and forces failure; on other actors it leaves
            // them out of the counts.
            boolean success = true & !Game.player.hasFlag(8192);
            // When all four success conditions are disabled, the mission can never succeed.
            if (values[24] == -1 && values[26] == -1 && values[28] == -1 && values[30] == -1) {
                success = false;
            }
            if (success && values[24] != -1)
                success &= Game.compare(Game.elapsedFrames, values[24], values[25]);
            if (success && values[26] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupOneCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupOne[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                success &= Game.compare(count, values[26], values[27]);
            }
            if (success && values[28] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupTwoCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupTwo[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                success &= Game.compare(count, values[28], values[29]);
            }
            if (success && values[30] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupThreeCount; i++) {
                    try {
                        Actor actor;
                        if ((actor = Game.actors[Game.groupThree[i]]) != null
                                && !actor.hasFlag(8192))
                            count++;
                    } catch (Exception exception) {
                        // A failing actor in group three is skipped, and the count goes on without
                        // it.
                        System.out.println("" + i);
                    }
                }
                success &= Game.compare(count, values[30], values[31]);
            }
            if (success) {
                state = (byte) 1;
                // Reaching an outcome calls finish and returns true; a running mission returns
                // false.
                finish();
                return true;
            }
        }
        if (state != 1) {
            // Failure is checked only if success was not reached. Success needs every enabled
            // condition, but any one enabled failure condition fails the mission.
            boolean failed = false | Game.player.hasFlag(8192);
            if (!failed && values[33] != -1)
                failed |= Game.compare(Game.elapsedFrames, values[33], values[34]);
            if (!failed && values[35] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupOneCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupOne[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                failed |= Game.compare(count, values[35], values[36]);
            }
            if (!failed && values[37] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupTwoCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupTwo[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                failed |= Game.compare(count, values[37], values[38]);
            }
            if (!failed && values[39] != -1) {
                count = 0;
                for (int i = 0; i < Game.groupThreeCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[Game.groupThree[i]]) != null
                            && !actor.hasFlag(8192))
                        count++;
                }
                failed |= Game.compare(count, values[39], values[40]);
            }
            if (failed) {
                state = (byte) -1;
                finish();
                return true;
            }
        }
        return false;
    }

    public final byte[][] getByteTable() {
        return (byte[][]) null;
    }

    public final boolean isSkippable() {
        return false;
    }

    public final boolean isRepeatable() {
        return false;
    }
}
