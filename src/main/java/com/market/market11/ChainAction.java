/*
 * A setup step that runs against an activity and can hand off to a next step.
 */
package com.market.market11;

public interface ChainAction {
    void runAction(BaseActivity baseActivity);
    void setNext(ChainAction next);
}
