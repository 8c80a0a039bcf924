// Stand-in for the fingerprint reader SDK's EnrollmentState (a device's SDK, not available here).
package com.garvilia.SDKHelper;

public enum EnrollmentState {
    ready_to_process, ready_to_continue, process_in_progress
}
