/*
 * String constants naming the home and preferences screens.
 */
package com.selravo.minesweeper.util;

public class ScreenNames {

  public static final String HOME = "Home3";
  public static final String PREFS = "Prefs3";

}
