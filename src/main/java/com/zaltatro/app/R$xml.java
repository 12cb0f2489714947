/*
 * Holds the identifier of the preferences XML resource as a single static int.
 */
package com.zaltatro.app;

public abstract class R$xml {
  public static int preferences = 2131755011;
}
