/*
 * Takes each id from UUID.randomUUID, so ids share no counter or state.
 */
package com.renlatix.pdfjar;

import java.util.UUID;

public class UUIDGenerator {

	/*32位无横线的随机UUID*/
	public static String nextId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
