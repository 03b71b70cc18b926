package com.eg;

/**
 * The configuration of one part of the install, such as "agent".
 */
public class EgConfigInfo {

	private String name = null;

	public EgConfigInfo(String name) {
		this.name = name;
	}
}
