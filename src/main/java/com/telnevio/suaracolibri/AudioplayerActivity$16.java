package com.telnevio.suaracolibri;

/* Synthetic */
final class AudioplayerActivity$16 implements TrackInfoLoader.Listener
{
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;
    
    AudioplayerActivity$16(final AudioplayerActivity this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        AudioplayerActivity.access$3200(this.this$0, this.val$item, info);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only status codes -3 and -1 keep the message as trackInfoError. All other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.this$0.trackInfoError = message;
        }
    }
}
