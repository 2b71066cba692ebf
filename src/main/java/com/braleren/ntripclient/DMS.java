package com.braleren.ntripclient;

/**
 * Holds a 3 parameter Degree Minutes Seconds object, allows easy conversion to Radians and/or DecimalDegrees.
 */
public class DMS
{
  private int degrees;
  private int minutes;
  private double seconds;
  /** Below zero though degrees is 0 (between -1 and 0), where degrees cannot carry the sign. */
  private boolean negative;
  
  /**
   * Creates a new instance of DMS. Convert Decimal Degrees to DMS
   */
  public DMS(double decimalDegrees)
  {
    // Casting truncates toward zero, so values between -1 and 0 give 0 degrees; negative keeps
    // their sign.
    this.degrees = (int)decimalDegrees;
    this.negative = decimalDegrees < 0;
    // Minutes and seconds come from the absolute value so only degrees carries the sign, e.g.
    // -12.5 gives -12°, 30', 0".
    this.minutes = (int)((Math.abs(decimalDegrees) - Math.abs(degrees))*60);
    this.seconds = (Math.abs(decimalDegrees) - Math.abs(degrees) - minutes/60.0d)*3600;
    
  }
  
  /**
   * Creates a new instance of DMS. Convert Degrees Minutes Seconds to DMS
   */
  public DMS(int degrees, int minutes, double seconds)
  {
    this.degrees = degrees;
    this.minutes = Math.abs(minutes);
    this.seconds = Math.abs(seconds);
  }
  
  /**
   * Creates a new instance of DMS. Convert Radians to DMS
   */
  public DMS(Radians radians)
  {
    this(radians.asDecimal() * (180d / Math.PI));
  }
  
  
  /**
   * Creates a new instance of DMS with zero Degrees Minutes Seconds.
   */
  public DMS()
  {
    this.degrees = 0;
    this.minutes = 0;
    this.seconds = 0d;
  }
  
  
  /**
   * Sets the Degrees component of the DMS.
   */
  public void setDegrees(int degrees)
  {
    this.degrees = degrees;
  }
  
  /**
   * Returns the degrees component.
   */
  public int getDegrees()
  {
    return degrees;
  }
  
  /**
   * Sets the Minutes component of the DMS (stored as absolute value).
   */
  public void setMinutes(int minutes)
  {
    this.minutes = Math.abs(minutes);
  }
  
  /**
   * Returns the minutes component.
   */
  public int getMinutes()
  {
    return minutes;
  }
  
  /**
   * Sets the Seconds component of the DMS (stored as absolute value).
   */
  public void setSeconds(double seconds)
  {
    this.seconds = Math.abs(seconds);
  }
  
  /**
   * Returns the seconds component.
   */
  public double getSeconds()
  {
    return seconds;
  }
  
  /**
   * Converts DMS to Decimal Degrees.
   */
  public double asDecimal()
  {
    // The sign is taken from degrees, or from negative while degrees is 0, since minutes and
    // seconds are always stored non-negative.
    if (degrees < 0 || (degrees == 0 && negative)) return (Math.abs(degrees) + minutes/60.0d + seconds/3600.0d)*-1;
    
    return Math.abs(degrees) + minutes/60.0d + seconds/3600.0d;
    
  }
  
  /**
   * Converts DMS to Radians.
   */
  public Radians asRadians()
  {
    return new Radians(this);
  }
  
  
  /**
   * Returns the DMS in String format
   */
  @Override
  public String toString()
  {
    return (degrees == 0 && negative ? "-" : "")+degrees+"\u00B0 "+minutes+"' "+seconds+"\"";
    
  }
  @Override
  public DMS clone() {
    DMS copy = new DMS(degrees,minutes,seconds);
    copy.negative = negative;
    return copy;
  }
}
