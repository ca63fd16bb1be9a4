package br.com.velrotia.player;

import java.util.ArrayList;

/**
 * The String array and the list are held by reference, not copied, so later writes to them reach
 * the target.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda140 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ ArrayList f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda140(MainActivity mainActivity, long j, long j2, String[] strArr, ArrayList arrayList, String str) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = strArr;
        this.f$4 = arrayList;
        this.f$5 = str;
    }

    @Override
    public final void run() {
        // The argument order follows the field order.
        MainActivity.$r8$lambda$xRL3SWQOhGA5CNveKycP0QxdGgE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
