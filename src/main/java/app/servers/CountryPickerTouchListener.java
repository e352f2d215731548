/*
 * Touch listener of a picker's country spinner: the first touch arms the spinner's selection
 * listener, so only a country the user picks (not the initial selection) reaches onPick, as its
 * code. The touch itself goes on to the spinner, which opens.
 */
package app.servers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelrovik.vpn.MainActivity;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class CountryPickerTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final List codes;
    public final Spinner spinner;
    public final Function1 onPick;
    public boolean armed;

    public CountryPickerTouchListener(MainActivity activity, List codes, Spinner spinner, Function1 onPick) {
        this.activity = activity;
        this.codes = codes;
        this.spinner = spinner;
        this.onPick = onPick;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !this.armed) {
            this.armed = true;
            this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View row, int position, long id) {
                    onPick.invoke(codes.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
        }
        return false;
    }
}
