// Stand-in of the DPP client SDK (which cannot be had here).
package platform;

public enum Availability {
	UNAVAILABLE,
}
