package com.dravanex.scale.ota.jieli;

/**
 * The two transfers of an upgrade; the scale restarts between them.
 */
public enum JieLiOtaStep {
    /**
     * Every upgrade begins here; onOtaStart and reset both return to this step.
     */
    FIRST,
    SECOND
}
