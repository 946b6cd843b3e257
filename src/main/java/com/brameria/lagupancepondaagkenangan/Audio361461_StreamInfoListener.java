/*
 * Forwards AssetInfoLoader results for one item, fixed at construction, to an Audio361461 screen.
 * A result goes to showStreamInfo, and an error changes nothing but the stored lastBadHtml text.
 */
package com.brameria.lagupancepondaagkenangan;

// Anonymous
final class Audio361461_StreamInfoListener implements AssetInfoLoader.ResultListener {
    final Audio361461 audio;
    final AudioItem item;

    Audio361461_StreamInfoListener(Audio361461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        audio.showStreamInfo(item, result);
    }

    @Override
    public final void onError(String response, int statusCode) {
        // Only codes -3 and -1 keep the response text, in lastBadHtml. Other errors are ignored,
        // and no result is applied.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = response;
        }
    }
}
