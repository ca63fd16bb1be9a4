package br.com.velrotia.player;

import java.util.ArrayList;

/**
 * The list is stored by reference, so changes made to it before run() are seen by the target.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda112 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ ArrayList f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda112(MainActivity mainActivity, long j, long j2, ArrayList arrayList, String str) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = j2;
        this.f$3 = arrayList;
        this.f$4 = str;
    }

    @Override
    public final void run() {
        // The two longs come first and must not be swapped.
        MainActivity.$r8$lambda$5J5_qEVmCug_xy6j_eoy_5LCQqc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
