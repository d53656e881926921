/*
 * Scripts one attack as a list of integer opcodes and plays it back frame by frame. start records
 * who acts on whom and calls resolveHit. resolveHit subtracts damage and energy from the
 * BattleUnit slot rows at once, builds the opcode list and returns per-hit values taken from each
 * hit unit's column 22. The caller then alternates draw and advance: advance moves phase along the
 * opcodes, and draw paints the current opcode and, for opcode 4, sets finished, which advance
 * waits on. step chooses which entry of teamIndices, slotIndices and damageValues the current
 * opcode refers to, and the shake opcode coordinates with BattleUnit through its static lockState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleSequence {
    /**
     * Indexed by team number, so the team arguments given to start are used directly as indices
     * into this array.
     */
    public BattleUnit[] units;
    /**
     * Animation images played by opcodes 1 and 2; draw skips painting them when this is null.
     */
    public Image[] frames;

    public int frameIndex;
    /**
     * frameTick counts from 0 up to this value before the frame changes, so with 3 each animation
     * frame lasts 4 advance calls.
     */
    public int frameDelay = 3;
    public int frameTick;

    public int attackerTeam;
    public int attackerSlot;
    public int targetTeam;
    public int targetSlot;
    public int secondSlot;
    /**
     * Copied in as the first opcode, so it chooses which case of draw and advance runs first; 1
     * and 2 play the frame animation.
     */
    public int actionCode;
    public int secondActionCode;
    public int[] damageValues;
    /**
     * Selects the layout resolveHit builds: 1 and 2 are a single hit, 3 subtracts no damage, 4
     * adds a hit back on the attacker, 5 adds a second popup over the attacker, and 6 damages
     * secondSlot while showing it at targetSlot's place.
     */
    public int mode;

    /**
     * Parallel arrays indexed by step: entry 0 is the first unit acted on, and entry 1, present in
     * modes 4 to 6, is the second.
     */
    public int[] teamIndices;
    public int[] slotIndices;
    public int[] actionTypes;
    public int[] opcodes;
    public int[] energyCosts;

    /**
     * Index into opcodes; step only changes when opcode 5 runs.
     */
    public int phase;
    public int step;

    /**
     * secondSlot's pixel columns 4 and 3, captured by resolveHit in mode 6 before the animation
     * overwrites them, and written back by opcode 4.
     */
    public int savedX;
    public int savedY;

    /**
     * Filled in by opcode 6 to name the row whose column 8 fell to 0 or below.
     */
    public int pendingTeam;
    public int pendingSlot;

    /**
     * Written by draw from drawDamage while opcode 4 is current; advance leaves opcode 4 only once
     * it is true.
     */
    public boolean finished;

    public BattleSequence() {
    }

    public BattleSequence(BattleUnit[] units, Image[] frames, Image backgroundImage) {
        this.units = units;
        this.frames = frames;
    }

    /**
     * Paints the current opcode and never changes phase. Image anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    public final void draw(Graphics graphics) {
        switch (opcodes[phase]) {
            case 4:
                if (mode == 6) {
                    units[targetTeam].drawSlot(graphics, targetTeam, secondSlot);
                }
                // drawDamage returns false for 15 calls while the number rises and true on the
                // next one; the value is shown negated, so a damage of 40 appears as -40.
                finished = units[teamIndices[step]].drawDamage(graphics, slotIndices[step], damageValues[step], true);
                break;
            case 3:
                if (mode == 6) {
                    units[targetTeam].drawSlot(graphics, targetTeam, secondSlot);
                }
                return;
            case 1:
            case 2:
                if (mode == 6) {
                    units[targetTeam].drawSlot(graphics, targetTeam, secondSlot);
                }
                // The frame is placed at the step's slot, with pixel column 4 as x and column 3 as
                // y.
                if (frames != null) {
                    graphics.drawImage(
                            frames[frameIndex],
                            units[teamIndices[step]].slots[slotIndices[step]][4],
                            units[teamIndices[step]].slots[slotIndices[step]][3],
                            20
                    );
                }
                return;
            default:
                return;
        }
    }

    // Runs the current opcode. Returns 0 when the sequence has ended, 5 when it moves on
    // to the next target, 6 when a unit was defeated (see pendingTeam/pendingSlot), else -1.
    public final int advance() {
        switch (opcodes[phase]) {
            case 0:
                // phase goes back to 0, so further calls keep returning 0.
                phase = 0;
                return 0;
            case 1:
            case 2:
                if (mode == 6) {
                    // In mode 6 the damaged secondSlot is moved onto targetSlot's position on
                    // every tick, so it is shown there during the animation.
                    units[targetTeam].slots[secondSlot][3] = units[targetTeam].slots[targetSlot][3];
                    units[targetTeam].slots[secondSlot][4] = units[targetTeam].slots[targetSlot][4];
                }
                // Example with frameDelay 3 and 4 frames: frames 0 to 3 each hold 4 calls, and the
                // 16th call moves to the next phase with frameIndex back at 0.
                if (frameTick == frameDelay) {
                    frameTick = 0;
                    if (frameIndex < frames.length - 1) {
                        frameIndex++;
                        return -1;
                    }
                    phase++;
                    frameIndex = 0;
                    return -1;
                }
                frameTick++;
                return -1;
            case 3:
                if (mode == 6) {
                    // Shake on entry 1 (secondSlot). The first call claims the static lock,
                    // restarts wobbleCounter and sets column 18, which makes BattleUnit.drawSlots
                    // shake that row.
                    if (BattleUnit.lockState == 0) {
                        BattleUnit.lockState = 1;
                        units[teamIndices[step + 1]].wobbleCounter = 0;
                        units[teamIndices[step + 1]].slots[slotIndices[step + 1]][18] = 1;
                        return -1;
                    }

                    frameTick++;
                    // After six more calls the flag and the lock are cleared and the next opcode
                    // starts; frameTick is 0 on entry because the animation opcode before it left
                    // it at 0.
                    if (frameTick == 6) {
                        frameTick = 0;
                        BattleUnit.lockState = 0;
                        units[teamIndices[step + 1]].slots[slotIndices[step + 1]][18] = 0;
                        phase++;
                    }
                    return -1;
                }

                // Same shake, applied to the current step's row.
                if (BattleUnit.lockState == 0) {
                    BattleUnit.lockState = 1;
                    units[teamIndices[step]].wobbleCounter = 0;
                    units[teamIndices[step]].slots[slotIndices[step]][18] = 1;
                    return -1;
                }

                frameTick++;
                if (frameTick == 6) {
                    frameTick = 0;
                    BattleUnit.lockState = 0;
                    units[teamIndices[step]].slots[slotIndices[step]][18] = 0;
                    phase++;
                }
                return -1;
            case 4:
                // finished comes from the latest draw, so draw must run between advance calls for
                // the sequence to leave this opcode.
                if (finished) {
                    phase++;
                    if (mode == 6) {
                        units[targetTeam].slots[secondSlot][3] = savedY;
                        units[targetTeam].slots[secondSlot][4] = savedX;
                    }
                }
                return -1;
            case 5:
                phase++;
                // step never goes past slotIndices.length; opcode 5 appears only in two-entry
                // lists, so step becomes 1.
                if (step < slotIndices.length) {
                    step++;
                }
                return 5;
            case 6:
                // Mode 6 reports secondSlot, the row that actually took the damage. phase is not
                // advanced, so later calls return 6 again until start runs.
                if (mode == 6) {
                    pendingTeam = targetTeam;
                    pendingSlot = secondSlot;
                } else {
                    pendingTeam = teamIndices[step];
                    pendingSlot = slotIndices[step];
                }
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Modes 4 and 5 read index 1 of energyCosts, and also of damageValues, which mode 5 only
     * shows. step, phase and frameIndex are reset, but frameTick and finished keep their values
     * from the previous run.
     */
    public final int[] start(
            int attackerTeam,
            int attackerSlot,
            int targetTeam,
            int targetSlot,
            int secondSlot,
            int actionCode,
            int secondActionCode,
            int[] damageValues,
            int[] energyCosts,
            int mode
    ) {
        this.attackerTeam = attackerTeam;
        this.targetTeam = targetTeam;
        this.attackerSlot = attackerSlot;
        this.targetSlot = targetSlot;
        this.secondSlot = secondSlot;
        this.actionCode = actionCode;
        this.secondActionCode = secondActionCode;
        this.damageValues = damageValues;
        this.mode = mode;

        step = 0;
        phase = 0;
        frameIndex = 0;
        this.energyCosts = energyCosts;

        return resolveHit();
    }

    // Applies the damage and builds the opcode list; a trailing 0 ends the sequence.
    private int[] resolveHit() {
        // results[0] is for the first unit hit and results[1] for the attacker in mode 4
        // (otherwise left 0). Each is column 22 divided by 100, doubled when that unit's column 8
        // dropped to 0 or below. Example: 350 gives 3, or 6 on a knockout. The division truncates
        // first, so values under 100 give 0.
        int[] results = new int[2];

        switch (mode) {
            case 1:
                teamIndices = new int[]{targetTeam};
                slotIndices = new int[]{targetSlot};
                actionTypes = new int[]{actionCode};

                // Damage and energy are subtracted here, before anything is shown.
                units[targetTeam].slots[targetSlot][8] -= damageValues[0];
                units[attackerTeam].slots[attackerSlot][9] -= energyCosts[0];

                if (units[targetTeam].slots[targetSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[targetTeam].slots[targetSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 0};
                    results[0] = units[targetTeam].slots[targetSlot][22] / 100;
                }
                break;
            case 2:
                teamIndices = new int[]{targetTeam};
                slotIndices = new int[]{targetSlot};
                actionTypes = new int[]{actionCode};

                units[targetTeam].slots[targetSlot][8] -= damageValues[0];
                units[attackerTeam].slots[attackerSlot][9] -= energyCosts[0];

                if (units[targetTeam].slots[targetSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[targetTeam].slots[targetSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 0};
                    results[0] = units[targetTeam].slots[targetSlot][22] / 100;
                }
                break;
            case 3:
                // Mode 3 subtracts no damage and runs no shake, but opcode 4 still pops up
                // damageValues[0].
                teamIndices = new int[]{targetTeam};
                slotIndices = new int[]{targetSlot};
                actionTypes = new int[]{actionCode};
                opcodes = new int[]{actionTypes[0], 4, 0};
                units[attackerTeam].slots[attackerSlot][9] -= energyCosts[0];
                break;
            case 4:
                teamIndices = new int[]{targetTeam, attackerTeam};
                slotIndices = new int[]{targetSlot, attackerSlot};
                actionTypes = new int[]{actionCode, secondActionCode};

                units[targetTeam].slots[targetSlot][8] -= damageValues[0];
                units[attackerTeam].slots[attackerSlot][9] -= energyCosts[0];
                // The target pays energyCosts[1] up front, even when the knockout check below ends
                // the list before its reply.
                units[targetTeam].slots[targetSlot][9] -= energyCosts[1];

                if (units[targetTeam].slots[targetSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[targetTeam].slots[targetSlot][22] / 100 * 2;
                    break;
                }

                results[0] = units[targetTeam].slots[targetSlot][22] / 100;
                // The reply damage is applied only when the target survived.
                units[attackerTeam].slots[attackerSlot][8] -= damageValues[1];

                if (units[attackerTeam].slots[attackerSlot][8] <= 0) {
                    // The second half runs with step 1, so its opcodes act on the attacker's row
                    // and show damageValues[1].
                    opcodes = new int[]{actionTypes[0], 3, 4, 5, actionTypes[1], 3, 4, 6};
                    results[1] = units[attackerTeam].slots[attackerSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 5, actionTypes[1], 3, 4, 0};
                    results[1] = units[attackerTeam].slots[attackerSlot][22] / 100;
                }
                break;
            case 5:
                teamIndices = new int[]{targetTeam, attackerTeam};
                slotIndices = new int[]{targetSlot, attackerSlot};
                actionTypes = new int[]{actionCode, secondActionCode};

                units[targetTeam].slots[targetSlot][8] -= damageValues[0];
                units[attackerTeam].slots[attackerSlot][9] -= energyCosts[0];
                units[targetTeam].slots[targetSlot][9] -= energyCosts[1];

                if (units[targetTeam].slots[targetSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[targetTeam].slots[targetSlot][22] / 100 * 2;
                } else {
                    // The second half has no shake and subtracts nothing from column 8; opcode 4
                    // only shows damageValues[1] over the attacker.
                    opcodes = new int[]{actionTypes[0], 3, 4, 5, actionTypes[1], 4, 0};
                    results[0] = units[targetTeam].slots[targetSlot][22] / 100;
                }
                break;
            case 6:
                // Entry 0 (targetSlot) supplies the animation and popup position, and entry 1
                // (secondSlot) takes the damage and shakes.
                teamIndices = new int[]{targetTeam, targetTeam};
                slotIndices = new int[]{targetSlot, secondSlot};
                actionTypes = new int[]{actionCode};

                units[targetTeam].slots[secondSlot][8] -= damageValues[0];
                units[attackerTeam].slots[attackerSlot][9] -= energyCosts[0];

                if (units[targetTeam].slots[secondSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[targetTeam].slots[secondSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 0};
                    results[0] = units[targetTeam].slots[secondSlot][22] / 100;
                }

                // Saved before advance starts copying targetSlot's position onto secondSlot.
                savedY = units[targetTeam].slots[secondSlot][3];
                savedX = units[targetTeam].slots[secondSlot][4];
                break;
        }

        return results;
    }
}
