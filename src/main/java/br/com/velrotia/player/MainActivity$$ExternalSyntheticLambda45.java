package br.com.velrotia.player;

/**
 * Same fields as the runnables ending in 124 and 47. Only the static target differs.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda45 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ MainActivity.ArtWaiter f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda45(MainActivity mainActivity, String str, MainActivity.ArtWaiter artWaiter, long j, int i) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = artWaiter;
        this.f$3 = j;
        this.f$4 = i;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$pf5xG1g6rw4Px_W1olQzi2pRlEA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
