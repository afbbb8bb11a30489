/*
 * Plain constants with no fields or methods, compared by enum identity.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Life cycle of a playlist file task or builder. CANCELLED may be set from another thread.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
