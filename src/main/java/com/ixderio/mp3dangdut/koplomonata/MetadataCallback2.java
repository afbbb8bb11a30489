/*
 * One-method callback handing a finished TrackMetadata to its caller.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Receives the result of a metadata task on the UI thread. The result may be
 * TrackMetadata.empty().
 */
interface MetadataCallback2 {

    void onMetadataLoaded(TrackMetadata metadata);
}
