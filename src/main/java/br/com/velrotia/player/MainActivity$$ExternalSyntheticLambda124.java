package br.com.velrotia.player;

/**
 * Captures a name, an ArtWaiter, a long and an int. The runnables ending in 45 and 47 hold the
 * same fields but call other methods.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda124 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ MainActivity.ArtWaiter f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda124(MainActivity mainActivity, String str, MainActivity.ArtWaiter artWaiter, long j, int i) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = artWaiter;
        this.f$3 = j;
        this.f$4 = i;
    }

    @Override
    public final void run() {
        // Every run repeats the same call with the same captured values.
        MainActivity.$r8$lambda$pzcFweDweC8CwjPsVLIXycnSXp0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
