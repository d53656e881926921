/*
 * Plans turns for computer-controlled units on a grid battle board, reading unit slots, map cells,
 * weapon stats and robot data from a shared BattleBoard. chooseAction takes the unit's script row
 * from actionTable and runs each action code in order through one of the private planners, keeping
 * the first plan that is not null. A plan is an array of byte rows, each starting with a code: 0
 * carries a destination row and column, 1 to 4 carry an action with its data, and 5 ends the plan.
 * chooseReaction draws a response from moveTable, and chooseReinforcement picks a purchase entry
 * and a spawn city. All planners write the shared result field, so each call replaces the plan
 * left by the previous one.
 */
import java.util.Random;

public final class ActionPlanner {
	/**
	 * Source of units, map view, weapon and robot data for every planner; it must be assigned
	 * before any public method runs, since each method dereferences it at once.
	 */
	public BattleBoard game;

	/**
	 * Scripts of action codes, one row per script; chooseAction selects the row by field 15 of the
	 * acting unit's slot and reads it left to right, so earlier codes take priority.
	 */
	public byte[][] actionTable;

	/**
	 * Reaction profiles, one row per profile, selected by field 32 of the defending unit's slot;
	 * pickReaction draws from the row but never returns an entry equal to 3.
	 */
	public byte[][] moveTable;

	/**
	 * Scratch plan shared by every planner; pickRandomCell returns it unchanged on its early exit,
	 * so what it holds then depends on the previous planner.
	 */
	public byte[][] result;

	/**
	 * Leaves every field null; game and both tables must be assigned before any planning call.
	 */
	public ActionPlanner() {
	}

	/**
	 * The fourth array is accepted but not stored.
	 */
	public ActionPlanner(BattleBoard game, byte[][] actionTable,
			byte[][] moveTable, byte[] unused) {
		this.game = game;
		this.actionTable = actionTable;
		this.moveTable = moveTable;
	}

	/**
	 * Returns the plan for the unit at slot of team. Codes 0, 1 and 4 try every team whose
	 * relation from team is 0 to 2, in index order, and stop at the first that yields a plan; 2,
	 * 3, 5 and 7 act without a target team; 6 runs findBestCellValue per related team. A code
	 * outside 0 to 7 leaves result null, so the next script entry is tried.
	 */
	public final byte[][] chooseAction(int team, int slot) {
		// Cleared so that a script whose entries all fail reaches the fallback below.
		result = null;
		for (byte actionIndex = 0; actionIndex < actionTable[game.units[team].slots[slot][15]].length; actionIndex++) {
			try {
				switch (actionTable[game.units[team].slots[slot][15]][actionIndex]) {
				// Codes 0 and 1 run the same search: field 33 serves as both the distance switch
				// and the stat index, field 34 as the rule and field 35 as the threshold.
				case 0:
					byte[][] relations = game.mapView.relations;
					for (byte targetTeam = 0; targetTeam < relations.length; targetTeam++) {
						// A relation in 0 to 2 marks a team to act against; the acting team itself
						// is tried too if its own entry is in that range.
						if (relations[team][targetTeam] < 3
								&& relations[team][targetTeam] >= 0) {
							result = pickTargetCell(team, targetTeam, slot,
									game.units[team].slots[slot][33],
									game.units[team].slots[slot][33],
									game.units[team].slots[slot][34],
									game.units[team].slots[slot][35]);
							// This break leaves only the team loop; the check after the switch
							// then stops the script.
							if (result != null)
								break;
						}
					}
					break;

				case 1:
					relations = game.mapView.relations;
					for (byte targetTeam = 0; targetTeam < relations.length; targetTeam++) {
						if (relations[team][targetTeam] < 3
								&& relations[team][targetTeam] >= 0) {
							result = pickTargetCell(team, targetTeam, slot,
									game.units[team].slots[slot][33],
									game.units[team].slots[slot][33],
									game.units[team].slots[slot][34],
									game.units[team].slots[slot][35]);
							if (result != null)
								break;
						}
					}
					break;

				case 2:
					// Field 41 is a three-digit code that collectCandidates splits into digits.
					result = collectCandidates(team, slot,
							game.units[team].slots[slot][41]);
					break;

				case 3:
					result = pickRandomCell(team, slot);
					break;

				case 4:
					relations = game.mapView.relations;
					for (byte targetTeam = 0; targetTeam < relations.length; targetTeam++) {
						if (relations[team][targetTeam] < 3
								&& relations[team][targetTeam] >= 0) {
							// Same fields as codes 0 and 1, plus field 39 as the range of the
							// first reachability search.
							result = pickRankedTarget(team, targetTeam, slot,
									game.units[team].slots[slot][33],
									game.units[team].slots[slot][33],
									game.units[team].slots[slot][34],
									game.units[team].slots[slot][35],
									game.units[team].slots[slot][39]);
							if (result != null)
								break;
						}
					}
					break;

				case 5:
					// Field 40 sets the range of the search for candidate cells.
					result = pickNearestCell(team, slot,
							game.units[team].slots[slot][40]);
					break;

				case 6:
					relations = game.mapView.relations;
					for (byte targetTeam = 0; targetTeam < relations.length; targetTeam++) {
						if (relations[team][targetTeam] < 3
								&& relations[team][targetTeam] >= 0) {
							result = findBestCellValue(team, targetTeam, slot);
							if (result != null)
								break;
						}
					}
					break;

				case 7:
					// Weapon 0 of the unit's list sets the ranges, and targets come from the
					// acting unit's own team; fields 36 to 38 play the roles that 33 to 35 play
					// above.
					result = pickBestAttackCell(team, slot, 0,
							game.units[team].slots[slot][36],
							game.units[team].slots[slot][36],
							game.units[team].slots[slot][37],
							game.units[team].slots[slot][38]);
					break;

				}
			} catch (RuntimeException e) {
				// Any runtime failure inside a planner, such as a division by zero or an index
				// outside a table, is printed and counted as no plan, so the script moves on.
				e.printStackTrace();
				result = null;
			}

			if (result != null)
				break;

		}

		// Fallback plan holding only the end code 5.
		if (result == null) {
			result = new byte[1][1];
			result[0][0] = 5;
		}

		return result;
	}

	/**
	 * Field 32 of the defender's slot selects the moveTable row; the result is the two-byte choice
	 * built by pickReaction.
	 */
	public final byte[] chooseReaction(int attackerTeam, int attackerSlot, int team,
			int slot) {
		return pickReaction(team, slot, attackerTeam, attackerSlot,
				moveTable[game.units[team].slots[slot][32]]);
	}

