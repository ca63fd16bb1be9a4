package br.com.velrotia.player;

/**
 * Captures only a String, a long and an int besides the activity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda46 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ int f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda46(MainActivity mainActivity, String str, long j, int i) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = j;
        this.f$3 = i;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$j1PIPhA3wemV8iNBc03v6y5VDzc(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
