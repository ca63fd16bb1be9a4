package br.com.velrotia.player;

import org.json.JSONObject;

/**
 * Holds twelve values plus the activity. The three longs at positions 5 to 7 and the three Strings
 * at 9 to 11 are easily confused, because the types match.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ long f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ JSONObject f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ boolean f$12;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda4(MainActivity mainActivity, long j, String str, String str2, String str3, long j2, long j3, long j4, JSONObject jSONObject, String str4, String str5, String str6, boolean z) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = j2;
        this.f$6 = j3;
        this.f$7 = j4;
        this.f$8 = jSONObject;
        this.f$9 = str4;
        this.f$10 = str5;
        this.f$11 = str6;
        this.f$12 = z;
    }

    @Override
    public final void run() {
        // The boolean is always last. The lone long at position 1 precedes the Strings.
        MainActivity.$r8$lambda$DJyteP3P_pnBTjNStvFRUvfo03w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
