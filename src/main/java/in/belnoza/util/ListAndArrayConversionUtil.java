/*
 * Copies a list of boxed bytes into a new primitive array of the same length and order.
 */
package in.belnoza.util;

import java.util.List;

public class ListAndArrayConversionUtil {

	public static byte[] listToArray(List<Byte> list) {
		byte[] array = new byte[list.size()];
		for (int i = 0; i < array.length; i++) {
			// Unboxing throws NullPointerException if the list holds a null.
			array[i] = list.get(i);
		}
		return array;
	}
}
