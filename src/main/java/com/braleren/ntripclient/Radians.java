/*
 * Wraps one angle in radians, built from a DMS value, a raw radian number or zero, and converts
 * back to DMS.
 */
package com.braleren.ntripclient;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedDeclaration"})
public class Radians
{
	private double radians;
	
	public Radians()
	{
		radians = 0.0;
	}
	
	public Radians(DMS phi)
	{
		// Degrees to radians: a DMS worth 180 decimal degrees gives π.
		this.radians = phi.asDecimal() * Math.PI / 180;
	}
	
	public Radians(double phi)
	{
		this.radians = phi;
	}
		
	public DMS asDMS()
	{
		return new DMS(this);
	}
	
	public double asDecimal()
	{
		return radians;
	}
	
	public void setRadians(double phi)
	{
		this.radians = phi;
	}
	
	public String toString()
	{
		return Double.toString(radians);
	}
	
	public Radians clone()
	{
		return new Radians(this.radians);
	}
}
