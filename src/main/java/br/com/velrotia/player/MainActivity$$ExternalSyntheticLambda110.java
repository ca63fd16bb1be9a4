package br.com.velrotia.player;

/**
 * Progress callback bound to the activity, two longs and a counted input. Only the entry count
 * changes between calls.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda110 implements MainActivity.ParseProgress {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ MainActivity.CountedInput f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda110(MainActivity mainActivity, long j, long j2, MainActivity.CountedInput countedInput) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = countedInput;
    }

    @Override
    public final void onEntries(int i) {
        // The entry count is passed last, after the captured values.
        MainActivity.$r8$lambda$pIYMUIQOgyB9roVpVZGHFS9r1Sk(this.f$0, this.f$1, this.f$2, this.f$3, i);
    }
}
