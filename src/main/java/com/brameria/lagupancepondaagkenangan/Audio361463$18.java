package com.brameria.lagupancepondaagkenangan;

final class Audio361463$18 implements Runnable {

    Audio361463$18(Audio361463 audio361463, AudioItem audioItem) {
        this$0 = audio361463;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio361463 this$0;
    final AudioItem item;
}
