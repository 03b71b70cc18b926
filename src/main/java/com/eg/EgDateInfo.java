package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EgDateInfo {

	/**
	 * Returns the current date and time as text.
	 */
	public String egetDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
