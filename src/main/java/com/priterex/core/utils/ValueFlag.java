/*
 * Pairs a float value with a boolean flag and has no setters. The class is package-private, so
 * only code in the utils package can create one.
 */
package com.priterex.core.utils;

class ValueFlag {

    private float value;
    private boolean isFlag;

    public ValueFlag(float _value, boolean _flag) {
        this.value = _value;
        this.isFlag = _flag;
    }

    public float getValue() {

        return value;
    }

    public boolean isFlag() {

        return isFlag;
    }
}
