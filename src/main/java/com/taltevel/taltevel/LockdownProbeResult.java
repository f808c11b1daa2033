/*
 * Holds one result of a lockdown probe: the support state plus the always-on and lockdown flags.
 * It is immutable, and equality and hashing cover all three fields.
 */
package com.taltevel.taltevel;

public final class LockdownProbeResult {

    public final GorzVpnService.LockdownSupport state;
    public final boolean alwaysOn;
    public final boolean lockdown;

    public LockdownProbeResult(GorzVpnService.LockdownSupport state, boolean alwaysOn, boolean lockdown) {
        this.state = state;
        this.alwaysOn = alwaysOn;
        this.lockdown = lockdown;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LockdownProbeResult)) {
            return false;
        }
        LockdownProbeResult lockdownProbeResult = (LockdownProbeResult) obj;
        return this.state == lockdownProbeResult.state && this.alwaysOn == lockdownProbeResult.alwaysOn && this.lockdown == lockdownProbeResult.lockdown;
    }

    @Override
    public final int hashCode() {
        // Combines as ((state × 31) + alwaysOn) × 31 + lockdown, so equal results always hash
        // alike.
        return Boolean.hashCode(this.lockdown) + ((Boolean.hashCode(this.alwaysOn) + (this.state.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "LockdownProbeResult(state=" + this.state + ", alwaysOn=" + this.alwaysOn + ", lockdown=" + this.lockdown + ")";
    }
}
