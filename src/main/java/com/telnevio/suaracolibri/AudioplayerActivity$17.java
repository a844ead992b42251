package com.telnevio.suaracolibri;

/* Synthetic */
final class AudioplayerActivity$17 implements TrackDetailsListener
{
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;
    
    AudioplayerActivity$17(final AudioplayerActivity this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onDetails(final TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$4900(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (details != null) {
            this.this$0.infoArtist = details.artist;
            this.this$0.infoAlbum = details.album;
            this.this$0.infoGenre = details.genre;
        }
        else {
            this.this$0.infoGenre = (this.this$0.infoAlbum = (this.this$0.infoArtist = ""));
        }
        this.this$0.infoExtra = "";
        this.this$0.infoSource = this.val$item.source;
        AudioplayerActivity.access$4700(this.this$0);
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        this.this$0.infoDialogShown = true;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
