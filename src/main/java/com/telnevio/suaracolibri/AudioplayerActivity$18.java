package com.telnevio.suaracolibri;

/* Synthetic */
final class AudioplayerActivity$18 implements Runnable
{
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;
    
    AudioplayerActivity$18(final AudioplayerActivity this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$4900(this.this$0);
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoGenre = (this.this$0.infoAlbum = (this.this$0.infoArtist = ""));
        this.this$0.infoExtra = "";
        this.this$0.infoSource = this.val$item.source;
        AudioplayerActivity.access$4700(this.this$0);
        // Set before showDialog(2), matching the path that has details.
        this.this$0.infoDialogShown = true;
        this.this$0.showDialog(2);
    }
}
