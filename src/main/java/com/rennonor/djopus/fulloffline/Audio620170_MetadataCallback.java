/*
 * Forwards metadata loaded for one audio item to its Audio620170 activity; for error codes -3 and
 * -1 it stores the returned HTML on the activity, and it ignores all other errors.
 */
package com.rennonor.djopus.fulloffline;

final class Audio620170_MetadataCallback implements MetadataTask.Listener {
    final Audio620170 audio;
    
    final AudioItem item;

    Audio620170_MetadataCallback(Audio620170 activity, AudioItem audioItem) {
	audio=activity;
	item=audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
	audio.onTrackMetadataLoaded(item,meta);
    }

    @Override
    public final void onError(String html, int errorCode) {
	if((errorCode==-3)
	    || (errorCode==-1)){
	    audio.lastBadHtml=html;
	}
    }
}
