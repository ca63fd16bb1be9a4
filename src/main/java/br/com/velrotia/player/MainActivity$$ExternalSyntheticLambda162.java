package br.com.velrotia.player;

/**
 * Two booleans sit apart at positions 4 and 6. Confusing them changes behaviour without a compile
 * error.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda162 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ MainActivity.XC f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda162(MainActivity mainActivity, long j, long j2, String[] strArr, boolean z, String str, boolean z2, MainActivity.XC xc) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = strArr;
        this.f$4 = z;
        this.f$5 = str;
        this.f$6 = z2;
        this.f$7 = xc;
    }

    @Override
    public final void run() {
        // The array is passed by reference. The target sees its current contents.
        MainActivity.$r8$lambda$5WFMYzXpJvuK07_zIyL8tffy7fI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
