package app.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Chooses the body-fat algorithm from the user's shape, goal and athlete type.
 */
public class AlgorithmHelper {

    /**
     * -1: the pair has no algorithm. 0 (and 10): use the device's default algorithm. Only "no
     * shape, no goal" is defined, so every other pair, or a null, gives -1.
     */
    public static int matchAlgorithm(UserShape shape, UserGoal goal) {
        if (shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE) {
            return 0;
        }
        return -1;
    }

    /**
     * A shape and goal that are both set and map to an algorithm; such a user is measured as an
     * athlete.
     */
    public static boolean isValidShapeGoal(UserShape shape, UserGoal goal) {
        return shape != null && goal != null && shape != UserShape.SHAPE_NONE && goal != UserGoal.GOAL_NONE
                && matchAlgorithm(shape, goal) != -1;
    }

    /**
     * Athlete type 1 uses the athlete form of the algorithm, which is the base algorithm + 10
     * (the VA eight-electrode scale likewise sends 17 for 7). Other types keep the algorithm.
     */
    public static int getAthleteAlgorithm(int athleteType, int algorithm) {
        // The < 10 guard keeps an algorithm that is already in athlete form from being raised
        // twice: 7 gives 17, but 17 stays 17. For other athlete types 7 stays 7.
        if (athleteType == 1 && algorithm < 10) {
            return algorithm + 10;
        }
        return algorithm;
    }
}
