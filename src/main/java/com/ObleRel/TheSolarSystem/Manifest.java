/*
 * Holds the permission name string as a constant inside a nested class.
 */
package com.ObleRel.TheSolarSystem;

public final class Manifest
{
	public	static final class permission {
		public	static final String TheSolarSystem = "com.ObleRel.TheSolarSystem";
	}

}
