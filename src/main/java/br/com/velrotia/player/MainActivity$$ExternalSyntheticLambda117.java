package br.com.velrotia.player;

import org.json.JSONObject;

/**
 * The JSONObject is stored by reference. The fields are final, but the object they point to can
 * still change before run().
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda117 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda117(MainActivity mainActivity, long j, String str, String str2, long j2, long j3, JSONObject jSONObject, String str3) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = j2;
        this.f$5 = j3;
        this.f$6 = jSONObject;
        this.f$7 = str3;
    }

    @Override
    public final void run() {
        // Three longs sit at positions 1, 4 and 5. A mix-up there would not fail to compile.
        MainActivity.$r8$lambda$jORzXOxJdPrwX1ogkRZdV6Y52Hs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
