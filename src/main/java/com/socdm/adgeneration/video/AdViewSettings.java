package com.socdm.adgeneration.video;

/**
 * How the app wants its ad views: whether a tap on the information icon first shows its label.
 */
public class AdViewSettings {
  /**
   * On by default. A manager uses these defaults until setAdViewSettings replaces them.
   */
  public boolean informationLabelEnabled = true;
}
