package br.com.velrotia.player;

import org.json.JSONArray;

/**
 * The Runnable passed in is handed on unchanged. Whether and when it runs is decided by the static
 * target, not here.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda43 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ JSONArray f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ Runnable f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda43(MainActivity mainActivity, JSONArray jSONArray, long j, String str, String str2, long j2, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = jSONArray;
        this.f$2 = j;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = j2;
        this.f$6 = runnable;
    }

    @Override
    public final void run() {
        // The JSONArray is passed as a reference.
        MainActivity.$r8$lambda$zg7isFFhhyZp15ianMRx7s0RJck(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
