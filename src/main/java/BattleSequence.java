import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleSequence {
    public BattleUnit[] units;
    public Image[] frames;

    public int frameIndex;
    public int frameDelay = 3;
    public int frameTick;

    public int defenderIndex;
    public int defenderSlot;
    public int attackerIndex;
    public int attackerSlot;
    public int targetSlot;
    public int actionCode;
    public int secondActionCode;
    public int[] damageValues;
    public int mode;

    public int[] unitIndices;
    public int[] slotIndices;
    public int[] actionTypes;
    public int[] opcodes;
    public int[] hitValues;

    public int phase;
    public int step;

    public int savedX;
    public int savedY;

    public int pendingUnit;
    public int pendingSlot;

    public boolean finished;

    public BattleSequence() {
    }

    public BattleSequence(BattleUnit[] units, Image[] frames, Image backgroundImage) {
        this.units = units;
        this.frames = frames;
    }

    public final void draw(Graphics graphics) {
        switch (opcodes[phase]) {
            case 4:
                if (mode == 6) {
                    units[attackerIndex].drawSlot(graphics, attackerIndex, targetSlot);
                }
                finished = units[unitIndices[step]].drawDamage(graphics, slotIndices[step], damageValues[step], true);
                break;
            case 3:
                if (mode == 6) {
                    units[attackerIndex].drawSlot(graphics, attackerIndex, targetSlot);
                }
                return;
            case 1:
            case 2:
                if (mode == 6) {
                    units[attackerIndex].drawSlot(graphics, attackerIndex, targetSlot);
                }
                if (frames != null) {
                    graphics.drawImage(
                            frames[frameIndex],
                            units[unitIndices[step]].slots[slotIndices[step]][4],
                            units[unitIndices[step]].slots[slotIndices[step]][3],
                            20
                    );
                }
                return;
            default:
                return;
        }
    }

    // Runs the current opcode. Returns 0 when the sequence has ended, 5 when it moves on
    // to the next target, 6 when a unit was defeated (see pendingUnit/pendingSlot), else -1.
    public final int advance() {
        switch (opcodes[phase]) {
            case 0:
                phase = 0;
                return 0;
            case 1:
            case 2:
                if (mode == 6) {
                    units[attackerIndex].slots[targetSlot][3] = units[attackerIndex].slots[attackerSlot][3];
                    units[attackerIndex].slots[targetSlot][4] = units[attackerIndex].slots[attackerSlot][4];
                }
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
                    if (BattleUnit.lockState == 0) {
                        BattleUnit.lockState = 1;
                        units[unitIndices[step + 1]].wobbleCounter = 0;
                        units[unitIndices[step + 1]].slots[slotIndices[step + 1]][18] = 1;
                        return -1;
                    }

                    frameTick++;
                    if (frameTick == 6) {
                        frameTick = 0;
                        BattleUnit.lockState = 0;
                        units[unitIndices[step + 1]].slots[slotIndices[step + 1]][18] = 0;
                        phase++;
                    }
                    return -1;
                }

                if (BattleUnit.lockState == 0) {
                    BattleUnit.lockState = 1;
                    units[unitIndices[step]].wobbleCounter = 0;
                    units[unitIndices[step]].slots[slotIndices[step]][18] = 1;
                    return -1;
                }

                frameTick++;
                if (frameTick == 6) {
                    frameTick = 0;
                    BattleUnit.lockState = 0;
                    units[unitIndices[step]].slots[slotIndices[step]][18] = 0;
                    phase++;
                }
                return -1;
            case 4:
                if (finished) {
                    phase++;
                    if (mode == 6) {
                        units[attackerIndex].slots[targetSlot][3] = savedY;
                        units[attackerIndex].slots[targetSlot][4] = savedX;
                    }
                }
                return -1;
            case 5:
                phase++;
                if (step < slotIndices.length) {
                    step++;
                }
                return 5;
            case 6:
                if (mode == 6) {
                    pendingUnit = attackerIndex;
                    pendingSlot = targetSlot;
                } else {
                    pendingUnit = unitIndices[step];
                    pendingSlot = slotIndices[step];
                }
                return 6;
            default:
                return -1;
        }
    }

    public final int[] start(
            int defenderIndex,
            int defenderSlot,
            int attackerIndex,
            int attackerSlot,
            int targetSlot,
            int actionCode,
            int secondActionCode,
            int[] damageValues,
            int[] hitValues,
            int mode
    ) {
        this.defenderIndex = defenderIndex;
        this.attackerIndex = attackerIndex;
        this.defenderSlot = defenderSlot;
        this.attackerSlot = attackerSlot;
        this.targetSlot = targetSlot;
        this.actionCode = actionCode;
        this.secondActionCode = secondActionCode;
        this.damageValues = damageValues;
        this.mode = mode;

        step = 0;
        phase = 0;
        frameIndex = 0;
        this.hitValues = hitValues;

        return resolveHit();
    }

    // Applies the damage and builds the opcode list; a trailing 0 ends the sequence.
    private int[] resolveHit() {
        int[] results = new int[2];

        switch (mode) {
            case 1:
                unitIndices = new int[]{attackerIndex};
                slotIndices = new int[]{attackerSlot};
                actionTypes = new int[]{actionCode};

                units[attackerIndex].slots[attackerSlot][8] -= damageValues[0];
                units[defenderIndex].slots[defenderSlot][9] -= hitValues[0];

                if (units[attackerIndex].slots[attackerSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[attackerIndex].slots[attackerSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 0};
                    results[0] = units[attackerIndex].slots[attackerSlot][22] / 100;
                }
                break;
            case 2:
                unitIndices = new int[]{attackerIndex};
                slotIndices = new int[]{attackerSlot};
                actionTypes = new int[]{actionCode};

                units[attackerIndex].slots[attackerSlot][8] -= damageValues[0];
                units[defenderIndex].slots[defenderSlot][9] -= hitValues[0];

                if (units[attackerIndex].slots[attackerSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[attackerIndex].slots[attackerSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 0};
                    results[0] = units[attackerIndex].slots[attackerSlot][22] / 100;
                }
                break;
            case 3:
                unitIndices = new int[]{attackerIndex};
                slotIndices = new int[]{attackerSlot};
                actionTypes = new int[]{actionCode};
                opcodes = new int[]{actionTypes[0], 4, 0};
                units[defenderIndex].slots[defenderSlot][9] -= hitValues[0];
                break;
            case 4:
                unitIndices = new int[]{attackerIndex, defenderIndex};
                slotIndices = new int[]{attackerSlot, defenderSlot};
                actionTypes = new int[]{actionCode, secondActionCode};

                units[attackerIndex].slots[attackerSlot][8] -= damageValues[0];
                units[defenderIndex].slots[defenderSlot][9] -= hitValues[0];
                units[attackerIndex].slots[attackerSlot][9] -= hitValues[1];

                if (units[attackerIndex].slots[attackerSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[attackerIndex].slots[attackerSlot][22] / 100 * 2;
                    break;
                }

                results[0] = units[attackerIndex].slots[attackerSlot][22] / 100;
                units[defenderIndex].slots[defenderSlot][8] -= damageValues[1];

                if (units[defenderIndex].slots[defenderSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 5, actionTypes[1], 3, 4, 6};
                    results[1] = units[defenderIndex].slots[defenderSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 5, actionTypes[1], 3, 4, 0};
                    results[1] = units[defenderIndex].slots[defenderSlot][22] / 100;
                }
                break;
            case 5:
                unitIndices = new int[]{attackerIndex, defenderIndex};
                slotIndices = new int[]{attackerSlot, defenderSlot};
                actionTypes = new int[]{actionCode, secondActionCode};

                units[attackerIndex].slots[attackerSlot][8] -= damageValues[0];
                units[defenderIndex].slots[defenderSlot][9] -= hitValues[0];
                units[attackerIndex].slots[attackerSlot][9] -= hitValues[1];

                if (units[attackerIndex].slots[attackerSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[attackerIndex].slots[attackerSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 5, actionTypes[1], 4, 0};
                    results[0] = units[attackerIndex].slots[attackerSlot][22] / 100;
                }
                break;
            case 6:
                unitIndices = new int[]{attackerIndex, attackerIndex};
                slotIndices = new int[]{attackerSlot, targetSlot};
                actionTypes = new int[]{actionCode};

                units[attackerIndex].slots[targetSlot][8] -= damageValues[0];
                units[defenderIndex].slots[defenderSlot][9] -= hitValues[0];

                if (units[attackerIndex].slots[targetSlot][8] <= 0) {
                    opcodes = new int[]{actionTypes[0], 3, 4, 6};
                    results[0] = units[attackerIndex].slots[targetSlot][22] / 100 * 2;
                } else {
                    opcodes = new int[]{actionTypes[0], 3, 4, 0};
                    results[0] = units[attackerIndex].slots[targetSlot][22] / 100;
                }

                savedY = units[attackerIndex].slots[targetSlot][3];
                savedX = units[attackerIndex].slots[targetSlot][4];
                break;
        }

        return results;
    }
}
