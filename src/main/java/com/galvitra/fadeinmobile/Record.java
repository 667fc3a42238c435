/*
 * Serializable key and value pair whose value starts empty until assigned.
 */
package com.galvitra.fadeinmobile;

import java.io.Serializable;

class Record implements Serializable {

	public String key;
	public String value;

	Record(String key) {
		this.key = key;
		this.value = "";
	}

}
