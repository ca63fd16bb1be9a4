package br.com.velrotia.player;

/**
 * Holds only the activity and primitives, so the passed values cannot change after construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda146 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ int f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda146(MainActivity mainActivity, long j, long j2, int i) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = i;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$iRL4_aqZsLo81kCjK6mY50Ylxa8(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
