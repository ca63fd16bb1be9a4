package br.com.velrotia.player;

/**
 * Same layout as the runnable ending in 129, with a different target.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda88 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.XC f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ MainActivity.Item f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda88(MainActivity mainActivity, MainActivity.XC xc, String str, long j, long j2, MainActivity.Item item) {
        this.f$0 = mainActivity;
        this.f$1 = xc;
        this.f$2 = str;
        this.f$3 = j;
        this.f$4 = j2;
        this.f$5 = item;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$8hRLcCFClAA_S0Ad8b9UsOR6Osw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
