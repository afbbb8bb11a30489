/*
 * Only cancel is exposed, with the same signature and interrupt flag as Future.cancel.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * A running track info lookup, as the activities hold it: all they do with it is cancel it.
 */
interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
