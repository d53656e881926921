public final class ValueCalculator {
	private byte[] levels;
	private short[] weights;
	private byte[] coefficients;
	private short[] divisors;

	public static byte slotZero = 0;
	public static byte slotOne = 1;
	public static byte slotTwo = 2;
	public static byte slotThree = 3;
	public static byte slotFive = 5;
	public static byte slotSix = 6;
	public static byte slotSeven = 7;
	public static short divisorIndex = 0;

	public ValueCalculator() {
	}

	public ValueCalculator(byte[] levels, short[] weights, byte[] coefficients, short[] divisors) {
		this.levels = levels;
		this.weights = weights;
		this.coefficients = coefficients;
		this.divisors = divisors;
	}

	/**
	 * Main calculation dispatcher - dispatches to the appropriate calculation
	 * method based on the score type. Returns null for an unknown type.
	 * Calls: computeBase(), computeBonus(), computePair(), addTen(),
	 * scaleLevel(), weightedSum()
	 */
	public final int[] compute(final byte scoreType, final int[] params) {
		int[] results = null;
		
		// A scoreType outside 40..45 returns null, so callers must check it before indexing.
		switch (scoreType) {
		case 40:
			results = new int[1];
			results[0] = computeBase(params);
			break;

		case 41:
			results = new int[1];
			results[0] = computeBonus(params);
			break;

		case 42:
			results = computePair(params);
			break;

		case 43:
			results = new int[1];
			// params needs at least three entries here, and levelIndex is read from params[2].
			results[0] = scaleLevel(params[0], params[1], params[2]);
			break;

		case 44:
			results = new int[1];
			results[0] = weightedSum(params);
			break;

		case 45:
			results = new int[1];
			results[0] = addTen(params);
			break;

		default:
			break;
		}

		return (results);
	}

	/**
	 * Computes the base value from the parameters using multiplication and
	 * division with the configured coefficients and divisor. A negative
	 * result is replaced by 10.
	 */
	private int computeBase(final int[] params) {
		int coefficient = 0;

		// A params[5] other than 0 or 1 leaves the coefficient at 0, so nothing is subtracted.
		if (params[5] == 1) {
			final int supportSums = params[6] + params[7] + params[8];
			coefficient = supportSums * this.coefficients[slotOne];
		} else if (params[5] == 0) {
			final int supportSums = params[6] + params[7] + params[8];
			coefficient = supportSums * this.coefficients[slotZero];
		}

		// Final formula: Coeff = ((|x| * (a+b+c)) / divisors[0] - modifier) ...
		final int baseValue = Math.abs(params[0]);
		final int multiplierSum = params[1] + params[2] + params[3];
		// Integer division truncates: with a divisor of 100, |x| of 50 and a multiplier sum of 30,
		// preCoeff is 1500 / 100 = 15.
		final int preCoeff = (baseValue * multiplierSum) / this.divisors[ValueCalculator.divisorIndex];
		final int resultCoeff = preCoeff - coefficient;

		int baseStat;

		// resultCoeff * params[4] * params[9]
		baseStat = resultCoeff * (params[4] * params[9]);

		// The result is never negative, because negatives become 10 while 0 is returned as is.
		if (baseStat < 0) {
			baseStat = 10;
		}

		return (baseStat);
	}

	/**
	 * Computes the bonus value. The kind of calculation is selected by
	 * params[0] (30, 31 or 32); any other value yields 0.
	 */
	private int computeBonus(final int[] params) {
		int val = 0;
		final int actionCode = params[0];

		switch (actionCode) {

		case 30:
			val = ((params[1] - params[2]) * this.coefficients[slotSix]);
			val += this.coefficients[slotSeven];
			if (val < 0) {
				val = 0;
			}
			break;

		case 31:
			val = ((params[1] - params[2]) * this.coefficients[slotSix]);
			val += this.coefficients[slotSeven];
			if (val < 0) {
				val = 0;
			}

			// The ratio is divided first: params[4] of 5 over params[3] of 2 multiplies by 2, and
			// a params[3] of 0 throws ArithmeticException.
			val *= (params[4] / params[3]);

			break;

		case 32:
			val = (params[4] + 1);
			break;

		default:
			break;
		}

		return (val);
	}

	/**
	 * Computes a pair of values, selected by params[16] (50, 51 or 52). For
	 * any other value both entries stay 0.
	 */
	private int[] computePair(final int[] params) {
		final int[] r = new int[2];
		int result1 = 0;
		int result2 = 0;
		// params must hold at least 17 entries, since the action code is read from index 16.
		final int action = params[16];
		final int[] collected = params;

		switch (action) {
		case 50:
			result1 = 100;
			break;

		case 51:
			// assemble values
			final int sumA = collected[0] + collected[1] + collected[2];
			final int sumB = collected[12] + collected[13];
			final int sumC = sumA - sumB + collected[3];
			final int sumD = coefficients[slotThree] * (sumC - collected[14]);
			final int sumE = (sumD / 100) + coefficients[slotTwo];
			final int sumF = sumE + collected[7] - collected[15];
			// sumF is clamped to 0..100 before the division by coefficients[slotFive].
			if (sumF < 0) {
				result1 = 0;
			} else if (sumF > 100) {
				result1 = 100;
			} else {
				result1 = sumF;
			}

			result1 = result1 / coefficients[slotFive];
			break;

		case 52: {
			// the first score
			final int sa = collected[0] + collected[1] + collected[2];
			final int sb = collected[12] + collected[13];
			final int sc = sa - sb + collected[3];
			final int sd = coefficients[slotThree] * (sc - collected[14]);
			final int se = (sd / 100) + coefficients[slotTwo];
			final int sf = se + collected[7] - collected[15];
			if (sf < 0) {
				result1 = 0;
			}
			else if (sf > 100) {
				result1 = 100;
			}
			else {
				result1 = sf;
			}

			// the second score
			final int ra = coefficients[slotThree] * (collected[8] + collected[9] + collected[10] +
					collected[11] - collected[4] - collected[5] - collected[6]);
			final int rb = coefficients[slotTwo] + ra / 100 + collected[15] - collected[7];
			// result2 keeps its initial 0 here, which completes the clamp to 0..100.
			if (rb < 0) {
				// a negative score leaves it at 0
			}
			else if (rb > 100) {
				result2 = 100;
			}
			else {
				result2 = rb;
			}
		}
		break;
		}

		r[0] = result1;
		r[1] = result2;

		return (r);
	}

	/**
	 * Adds 10 to the first parameter.
	 */
	private static int addTen(final int[] params) {
		return (params[0] + 10);
	}

	/**
	 * Scales a value by level: base + levelMod * levels[levelIndex] * 5.
	 * Returns 0 if levelMod is negative or levelIndex is outside 0..5.
	 */
	public final int scaleLevel(final int base, final int levelMod, final int levelIndex) {
		int result = 0;

		if (levelMod >= 0 && levelIndex >= 0 && levelIndex <= 5) {
			// levels needs at least six entries, as any index from 0 to 5 is accepted.
			final byte levelValue = this.levels[levelIndex];
			result = base + levelMod * (levelValue * 5);
		}

		return (result);
	}

	/**
	 * Computes params[0] + params[1] * weights[params[2]]. Returns 0 if
	 * params[1] is negative or params[2] is outside 0..5.
	 */
	public final int weightedSum(final int[] params) {
		int result = 0;

		if (params[1] >= 0 && params[2] >= 0 && params[2] <= 5) {
			// weights needs at least six entries for the same reason.
			result = params[0] + params[1] * this.weights[params[2]];
		}

		return result;
	}

}
