/*
 * Holds two float results; the array constructor copies elements 0 and 1 and needs at least two.
 */
package es.mivelin.voiceunlock.model;

public class BioVoxResult {

	public float result0 = 0;
	public float result1 = 0;

	public BioVoxResult(float result0, float result1)
	{
		this.result0 = result0;
		this.result1 = result1;
	}
	
	public BioVoxResult(float[] result)
	{
		this.result0 = result[0];
		this.result1 = result[1];
	}
	
}
