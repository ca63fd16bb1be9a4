package br.com.velrotia.player;

/**
 * Same shape as the callback ending in 110, but it forwards to a different static method, so the
 * two are not interchangeable.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda111 implements MainActivity.ParseProgress {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ MainActivity.CountedInput f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda111(MainActivity mainActivity, long j, long j2, MainActivity.CountedInput countedInput) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = countedInput;
    }

    @Override
    public final void onEntries(int i) {
        MainActivity.$r8$lambda$R1I8UtwK4sATzxzraE7mquu4sH8(this.f$0, this.f$1, this.f$2, this.f$3, i);
    }
}
