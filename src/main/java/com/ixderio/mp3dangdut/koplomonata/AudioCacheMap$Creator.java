package com.ixderio.mp3dangdut.koplomonata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AudioCacheMap.CREATOR.
 */
final class AudioCacheMap$Creator implements Parcelable.Creator<AudioCacheMap> {
	@Override
	public AudioCacheMap createFromParcel(final Parcel source) {
		return AudioCacheMap.readFromParcel(source);
	}

	@Override
	public AudioCacheMap[] newArray(final int size) {
		return new AudioCacheMap[size];
	}
}
