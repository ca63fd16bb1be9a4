package br.com.velrotia.player;

import org.json.JSONArray;

/**
 * Keeps the activity and six values fixed at construction. Each run passes them, in this field
 * order, to one static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda108 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONArray f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda108(MainActivity mainActivity, String str, String str2, JSONArray jSONArray, String str3, long j, String str4) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = jSONArray;
        this.f$4 = str3;
        this.f$5 = j;
        this.f$6 = str4;
    }

    @Override
    public final void run() {
        // The order must match the target's parameters. Swapping the two leading Strings would
        // still compile.
        MainActivity.$r8$lambda$2nITUc2_wxzqjyD3Xuq066vHHpU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
