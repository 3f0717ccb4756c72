// Stands in for the TalneRia ad SDK's error codes.
package com.cyvevo.talneria;

public enum TalneRiaErrorCode {
    UNKNOWN,
    BAD_REQUEST,
    NETWORK_ERROR,
    NO_INVENTORY
}
