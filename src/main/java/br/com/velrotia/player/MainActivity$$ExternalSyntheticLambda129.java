package br.com.velrotia.player;

/**
 * Field layout is identical to the runnable ending in 88, but the static target differs.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda129 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.XC f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ MainActivity.Item f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda129(MainActivity mainActivity, MainActivity.XC xc, String str, long j, long j2, MainActivity.Item item) {
        this.f$0 = mainActivity;
        this.f$1 = xc;
        this.f$2 = str;
        this.f$3 = j;
        this.f$4 = j2;
        this.f$5 = item;
    }

    @Override
    public final void run() {
        // The two longs keep their constructor order: the first is passed as the first long
        // argument.
        MainActivity.$r8$lambda$ISzc17MH9bfQsFPI6qAJm1sDSXY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
