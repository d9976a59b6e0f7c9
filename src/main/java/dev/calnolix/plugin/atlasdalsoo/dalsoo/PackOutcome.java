/*
 * Holds a packed item's id, its rotation as a cosine-sine pair and its translation, and turns the
 * pair into degrees.
 */
package dev.calnolix.plugin.atlasdalsoo.dalsoo;

public final class PackOutcome {
	public final int id;
	public final double[] cosSin;
	public final double[] trans;

	PackOutcome(int id, double[] cosSin, double[] trans) {
		this.id = id;
		this.cosSin = cosSin;
		this.trans = trans;
	}

	public double angleDeg() {
		return Math.toDegrees(Math.atan2(cosSin[1], cosSin[0]));
	}
}
