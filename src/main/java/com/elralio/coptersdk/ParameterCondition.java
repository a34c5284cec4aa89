/*
 * Checks whether a parameter, read back into a Bundle as a float under the parameter's enum name,
 * equals an expected float.
 */
package com.elralio.coptersdk;

import android.os.Bundle;

import com.elralio.coptersdk.bean.CopterParameter;

/**
 * 参数条件，判断某个参数的值是否等于期望值
 */
public class ParameterCondition implements Condition {
    Bundle bundle;

    CopterParameter parameter;

    Float expected;

    CopterControl copter;

    public ParameterCondition() {
    }

    ParameterCondition(CopterControl copter, Bundle bundle,
                              CopterParameter parameter, Float expected) {
        this.bundle = bundle;
        this.parameter = parameter;
        this.expected = expected;
    }

    /**
     * 判断某个参数的值是否等于期望值
     */
    @Override
    public boolean isSatisfied() {
        // Exact float equality is used. A missing key reads as 0.0f, so an expected value of 0 is
        // met when the key is absent.
        return bundle.getFloat(parameter.name()) == expected.floatValue();
    }
}
