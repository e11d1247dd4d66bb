package inferno.util;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Small collection helpers of the simulator. */
public class Util {

	/** the list's elements from last to first */
	public static <T> Stream<T> reverseStream(List<T> list) {
		int n = list.size();
		return IntStream.range(0, n).mapToObj(m -> list.get(n - 1 - m));
	}
}
