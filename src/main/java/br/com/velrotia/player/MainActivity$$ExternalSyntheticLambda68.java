package br.com.velrotia.player;

import org.json.JSONObject;

/**
 * The Item comes first here, unlike the other runnables, where it follows the longs.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda68 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.Item f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ JSONObject f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda68(MainActivity mainActivity, MainActivity.Item item, long j, long j2, String str, String str2, String str3, JSONObject jSONObject) {
        this.f$0 = mainActivity;
        this.f$1 = item;
        this.f$2 = j;
        this.f$3 = j2;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = str3;
        this.f$7 = jSONObject;
    }

    @Override
    public final void run() {
        // The three Strings stay in constructor order, then the JSONObject.
        MainActivity.$r8$lambda$V3VG3tks0QaynuQ1htve4KUi_G0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
