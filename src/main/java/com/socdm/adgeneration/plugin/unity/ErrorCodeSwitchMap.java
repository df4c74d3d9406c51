/*
 * Builds a lookup table indexed by the ordinal of each ADGErrorCode constant, giving the constants
 * that appear below the case numbers 1 to 7. Any constant not listed keeps 0.
 */
package com.socdm.adgeneration.plugin.unity;

import com.socdm.d.adgeneration.ADGConsts;

class ErrorCodeSwitchMap {
  static final int[] CASE_BY_ORDINAL = new int[ADGConsts.ADGErrorCode.values().length];

  static {
    // Each assignment sits in its own try block. If a constant is absent from the ADGErrorCode
    // class loaded at runtime, a NoSuchFieldError leaves that slot at 0. The rest of the table
    // still fills and class initialisation does not fail.
    try {
      CASE_BY_ORDINAL[ADGConsts.ADGErrorCode.NEED_CONNECTION.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      CASE_BY_ORDINAL[ADGConsts.ADGErrorCode.NO_AD.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      CASE_BY_ORDINAL[ADGConsts.ADGErrorCode.COMMUNICATION_ERROR.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      CASE_BY_ORDINAL[ADGConsts.ADGErrorCode.UNKNOWN.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      CASE_BY_ORDINAL[ADGConsts.ADGErrorCode.TEMPLATE_FAILED.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      CASE_BY_ORDINAL[ADGConsts.ADGErrorCode.RECEIVED_FILLER.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
    try {
      CASE_BY_ORDINAL[ADGConsts.ADGErrorCode.EXCEED_LIMIT.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }
  }
}
