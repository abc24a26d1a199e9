/*
 * Orders integers from largest to smallest, e.g. 40 before 8, by reversing their natural
 * comparison.
 */
package in.belnoza.util;

import java.util.Comparator;

public class CompareServoPosUtil implements Comparator<Integer> {
	@Override
	public int compare(Integer o1, Integer o2) {
		//降序
		return o2.compareTo(o1);
	}
}
