package com.market.market11;

public final class R {
  
  /**
   * Styleable attribute arrays.
   */
  public static final class styleable {
    public static final int[] ArcLayout_Layout = {2130771968};
    public static final int[] OverlappingLayout_Layout = {2130771969};
  }
  
}
