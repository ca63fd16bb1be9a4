package br.com.velrotia.player;

/**
 * The Strings at positions 1, 2, 5, 7 and 8 share a type, so their order is kept only by the
 * constructor call.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda44 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda44(MainActivity mainActivity, String str, String str2, long j, long j2, String str3, boolean z, String str4, String str5) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = j;
        this.f$4 = j2;
        this.f$5 = str3;
        this.f$6 = z;
        this.f$7 = str4;
        this.f$8 = str5;
    }

    @Override
    public final void run() {
        // The boolean separates the third String from the last two.
        MainActivity.$r8$lambda$ntOlmJfFCZjiGRB56bvGwEWOqe0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
