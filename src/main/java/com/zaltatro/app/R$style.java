/*
 * Holds one static int identifier for each of sixteen named styles. The fields are static but not
 * final, so any code in the app can reassign them at run time.
 */
package com.zaltatro.app;

public abstract class R$style {
  public static int KateCoffee = 2131623936;
  
  public static int KateDark = 2131623938;
  
  public static int KateDarkSettings = 2131623940;
  
  public static int KateGreen = 2131623941;
  
  public static int KateHolo = 2131623943;
  
  public static int KateIndigo = 2131623945;
  
  public static int KateLight = 2131623947;
  
  public static int KateLightGreen = 2131623949;
  
  public static int KateLightSettings = 2131623951;
  
  public static int KateMaterialDark = 2131623952;
  
  public static int KateMetal = 2131623954;
  
  public static int KateOldLight = 2131623956;
  
  public static int KateOrange = 2131623958;
  
  public static int KatePink = 2131623960;
  
  public static int KateTransparent = 2131623963;
  
  public static int KateWhite = 2131623965;
}
