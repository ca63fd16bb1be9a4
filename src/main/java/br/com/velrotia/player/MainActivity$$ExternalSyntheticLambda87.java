package br.com.velrotia.player;

import android.app.AlertDialog;
import android.widget.TextView;

/**
 * Holding the dialog and the TextView keeps both reachable for as long as this runnable is
 * referenced.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda87 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.XC f$1;
    public final /* synthetic */ MainActivity.Item f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ AlertDialog f$4;
    public final /* synthetic */ TextView f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda87(MainActivity mainActivity, MainActivity.XC xc, MainActivity.Item item, long j, AlertDialog alertDialog, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = xc;
        this.f$2 = item;
        this.f$3 = j;
        this.f$4 = alertDialog;
        this.f$5 = textView;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$4Iasv5KHDktNj3Io1s2anLeojtE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
