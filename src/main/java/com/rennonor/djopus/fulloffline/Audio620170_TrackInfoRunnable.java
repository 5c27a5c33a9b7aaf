/*
 * Handles an item that has no track info: it closes dialog 3 and saves the info shown before. It
 * then fills only title and description from the item, with the other fields empty, loads cover
 * art and opens dialog 2.
 */
package com.rennonor.djopus.fulloffline;

final class Audio620170_TrackInfoRunnable implements Runnable {
    final Audio620170 audio;
    
    final AudioItem item;

    Audio620170_TrackInfoRunnable(Audio620170 activity, AudioItem audioItem) {
	audio=activity;
	item=audioItem;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	audio.saveShownTrackInfo();
	
	//No track info associated: the item title is the only info we have
	audio.rememberTrackInfo();
	audio.trackInfoTitle=item.title;
	audio.trackInfoArtist=audio.trackInfoAlbum=audio.trackInfoYear="";
	audio.trackInfoShoutcast="";
	audio.trackInfoDescription=item.description;
	
	audio.loadCoverArt();
	
	audio.showingTrackInfo=true;
	audio.showDialog(2);
    }
}