	/**
	 * Picks a unit of targetTeam and a reachable cell from which one of the acting unit's weapons
	 * hits it. Returns rows (0, row, col), (1, weapon id, targetTeam, target slot) and (5), or
	 * null when targetTeam is not in play, no target is chosen, or no cell and weapon pair fits
	 * the exact distance. useDistance 0 takes the nearest live target; any other value ranks
	 * targets that some reachable cell can attack, using rule 0 to 9 on the stat at statIndex.
	 */
	private byte[][] pickTargetCell(int team, int targetTeam, int slot,
			int useDistance, int statIndex, int rule, int threshold) {
		// Only an inPlay value of 1 lets the team be targeted.
		if (game.inPlay[targetTeam] != 1) {
			return null;
		}
		// Cells the unit can move to, as row and column pairs, from its row (field 1), column
		// (field 2) and field 14.
		int[][] reachable = game.findReachableTiles(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[team].slots[slot][14], 0, 1);
		int[] cellDistances = new int[game.units[targetTeam].slots.length];
		int bestDistance = 0;
		// Start values make the first accepted weapon set both bounds; with no accepted weapon
		// they stay 100 and -1.
		byte minRange = 100, maxRange = -1;
		byte[] weapons = game.robotData.selectWeapons(
				game.units[team].slots[slot][0],
				game.units[team].slots[slot][7]);
		// The widest distance band over the weapons that pass the stat test chain, used to build
		// the ring of attack cells around a target.
		for (byte cur = 0; cur < weapons.length; cur++) {
			if (game.weaponData.weaponStats[weapons[cur]][0] == 2
					&& game.weaponData.weaponStats[weapons[cur]][0] == 3
					|| game.weaponData.weaponStats[weapons[cur]][1] != 8
					|| game.weaponData.weaponStats[weapons[cur]][2] < 0
					|| game.weaponData.weaponStats[weapons[cur]][3] < 0
					|| game.units[team].slots[slot][game.weaponData.weaponStats[weapons[cur]][9]] < game.weaponData.weaponStats[weapons[cur]][10]
					|| game.weaponData.weaponStats[weapons[cur]][10] == -1
					|| game.weaponData.weaponStats[weapons[cur]][7] != 2) {
				if (game.weaponData.weaponStats[weapons[cur]][4] < minRange) {
					minRange = (byte) game.weaponData.weaponStats[weapons[cur]][4];
				}
				if (game.weaponData.weaponStats[weapons[cur]][5] > maxRange) {
					maxRange = (byte) game.weaponData.weaponStats[weapons[cur]][5];
				}
			}
		}

		byte best = -1;
		if (useDistance == 0) {
			for (byte index = 0; index < game.units[targetTeam].slots.length; index++) {
				// Slots whose field 0 is below zero are skipped.
				if (game.units[targetTeam].slots[index][0] >= 0) {
					cellDistances[index] = TileBoard.manhattanDistance(
							game.units[team].slots[slot][1],
							game.units[team].slots[slot][2],
							game.units[targetTeam].slots[index][1],
							game.units[targetTeam].slots[index][2]);
					// bestDistance 0 also means unset, so a target at distance 0 is replaced by
					// the next live target.
					if (bestDistance == 0 || cellDistances[index] < bestDistance) {
						bestDistance = cellDistances[index];
						best = index;
					}
				}
			}
		} else {
			// inRange[i] becomes 1 when any reachable cell lies in the ring getRingCells returns
			// for target i with maxRange and minRange - 1.
			byte[] inRange = new byte[game.units[targetTeam].slots.length];
			for (byte index = 0; index < game.units[targetTeam].slots.length; index++) {
				if (game.units[targetTeam].slots[index][0] >= 0) {
					byte[][] ring = game.mapView.getRingCells(
							game.units[targetTeam].slots[index][1],
							game.units[targetTeam].slots[index][2],
							maxRange, minRange - 1);
					// Grid mask of ring cells; entries outside the map are dropped so the mask
					// lookups stay in bounds.
					byte[][] ringMap = new byte[game.mapView.rowCount][game.mapView.colCount];
					for (byte r1 = 0; r1 < ring.length; r1++) {
						if (ring[r1][0] >= 0
								&& ring[r1][0] < game.mapView.rowCount
								&& ring[r1][1] >= 0
								&& ring[r1][1] < game.mapView.colCount) {
							ringMap[ring[r1][0]][ring[r1][1]] = 1;
						}
					}
					for (byte r2 = 0; r2 < reachable.length; r2++) {
						if (ringMap[reachable[r2][0]][reachable[r2][1]] == 1) {
							inRange[index] = 1;
							break;
						}
					}
				}
			}

			// statValue -1 means unset in every rule below; a target whose value is itself -1 also
			// reads as unset and can be replaced.
			switch (rule) {
			// Lowest stat among in-range targets.
			case 0: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						best = ix;
					}
				}
				break;
			}
			// Highest stat among in-range targets.
			case 1: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						best = ix;
					}
				}
				break;
			}
			// Highest stat, then rejected when below threshold; stats 40 and 70 give 70, kept for
			// threshold 50 and rejected for threshold 80.
			case 2: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						best = ix;
					}
				}
				if (statValue < threshold)
					best = -1;
				break;
			}
			// Lowest stat, then rejected when above threshold.
			case 3: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						best = ix;
					}
				}
				if (statValue > threshold)
					best = -1;
				break;
			}
			// The last in-range target whose stat equals threshold.
			case 4: {
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& game.units[targetTeam].slots[ix][statIndex] == threshold) {
						best = ix;
					}
				}
				break;
			}
			// Lowest percentage of the stat against field statIndex + 14; stat 30 against 120
			// scores 25. A zero in that field throws ArithmeticException, which chooseAction
			// catches.
			case 5: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						best = ix;
					}
				}
				break;
			}
			// Highest percentage of the stat against field statIndex + 14.
			case 6: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						best = ix;
					}
				}
				break;
			}
			// Highest percentage, rejected when it is below threshold * field(statIndex + 14) /
			// 100; percentage 50, threshold 60 and field 120 give 72, so the target is rejected.
			case 7: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						best = ix;
					}
				}
				if (best >= 0 && statValue < threshold
						* game.units[targetTeam].slots[best][statIndex + 14]
						/ 100) {
					best = -1;
				}
				break;
			}
			// Lowest percentage, rejected when it is below threshold * stat / 100.
			case 8: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						best = ix;
					}
				}
				if (best >= 0 && statValue < threshold
						* game.units[targetTeam].slots[best][statIndex]
						/ 100) {
					best = -1;
				}
				break;
			}
			// The last in-range target whose stat equals threshold * stat / 100; threshold 100
			// matches every in-range target, so the last one wins.
			case 9: {
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& game.units[targetTeam].slots[ix][statIndex] == threshold
									* game.units[targetTeam].slots[ix][statIndex]
									/ 100) {
						best = ix;
					}
				}
				break;
			}
			}
		}

		// Second pass: mark reachable cells in the chosen target's ring, then test each weapon
		// against the exact distance from each such cell.
		if (best >= 0) {
			int[] spotDistances = new int[reachable.length];
			byte[][] ring = game.mapView.getRingCells(
					game.units[targetTeam].slots[best][1],
					game.units[targetTeam].slots[best][2],
					maxRange, minRange - 1);
			byte[][] ringMap = new byte[game.mapView.rowCount][game.mapView.colCount];
			for (byte r3 = 0; r3 < ring.length; r3++) {
				if (ring[r3][0] >= 0
						&& ring[r3][0] < game.mapView.rowCount
						&& ring[r3][1] >= 0
						&& ring[r3][1] < game.mapView.colCount) {
					ringMap[ring[r3][0]][ring[r3][1]] = 1;
				}
			}

			// Each entry holds the reachable cell's coordinates, or -1, -1 when the cell is
			// outside the ring.
			byte[][] spots = new byte[reachable.length][2];
			for (byte cell = 0; cell < reachable.length; cell++) {
				spots[cell][0] = -1;
				spots[cell][1] = -1;
				if (ringMap[reachable[cell][0]][reachable[cell][1]] == 1) {
					spots[cell][0] = (byte) reachable[cell][0];
					spots[cell][1] = (byte) reachable[cell][1];
				}
			}

			// One entry per cell and weapon pair at cell * weapons.length + weapon; with 3
			// weapons, cell 2 and weapon 1 land at 7.
			byte[][][] attackSpots = new byte[spots.length * weapons.length][][];
			for (byte cell = 0; cell < spots.length; cell++) {
				if (spots[cell][0] >= 0) {
					spotDistances[cell] = TileBoard.manhattanDistance(
							spots[cell][0], spots[cell][1],
							game.units[targetTeam].slots[best][1],
							game.units[targetTeam].slots[best][2]);
					for (byte weapon = 0; weapon < weapons.length; weapon++) {
						// Beyond the weapon test chain, the distance must lie between columns 4
						// and 5, and getTileIndex of the cell must be 31 or more or equal slot.
						if ((game.weaponData.weaponStats[weapons[weapon]][0] == 2
								&& game.weaponData.weaponStats[weapons[weapon]][0] == 3
								|| game.weaponData.weaponStats[weapons[weapon]][1] != 8
								|| game.weaponData.weaponStats[weapons[weapon]][2] < 0
								|| game.weaponData.weaponStats[weapons[weapon]][3] < 0
								|| game.units[team].slots[slot][game.weaponData.weaponStats[weapons[weapon]][9]] < game.weaponData.weaponStats[weapons[weapon]][10]
								|| game.weaponData.weaponStats[weapons[weapon]][10] == -1)
								&& spotDistances[cell] <= game.weaponData.weaponStats[weapons[weapon]][5]
								&& spotDistances[cell] >= game.weaponData.weaponStats[weapons[weapon]][4]
								&& (game.mapView.getTileIndex(spots[cell][0],
										spots[cell][1]) >= 31 || game.mapView
										.getTileIndex(spots[cell][0],
												spots[cell][1]) == slot)) {
							// A new array for each fitting pair, so the stored plans do not share
							// rows.
							result = new byte[3][4];
							result[0][0] = 0;
							result[0][1] = spots[cell][0];
							result[0][2] = spots[cell][1];
							result[1][0] = 1;
							result[1][1] = weapons[weapon];
							result[1][2] = (byte) targetTeam;
							result[1][3] = best;
							result[2][0] = 5;
							attackSpots[cell * weapons.length + weapon] = result;
						}
					}
				}
			}

			int col;
			// Confirms a non-null entry exists before the draw, which repeats until it lands on
			// one.
			for (col = 0; col < attackSpots.length && attackSpots[col] == null; col++) {
			}

			if (col != attackSpots.length) {
				int pick = -1;
				while (pick == -1 || attackSpots[pick] == null) {
					// Math.abs maps negative remainders into 0 to length - 1; redrawing on null
					// entries makes each filled entry equally likely.
					pick = Math.abs(new Random().nextInt() % attackSpots.length);
				}
				result = attackSpots[pick];
				return result;
			}
		}

		// Reached when no target was chosen or no pair fits.
		result = null;
		return result;
	}

	/**
	 * Looks for reachable cells whose cellData high byte gives an owner (tens digit) of 0 to 5
	 * other than team and a kind (units digit) of 1 or 2, with a low byte of -1. Returns rows (0,
	 * row, col), (action code) and (5) for a random survivor, or null. A cell value of 0x20FF
	 * decodes to owner 3, kind 2 and low byte -1.
	 */
	private byte[][] collectCandidates(int team, int slot, int code) {
		byte[] digits = new byte[3];
		// Splits code into hundreds, tens and units digits; 110 gives 1, 1, 0.
		digits[0] = (byte) (code / 100);
		digits[1] = (byte) (code / 10 % 10);
		digits[2] = (byte) (code % 10);
		int[][] reachable = game.findReachableTiles(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[team].slots[slot][14], 0, 1);
		short[][] cells = game.mapView.cellData;
		int[][] candidates = new int[reachable.length][];
		byte count = 0;
		for (byte cur = 0; cur < reachable.length; cur++) {
			// The tens digit of the high byte is the owner and the units digit is the kind.
			byte owner = (byte) ((cells[reachable[cur][0]][reachable[cur][1]] >> 8) / 10);
			byte sort = (byte) ((cells[reachable[cur][0]][reachable[cur][1]] >> 8) % 10);
			if (owner >= 0 && owner <= 5 && sort >= 1 && sort <= 2
					&& owner != team
					&& cells[reachable[cur][0]][reachable[cur][1]] << 24 >> 24 == -1) {
				int[] candidate = new int[4];
				candidate[0] = reachable[cur][0];
				candidate[1] = reachable[cur][1];
				candidate[2] = owner;
				candidate[3] = sort;
				candidates[count++] = candidate;
			}
		}

		byte left = 0;
		if (count > 0) {
			// Drops candidates owned by team, and those owned by 5 when the digits are 100, 010,
			// 001 or 110.
			for (byte index = 0; index < count; index++) {
				if (candidates[index] != null
						&& (candidates[index][2] == team || candidates[index][2] == 5
								&& (digits[0] == 1 && digits[1] == 0 && digits[2] == 0
										|| digits[0] == 0 && digits[1] == 1 && digits[2] == 0
										|| digits[0] == 0 && digits[1] == 0 && digits[2] == 1
										|| digits[0] == 1 && digits[1] == 1 && digits[2] == 0))) {
					candidates[index] = null;
				}
			}
			for (byte index = 0; index < count; index++) {
				if (candidates[index] != null)
					left++;
			}

			int index = -1;
			if (left > 0) {
				// Draws among the first count entries until one is not null; left > 0 guarantees
				// one exists.
				while (index == -1 || candidates[index] == null) {
					index = Math.abs(new Random().nextInt() % count);
				}
				result = new byte[3][4];
				result[0][0] = 0;
				result[0][1] = (byte) candidates[index][0];
				result[0][2] = (byte) candidates[index][1];
				// Action code: 3 for owner 5, else 4 when the hundreds digit is 0, else 2 when the
				// tens digit is 0 or the index is odd, else 4; code 110 at index 4 gives 4, at
				// index 3 gives 2.
				result[1][0] = candidates[index][2] == 5 ? (byte) 3
						: digits[0] == 0 ? (byte) 4
								: digits[1] == 0 || index % 2 != 0 ? (byte) 2
										: (byte) 4;
				result[2][0] = 5;
				return result;
			}
			return null;
		}
		return null;
	}

	/**
	 * Moves the unit to a random reachable cell where at least one of tile stats 3 to 7 is
	 * nonzero, returning rows (0, row, col) and (5), or null when no reachable cell qualifies.
	 * When all five stats of the current cell are nonzero it returns the result field unchanged.
	 */
	private byte[][] pickRandomCell(int team, int slot) {
		int[][] reachable = game.findReachableTiles(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[team].slots[slot][14], 0, 1);
		if (game.mapView.getTileStat3(game.units[team].slots[slot][1],
				game.units[team].slots[slot][2]) != 0
				&& game.mapView.getTileStat4(game.units[team].slots[slot][1],
						game.units[team].slots[slot][2]) != 0
				&& game.mapView.getTileStat5(game.units[team].slots[slot][1],
						game.units[team].slots[slot][2]) != 0
				&& game.mapView.getTileStat6(game.units[team].slots[slot][1],
						game.units[team].slots[slot][2]) != 0
				&& game.mapView.getTileStat7(game.units[team].slots[slot][1],
						game.units[team].slots[slot][2]) != 0) {
			return result;
		}
		int[][] candidates = new int[reachable.length][];
		for (byte cur = 0; cur < reachable.length; cur++) {
			if (game.mapView.getTileStat3(reachable[cur][0], reachable[cur][1]) != 0
					|| game.mapView.getTileStat4(reachable[cur][0],
							reachable[cur][1]) != 0
					|| game.mapView.getTileStat5(reachable[cur][0],
							reachable[cur][1]) != 0
					|| game.mapView.getTileStat6(reachable[cur][0],
							reachable[cur][1]) != 0
					|| game.mapView.getTileStat7(reachable[cur][0],
							reachable[cur][1]) != 0) {
				candidates[cur] = reachable[cur];
			}
		}

		int index = -1;
		// Checks for at least one candidate first, since the draw below only ends on a filled
		// entry.
		for (index = 0; index < candidates.length && candidates[index] == null; index++) {
		}
		if (index == candidates.length) {
			return null;
		}
		do {
			index = Math.abs(new Random().nextInt() % candidates.length);
		} while (candidates[index] == null);
		result = new byte[2][3];
		result[0][0] = 0;
		result[0][1] = (byte) candidates[index][0];
		result[0][2] = (byte) candidates[index][1];
		result[1][0] = 5;
		return result;
	}

	/**
	 * Ranks targets as pickTargetCell does, but the ranking search uses range and the weapon test
	 * chain has no column 7 test. The plan only moves the unit toward the chosen target: to a
	 * range-1 reachable cell at the least Manhattan distance from it, returning rows (0, row, col)
	 * and (5), or null when no target is chosen.
	 */
	private byte[][] pickRankedTarget(int team, int targetTeam, int slot,
			int useDistance, int statIndex, int rule, int threshold, int range) {
		if (game.inPlay[targetTeam] != 1) {
			return null;
		}
		int[][] reachable = game.findReachableTiles(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[team].slots[slot][14], 0, range);
		int[] cellDistances = new int[game.units[targetTeam].slots.length];
		int bestDistance = 0;
		byte minRange = 100, maxRange = -1;
		byte[] weapons = game.robotData.selectWeapons(
				game.units[team].slots[slot][0],
				game.units[team].slots[slot][7]);
		for (byte cur = 0; cur < weapons.length; cur++) {
			if (game.weaponData.weaponStats[weapons[cur]][0] == 2
					&& game.weaponData.weaponStats[weapons[cur]][0] == 3
					|| game.weaponData.weaponStats[weapons[cur]][1] != 8
					|| game.weaponData.weaponStats[weapons[cur]][2] < 0
					|| game.weaponData.weaponStats[weapons[cur]][3] < 0
					|| game.units[team].slots[slot][game.weaponData.weaponStats[weapons[cur]][9]] < game.weaponData.weaponStats[weapons[cur]][10]
					|| game.weaponData.weaponStats[weapons[cur]][10] == -1) {
				if (game.weaponData.weaponStats[weapons[cur]][4] < minRange) {
					minRange = (byte) game.weaponData.weaponStats[weapons[cur]][4];
				}
				if (game.weaponData.weaponStats[weapons[cur]][5] > maxRange) {
					maxRange = (byte) game.weaponData.weaponStats[weapons[cur]][5];
				}
			}
		}

		int bestTarget = -1;
		if (useDistance == 0) {
			for (int k = 0; k < game.units[targetTeam].slots.length; k++) {
				if (game.units[targetTeam].slots[k][0] >= 0) {
					cellDistances[k] = TileBoard.manhattanDistance(
							game.units[team].slots[slot][1],
							game.units[team].slots[slot][2],
							game.units[targetTeam].slots[k][1],
							game.units[targetTeam].slots[k][2]);
					if (bestDistance == 0 || cellDistances[k] < bestDistance) {
						bestDistance = cellDistances[k];
						bestTarget = k;
					}
				}
			}
		} else {
			byte[] inRange = new byte[game.units[targetTeam].slots.length];
			for (int k = 0; k < inRange.length; k++) {
				inRange[k] = 0;
			}

			for (int k = 0; k < game.units[targetTeam].slots.length; k++) {
				if (game.units[targetTeam].slots[k][0] >= 0) {
					byte[][] ring = game.mapView.getRingCells(
							game.units[targetTeam].slots[k][1],
							game.units[targetTeam].slots[k][2],
							maxRange, minRange - 1);
					byte[][] ringMap = new byte[game.mapView.rowCount][game.mapView.colCount];
					for (int r1 = 0; r1 < ring.length; r1++) {
						if (ring[r1][0] >= 0
								&& ring[r1][0] < game.mapView.rowCount
								&& ring[r1][1] >= 0
								&& ring[r1][1] < game.mapView.colCount) {
							ringMap[ring[r1][0]][ring[r1][1]] = 1;
						}
					}
					for (int r2 = 0; r2 < reachable.length; r2++) {
						// Reachable cells are bounds-checked here because a wider range may return
						// cells outside the map.
						if (reachable[r2][0] >= 0
								&& reachable[r2][0] < game.mapView.rowCount
								&& reachable[r2][1] >= 0
								&& reachable[r2][1] < game.mapView.colCount
								&& ringMap[reachable[r2][0]][reachable[r2][1]] == 1) {
							inRange[k] = 1;
							break;
						}
					}
				}
			}

			switch (rule) {
			case 0: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				break;
			}
			case 1: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				break;
			}
			case 2: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				if (statValue < threshold) {
					bestTarget = -1;
				}
				break;
			}
			case 3: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				if (statValue > threshold) {
					bestTarget = -1;
				}
				break;
			}
			case 4: {
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& game.units[targetTeam].slots[ix][statIndex] == threshold) {
						bestTarget = ix;
					}
				}
				break;
			}
			case 5: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				break;
			}
			case 6: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				break;
			}
			case 7: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] > statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				if (bestTarget >= 0 && statValue < threshold
						* game.units[targetTeam].slots[bestTarget][statIndex + 14]
						/ 100) {
					bestTarget = -1;
				}
				break;
			}
			case 8: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[targetTeam].slots[ix][statIndex]
									* 100
									/ game.units[targetTeam].slots[ix][statIndex + 14] < statValue)) {
						statValue = game.units[targetTeam].slots[ix][statIndex]
								* 100
								/ game.units[targetTeam].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				if (bestTarget >= 0 && statValue < threshold
						* game.units[targetTeam].slots[bestTarget][statIndex]
						/ 100) {
					bestTarget = -1;
				}
				break;
			}
			case 9: {
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& game.units[targetTeam].slots[ix][statIndex] == threshold
									* game.units[targetTeam].slots[ix][statIndex]
									/ 100) {
						bestTarget = ix;
					}
				}
				break;
			}
			}
		}

		if (bestTarget >= 0) {
			// A fresh range-1 search, so the destination is a cell reachable this turn whatever
			// range was used for ranking.
			int[][] nearCells = game.findReachableTiles(
					game.units[team].slots[slot][1],
					game.units[team].slots[slot][2],
					game.units[team].slots[slot][14], 0, 1);
			int[] cellScores = new int[nearCells.length];
			for (int k = 0; k < nearCells.length; k++) {
				cellScores[k] = TileBoard.manhattanDistance(nearCells[k][0],
						nearCells[k][1],
						game.units[targetTeam].slots[bestTarget][1],
						game.units[targetTeam].slots[bestTarget][2]);
			}
			byte bestScore = -1;
			// marks[k] ends as 1 for cells at the least distance and -1 for the rest.
			byte[] marks = new byte[cellScores.length];
			for (int k = 0; k < marks.length; k++) {
				marks[k] = -1;
			}
			for (int k = 0; k < cellScores.length; k++) {
				if (bestScore == -1 || cellScores[k] < bestScore) {
					bestScore = (byte) cellScores[k];
				}
			}
			byte bestScoreCount = 0;
			for (int k = 0; k < cellScores.length; k++) {
				if (cellScores[k] == bestScore) {
					marks[k] = 1;
					bestScoreCount++;
				}
			}

			int col = 0;
			// Field 42 picks the tie-break; any other value leaves col at 0, the first near cell.
			switch (game.units[team].slots[slot][42]) {
			case 0: {
				int k;
				// Finds a marked cell first, since the draw below only ends on a marked entry.
				for (k = 0; k < marks.length && marks[k] == -1; k++) {
				}
				// pick a random cell among the closest ones
				if (k != marks.length) {
					do {
						col = Math.abs(new Random().nextInt() % marks.length);
					} while (marks[col] == -1);
				}
				break;
			}
			case 1: {
				// Among the first bestScoreCount cells, a marked cell whose five stats are all
				// zero is demoted to 0; cells still at 1 are preferred and 0s are the fallback.
				for (int k = 0; k < bestScoreCount; k++) {
					if (game.mapView.getTileStat3(nearCells[k][0], nearCells[k][1]) == 0
							&& game.mapView.getTileStat4(nearCells[k][0], nearCells[k][1]) == 0
							&& game.mapView.getTileStat5(nearCells[k][0], nearCells[k][1]) == 0
							&& game.mapView.getTileStat6(nearCells[k][0], nearCells[k][1]) == 0
							&& game.mapView.getTileStat7(nearCells[k][0], nearCells[k][1]) == 0
							&& marks[k] == 1) {
						marks[k] = 0;
					}
				}
				int[] preferred = new int[marks.length];
				int preferredCount = 0;
				int[] others = new int[marks.length];
				int otherCount = 0;
				for (int k = 0; k < marks.length; k++) {
					if (marks[k] == 1) {
						preferred[preferredCount++] = k;
					}
					if (marks[k] == 0) {
						others[otherCount++] = k;
					}
				}
				// With no 1 and no 0 entries, otherCount is 0 and the remainder throws
				// ArithmeticException, which chooseAction catches.
				col = preferredCount != 0 ? preferred[Math.abs(new Random()
						.nextInt() % preferredCount)] : others[Math.abs(new Random()
						.nextInt() % otherCount)];
				break;
			}
			}

			result = new byte[2][3];
			result[0][0] = 0;
			result[0][1] = (byte) nearCells[col][0];
			result[0][2] = (byte) nearCells[col][1];
			result[1][0] = 5;
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Finds the candidate cell nearest the unit among cells reachable within range, decoded like
	 * collectCandidates but without the team and low-byte tests, then moves to a range-1 reachable
	 * cell closest to it. Returns rows (0, row, col) and (5), or null when no candidate exists.
	 */
	private byte[][] pickNearestCell(int team, int slot, int range) {
		int[][] reachable = game.findReachableTiles(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[team].slots[slot][14], 0, range);
		short[][] cells = game.mapView.cellData;
		int[][] candidates = new int[reachable.length][];
		byte count = 0;
		for (byte cur = 0; cur < reachable.length; cur++) {
			byte owner = (byte) ((cells[reachable[cur][0]][reachable[cur][1]] >> 8) / 10);
			byte sort = (byte) ((cells[reachable[cur][0]][reachable[cur][1]] >> 8) % 10);
			if (owner >= 0 && owner <= 5 && sort >= 1 && sort <= 2) {
				int[] candidate = new int[4];
				candidate[0] = reachable[cur][0];
				candidate[1] = reachable[cur][1];
				candidate[2] = owner;
				candidate[3] = sort;
				candidates[count++] = candidate;
			}
		}

		if (count > 0) {
			byte nearestDistance = -1;
			byte nearestIndex = 0;
			int distance = 0;
			for (byte index = 0; index < count; index++) {
				distance = TileBoard.manhattanDistance(
						game.units[team].slots[slot][1],
						game.units[team].slots[slot][2],
						candidates[index][0], candidates[index][1]);
				// The strict comparison keeps the first of equally near candidates.
				if (nearestDistance == -1 || nearestDistance > distance) {
					nearestDistance = (byte) distance;
					nearestIndex = index;
				}
			}

			byte minDistance = -1;
			int[][] nearCells = game.findReachableTiles(
					game.units[team].slots[slot][1],
					game.units[team].slots[slot][2],
					game.units[team].slots[slot][14], 0, 1);
			byte[] distances = new byte[nearCells.length];
			for (byte index = 0; index < nearCells.length; index++) {
				distances[index] = (byte) TileBoard.manhattanDistance(
						nearCells[index][0], nearCells[index][1],
						candidates[nearestIndex][0], candidates[nearestIndex][1]);
				// minDistance is the least distance from a near cell to the chosen candidate.
				if (minDistance == -1 || minDistance > distances[index]) {
					minDistance = distances[index];
				}
			}

			byte[] marks = new byte[nearCells.length];
			byte markCount = 0;
			for (byte index = 0; index < marks.length; index++) {
				marks[index] = -1;
			}
			// marks holds nearCells indices of the closest cells packed at the front, then -1;
			// distances 3, 1, 1 give marks 1, 2, -1.
			for (byte index = 0; index < marks.length; index++) {
				if (distances[index] == minDistance) {
					marks[markCount] = index;
					markCount++;
				}
			}

			int pick = 0;
			// Field 42 picks the tie-break; any other value leaves pick at 0, the first closest
			// cell.
			switch (game.units[team].slots[slot][42]) {
			case 0:
				// Redraws on -1 so each closest cell is equally likely.
				do {
					pick = Math.abs(new Random().nextInt() % marks.length);
				} while (marks[pick] == -1);
				break;
			case 1: {
				// Entries among the first markCount that equal 1, checked against the stats of the
				// near cell at the same position, become 0.
				for (int k = 0; k < markCount; k++) {
					if ((game.mapView.getTileStat3(nearCells[k][0], nearCells[k][1]) == 0
							|| game.mapView.getTileStat4(nearCells[k][0], nearCells[k][1]) == 0
							|| game.mapView.getTileStat5(nearCells[k][0], nearCells[k][1]) == 0
							|| game.mapView.getTileStat6(nearCells[k][0], nearCells[k][1]) == 0
							|| game.mapView.getTileStat7(nearCells[k][0], nearCells[k][1]) == 0)
							&& marks[k] == 1) {
						marks[k] = 0;
					}
				}
				int hasPreferred = 0;
				for (int k = 0; k < marks.length; k++) {
					if (marks[k] == 1) {
						hasPreferred = 1;
					}
				}
				// Draws skip -1 entries, and also 0 entries while any entry still equals 1.
				do {
					pick = Math.abs(new Random().nextInt() % marks.length);
				} while (marks[pick] == -1 || hasPreferred != 0 && marks[pick] == 0);
				break;
			}
			}

			result = new byte[2][4];
			result[0][0] = 0;
			// marks[pick] is the nearCells index of the destination.
			result[0][1] = (byte) nearCells[marks[pick]][0];
			result[0][2] = (byte) nearCells[marks[pick]][1];
			result[1][0] = 5;
			return result;
		}
		return null;
	}

	/**
	 * Chooses a unit of the acting unit's own team, by nearest distance or by rules 0 to 9, and a
	 * reachable cell from which a weapon can reach it. Returns rows (0, row, col), (2, weapon
	 * position in list, target slot) and (5), or null. Ranges come only from the weapon at
	 * weaponIndex, when its column 9 is 0 and its column 10 is at most the unit's field 9;
	 * otherwise they stay 100 and -1.
	 */
	private byte[][] pickBestAttackCell(int team, int slot, int weaponIndex,
			int useDistance, int statIndex, int rule, int threshold) {
		int[][] reachable = game.findReachableTiles(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[team].slots[slot][14], 0, 1);
		int[] cellDistances = new int[game.units[team].slots.length];
		int bestDistance = 0;
		byte minRange = 100, maxRange = -1;
		int useSecondary = 0;
		byte[] weapons = game.robotData.selectWeapons(
				game.units[team].slots[slot][0],
				game.units[team].slots[slot][7]);
		switch (game.weaponData.weaponStats[weapons[weaponIndex]][9]) {
		case 0:
			if (game.weaponData.weaponStats[weapons[weaponIndex]][10] <= game.units[team].slots[slot][9]) {
				useSecondary = 1;
			}

			break;
		}
		if (useSecondary != 0) {
			if (game.weaponData.weaponStats[weapons[weaponIndex]][4] < 100) {
				minRange = (byte) game.weaponData.weaponStats[weapons[weaponIndex]][4];
			}
			if (game.weaponData.weaponStats[weapons[weaponIndex]][5] > -1) {
				maxRange = (byte) game.weaponData.weaponStats[weapons[weaponIndex]][5];
			}
		}

		byte bestTarget = -1;
		if (useDistance == 0) {
			for (byte index = 0; index < game.units[team].slots.length; index++) {
				// The acting unit is excluded here; the ranking rules below do not exclude it.
				if (game.units[team].slots[index][0] >= 0 && index != slot) {
					cellDistances[index] = TileBoard.manhattanDistance(
							game.units[team].slots[slot][1],
							game.units[team].slots[slot][2],
							game.units[team].slots[index][1],
							game.units[team].slots[index][2]);
					if (bestDistance == 0 || cellDistances[index] < bestDistance) {
						bestDistance = cellDistances[index];
						bestTarget = index;
					}
				}
			}
		} else {
			// Same ring test as pickTargetCell, applied to the acting team's own slots.
			byte[] inRange = new byte[game.units[team].slots.length];
			for (byte index = 0; index < game.units[team].slots.length; index++) {
				if (game.units[team].slots[index][0] >= 0) {
					byte[][] ring = game.mapView.getRingCells(
							game.units[team].slots[index][1],
							game.units[team].slots[index][2],
							maxRange, minRange - 1);
					byte[][] ringMap = new byte[game.mapView.rowCount][game.mapView.colCount];
					for (byte i6 = 0; i6 < ring.length; i6++) {
						if (ring[i6][0] >= 0
								&& ring[i6][0] < game.mapView.rowCount
								&& ring[i6][1] >= 0
								&& ring[i6][1] < game.mapView.colCount) {
							ringMap[ring[i6][0]][ring[i6][1]] = 1;
						}
					}
					for (byte k = 0; k < reachable.length; k++) {
						if (ringMap[reachable[k][0]][reachable[k][1]] == 1) {
							inRange[index] = 1;
							break;
						}
					}
				}
			}

			// Rules 0 to 9 match those of pickTargetCell, reading stats from the acting team.
			switch (rule) {
			case 0: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex] < statValue)) {
						statValue = game.units[team].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				break;
			}
			case 1: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex] > statValue)) {
						statValue = game.units[team].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				break;
			}
			case 2: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex] > statValue)) {
						statValue = game.units[team].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				if (statValue < threshold) {
					bestTarget = -1;
				}
				break;
			}
			case 3: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex] < statValue)) {
						statValue = game.units[team].slots[ix][statIndex];
						bestTarget = ix;
					}
				}
				if (statValue > threshold) {
					bestTarget = -1;
				}
				break;
			}
			case 4: {
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& game.units[team].slots[ix][statIndex] == threshold) {
						bestTarget = ix;
					}
				}
				break;
			}
			case 5: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex]
									* 100
									/ game.units[team].slots[ix][statIndex + 14] < statValue)) {
						statValue = game.units[team].slots[ix][statIndex]
								* 100
								/ game.units[team].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				break;
			}
			case 6: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex]
									* 100
									/ game.units[team].slots[ix][statIndex + 14] > statValue)) {
						statValue = game.units[team].slots[ix][statIndex]
								* 100
								/ game.units[team].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				break;
			}
			case 7: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex]
									* 100
									/ game.units[team].slots[ix][statIndex + 14] > statValue)) {
						statValue = game.units[team].slots[ix][statIndex]
								* 100
								/ game.units[team].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				if (bestTarget >= 0 && statValue < threshold
						* game.units[team].slots[bestTarget][statIndex + 14]
						/ 100) {
					bestTarget = -1;
				}
				break;
			}
			case 8: {
				int statValue = -1;
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& (statValue == -1 || game.units[team].slots[ix][statIndex]
									* 100
									/ game.units[team].slots[ix][statIndex + 14] < statValue)) {
						statValue = game.units[team].slots[ix][statIndex]
								* 100
								/ game.units[team].slots[ix][statIndex + 14];
						bestTarget = ix;
					}
				}
				if (bestTarget >= 0 && statValue < threshold
						* game.units[team].slots[bestTarget][statIndex] / 100) {
					bestTarget = -1;
				}
				break;
			}
			case 9: {
				for (byte ix = 0; ix < inRange.length; ix++) {
					if (inRange[ix] == 1
							&& game.units[team].slots[ix][statIndex] == threshold
									* game.units[team].slots[ix][statIndex]
									/ 100) {
						bestTarget = ix;
					}
				}
				break;
			}
			}
		}

		// Second pass: cells in the chosen unit's ring, paired with weapons whose range covers the
		// distance.
		if (bestTarget >= 0) {
			int[] spotDistances = new int[reachable.length];
			byte[][] ring = game.mapView.getRingCells(
					game.units[team].slots[bestTarget][1],
					game.units[team].slots[bestTarget][2],
					maxRange, minRange - 1);
			byte[][] ringMap = new byte[game.mapView.rowCount][game.mapView.colCount];
			for (byte r = 0; r < ring.length; r++) {
				if (ring[r][0] >= 0
						&& ring[r][0] < game.mapView.rowCount
						&& ring[r][1] >= 0
						&& ring[r][1] < game.mapView.colCount) {
					ringMap[ring[r][0]][ring[r][1]] = 1;
				}
			}

			// Cells outside the ring keep 0, 0 here; the ring test in the weapon check keeps them
			// out of the plans.
			byte[][] spots = new byte[reachable.length][2];
			for (byte k = 0; k < reachable.length; k++) {
				if (ringMap[reachable[k][0]][reachable[k][1]] == 1) {
					spots[k][0] = (byte) reachable[k][0];
					spots[k][1] = (byte) reachable[k][1];
				}
			}

			byte[][][] attackSpots = new byte[spots.length * weapons.length][][];
			for (byte k = 0; k < spots.length; k++) {
				spotDistances[k] = TileBoard.manhattanDistance(spots[k][0],
						spots[k][1], game.units[team].slots[bestTarget][1],
						game.units[team].slots[bestTarget][2]);
				for (byte t = 0; t < weapons.length; t++) {
					// A pair fits when the cell is in the ring, the weapon's column 10 is at most
					// the unit's field 9 and the distance lies between columns 4 and 5.
					if (ringMap[reachable[k][0]][reachable[k][1]] == 1
							&& game.weaponData.weaponStats[weapons[t]][10] <= game.units[team].slots[slot][9]
							&& spotDistances[k] <= game.weaponData.weaponStats[weapons[t]][5]
							&& spotDistances[k] >= game.weaponData.weaponStats[weapons[t]][4]) {
						result = new byte[3][4];
						result[0][0] = 0;
						result[0][1] = spots[k][0];
						result[0][2] = spots[k][1];
						result[1][0] = 2;
						// Stores the weapon's position t in the unit's list, where pickTargetCell
						// stores the weapon id.
						result[1][1] = t;
						result[1][2] = bestTarget;
						result[2][0] = 5;
						attackSpots[k * weapons.length + t] = result;
					}
				}
			}

			int spot;
			for (spot = 0; spot < attackSpots.length && attackSpots[spot] == null; spot++) {
			}
			if (spot == attackSpots.length) {
				result = null;
				return result;
			}
			int pick = -1;
			// Redrawing on null entries makes each fitting pair equally likely; the check above
			// guarantees one exists.
			while (pick == -1 || attackSpots[pick] == null) {
				pick = Math.abs(new Random().nextInt() % attackSpots.length);
			}
			result = attackSpots[pick];
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Moves to the first reachable cell whose cellData equals team and whose high byte reads -1.
	 * Failing that, each reachable cell scores the sum of its Manhattan distances to all live
	 * targetTeam units, and a high-scoring cell is chosen. Returns one row (0, row, col) with no
	 * end code.
	 */
	private byte[][] findBestCellValue(int team, int targetTeam, int slot) {
		int[][] reachable = game.findReachableTiles(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[team].slots[slot][14], 0, 1);
		short[][] cells = game.mapView.cellData;
		byte found = -1;
		for (byte cell = 0; cell < reachable.length; cell++) {
			if (cells[reachable[cell][0]][reachable[cell][1]] >> 0 == team
					&& cells[reachable[cell][0]][reachable[cell][1]] >> 8 == -1) {
				found = cell;
				break;
			}
		}
		if (found == -1) {
			int[][] reach = game.findReachableTiles(
					game.units[team].slots[slot][1],
					game.units[team].slots[slot][2],
					game.units[team].slots[slot][14], 0, 1);
			// Only reachable cells gain a sum; every other cell stays 0.
			short[][] availValues = new short[game.mapView.rowCount][game.mapView.colCount];
			for (byte cur = 0; cur < reach.length; cur++) {
				for (byte k = 0; k < game.units[targetTeam].slots.length; k++) {
					if (game.units[targetTeam].slots[k][0] >= 0) {
						availValues[reach[cur][0]][reach[cur][1]] += TileBoard
								.manhattanDistance(reach[cur][0],
										reach[cur][1],
										game.units[targetTeam].slots[k][1],
										game.units[targetTeam].slots[k][2]);
					}
				}
			}

			short bestValue = -1;
			result = new byte[1][3];
			byte[][] bestCells = new byte[availValues.length * availValues[0].length][2];
			byte bestCount = 0;
			for (byte row = 0; row < availValues.length; row++) {
				for (byte col = 0; col < availValues[row].length; col++) {
					// bestCells records each new running maximum in scan order, so its last entry
					// holds the largest sum; sums 0, 4, 2, 9 record the cells with 0, 4 and 9.
					if (bestValue == -1 || availValues[row][col] > bestValue) {
						bestValue = availValues[row][col];
						bestCells[bestCount][0] = row;
						bestCells[bestCount][1] = col;
						bestCount++;
					}
				}
			}
			// the first best cell with a terrain bonus, else the highest one
			bestCount--;
			// bestCount now indexes the last recorded cell, the largest sum, used when no recorded
			// cell has a nonzero stat.
			for (byte k = 0; k <= bestCount; k++) {
				if (game.mapView.getTileStat3(bestCells[k][0], bestCells[k][1]) != 0
						|| game.mapView.getTileStat4(bestCells[k][0], bestCells[k][1]) != 0
						|| game.mapView.getTileStat5(bestCells[k][0], bestCells[k][1]) != 0
						|| game.mapView.getTileStat6(bestCells[k][0], bestCells[k][1]) != 0
						|| game.mapView.getTileStat7(bestCells[k][0], bestCells[k][1]) != 0) {
					bestCount = k;
					break;
				}
			}
			result[0][0] = 0;
			result[0][1] = bestCells[bestCount][0];
			result[0][2] = bestCells[bestCount][1];
		} else {
			result[0][0] = 0;
			result[0][1] = (byte) reachable[found][1];
			result[0][2] = (byte) reachable[found][0];
		}
		return result;
	}

	/**
	 * Draws a random entry of moves other than 3 into choice[0]. For 1, it also needs a weapon
	 * that passes the test chain, whose column 10 is at most field 9, and whose columns 4 to 5
	 * cover the distance to the attacker; the last such weapon id goes in choice[1], and with none
	 * choice[0] becomes -1. At distance 2, weapons with ranges 1 to 3 and 3 to 5 leave only the
	 * first.
	 */
	private byte[] pickReaction(int team, int slot, int attackerTeam,
			int attackerSlot, byte[] moves) {
		byte[] choice = new byte[2];
		choice[0] = 3;
		int distance = TileBoard.manhattanDistance(
				game.units[team].slots[slot][1],
				game.units[team].slots[slot][2],
				game.units[attackerTeam].slots[attackerSlot][1],
				game.units[attackerTeam].slots[attackerSlot][2]);
		int pick;
		do {
			// The row needs at least one entry other than 3, or the draw does not end.
			pick = Math.abs(new Random().nextInt() % moves.length);
		} while (moves[pick] == 3);
		choice[0] = moves[pick];
		if (choice[0] == 1) {
			byte found = -1;
			byte[] weapons = game.robotData.selectWeapons(
					game.units[team].slots[slot][0],
					game.units[team].slots[slot][7]);
			for (byte cur = 0; cur < weapons.length; cur++) {
				if ((game.weaponData.weaponStats[weapons[cur]][0] == 2
						&& game.weaponData.weaponStats[weapons[cur]][0] == 3
						|| game.weaponData.weaponStats[weapons[cur]][1] != 8
						|| game.weaponData.weaponStats[weapons[cur]][2] < 0
						|| game.weaponData.weaponStats[weapons[cur]][3] < 0
						|| game.units[team].slots[slot][game.weaponData.weaponStats[weapons[cur]][9]] < game.weaponData.weaponStats[weapons[cur]][10]
						|| game.weaponData.weaponStats[weapons[cur]][10] == -1
						|| game.weaponData.weaponStats[weapons[cur]][7] != 2)
						&& game.weaponData.weaponStats[weapons[cur]][10] <= game.units[team].slots[slot][9]
						&& distance >= game.weaponData.weaponStats[weapons[cur]][4]
						&& distance <= game.weaponData.weaponStats[weapons[cur]][5]) {
					found = cur;
				}
			}
			if (found == -1) {
				choice[0] = -1;
			} else {
				choice[1] = weapons[found];
			}
			return choice;
		}
		return choice;
	}

	/**
	 * Returns {reinforcement index, -1, city row, city column}. The city is the last one owned by
	 * team whose getTileKind is a multiple of 10; without one both stay -1.
	 */
	public final byte[] chooseReinforcement(int team) {
		byte[] spot = { -1, -1, -1, -1 };
		for (byte city = 0; city < game.cityCells.length; city++) {
			if (game.cityOwners[city] == team
					&& game.mapView.getTileKind(game.cityCells[city][0],
							game.cityCells[city][1]) % 10 == 0) {
				spot[2] = game.cityCells[city][0];
				spot[3] = game.cityCells[city][1];
			}
		}

		int pick;
		// An entry whose price is above -1 is accepted at once. Draws repeat while the drawn price
		// is -1 or below and gold is at least that price; if the loop ends otherwise, spot[0]
		// stays -1.
		do {
			pick = Math.abs(new Random().nextInt()
					% game.reinforcements[team].length);
			if (game.robotData.prices[game.reinforcements[team][pick]] > -1) {
				spot[0] = (byte) pick;
				return spot;
			}
		} while (game.gold[team] >= game.robotData.prices[game.reinforcements[team][pick]]);

		return spot;
	}
}
