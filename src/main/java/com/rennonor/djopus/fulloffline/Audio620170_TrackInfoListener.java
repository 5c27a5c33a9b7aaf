/*
 * Turns a track-info result for one item into the activity's track-info fields, then loads cover
 * art and opens dialog 2. The previously shown info is saved first. A null result leaves artist,
 * album and year empty, and the title and description always come from the item.
 */
package com.rennonor.djopus.fulloffline;

final class Audio620170_TrackInfoListener implements TrackInfoCallback {
    final Audio620170 audio;
    
    final AudioItem item;

    Audio620170_TrackInfoListener(Audio620170 activity, AudioItem audioItem) {
	audio=activity;
	item=audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
	audio.removeDialog(3);
	audio.saveShownTrackInfo();
	
	audio.trackInfoTitle=item.title;
	
	if(trackInfo!=null){
	    audio.trackInfoArtist=trackInfo.artist;
	    audio.trackInfoAlbum=trackInfo.album;
	    audio.trackInfoYear=trackInfo.year;
	}else{
	    audio.trackInfoArtist=audio.trackInfoAlbum=audio.trackInfoYear="";
	}
	audio.trackInfoShoutcast="";
	audio.trackInfoDescription=item.description;

	audio.loadCoverArt();

	audio.showingTrackInfo=true;
	audio.rememberTrackInfo();
	audio.showDialog(2);
    }
}
