/**
 * Maps language list positions 0, 1, 2 to strings rows 0, 3, 5.
 */
public interface DifficultyLevels {
	int [] levelSteps = {0, 3, 5};
}
