/*
 * Carries the URI and path of one deletion to the end of FileDeleteTask, then updates the
 * service's cache entry and broadcasts the outcome.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Result of AudioCacheService.deleteItem's FileDeleteTask. A deleted file leaves the entry unflagged
 * and READY, as a file found missing does, and is broadcast as DELETED; a failure is broadcast as an
 * error for the path.
 */
final class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	DeleteCallback(final AudioCacheService service, final String uri, final String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleteFinished(final boolean deleted) {
		if (deleted) {
			// Cleared first, so by the time READY is set the entry no longer claims a downloaded
			// file.
			this.service.setItemFlag(this.uri, false);
			this.service.setItemStatus(this.uri, CacheState.READY);
			this.service.broadcastDeleted(this.uri, this.path);
		} else {
			// The path, not the URI, keys the error broadcast.
			this.service.broadcastErrorMessage(this.path, "Could not delete " + this.path);
		}
	}
}
