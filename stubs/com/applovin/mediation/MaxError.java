// Stand-in for the AppLovin MAX SDK: no ad network here; every load fails with no fill.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
